/*
 * Reads an APK file's package name, version name, version code, label and byte size, encrypts each
 * with ParamCipher under one generated value, and POSTs them as a URL-encoded form to
 * ServerUrls.appDistributeUrl. run does all of this on the thread. getAppLabel supplies the label:
 * it first builds resources from the archive by reflection on PackageParser and AssetManager, and
 * if that yields nothing it falls back to PackageManager. The generated value travels with the
 * fields as Base64 in "extra". Failures are logged and swallowed, so the caller gets no result
 * either way.
 */
package com.zalnolio.cchelper.sdk.download;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;
import com.zalnolio.cchelper.sdk.utils.ParamCipher;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * @ClassName: AppInfoUploadThread
 * @Description: 服务端安装包信息上传线程
 *
 */
public class AppInfoUploadThread extends Thread {
    private Context mContext;
    private String apkPath;
    private String provider;
    private Logger mLogger = Logger.getInstance();

    public AppInfoUploadThread(Context mContext, String provider, String path) {
        this.mContext = mContext;
        this.provider = provider;
        this.apkPath = path;
    }

    @Override
    public void run() {
        // getPackageArchiveInfo returns null for a path that cannot be parsed as a package, and
        // then the whole upload is skipped.
        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            String packageName = info.applicationInfo.packageName;
            String versionName = info.versionName;
            int versionCode = info.versionCode;
            String appName = getAppLabel(mContext, apkPath);

            // One value per upload. It is the first argument to every encrypt call below and is
            // also sent, Base64-encoded, as the extra field.
            String extra = ParamCipher.generateKey();
            File file = new File(apkPath);
            // Byte count of the archive, sent as a decimal string: 1048576 becomes "1048576".
            // versionCode is turned into a string the same way.
            long size = file.length();

            InfoUtil mInfoutil = new InfoUtil();

            DefaultHttpClient httpclient = new DefaultHttpClient();
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            NameValuePair nameValuePair1 = new BasicNameValuePair("app_name", ParamCipher.encrypt(extra, appName));
            NameValuePair nameValuePair2 = new BasicNameValuePair("version", ParamCipher.encrypt(extra, versionName));
            NameValuePair nameValuePair3 = new BasicNameValuePair("version_code", ParamCipher.encrypt(extra, versionCode + ""));
            NameValuePair nameValuePair4 = new BasicNameValuePair("package_name", ParamCipher.encrypt(extra, packageName));
            NameValuePair nameValuePair5 = new BasicNameValuePair("size", ParamCipher.encrypt(extra, size + ""));
            NameValuePair nameValuePair6 = new BasicNameValuePair("provider", ParamCipher.encrypt(extra, provider));
            // Base64.DEFAULT adds line breaks to its output, and UrlEncodedFormEntity escapes them
            // along with the rest of the value.
            NameValuePair nameValuePairExtra = new BasicNameValuePair("extra",
                    Base64.encodeToString(extra.getBytes(), Base64.DEFAULT));
            // adding post parameters which we need to send
            params.add(nameValuePair1);
            params.add(nameValuePair2);
            params.add(nameValuePair3);
            params.add(nameValuePair4);
            params.add(nameValuePair5);
            params.add(nameValuePair6);
            params.add(nameValuePairExtra);
            // Encoding POST data
            UrlEncodedFormEntity urlEncodedFormEntity = null;
            try {
                // UTF-8 is always available on Android, so the catch below is not expected to be
                // reached.
                urlEncodedFormEntity = new UrlEncodedFormEntity(params, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mLogger.e(e.getMessage() + "");
            }
            HttpPost postMethod = new HttpPost(ServerUrls.appDistributeUrl);
            postMethod.setEntity(urlEncodedFormEntity);
            try {
                // The response is neither read nor checked; only transport errors are logged.
                httpclient.execute(postMethod);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                mLogger.e(e.getMessage() + "");
            } catch (IOException e) {
                e.printStackTrace();
                mLogger.e(e.getMessage() + "");
            }
            // Shutting down the connection manager releases the client's connections, and it runs
            // both after success and after a caught failure.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * 读取安装包的应用名称
     *
     * @param context
     * @param apk 安装包文件路径
     * @return 应用名称，读取失败时为null
     */
    private String getAppLabel(Context context, String apk) {
        // 通过反射调用隐藏的PackageParser解析安装包
        CharSequence appName = null;
        // Any failure in the reflective path lands in the catch and leaves appName null for the
        // fallback below. That includes a missing class, method or field, a signature mismatch, or
        // a null parse result.
        try {
            Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");
            Object pkgParser = pkgParserCls.getConstructor(String.class).newInstance(apk);

            mLogger.d("  pkgParser:" + pkgParser.toString());
            // 声明参数，在反射机制里面进行参数传递的时候会用到
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();

            // parsePackage is looked up with the exact (File, String, DisplayMetrics, int)
            // signature and is called with flags 0.
            Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", new Class<?>[]{
                    File.class, String.class, DisplayMetrics.class, int.class});
            Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, new Object[]{new File(apk), apk,
                    metrics, 0});

            // The parsed package's applicationInfo carries labelRes, a resource id that only makes
            // sense against the archive's own resources, which are built next.
            Field appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");
            ApplicationInfo info = (ApplicationInfo) appInfoFld.get(pkgParserPkg);

            mLogger.d("pkg:" + info.packageName + " uid=" + info.uid);
            Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");

            // A fresh AssetManager made with its no-argument constructor is pointed at the archive
            // by addAssetPath, so ids from the APK resolve against its resources rather than this
            // app's.
            Constructor<?> assetMagCt = assetMagCls.getConstructor((Class[]) null);
            Object assetMag = assetMagCt.newInstance((Object[]) null);

            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", new Class[]{String.class});
            assetMag_addAssetPathMtd.invoke(assetMag, apk);

            Class<?> resCls = Resources.class;
            // The Resources use the calling app's display metrics and configuration, so the label
            // is picked for the current locale and screen.
            Constructor<?> resCt = resCls.getConstructor(new Class[]{assetMag.getClass(), context.getResources()
                    .getDisplayMetrics().getClass(), context.getResources().getConfiguration().getClass()});

            Resources res = null;
            res = (Resources) resCt.newInstance(new Object[]{assetMag, context.getResources().getDisplayMetrics(),
                    context.getResources().getConfiguration()});
            // A labelRes of 0 means the manifest gives no label resource; appName then stays null
            // and the public fallback runs.
            if (info.labelRes != 0) {
                appName = res.getText(info.labelRes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (appName == null) {
            // PackageParser(String) is gone since Android 5.0: the label through the public API
            ApplicationInfo info = context.getPackageManager().getPackageArchiveInfo(apk, 0).applicationInfo;
            // Pointing both source dirs at the archive lets loadLabel read resources from the
            // uninstalled APK. When no label is found, loadLabel returns the package name.
            info.sourceDir = info.publicSourceDir = apk;
            appName = info.loadLabel(context.getPackageManager());
        }
        if (appName != null) {
            return appName.toString();
        }
        return null;
    }
}
