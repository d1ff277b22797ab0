/*
 * Robolectric tests that drive the app's activities, services and dialogs, and check what they
 * start, show and answer. Before each test the "cachevalue" preferences mark setup as done and the
 * active network is connected Wi-Fi; tests that need something else override these first. The
 * helpers idle the main looper, poll for a result with await, and take intents from the
 * application's started-activity queue with started, which discards what it skips. The update and
 * companion-service tests start a StandInServer and point ServerUrls at it, and tearDown releases
 * the shared RemoteAssistanceManager and stops any server that was started.
 */
package com.evvotec.cchelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvotec.cchelper.activity.ClientActivity;
import com.evvotec.cchelper.activity.GuideActivity;
import com.evvotec.cchelper.activity.IntroductionActivity;
import com.evvotec.cchelper.activity.LoginActivity;
import com.evvotec.cchelper.activity.ProviderRequestControlActivity;
import com.evvotec.cchelper.activity.ShareActivity;
import com.evvotec.cchelper.activity.SuccessActivity;
import com.evvotec.cchelper.utils.OTAManager;
import com.evvotec.cchelper.utils.OTAService;
import com.evvotec.cchelper.utils.UpdataInfo;
import com.evvotec.cloudcc.dialog.DialogActivity;
import com.evvotec.cloudcc.dialog.DialogManager;
import com.evvotec.cloudcc.dialog.DialogStatusListener;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.service.AutoRegisterService;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.zalnolio.cchelper.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * The screens around the session: first-run guide, network dialog and changes, introduction and
 * share, contact picking, app update, companion service install and a session already running.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Contacts provider returns this number, so it is both the picked contact's number and the
     * known caller in the stranger check.
     */
    private static final String NUMBER = "13912345678";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the update and companion-service tests assign this field, so tearDown stops it only
     * when it is non-null.
     */
    private StandInServer server;

    /** The phone's contacts: Li Lei (contact 7) with NUMBER. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every other URI gets this empty cursor, which is how the second number in the
            // stranger loop, 13800000000, finds no contact.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "contact_id", "display_name", "data1"});
            String path = uri.getPath();
            // && binds tighter than ||, so the selection test applies only to the /data/phones
            // path and is never evaluated for the other two paths.
            if (path.equals("/contacts/7") || path.equals("/phone_lookup/" + NUMBER)
                    || path.equals("/data/phones") && selection.endsWith("= 7")) {
                cursor.addRow(new Object[] {7, 7, "Li Lei", NUMBER});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is only read, so each write method here does nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // commit writes synchronously, so the flag is stored before any activity in the test is
        // created; firstRunGoesThroughTheGuideOnce clears it again.
        prefs().edit().putBoolean("issetup", true).commit();
        // Each test starts on Wi-Fi, and on Wi-Fi the login screen checks for an update at once.
        network(ConnectivityManager.TYPE_WIFI, 0);
    }

    @After
    public void tearDown() {
        // getInstance hands out one shared manager for every test in this JVM, so it is released
        // after each test.
        RemoteAssistanceManager.getInstance().release();
        if (server != null) {
            server.stop();
        }
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("cachevalue", 0);
    }

    /** type -1: no network. */
    private void network(int type, int subtype) {
        // A null active network is how a missing network is simulated; subtype carries the mobile
        // generation, such as NETWORK_TYPE_EDGE, that the speed dialogs depend on.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private static void idle() {
        // Runs only the tasks that are due now on the main looper; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null result means "not yet": each miss runs the main looper and sleeps 10 ms, and the test
     * fails after 20000 ms; exceptions from the callable propagate.
     */
    private static <T> T await(Callable<T> found) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        T t;
        while ((t = found.call()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
        return t;
    }

    /** The next started activity that matches, skipping others. */
    private Intent started(Predicate<Intent> match) {
        Intent intent;
        // Each getNextStartedActivity call removes the intent from the queue, so skipped intents
        // are lost; the result is null once the queue is empty with no match, which is what the
        // assertNull for the guide relies on.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null && !match.test(intent)) {
        }
        return intent;
    }

    private Intent started(Class<?> type) {
        // Intents without a component, such as the chooser or the installer's ACTION_VIEW, never
        // match here.
        return started(i -> i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()));
    }

    private Intent installer() {
        return started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
    }

    private static String message(AlertDialog dialog) {
        // Dialogs are identified by their message text, compared against the app's own string
        // resources.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private LoginActivity login() {
        // setup runs create, start, resume and makes the activity visible, so dialogs shown in any
        // of these steps are already up.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** The ask-help side's wait view, as after a login. */
    private ClientActivity waitView() {
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        // onLoginSuccess is called directly instead of logging in, and idle lets the view changes
        // it posts take effect.
        client.onLoginSuccess();
        idle();
        return client;
    }

    /** Job 1: a new user goes once through the three-page guide, whose dot follows the pages. */
    @Test
    public void firstRunGoesThroughTheGuideOnce() {
        // With the "issetup" flag gone, the login screen finishes on create and starts the guide
        // instead.
        prefs().edit().clear().commit();
        assertTrue(Robolectric.buildActivity(LoginActivity.class).create().get().isFinishing());
        // The guide is built from the exact intent the login screen started.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, started(GuideActivity.class)).setup().get();
        idle();
        ViewPager pages = guide.findViewById(R.id.vp_guide_pages);
        View start = guide.findViewById(R.id.bt_guide_startexp);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(View.GONE, start.getVisibility());
        pages.setCurrentItem(2);
        // Idles for one second so the page change's callbacks and scroll have time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pages.computeScroll(); // a frame of the page's scroll, as drawing does
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.skip_guide).getVisibility());
        assertEquals(app.getString(R.string.guide_text_3),
                ((TextView) guide.findViewById(R.id.text_guide)).getText().toString());
        LinearLayout points = guide.findViewById(R.id.ll_guide_points);
        // step is the horizontal distance between neighbouring dots; the red dot's left margin
        // should be the page index times step, so on page 2 it is 2 * step.
        int step = points.getChildAt(1).getLeft() - points.getChildAt(0).getLeft();
        assertTrue(step > 0);
        View dot = guide.findViewById(R.id.v_guide_redpoint);
        assertEquals(2 * step, ((RelativeLayout.LayoutParams) dot.getLayoutParams()).leftMargin);

        start.performClick();
        assertTrue(guide.isFinishing());
        assertNotNull(started(LoginActivity.class));
        // The start button has marked setup as done, so a fresh login screen now stays open and
        // starts no guide.
        assertFalse(login().isFinishing());
        assertNull(started(GuideActivity.class));
    }

    /**
     * Job 2: no network, slow and fast mobile data each have their dialog; a network that comes
     * back reaches the screen, also after a pause, and starts the auto-register.
     */
    @Test
    public void networkDialogsAndChanges() {
        // No active network: the login screen shows the disconnect dialog and disables the
        // offer-help button.
        network(-1, 0);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(app.getString(R.string.cc_network_dialog_message_disconnect),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        View offer = controller.get().findViewById(R.id.offer_help_btn);
        assertFalse(offer.isEnabled());
        // Pausing and resuming before the broadcast checks that the connectivity receiver still
        // reaches the screen after a pause.
        controller.pause().resume();
        network(ConnectivityManager.TYPE_WIFI, 0);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(offer.isEnabled());
        // The restored network also starts AutoRegisterService.
        assertEquals(AutoRegisterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        String slow = app.getString(R.string.cc_network_dialog_message_mobile_low_speed);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("CMCC");
        // Each login() builds a fresh screen that shows the dialog for the current network: EDGE
        // and UMTS both give the low-speed message and LTE the high-speed one.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        login();
        assertEquals(slow, message(ShadowAlertDialog.getLatestAlertDialog()));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        login();
        assertEquals(slow, message(ShadowAlertDialog.getLatestAlertDialog()));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        login();
        assertEquals(app.getString(R.string.cc_network_dialog_message_mobile_high_speed),
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** Job 3: the login screen's share text shares the app; the wait view's menu opens the introduction. */
    @Test
    public void shareAndIntroduction() {
        login().findViewById(R.id.share_text).performClick();
        // Only create is run: ShareActivity starts the chooser and finishes from onCreate.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started(ShareActivity.class)).create().get();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT, whose text is the app
        // name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.cc_app_name), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.isFinishing());

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(waitView()).clickMenuItem(R.id.function));
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class,
                started(IntroductionActivity.class)).setup().get();
        // The content view's first child is a LinearLayout whose second child shows the second
        // guide text.
        LinearLayout texts = (LinearLayout) ((android.view.ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.guide_text_2), ((TextView) texts.getChildAt(1)).getText().toString());
    }

    /**
     * Job 4: the contact picker fills the number after one "read contacts?" question; a request
     * from a number not in the contacts carries the stranger warning.
     */
    @Test
    public void pickedContactFillsTheNumberAndStrangersAreFlagged() {
        // Registers Contacts under the platform contacts authority, so the app's contact queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        ClientActivity client = waitView();
        client.findViewById(R.id.find_contact).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.read_contact), message(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A second tap asks nothing new: the latest dialog is still the first question and an
        // equal pick intent is started again.
        client.findViewById(R.id.find_contact).performClick();
        assertEquals(question, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(pick.filterEquals(shadowOf(client).getNextStartedActivityForResult().intent));

        // The result points at contacts/7; the provider answers that URI and the /data/phones
        // query whose selection ends in "= 7", so the number field gets NUMBER.
        shadowOf(client).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        assertEquals(NUMBER, ((TextView) client.findViewById(R.id.cc_input_mobile_number)).getText().toString());

        // One number the provider knows and one it does not.
        for (String phone : new String[] {NUMBER, "13800000000"}) {
            client.onOtherRequestConnect("10000002", phone);
            ProviderRequestControlActivity request = Robolectric.buildActivity(ProviderRequestControlActivity.class,
                    started(ProviderRequestControlActivity.class)).setup().get();
            boolean known = phone.equals(NUMBER);
            // The known caller shows the contact's name with no stranger tip; the unknown one
            // shows the tip and no name.
            assertEquals(known ? View.GONE : View.VISIBLE, request.findViewById(R.id.cc_stranger_tip).getVisibility());
            assertEquals(known, "Li Lei".equals(((TextView) request.findViewById(R.id.cc_name)).getText().toString()));
        }
    }

    /**
     * Job 5: the update check offers the stand-in's newer version; OK downloads and opens the
     * installer, refusing a forced update closes the app, release() stops the service.
     */
    @Test
    public void appUpdateOfferedDownloadedAndInstalled() throws Exception {
        // The ports differ from those in the other tests, so servers of different tests do not
        // share ports.
        server = new StandInServer("127.0.0.1", 19090, 19100, 18080).start();
        ServerUrls.setBaseUrl(server.baseUrl());
        LoginActivity login = login(); // on Wi-Fi it checks for an update at once
        // The update check runs off the main thread, so the test polls until its dialog activity
        // is started.
        Intent offer = await(() -> started(DialogActivity.class));
        Robolectric.buildActivity(DialogActivity.class, offer).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The offer's message begins with the version the server reports.
        assertTrue(message(dialog).startsWith(server.appVersion));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("cchelper_update_version_url", download.getAction());
        // The download intent is handed to the service by hand with flags 0 and start id 1;
        // nothing else runs it.
        Robolectric.buildService(OTAService.class, download).create().startCommand(0, 1);
        Intent install = await(this::installer);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the installer opens holds exactly the APK bytes the server served.
        assertArrayEquals(server.appApk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        server.appForced = true;
        // With the forced flag set, the check is rerun directly; refusing a forced update kills
        // the app's own process.
        OTAManager.getInstance().initAutoUpdateVersion(login);
        Robolectric.buildActivity(DialogActivity.class, await(() -> started(DialogActivity.class))).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // release sends the service a stop intent, delivered here with start id 2, after which the
        // service stops itself.
        OTAManager.getInstance().release();
        Intent stop = shadowOf(app).getNextStartedService();
        ServiceController<OTAService> service = Robolectric.buildService(OTAService.class, stop).create().startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Job 5: an optional update offer closed with back still answers its listener, with onCancel. */
    @Test
    public void optionalUpdateClosedWithBackAnswersItsListener() {
        AtomicReference<String> heard = new AtomicReference<>();
        // Every listener method records which callback ran, so the assertion shows that back gives
        // onCancel and neither other callback.
        DialogManager.getInstance().addInterface(DialogManager.SdkUpdate, new DialogStatusListener() {
            public void onSuccess(int type) {
                heard.set("success");
            }

            public void onCancel(int type) {
                heard.set("cancel");
            }

            public void onFailure(int type) {
                heard.set("failure");
            }
        });
        // The offer is built from a JSON update reply instead of asking a server, so no server is
        // started in this test.
        Intent offer = new Intent(app, DialogActivity.class).putExtra("type", DialogManager.SdkUpdate)
                .putExtra("updateInfo", UpdataInfo.createFromJson("{\"result\":2,\"version\":\"2.0\"}"));
        Robolectric.buildActivity(DialogActivity.class, offer).setup();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        assertEquals("cancel", heard.get());
    }

    /**
     * Job 6: a client login with the service check offers the companion service's update; Install
     * downloads it, checks its MD5 and opens the installer, Continue lets the login go on.
     */
    @Test
    public void companionServiceInstalledOrSkipped() throws Exception {
        server = new StandInServer("127.0.0.1", 19091, 19101, 18081).start();
        ServerUrls.setBaseUrl(server.baseUrl());
        // Installs version 1.0, code 1, of the companion service package, so the check has an
        // installed version to compare with the server's.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.zalnolio.cloudcc.service";
        service.versionName = "1.0";
        service.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(service);
        CChelperApp.getInstance().initRemoteAssistance();
        AtomicReference<String> id = new AtomicReference<>();
        // await stops on a non-null result, so the ternary turns false into null and keeps
        // polling.
        await(() -> SharedPreferencesUtils.getAutoRegister(app) ? true : null); // init's certificate thread is done
        // Registers a real account on the server; its returned ID is then stored as login info,
        // each field Base64 encoded, so ClientActivity logs in with it.
        RemoteAssistanceManager.getInstance().registerUser(app, "86", NUMBER, "secret", null,
                new RemoteAssistanceManager.RegisterCallback() {
                    @Override
                    public void onSuccess(String country, String phone, String password, String zalnolioId) {
                        id.set(zalnolioId);
                    }

                    @Override
                    public void onFailed(int reason) {
                    }
                });
        await(id::get);
        SharedPreferencesUtils.recordLoginInfo(app, CommonUtils.Base64EncodeToString("86"),
                CommonUtils.Base64EncodeToString(NUMBER), CommonUtils.Base64EncodeToString(id.get()), "secret");

        // First pass taps Install, second taps Continue, each on a fresh client screen.
        for (boolean install : new boolean[] {true, false}) {
            ActivityController<ClientActivity> client = Robolectric.buildActivity(ClientActivity.class).setup();
            String question = app.getString(R.string.cc_install_service);
            // Waits for a showing dialog with the install question, ignoring any other dialog that
            // may be latest meanwhile.
            AlertDialog offer = await(() -> {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != null && latest.isShowing() && question.equals(message(latest)) ? latest : null;
            });
            offer.getButton(install ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            if (install) {
                // Install closes the client screen; it is destroyed before the installer for the
                // downloaded service APK is awaited.
                assertTrue(client.get().isFinishing());
                client.destroy();
                Intent installer = await(this::installer);
                assertArrayEquals(server.serviceApk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
            } else {
                // the connect goes on in the SDK's service
                await(() -> {
                    Intent started = shadowOf(app).getNextStartedService();
                    return started != null && "com.zalnolio.cloudcc.action_start_connect".equals(started.getAction())
                            ? started : null;
                });
            }
        }
    }

    /** Job 7: while a session runs the login screen gives way to the success page, which "exit" closes. */
    @Test
    public void runningSessionShowsSuccessUntilExit() {
        // No StandInServer runs in this test, so server stays null and tearDown skips stopping it.
        ServerUrls.setBaseUrl("http://127.0.0.1:9/C2C");
        CChelperApp.getInstance().initRemoteAssistance();
        // With a session started, the login screen finishes on create and starts the success page.
        RemoteAssistanceManager.getInstance().startConnectControlled("10000001", NUMBER, "secret", 0, (short) 0, false);
        assertTrue(Robolectric.buildActivity(LoginActivity.class).create().get().isFinishing());
        ActivityController<SuccessActivity> success = Robolectric.buildActivity(SuccessActivity.class,
                started(SuccessActivity.class)).setup();
        CChelperApp.getInstance().exitBroadCast();
        idle();
        assertTrue(success.get().isFinishing());
        success.destroy();
        // After destroy the success page has unregistered its "exit" receiver, so no receiver is
        // left for that action.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("exit")).isEmpty());
    }
}
