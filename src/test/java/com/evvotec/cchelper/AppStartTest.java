package com.evvotec.cchelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvotec.cchelper.activity.GuideActivity;
import com.evvotec.cchelper.activity.LoginActivity;
import com.evvotec.cchelper.utils.UpdataInfo;
import com.evvotec.cchelper.utils.UserUtils;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start as its host does it: a tap on the launcher icon, the first run's guide, the
 * login screen (printed to stdout) and the SDK that starts once the user answers the permission
 * request.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String baseUrl = ServerUrls.baseUrl;

    @After
    public void tearDown() {
        RemoteAssistanceManager.getInstance().release();
        ServerUrls.setBaseUrl(baseUrl);
    }

    /** Starts an activity as Android does: one that finishes in onCreate is destroyed, never shown. */
    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** The activity that a tap on the app's icon opens, resolved from the manifest. */
    private Activity tapIcon() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The visible texts and buttons under a view, one a line. */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            out.append("  ").append(view.isClickable() ? "[button " : "[text ").append(id).append("] ")
                    .append(((TextView) view).getText()).append(view.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append(" over it, a dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /**
     * Tap on the icon of a new install: LoginActivity sends the user to the guide, whose skip
     * button comes back to the login screen with its controls; asking for help shows only once
     * the companion service app is installed.
     */
    @Test
    public void launcherOpensLoginWithItsThreeControls() throws Exception {
        assertEquals(LoginActivity.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        Activity first = tapIcon();
        assertTrue(first instanceof LoginActivity);
        Intent guideIntent = nextStarted();
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        GuideActivity guide = launch(GuideActivity.class, guideIntent);
        System.out.print("First run: " + screen(guide));
        guide.findViewById(R.id.skip_guide).performClick();

        LoginActivity login = launch(LoginActivity.class, nextStarted());
        String shown = screen(login);
        System.out.print("Then: " + shown);
        assertTrue(shown, shown.contains("[button offer_help_btn] " + app.getString(R.string.offer_help_title)));
        assertTrue(shown, shown.contains("[button share_text] " + app.getString(R.string.cc_share)));
        assertFalse(shown, shown.contains("ask_help_btn"));

        PackageInfo service = new PackageInfo();
        service.packageName = "com.zalnolio.cloudcc.service";
        shadowOf(app.getPackageManager()).installPackage(service);
        LoginActivity withService = (LoginActivity) tapIcon();
        assertNull(nextStarted());
        System.out.print("With the companion service app installed: " + screen(withService));
        View ask = withService.findViewById(R.id.ask_help_btn);
        assertEquals(View.VISIBLE, ask.getVisibility());
        assertEquals(app.getString(R.string.ask_help), ((TextView) ask).getText().toString());
        assertEquals(View.VISIBLE, withService.findViewById(R.id.offer_help_btn).getVisibility());
        assertEquals(View.VISIBLE, withService.findViewById(R.id.share_text).getVisibility());
    }

    /**
     * On API 23+ the app does not start the SDK by itself: the login screen asks for the
     * permissions (request 100) and the SDK starts once the user has answered, even with a no.
     */
    @Test
    public void permissionAnswerStartsTheSdk() throws Exception {
        ServerUrls.setBaseUrl("http://127.0.0.1:9/C2C"); // the certificate request meets a closed local port
        UserUtils.setBoolean(app, "issetup", true); // the guide has been seen
        RemoteAssistanceManager.getInstance().release();
        LoginActivity login = (LoginActivity) tapIcon();
        assertFalse(RemoteAssistanceManager.getInstance().isInitialized());

        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE};
        login.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(RemoteAssistanceManager.getInstance().isInitialized());

        // the app's test-server broadcast moves the SDK; one without a server keeps the address
        app.sendBroadcast(new Intent("action_test_server").putExtra("test_server", "http://127.0.0.1:8/C2C"));
        app.sendBroadcast(new Intent("action_test_server"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8/C2C", ServerUrls.baseUrl);
    }

    /** The update check's answer: forced or optional update, the version and the apk; null for no JSON. */
    @Test
    public void updateInfoFromGoodAndBadJson() {
        UpdataInfo info = UpdataInfo.createFromJson(
                "{\"result\":1,\"version\":\"V1.0.59\",\"url\":\"http://127.0.0.1:9090/app.apk\"}");
        assertEquals(1, info.getResult());
        assertEquals("V1.0.59", info.getVersion());
        assertEquals("http://127.0.0.1:9090/app.apk", info.getUrl());
        assertNull(UpdataInfo.createFromJson("<html>502 Bad Gateway</html>"));
        assertNull(UpdataInfo.createFromJson(""));
    }
}
