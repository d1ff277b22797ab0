package com.evvotec.cchelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvotec.cchelper.activity.ClientActivity;
import com.evvotec.cchelper.activity.ClientRequestActivity;
import com.evvotec.cchelper.activity.ClientRequestControlActivity;
import com.evvotec.cchelper.activity.ProviderActivity;
import com.evvotec.cchelper.activity.ProviderRequestActivity;
import com.evvotec.cchelper.activity.ProviderRequestControlActivity;
import com.evvotec.cchelper.utils.CCHelperCommon;
import com.evvotec.cchelper.utils.UserUtils;
import com.evvotec.cloudcc.dialog.DialogActivity;
import com.zalnolio.cchelper.sdk.CCHelperService;
import com.zalnolio.cchelper.sdk.ControlledCallbacks;
import com.zalnolio.cchelper.sdk.MasterControlCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.zalnolio.cchelper.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The pairing jobs with both phones in one JVM through the stand-in server, each logged in with one
 * account: the client's ClientActivity and the helper's ProviderActivity ask, offer, answer,
 * cancel, time out, keep and list each other, ask for status, exchange text and end the session.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingJobsTest {

    private static final String PHONE = "13800000021", OFFLINE = "13800000022";

    private final CChelperApp app = (CChelperApp) RuntimeEnvironment.getApplication();
    private final RemoteAssistanceManager ram = RemoteAssistanceManager.getInstance();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Intent> launched = new ArrayList<>();
    private final List<ActivityController<?>> open = new ArrayList<>();
    private final List<String> services = new ArrayList<>();
    private StandInServer server;
    private CCHelperService service;
    private String id;
    private ClientActivity client;
    private ProviderActivity helper;
    private ClientRequestActivity asking;
    private ProviderRequestActivity offering;

    @Before
    public void setUp() throws Exception {
        // the system creates the app's content provider when it starts, Robolectric only on first use
        app.getContentResolver().acquireContentProviderClient("com.zalnolio.cchelper.app.contentprovider").close();
        // the status query goes to port 9090 of the broker's host
        server = new StandInServer("127.0.0.9", 9090, 9100, 8080).start();
        ServerUrls.setBaseUrl(server.baseUrl());
        RealTimeMicrophone.giveSilence();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    /**
     * Plays the system until done, or fails after 20 s: the main looper runs, the SDK's service gets
     * the intents started for it, started screens are kept, and finished ones are destroyed.
     */
    private void await(String what, BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + "; events " + events, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(CCHelperService.class.getName())) {
                    services.add(i.getAction());
                    service.onStartCommand(i, 0, 0);
                }
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                launched.add(i);
            }
            for (ActivityController<?> c : new ArrayList<>(open)) {
                if (c.get().isFinishing()) {
                    open.remove(c);
                    c.pause().stop().destroy();
                }
            }
            Thread.sleep(10);
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        open.add(c);
        return c.get();
    }

    /** Opens the screen that was started next of this type. */
    private <T extends Activity> T opened(Class<T> type) throws Exception {
        Intent[] found = new Intent[1];
        await(type.getSimpleName(), () -> {
            for (Intent i : launched) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null && launched.remove(found[0]);
        });
        return open(type, found[0]);
    }

    private <T> T record(Class<T> callbacks, String side) {
        return callbacks.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {callbacks},
                (p, m, a) -> {
                    StringBuilder event = new StringBuilder(side + m.getName());
                    for (int i = 0; a != null && i < a.length; i++) {
                        event.append(' ').append(a[i]);
                    }
                    events.add(event.toString());
                    return null;
                }));
    }

    private String register(String phone) throws Exception {
        String[] zid = new String[1];
        ram.registerUser(app, "86", phone, "secret", null, new RemoteAssistanceManager.RegisterCallback() {
            @Override
            public void onSuccess(String code, String user, String password, String zalnolioId) {
                zid[0] = zalnolioId;
            }

            @Override
            public void onFailed(int reason) {
            }
        });
        await("registration", () -> zid[0] != null);
        return zid[0];
    }

    private static Fragment shown(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Both phones log in with one account, as stored. */
    private void login() throws Exception {
        app.initRemoteAssistance();
        service = Robolectric.setupService(CCHelperService.class);
        ram.registerControlledCallbacks(record(ControlledCallbacks.class, "client "));
        ram.registerMasterControlCallbacks(record(MasterControlCallbacks.class, "helper "));
        await("auto-registration", () -> SharedPreferencesUtils.getAutoRegister(app));
        id = register(PHONE);
        SharedPreferencesUtils.recordLoginInfo(app, CommonUtils.Base64EncodeToString("86"),
                CommonUtils.Base64EncodeToString(PHONE), CommonUtils.Base64EncodeToString(id), "secret");
        start();
    }

    /** Both apps start, log in with the stored account and show their wait screens. */
    private void start() throws Exception {
        helper = open(ProviderActivity.class, null);
        client = open(ClientActivity.class, null);
        await("both wait screens", () -> {
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            if (offer != null && offer.isShowing() && offer.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // companion service: continue
            }
            return shown(helper, "wait") != null && shown(client, "wait") != null;
        });
    }

    /** Types the number into the visible field of the wait screen and presses its button. */
    private void enter(FragmentActivity side, String number) {
        View wait = shown(side, "wait").getView();
        boolean first = wait.findViewById(R.id.cc_first_container).getVisibility() == View.VISIBLE;
        boolean isClient = side instanceof ClientActivity;
        ((EditText) wait.findViewById(first ? R.id.cc_input_mobile_number
                : isClient ? R.id.cc_input_mobile_number1 : R.id.cc_input_new_number)).setText(number);
        wait.findViewById(isClient ? first ? R.id.cc_ask_btn : R.id.cc_ask_btn1
                : first ? R.id.cc_login_btn : R.id.cc_help_btn).performClick();
    }

    /** The client asks for help (its wait screen is asking); returns the helper's screen that asks for its answer. */
    private ClientRequestControlActivity ask() throws Exception {
        enter(client, id);
        asking = opened(ClientRequestActivity.class);
        return opened(ClientRequestControlActivity.class);
    }

    /** The helper offers help (its wait screen is offering); returns the client's screen that asks for its answer. */
    private ProviderRequestControlActivity offer() throws Exception {
        enter(helper, id);
        offering = opened(ProviderRequestActivity.class);
        return opened(ProviderRequestControlActivity.class);
    }

    private boolean toasted(int text) {
        return ShadowToast.showedToast(app.getString(text));
    }

    private TopView bar() {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof TopView) {
                return (TopView) v;
            }
        }
        return null;
    }

    private int notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    /** Both connected: the helper's control view, the client's floating bar and ongoing notification. */
    private void awaitConnected() throws Exception {
        await("connected", () -> events.contains("client onBuildConnectSuccess")
                && events.contains("helper onBuildConnectSuccess") && shown(helper, "remotedesktop") != null
                && client.isFinishing() && bar() != null && notifications() == 1);
    }

    /** The recent IDs that the wait screen lists, top down. */
    private String listed(FragmentActivity side) {
        ListView list = (ListView) shown(side, "wait").getView().findViewById(R.id.listview);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ids.append(ids.length() == 0 ? "" : " ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.listitem_zalnolioId)).getText());
        }
        return ids.toString();
    }

    /** Job 1: an empty field, a helper offline (the call-friend dialog dials the number), a reject and an accept. */
    @Test
    public void askForHelpOfflineRejectedAndAccepted() throws Exception {
        login();
        enter(client, "");
        assertTrue(toasted(R.string.cc_please_input_number));
        assertNull(shadowOf(app).getNextStartedActivity());

        register(OFFLINE);
        enter(client, OFFLINE);
        asking = opened(ClientRequestActivity.class);
        DialogActivity call = opened(DialogActivity.class);
        assertEquals(10, call.getIntent().getIntExtra("type", 0));
        assertTrue(asking.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the call", () -> launched.stream().anyMatch(i -> Intent.ACTION_DIAL.equals(i.getAction())
                && ("tel:" + OFFLINE).equals(i.getDataString())));

        ask().findViewById(R.id.cc_reject_btn).performClick();
        await("the refusal", () -> toasted(R.string.cc_provider_reject_connect) && asking.isFinishing());

        ask().findViewById(R.id.cc_accept_btn).performClick();
        awaitConnected();
    }

    /** Job 2: the helper offers help; the client rejects, then accepts. */
    @Test
    public void offerHelpRejectedAndAccepted() throws Exception {
        login();
        offer().findViewById(R.id.cc_reject_btn).performClick();
        await("the refusal", () -> events.contains("helper onRequestResult 5") && offering.isFinishing());
        assertEquals("The other side is not available.", ShadowToast.getTextOfLatestToast());
        offer().findViewById(R.id.cc_accept_btn).performClick();
        awaitConnected();
    }

    /** Job 2: a refusal reaching the helper's request screen while it is paused, then closed, leaves no thread. */
    @Test
    public void refusalWhilePausedThenClosedLeavesNoThread() throws Exception {
        login();
        ProviderRequestControlActivity answer = offer();
        ActivityController<?> request = open.stream().filter(c -> c.get() == offering).findFirst().get();
        open.remove(request);
        request.pause();
        answer.findViewById(R.id.cc_reject_btn).performClick();
        await("the refusal", () -> events.contains("helper onRequestResult 5"));
        request.stop().destroy();
        String worker = ProviderRequestActivity.class.getName() + "$";
        await("the request screen's thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(worker))));
    }

    /**
     * Job 3: the asker's back while waiting closes the other phone's answer screen, either way; a
     * cancel after the acceptance closes the asker's waiting screen, either way.
     */
    @Test
    public void cancelWhileWaitingAndAfterAcceptance() throws Exception {
        login();
        ClientRequestControlActivity helperAnswer = ask();
        asking.onBackPressed();
        await("the helper's answer screen closed", () -> helperAnswer.isFinishing() && toasted(R.string.friend_exit));
        ProviderRequestControlActivity clientAnswer = offer();
        offering.onBackPressed();
        await("the client's answer screen closed", clientAnswer::isFinishing);

        offer().findViewById(R.id.cc_accept_btn).performClick();
        cancelBuildingConnection();
        await("the helper's request closed", offering::isFinishing);
        ask().findViewById(R.id.cc_accept_btn).performClick();
        cancelBuildingConnection();
        await("the client's request closed", asking::isFinishing);
        assertNull(shown(helper, "remotedesktop"));
        // past the voice detection's time (5 s direct link, 15 s relay) the client still waits, logged in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        long end = System.currentTimeMillis() + 1000;
        await("a while", () -> System.currentTimeMillis() > end);
        assertFalse(events.toString(), events.contains("client onServerError 12") || client.isFinishing());
    }

    /** The accepting side's "building connection" dialog is cancelled. */
    private void cancelBuildingConnection() throws Exception {
        await("the progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
    }

    /**
     * Job 3: an unanswered request times out: the asker's screen closes and the asked phone's
     * shows the timeout, whose OK comes back; either way.
     */
    @Test
    public void unansweredRequestTimesOutAndComesBack() throws Exception {
        login();
        server.answerTimeoutMs = 3000;
        ClientRequestControlActivity helperAnswer = ask();
        await("the timeout", () -> asking.isFinishing()
                && helperAnswer.findViewById(R.id.cc_timeout_container).getVisibility() == View.VISIBLE);
        helperAnswer.findViewById(R.id.cc_ok_btn).performClick();
        assertTrue(helperAnswer.isFinishing());

        ProviderRequestControlActivity clientAnswer = offer();
        await("the timeout", () -> offering.isFinishing()
                && clientAnswer.findViewById(R.id.cc_timeout_container).getVisibility() == View.VISIBLE);
        clientAnswer.findViewById(R.id.cc_ok_btn).performClick();
        assertTrue(clientAnswer.isFinishing());
        await("the come back", () -> services.contains("com.zalnolio.cloudcc.action_client_comeback"));
    }

    /**
     * Job 4: a request stores the asker in the asked phone's history, both ways; each wait screen
     * lists its history newest first, and a swipe shows Delete, which removes the row.
     */
    @Test
    public void recentContactsListedNewestFirstAndSwipedAway() throws Exception {
        login();
        UserUtils.addProvider(app, "10009999", OFFLINE);
        UserUtils.addUser(app, "10009999", OFFLINE);
        SystemClock.sleep(5); // a newer contact time
        ask().findViewById(R.id.cc_reject_btn).performClick();
        offer().findViewById(R.id.cc_reject_btn).performClick();
        for (FragmentActivity side : new FragmentActivity[] {client, helper}) {
            await("the list", () -> listed(side).equals(id + " 10009999"));
            ListView list = (ListView) shown(side, "wait").getView().findViewById(R.id.listview);
            ViewGroup row = (ViewGroup) list.getChildAt(0);
            float y = row.getTop() + row.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, -100},
                    {MotionEvent.ACTION_MOVE, -600}, {MotionEvent.ACTION_UP, -600}}) {
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], list.getWidth() - 10 + touch[1], y, 0));
            }
            View delete = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
            assertTrue(row.getScrollX() == delete.getWidth() && delete.getWidth() > 0);
            delete.performClick();
            await("the row deleted", () -> listed(side).equals("10009999"));
        }
    }

    /**
     * Job 5: a recent row's button asks the status of the newest and of all listed IDs, answered
     * from who is logged in, on both sides.
     */
    @Test
    public void statusOfNewestAndAllListedIds() throws Exception {
        login();
        String offline = register(OFFLINE);
        UserUtils.addProvider(app, offline, OFFLINE);
        UserUtils.addUser(app, offline, OFFLINE);
        SystemClock.sleep(5); // a newer contact time
        UserUtils.addProvider(app, id, PHONE);
        UserUtils.addUser(app, id, PHONE);
        for (String side : new String[] {"client ", "helper "}) {
            FragmentActivity screen = side.equals("client ") ? client : helper;
            await("the list", () -> listed(screen).equals(id + " " + offline));
            // the older row's button: the single query is still for the newest
            ListView list = (ListView) shown(screen, "wait").getView().findViewById(R.id.listview);
            list.getChildAt(1).findViewById(R.id.listitem_request_btn).performClick();
            await("the status", () -> events.contains(side + "onQueryStatusSingleResult 2 " + id + " " + PHONE)
                    && events.stream().anyMatch(e -> e.startsWith(side + "onQueryStatusMultiResult")));
            String json = events.stream().filter(e -> e.startsWith(side + "onQueryStatusMultiResult")).findFirst()
                    .get().substring((side + "onQueryStatusMultiResult ").length());
            JSONArray results = new JSONObject(json).getJSONArray("results");
            assertEquals(2, results.length());
            for (int i = 0; i < 2; i++) {
                JSONObject r = results.getJSONObject(i);
                assertEquals(r.getString("id").equals(id) ? "2" : "1", r.getString("status"));
            }
        }
    }

    /** Job 6: once paired, text goes from the client to the helper and back. */
    @Test
    public void textGoesBothWays() throws Exception {
        login();
        ask().findViewById(R.id.cc_accept_btn).performClick();
        awaitConnected();
        ram.sendStringToMaster("to the helper");
        ram.sendStringToControlled("to the client");
        await("the texts", () -> events.contains("helper onReceivedStringFromControlled to the helper")
                && events.contains("client onReceivedStringFromMaster to the client"));
    }

    /**
     * Job 7: the client's Stop (the floating bar's, kept on Cancel; the notification's, confirmed)
     * exits, and the helper is told and leaves; then the helper's back stops it, and the client is
     * told. Either way the client's bar and notification go.
     */
    @Test
    public void eitherSideEndsTheSession() throws Exception {
        login();
        offer().findViewById(R.id.cc_accept_btn).performClick();
        awaitConnected();
        bar().findViewById(R.id.cc_floatBtn).performClick();
        DialogActivity exit = opened(DialogActivity.class);
        assertEquals(8, exit.getIntent().getIntExtra("type", 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("the dialog closed", exit::isDestroyed);
        app.sendBroadcast(new Intent(CCHelperCommon.ACTION_STOP_CONNECT_NOTIFICATION)); // the notification's Stop
        assertEquals(8, opened(DialogActivity.class).getIntent().getIntExtra("type", 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the helper told", () -> toasted(R.string.friend_exit) && helper.isFinishing()
                && bar() == null && notifications() == 0);

        ShadowToast.reset();
        start();
        offer().findViewById(R.id.cc_accept_btn).performClick();
        awaitConnected();
        helper.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the client told", () -> toasted(R.string.friend_exit) && bar() == null && notifications() == 0);
    }
}
