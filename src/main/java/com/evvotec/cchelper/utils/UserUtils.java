/*
 * Static helpers used across the app, grouped by what they touch. Contact lookups turn a phone
 * number into a display name or photo through the contacts PhoneLookup filter. Four accessors read
 * and write one private SharedPreferences file named in MyPreferences, and isFirstLogin checks
 * login values stored through SharedPreferencesUtils. addProvider and addUser store id-and-phone
 * pairs in the app's content provider; the two lookups read them back, and their argument may
 * match either column. The remaining methods are text or unit conversions: digit extraction,
 * picking a four-character code from a message, dp/px rounding and pinyin. Caught failures are
 * printed and end as null, an empty string or no change.
 */
package com.evvotec.cchelper.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.evvotec.cchelper.contentprovider.CChelperContent;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class UserUtils {

    /** SharedPreferences 的配置文件名和键 */
    public interface MyPreferences {

        /** sp配置文件名 **/
        String CONFIGFILE = "cachevalue";
        /** whether the phone number is set up **/
        String ISSETUP = "issetup";
        /** 手机号码 **/
        String PHONE_NUMBER = "phone";
        /** 用户配置是否读取联系人信息的状态值 */
        String READ_CONTECT = "contact";
    }

    /**
     * Returns the display name of the first matching contact, or null when the context is null,
     * nothing matches or the query throws; the cursor is closed on every path.
     */
    public static String getContactNameByNumber(Context ctx, String number) {
        String phoneName = null;
        if (ctx != null) {
            ContentResolver cr = ctx.getContentResolver();
            // The number is URI-encoded before being appended as a path segment, so characters
            // such as '+' or spaces stay part of the number.
            Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = null;
            try {
                cursor = cr.query(personUri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
                        null, null, null);
                if (cursor.moveToFirst()) {
                    int nameFieldColumnIndex = cursor
                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                    phoneName = cursor.getString(nameFieldColumnIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return phoneName;
    }

    /**
     * Uses the same lookup as getContactNameByNumber but reads the matched contact's id and
     * decodes that contact's photo; returns null on a null context, no match or any exception.
     */
    public static Bitmap getContactPhotoByNumber(Context context, String number) {
        Bitmap photoBitmap = null;
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = null;
            try {
                cursor = cr.query(personUri, new String[] { "contact_id" },
                        null, null, null);
                if (cursor.moveToFirst()) {
                    Long contactID = cursor.getLong(cursor
                            .getColumnIndex("contact_id"));
                    // The lookup row only supplies the id; the photo stream is opened from the
                    // contact's own URI built from that id.
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                            contactID);
                    InputStream input = ContactsContract.Contacts
                            .openContactPhotoInputStream(cr, uri);
                    photoBitmap = BitmapFactory.decodeStream(input);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return photoBitmap;
    }

    /**
     * 从一段字符串中提取数字
     * @param srcMesg 源消息
     * @return 提取后的数字串
     */
    public static String extractNumbers(String srcMesg) {
        // Input that is blank after trimming gives "".
        String result = "";

        String trimMesg = srcMesg.trim();
        if (trimMesg == null || "".equals(trimMesg)) {
            return result;
        }

        // Keeps ASCII digits in order and drops everything else, e.g. "Tel: 138-00 12" gives
        // "1380012".
        for (int i = 0; i < trimMesg.length(); i++) {
            if (trimMesg.charAt(i) >= '0' && trimMesg.charAt(i) <= '9') {
                result += trimMesg.charAt(i);
            }
        }
        return result;
    }

    /**
     * All four preference helpers open the same private file; commit() writes synchronously and
     * its success flag is ignored.
     */
    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(
                MyPreferences.CONFIGFILE, Context.MODE_PRIVATE);
        sp.edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences(
                MyPreferences.CONFIGFILE, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences spf = context.getSharedPreferences(
                MyPreferences.CONFIGFILE, Context.MODE_PRIVATE);
        spf.edit().putString(key, value).commit();
    }

    /**
     * The third argument is the default returned when the key is absent.
     */
    public static String getString(Context context, String key, String value) {
        SharedPreferences spf = context.getSharedPreferences(
                MyPreferences.CONFIGFILE, Context.MODE_PRIVATE);
        return spf.getString(key, value);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds non-negative values to nearest: 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 5 px at density 1.5 gives 3.33 + 0.5, truncated to 3 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * True when any of the country code, phone, id or stored code is null or empty; false only
     * when all four are present.
     */
    public static boolean isFirstLogin(Context context) {
        String country = SharedPreferencesUtils.getCountryCode(context);
        String phone = SharedPreferencesUtils.getPhoneNumber(context);
        String zalnolio_id = SharedPreferencesUtils.getZalnolioId(context);
        String checkCode = SharedPreferencesUtils.getCapthca(context);
        if (TextUtils.isEmpty(country)
                || TextUtils.isEmpty(phone)
                || TextUtils.isEmpty(zalnolio_id)
                || TextUtils.isEmpty(checkCode)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getDynamicPassword(String smsBody) {
        // Runs of digits and dots are scanned in order, and the last run exactly four characters
        // long wins, so "code 5678 ref 9012" yields "9012" and "12.5" also qualifies; the result
        // is "" when none fits.
        Pattern continuousNumberPattern = Pattern.compile("[0-9\\.]+");
        Matcher m = continuousNumberPattern.matcher(smsBody);
        String dynamicPassword = "";
        while (m.find()) {
            if (m.group().length() == 4) {
                System.out.print(m.group());
                dynamicPassword = m.group();
            }
        }
        return dynamicPassword;
    }

    /**
     * 添加指定客服到provider表中
     *
     * @param account_id 客服账号（zalnolio_id）
     */
    public static void addProvider(Context contex,String account_id, String phone_numer) {
        // A null context leaves the table unchanged.
        if(contex==null){
            return;
        }
        ContentResolver contentResolver = contex.getContentResolver();
        // The delete removes every row that shares either the id or the phone, and then one row
        // with both values is inserted, so re-adding a pair does not duplicate it.
        String where = "zalnolio_id" + "=? OR "
                + "phone_number" + "=?";
        try {
            contentResolver.delete(CChelperContent.PROVIDER_URI, where, new String[] {account_id, phone_numer});

            ContentValues values = new ContentValues();
            values.put("zalnolio_id", account_id);
            values.put("phone_number", phone_numer);
            contentResolver.insert(CChelperContent.PROVIDER_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 添加指定用户到user表中
     *
     * @param client_id 用户账号（zalnolio_id）
     */
    public static void addUser(Context contex,String client_id, String phone_numer) {
        if(contex==null){
            return;
        }
        ContentResolver contentResolver = contex.getContentResolver();
        // The same replace-by-id-or-phone rule as addProvider, applied to the user table.
        String where = "zalnolio_id" + "=? OR "
                + "phone_number" + "=?";
        try {
            contentResolver.delete(CChelperContent.USER_URI, where, new String[] {client_id, phone_numer});

            ContentValues values = new ContentValues();
            values.put("zalnolio_id", client_id);
            values.put("phone_number", phone_numer);
            contentResolver.insert(CChelperContent.USER_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 根据客服id或者电话号码查询客服信息
     *
     * @param account_id/phone_number 客服账号
     * @return 返回客服信息对象 未查询到时，返回null
     */
    public static ProviderInfo getProviderInfoById(Context context, String account_id) {
        ProviderInfo providerInfo = null;
        // A null context or an empty id returns null without querying.
        if (context == null || TextUtils.isEmpty(account_id)) {
            return providerInfo;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String where = "zalnolio_id" + "=? OR "
                + "phone_number" + "=?";
        Cursor cursor = null;
        try {
            // The one argument fills both placeholders, so it can be either an id or a phone
            // number; only the first matching row is read.
            cursor = contentResolver.query(
                    CChelperContent.PROVIDER_URI,
                    new String[] { "zalnolio_id",
                            "phone_number" },
                    where,
                    new String[] {  account_id, account_id },
                    null);
            if (cursor.moveToFirst()) {
                providerInfo = new ProviderInfo();
                providerInfo.zalnolioId = cursor.getString(cursor
                        .getColumnIndexOrThrow("zalnolio_id"));
                providerInfo.phoneNumber = cursor.getString(cursor
                        .getColumnIndexOrThrow("phone_number"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return providerInfo;

    }

    /**
     * 根据用户id或者电话号码查询用户信息
     *
     * @param client_id/phone_number  用户账号
     * @return 返回用户信息对象 未查询到时，返回null
     */
    public static ClientInfo getClientInfoById(Context context, String client_id) {
        ClientInfo clientInfo = null;
        // Same lookup as getProviderInfoById, against the user table.
        if (context == null || TextUtils.isEmpty(client_id)) {
            return clientInfo;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String where = "zalnolio_id" + "=? OR "
                + "phone_number" + "=?";
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    CChelperContent.USER_URI,
                    new String[] { "zalnolio_id",
                            "phone_number" },
                    where,
                    new String[] {  client_id, client_id },
                    null);
            if (cursor.moveToFirst()) {
                clientInfo = new ClientInfo();
                clientInfo.zalnolioId = cursor.getString(cursor
                        .getColumnIndexOrThrow("zalnolio_id"));
                clientInfo.phoneNumber = cursor.getString(cursor
                        .getColumnIndexOrThrow("phone_number"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return clientInfo;

    }

    /**
     * Holder for one row's id and phone, filled by the lookup above.
     */
    public static class ProviderInfo {
        public String zalnolioId;
        public String phoneNumber;
    }

    public static class ClientInfo {
        public String zalnolioId;
        public String phoneNumber;
    }

    /**
     * Converts the Chinese characters of a string to lowercase pinyin without tones;
     * other characters are kept as they are.
     * @param name string to convert
     * @return the converted string
     */
    public static String getPingYin(String name) {

        // Each character is tested on its own, so the pattern checks one character at a time
        // against this range.
        String regex = "[\\u4E00-\\u9FA5]+";
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes the vowel ü as the letter v.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        char[] input = name.trim().toCharArray();
        String output = "";
        try {
            for (char curchar : input) {
                if (Character.toString(curchar).matches(regex)) {
                    // A character with several readings yields all of them, and only the first is
                    // used.
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(
                            curchar, format);
                    output += temp[0];
                } else {
                    output += Character.toString(curchar);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }

        return output;
    }
}
