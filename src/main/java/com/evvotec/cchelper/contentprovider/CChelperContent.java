/*
 * Holds the provider's table names, column names and content URIs, which stay null until init
 * builds them from one fixed authority. init is synchronized and keyed on AUTHORITY being null, so
 * repeated calls do nothing. The provider calls it before building its URI matcher, which needs
 * AUTHORITY.
 */
package com.evvotec.cchelper.contentprovider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public abstract class CChelperContent {

    /**
     * Query parameter whose value the provider passes to SQLite as the LIMIT clause.
     */
    public static final String PARAMETER_LIMIT = "limit";

    public static String AUTHORITY = null;

    public static final String TABLE_PROVIDER = "providers";

    public static final String TABLE_USER = "users";

    public static Uri CONTENT_URI;

    public static Uri PROVIDER_URI;

    public static Uri USER_URI;

    public interface ProviderColumns extends BaseColumns {

        public static final String ZALNOLIO_ID = "zalnolio_id";


        public static final String PHONE_NUMBER = "phone_number";

        public static final String CONTACT_TIME = "contact_time";


    }


    /**
     * Adds no columns, so the users table has the same columns as the providers table.
     */
    public interface UserColumns extends ProviderColumns {

    }


    public static synchronized void init(Context context) {
        if (AUTHORITY == null) {
            AUTHORITY = "com.zalnolio.cchelper.app.contentprovider";
            CONTENT_URI = Uri.parse("content://" + AUTHORITY);

            PROVIDER_URI = CONTENT_URI.buildUpon().appendPath(TABLE_PROVIDER).build();

            USER_URI = CONTENT_URI.buildUpon().appendPath(TABLE_USER).build();
        }
    }

}
