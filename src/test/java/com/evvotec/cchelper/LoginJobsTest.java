/*
 * Runs the app's login flows under Robolectric against a local server on 127.0.0.1. The flows are
 * SDK start with certificate fetch and auto-registration, registration, and logging in, out and
 * back in on the client and helper screens. Network work runs on other threads, so every check
 * goes through await, which pumps the main looper and delivers started services until a condition
 * holds or 10 s pass. Screens are found by fragment tag: register for the form, wait once logged
 * in, progress for the spinner.
 */
package com.evvotec.cchelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvotec.cchelper.activity.ClientActivity;
import com.evvotec.cchelper.activity.LoginActivity;
import com.evvotec.cchelper.activity.ProviderActivity;
import com.evvotec.cchelper.fragment.ProgressFragment;
import com.evvotec.cchelper.fragment.ProviderWaitFragment;
import com.evvotec.cchelper.fragment.RegisterLoginFragment;
import com.evvotec.cchelper.utils.UserUtils;
import com.zalnolio.cchelper.sdk.CCHelperService;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.service.AutoRegisterService;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The login jobs as a user runs them, the stand-in server on 127.0.0.1: first start, register,
 * log in on both sides, log out and in again.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private static final String HOST = "127.0.0.1";

    /**
     * One test stops and restarts the server, so this field always holds the current instance for
     * tearDown.
     */
    private StandInServer server;
    private CChelperApp app;
    /**
     * Created on the first intent for it and then reused, so later intents reach the same service
     * state.
     */
    private CCHelperService service;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(HOST, 19090, 19100, 8080).start();
        // the code's own setting, in force before the SDK starts
        ServerUrls.setBaseUrl(server.baseUrl());
        app = (CChelperApp) RuntimeEnvironment.getApplication();
        // the SDK's static preferences are this app's, not the last test's
        SharedPreferencesUtils.init(app);
    }

    @After
    public void tearDown() {
        // Robolectric ends the app (CChelperApp.onTerminate releases the SDK) after this
        server.stop();
    }

    /** Polls, playing the system: the main looper runs and the SDK's service gets the intents started for it. */
    private void await(Callable<Boolean> done) throws Exception {
        // Ten-second budget; the assertTrue in the loop fails the test with "timed out" once it is
        // spent.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what background threads posted to the main thread, so their results are visible
            // to the next check.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService calls, so the loop drains them and hands each
            // one to its service by hand.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(CCHelperService.class.getName())) {
                    if (service == null) {
                        service = Robolectric.setupService(CCHelperService.class);
                    }
                    service.onStartCommand(intent, 0, 0);
                } else if (intent.getComponent().getClassName().equals(AutoRegisterService.class.getName())) {
                    // Each AutoRegisterService intent gets a newly built service that is created
                    // and given that one intent.
                    Robolectric.buildService(AutoRegisterService.class, intent).create().startCommand(0, 0);
                }
            }
            Thread.sleep(10);
        }
    }

    /** What the permission answer does: the SDK starts; waits for its certificate and auto-registration. */
    private void startSdk() throws Exception {
        app.initRemoteAssistance();
        await(() -> SharedPreferencesUtils.getAutoRegister(app));
    }

    private static Fragment shown(FragmentActivity activity, String tag) {
        // Idling first lets pending fragment transactions commit, so a screen that was just
        // swapped in is found under its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the screen; the client's offer to install the companion service is answered "continue". */
    private void awaitScreen(FragmentActivity activity, String tag) throws Exception {
        await(() -> {
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            if (offer != null && offer.isShowing()) {
                // The dialog can appear at any poll, so it is checked and dismissed on each one.
                offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            return shown(activity, tag) != null;
        });
    }

    private static void submit(FragmentActivity activity, String phone, String password) {
        // Throws NullPointerException unless the register form is showing; the country code is
        // always 86.
        View form = shown(activity, "register").getView();
        ((EditText) form.findViewById(R.id.register_country_code)).setText("86");
        ((EditText) form.findViewById(R.id.register_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.register_password)).setText(password);
        form.findViewById(R.id.register_btn).performClick();
    }

    private String register(String phone, String password) throws Exception {
        // The AtomicReference carries the result from the callback thread to the polling one. A
        // failure is stored as "failed" plus the reason, so the wait ends either way and the
        // caller gets a string that is no id.
        AtomicReference<String> id = new AtomicReference<>();
        RemoteAssistanceManager.getInstance().registerUser(app, "86", phone, password, null,
                new RemoteAssistanceManager.RegisterCallback() {
                    @Override
                    public void onSuccess(String country, String user, String code, String zalnolioId) {
                        id.set(zalnolioId);
                    }

                    @Override
                    public void onFailed(int reason) {
                        id.set("failed " + reason);
                    }
                });
        await(() -> id.get() != null);
        return id.get();
    }

    private static boolean toasted(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.showedToast(text);
    }

    /** The first start from the launcher: the SDK starts only when the permission request (100) is answered. */
    private void answerPermissionOnFirstStart() {
        // Marks the guide as seen, so LoginActivity stays on the login screen instead of starting
        // the guide.
        UserUtils.setBoolean(app, "issetup", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(RemoteAssistanceManager.getInstance().isInitialized());
        login.onRequestPermissionsResult(100, new String[] {"android.permission.READ_CONTACTS"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(RemoteAssistanceManager.getInstance().isInitialized());
    }

    @Test
    public void firstStartFetchesCertificateAndAutoRegisters() throws Exception {
        answerPermissionOnFirstStart();
        await(() -> SharedPreferencesUtils.getAutoRegister(app));
        // The file name is the one RSAUtils_php reads, so initRSAPublicKey can load the key from
        // it.
        assertTrue(new File(app.getFilesDir(), "cc_rsa_public.cert").isFile());
    }

    @Test
    public void firstStartWithoutNetworkAutoRegistersWhenItComesBack() throws Exception {
        server.stop();
        // With no certificate file yet, this clears any key an earlier load left in the static
        // field.
        RSAUtils_php.initRSAPublicKey(app); // a new phone: no certificate loaded
        answerPermissionOnFirstStart();
        long end = System.currentTimeMillis() + 1000;
        // Waits one second while still pumping the looper and services, so the SDK tries and fails
        // while the server is down.
        await(() -> System.currentTimeMillis() > end);
        assertFalse(new File(app.getFilesDir(), "cc_rsa_public.cert").exists());

        // Uses the same ports as setUp; the connectivity broadcast then tells the app the network
        // is back, and the test expects auto-registration to follow.
        server = new StandInServer(HOST, 19090, 19100, 8080).start();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the stand-in answers 1 (or 3) only once it holds the device
        await(() -> SharedPreferencesUtils.getAutoRegister(app));
    }

    @Test
    public void registerRefusesEmptyFieldsShowsFailureAndSucceeds() throws Exception {
        // before the SDK has started the form says the login failed
        submit(Robolectric.buildActivity(ClientActivity.class).setup().get(), "13800000001", "secret");
        assertTrue(toasted(app.getString(R.string.cc_login_failed_tip)));
        ShadowToast.reset();

        startSdk();
        // Registers through the SDK directly, so the returned id can be compared with what the
        // form's login stores.
        String id = register("13800000001", "secret");
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        submit(client, "13800000001", "");
        assertTrue(toasted(app.getString(R.string.cc_please_input_number)));

        submit(client, "13800000001", "wrong");
        await(() -> toasted(app.getString(R.string.cc_login_failed_tip)));
        // A refused login leaves the first-login flag set; the correct password below clears it.
        assertTrue(UserUtils.isFirstLogin(app));

        submit(client, "13800000001", "secret");
        await(() -> !UserUtils.isFirstLogin(app));
        // The id is stored as Base64 text and decoded here to match registration's; the password
        // is stored as typed.
        assertEquals(id, CommonUtils.Base64DecodeToString(SharedPreferencesUtils.getZalnolioId(app)));
        assertEquals("secret", SharedPreferencesUtils.getCapthca(app));
    }

    @Test
    public void clientLogsInToWaitScreenAndWrongPasswordReturnsToForm() throws Exception {
        startSdk();
        ActivityController<ClientActivity> first = Robolectric.buildActivity(ClientActivity.class).setup();
        submit(first.get(), "13800000002", "secret");
        awaitScreen(first.get(), "wait");
        String id = CommonUtils.Base64DecodeToString(SharedPreferencesUtils.getZalnolioId(app));
        TextView myId = (TextView) shown(first.get(), "wait").getView().findViewById(R.id.zalnolioId);
        assertEquals(app.getString(R.string.zalnolio_id, id), myId.getText().toString());
        // Destroys the first activity before the second starts, so only the second reacts to the
        // stored login.
        first.pause().stop().destroy();

        // the stored login with a password that is no longer right: the spinner, then the form
        SharedPreferencesUtils.setCaptcha(app, "wrong");
        ClientActivity second = Robolectric.buildActivity(ClientActivity.class).setup().get();
        // With a stored login the new screen opens on the progress fragment and logs in by itself;
        // the wrong password then brings back the form and a toast beginning with the broker error
        // text.
        assertTrue(shown(second, "progress") instanceof ProgressFragment);
        awaitScreen(second, "register");
        assertTrue(shown(second, "register") instanceof RegisterLoginFragment);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_broker)));
    }

    @Test
    public void helperLogsInToWaitScreen() throws Exception {
        startSdk();
        ProviderActivity provider = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        submit(provider, "13800000003", "secret");
        await(() -> shown(provider, "wait") instanceof ProviderWaitFragment);
    }

    @Test
    public void logoutFromWaitMenuReturnsToFormAndLoginWorksAgain() throws Exception {
        startSdk();
        FragmentActivity[] sides = {
                Robolectric.buildActivity(ClientActivity.class).setup().get(),
                Robolectric.buildActivity(ProviderActivity.class).setup().get() };
        for (FragmentActivity side : sides) {
            String phone = side instanceof ClientActivity ? "13800000004" : "13800000005";
            submit(side, phone, "secret");
            awaitScreen(side, "wait");
            // Logout from the wait screen's menu must bring back the form and set the first-login
            // flag again before the same account logs in anew.
            shadowOf(side).clickMenuItem(R.id.logout);
            assertNotNull(shown(side, "register"));
            assertTrue(UserUtils.isFirstLogin(app));
            submit(side, phone, "secret");
            awaitScreen(side, "wait");
        }
    }
}
