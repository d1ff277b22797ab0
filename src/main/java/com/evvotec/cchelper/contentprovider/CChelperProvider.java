/*
 * Serves the providers and users SQLite tables through a content provider, mapping each URI to a
 * table, or to one row by numeric id. onCreate sets up the shared URIs and then the URI matcher,
 * and every operation resolves its URI through findMatch before touching the database. All
 * operations share one lazily opened handle, guarded by a static lock. Any SQLiteException closes
 * that handle so the next call reopens it, and successful writes notify observers of the given URI
 * and of the root content URI.
 */
package com.evvotec.cchelper.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

public class CChelperProvider extends ContentProvider {

    private static final String TAG = "cchelperdb";

    /**
     * Filled once by init; unmatched URIs return UriMatcher.NO_MATCH, which is -1.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Cached handle shared by all operations; null means the next getDatabase call opens a new
     * one.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Static, so opening and closing the handle are serialized across all instances of this
     * provider.
     */
    private static final Object sDataBaseLock = new Object();

    public static final String DATABASE_NAME = "cchelper.db";

    /**
     * Set once in init and also used as its run-once flag; update checks it before matching,
     * because the matcher has no entry for it.
     */
    private static Uri INTEGRITY_CHECK_URI = null;


    /**
     * Codes start at 0 so that findMatch can reject anything below the base, which includes
     * NO_MATCH.
     */
    private static final int MATCH_CODE_BASE = 0;
    private static final int PROVIDER = MATCH_CODE_BASE + 0;
    private static final int PROVIDER_ID = MATCH_CODE_BASE + 1;
    private static final int USER = MATCH_CODE_BASE + 2;
    private static final int USER_ID = MATCH_CODE_BASE + 3;

    @Override
    public boolean onCreate() {
        // CChelperContent.init must run first, because init() builds the matcher and the integrity
        // URI from AUTHORITY.
        final Context context = getContext();
        CChelperContent.init(context);
        init();
        return false;
    }

