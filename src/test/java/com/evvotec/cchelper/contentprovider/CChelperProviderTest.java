/*
 * Checks the recent-helpers records: UserUtils.addProvider writes them through the app's content
 * provider, and ids reads them back from PROVIDER_URI, newest contact_time first, joined with
 * commas.
 */
package com.evvotec.cchelper.contentprovider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;


import com.evvotec.cchelper.utils.UserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CChelperProviderTest {

    /** The recent helpers as the wait screen lists them: newest first, one row per id, and a swipe deletes one. */
    @Test
    public void storesRecentHelpersNewestFirstAndDeletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CChelperContent.init(context);
        ContentResolver cr = context.getContentResolver();
        UserUtils.addProvider(context, "1001", "13800000001");
        // The short sleeps make each addProvider call get a later contact_time.
        Thread.sleep(2);
        UserUtils.addProvider(context, "1002", "13800000002");
        Thread.sleep(2);
        // Adding 1001 again keeps a single row for it and moves it to the front, giving
        // "1001,1002".
        UserUtils.addProvider(context, "1001", "13800000001");

        assertEquals("1001,1002", ids(cr));
        // delete returns the number of rows removed, one for 1002.
        assertEquals(1, cr.delete(CChelperContent.PROVIDER_URI, "zalnolio_id=?", new String[] {"1002"}));
        assertEquals("1001", ids(cr));
    }

    private static String ids(ContentResolver cr) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = cr.query(CChelperContent.PROVIDER_URI, null, null, null, "contact_time DESC")) {
            while (c.moveToNext()) {
                sb.append(sb.length() == 0 ? "" : ",").append(c.getString(c.getColumnIndexOrThrow("zalnolio_id")));
            }
        }
        return sb.toString();
    }
}
