/*
 * Creates and opens the provider's SQLite database through an SQLiteOpenHelper subclass. The first
 * open creates two tables with identical columns, and every open deletes rows whose zalnolio_id is
 * null from both tables.
 */
package com.evvotec.cchelper.contentprovider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DBHelper {

    private static final String TAG = "cchelperdb";

    /**
     * SQLiteOpenHelper calls onCreate when no database exists and onUpgrade only when this number
     * is higher than the stored version.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Both tables get an autoincrement _id primary key, so the provider's id URIs map to _id.
     */
    private static void createTables(SQLiteDatabase db) {
        // Each fragment carries the closing parenthesis, giving "create table providers (_id
        // integer primary key autoincrement, zalnolio_id text, phone_number text, contact_time
        // integer);".
        String providerName = "zalnolio_id text, phone_number text, contact_time integer);";

        String userName = "zalnolio_id text, phone_number text, contact_time integer);";

        final String providerTableSQL = " (_id integer primary key autoincrement, "
                + providerName;

        final String userTableSQL = " (_id integer primary key autoincrement, "
                + userName;

        db.execSQL("create table " + CChelperContent.TABLE_PROVIDER + providerTableSQL);
        db.execSQL("create table " + CChelperContent.TABLE_USER + userTableSQL);

        return;
    }

    protected static class DataBaseHelper extends SQLiteOpenHelper {

        public DataBaseHelper(Context context, String innerDBName) {
            // A null cursor factory gives SQLite's default cursors.
            super(context, innerDBName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Drop rows that were stored without a zalnolio id
            try {
                super.onOpen(db);
                db.execSQL("DELETE FROM providers WHERE zalnolio_id ISNULL;");
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage());
            }

            try {
                super.onOpen(db);
                db.execSQL("DELETE FROM users WHERE zalnolio_id ISNULL;");
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage());
            }

        }

    }
}