    /**
     * Picks the table from the match code; id URIs such as providers/7 query with "_id=7" ANDed
     * with the caller's selection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Log.d(TAG, "Query:" + uri);
        Cursor c = null;
        int match = findMatch(uri, "query");

        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        // Null when the URI has no limit parameter, which gives an unlimited query.
        String limitParam = uri.getQueryParameter(CChelperContent.PARAMETER_LIMIT);

        try {
            switch (match) {
                case PROVIDER:
                    c = db.query(CChelperContent.TABLE_PROVIDER, projection, selection,
                            selectionArgs, null, null, sortOrder, limitParam);
                    break;
                case PROVIDER_ID:
                    String id = uri.getPathSegments().get(1);
                    c = db.query(CChelperContent.TABLE_PROVIDER, projection,
                            whereWidthId(id, selection), selectionArgs, null, null, sortOrder,
                            limitParam);
                    break;
                case USER:
                    c = db.query(CChelperContent.TABLE_USER, projection, selection, selectionArgs,
                            null, null, sortOrder, limitParam);
                    break;
                case USER_ID:
                    id = uri.getPathSegments().get(1);
                    c = db.query(CChelperContent.TABLE_USER, projection,
                            whereWidthId(id, selection), selectionArgs, null, null, sortOrder,
                            limitParam);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (SQLiteException e) {
            checkDatabases();
            throw e;
        } catch (RuntimeException e) {
            checkDatabases();
            e.printStackTrace();
            throw e;
        } finally {
            if (c == null) {
                Log.w(TAG, "Query returning null for uri:" + uri + " selection:" + selection);
            }
        }
        // Observers registered on this URI are told when its data changes; temporary providers
        // skip this.
        if (c != null && !isTemporary()) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String ret = null;
        int match = findMatch(uri, "getType");
        switch (match) {
        case PROVIDER:
            ret = "vnd.android.cursor.dir/provider";
            break;
        case PROVIDER_ID:
            ret = "vnd.android.cursor.item/provider";
            break;
        case USER:
            ret = "vnd.android.cursor.dir/user";
            break;
        case USER_ID:
            ret = "vnd.android.cursor.item/user";
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri:" + uri);
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only whole-table URIs are accepted; the id of the new row is appended to the given URI
        // to form the result.
        Log.d(TAG, "Insert: " + uri);
        int match = findMatch(uri, "insert");
        long id = 0;
        // Same object as values, so the contact_time added below becomes part of the inserted row.
        ContentValues value = values;
        Context context = getContext();

        SQLiteDatabase db = getDatabase(context);
        Uri result = null;

        try {
            switch (match) {
                case PROVIDER:
                    // Rows without a contact time get the current time in milliseconds.
                    if (value.containsKey(CChelperContent.ProviderColumns.CONTACT_TIME) == false) {
                        Long ltime = System.currentTimeMillis();
                        value.put(CChelperContent.ProviderColumns.CONTACT_TIME, ltime);
                    }

                    // zalnolio_id is the null-column hack, used only if values were empty.
                    id = db.insert(CChelperContent.TABLE_PROVIDER,
                            CChelperContent.ProviderColumns.ZALNOLIO_ID, values);

                    result = ContentUris.withAppendedId(uri, id);
                    break;
                case USER:
                    if (value.containsKey(CChelperContent.ProviderColumns.CONTACT_TIME) == false) {
                        Long ltime = System.currentTimeMillis();
                        value.put(CChelperContent.ProviderColumns.CONTACT_TIME, ltime);
                    }
                    id = db.insert(CChelperContent.TABLE_USER,
                            CChelperContent.UserColumns.ZALNOLIO_ID, values);
                    result = ContentUris.withAppendedId(uri, id);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (SQLiteException e) {
            checkDatabases();
            throw e;
        }
        // SQLiteDatabase.insert returns -1 on failure, so the caller gets null and no observers
        // are notified.
        if (id < 0) {
            return null;
        }
        // The table URI and then the root content URI are notified.
        notifyUI(uri, null);
        notifyUI(CChelperContent.CONTENT_URI, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "Delete: " + uri);
        int match = findMatch(uri, "delete");
        String id = "0";
        int changed = 0;
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        boolean messageDeletion = false;
        try {
            switch (match) {
                case PROVIDER:
                case PROVIDER_ID:
                case USER:
                case USER_ID:
                    messageDeletion = true;
                    // Opened only after a match, so the finally block ends it only when it was
                    // begun.
                    db.beginTransaction();
                    switch (match) {
                        case PROVIDER:
                            changed = db.delete(CChelperContent.TABLE_PROVIDER, selection,
                                    selectionArgs);
                            break;
                        case PROVIDER_ID:
                            id = uri.getPathSegments().get(1);
                            changed = db.delete(CChelperContent.TABLE_PROVIDER,
                                    whereWidthId(id, selection), selectionArgs);
                            break;
                        case USER:
                            changed = db.delete(CChelperContent.TABLE_USER, selection, selectionArgs);
                            break;
                        case USER_ID:
                            id = uri.getPathSegments().get(1);
                            changed = db.delete(CChelperContent.TABLE_USER,
                                    whereWidthId(id, selection), selectionArgs);
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown URI " + uri);
                    }

                    if (messageDeletion) {
                        // Reached only when the delete did not throw; without it, endTransaction
                        // rolls the delete back.
                        db.setTransactionSuccessful();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (SQLiteException e) {
            checkDatabases();
            throw e;
        } finally {
            if (messageDeletion) {
                db.endTransaction();
            }
        }

        // "0" means no id segment was read, so the plain URI is notified.
        if (id.equals("0")) {
            notifyUI(uri, null);
        } else {
            notifyUI(uri, id);
        }
        notifyUI(CChelperContent.CONTENT_URI, null);

        return changed;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "Update:" + uri);
        // The integrity URI is not in the matcher, so it is checked first; it only resets the
        // database handle and reports 0 rows.
        if (INTEGRITY_CHECK_URI.equals(uri)) {
            checkDatabases();
            return 0;
        }
        int result = 0;
        Uri notifyUri = CChelperContent.CONTENT_URI;
        int match = findMatch(uri, "update");
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        String id = "0";
        try {
            switch (match) {
                case PROVIDER:
                    result = db.update(CChelperContent.TABLE_PROVIDER, values, selection,
                            selectionArgs);
                    break;
                case PROVIDER_ID:
                    id = uri.getPathSegments().get(1);
                    result = db.update(CChelperContent.TABLE_PROVIDER, values,
                            whereWidthId(id, selection), selectionArgs);
                    break;
                case USER:
                    result = db.update(CChelperContent.TABLE_USER, values, selection,
                            selectionArgs);
                    break;
                case USER_ID:
                    id = uri.getPathSegments().get(1);
                    result = db.update(CChelperContent.TABLE_USER, values,
                            whereWidthId(id, selection), selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (SQLiteException e) {
            checkDatabases();
            throw e;
        }

        if (result > 0) {
            if (id.equals("0")) {
                notifyUI(uri, null);
            } else {
                notifyUI(uri, id);
            }
            notifyUI(notifyUri, null);
        }
        return result;
    }

    /**
     * Closes and forgets the cached handle so the next getDatabase opens a fresh one.
     */
    private void checkDatabases() {
        // Uses the same lock as getDatabase, so a handle cannot be closed while another thread is
        // opening it.
        synchronized (sDataBaseLock) {
            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
        }

    }

    /**
     * Static and guarded by sURIMatcher, so it registers the URIs only once even with several
     * provider instances.
     */
    private static void init() {
        synchronized (sURIMatcher) {
            if (INTEGRITY_CHECK_URI == null) {

                INTEGRITY_CHECK_URI = Uri.parse("content://" + CChelperContent.AUTHORITY
                        + "/integrityCheck");

                sURIMatcher.addURI(CChelperContent.AUTHORITY, CChelperContent.TABLE_PROVIDER,
                        PROVIDER);
                // "#" matches only a numeric segment, so an id URI such as providers/12 yields
                // PROVIDER_ID with "12" at path index 1.
                sURIMatcher.addURI(CChelperContent.AUTHORITY, CChelperContent.TABLE_PROVIDER
                        + "/#", PROVIDER_ID);
                sURIMatcher.addURI(CChelperContent.AUTHORITY, CChelperContent.TABLE_USER, USER);
                sURIMatcher.addURI(CChelperContent.AUTHORITY, CChelperContent.TABLE_USER + "/#",
                        USER_ID);

            }
        }
    }

    /**
     * Throws IllegalArgumentException for URIs with no match, so callers receive only the four
     * table codes. methodName is used only in the debug log.
     */
    private static int findMatch(Uri uri, String methodName) {
        int match = sURIMatcher.match(uri);
        if (match < MATCH_CODE_BASE) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        } else if (true) {
            Log.d(TAG, methodName + ": uri=" + uri + ", match is " + match);
        }
        return match;
    }

    private void notifyUI(final Uri uri, final String id) {
        Uri realUri = uri;
        if (id != null) {
            realUri = uri.buildUpon().appendPath(id).build();
        }
        getContext().getContentResolver().notifyChange(realUri, null);
    }

    /**
     * Builds an id filter: id "5" with selection "phone_number=?" gives "_id=5 AND
     * (phone_number=?)", and a null selection gives "_id=5". The parentheses stop an OR in the
     * selection from widening the match beyond that row.
     */
    private String whereWidthId(String id, String selection) {
        final StringBuilder sb = new StringBuilder();
        sb.append("_id");
        sb.append("=");
        sb.append(id);

        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }
    /**
     * Returns the cached handle if there is one; otherwise it opens a writable database through
     * DBHelper and caches it.
     */
    private SQLiteDatabase getDatabase(Context context) {
        synchronized (sDataBaseLock) {
            if (mDatabase != null) {
                return mDatabase;
            }

            // Java monitors are reentrant, so this nested lock on sDataBaseLock does not block.
            checkDatabases();

            DBHelper.DataBaseHelper databaseHelper = new DBHelper.DataBaseHelper(context, DATABASE_NAME);
            // On first use this creates the tables through DataBaseHelper.onCreate, and every open
            // runs its onOpen cleanup.
            mDatabase = databaseHelper.getWritableDatabase();
            return mDatabase;
        }

    }

}
