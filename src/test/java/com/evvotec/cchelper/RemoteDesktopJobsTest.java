package com.evvotec.cchelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evvotec.cchelper.activity.ClientRequestControlActivity;
import com.evvotec.cchelper.activity.ProviderActivity;
import com.evvotec.cchelper.graffiti.GraffitiWindow;
import com.evvotec.cloudcc.dialog.DialogActivity;
import com.zalnolio.cchelper.sdk.CCHelperService;
import com.zalnolio.cchelper.sdk.ControlledCallbacks;
import com.zalnolio.cchelper.sdk.MasterControlCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.offerhelp.graphic.DesktopRenderer;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.zalnolio.cchelper.server.StandInServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The remote desktop jobs with both phones in one JVM through the stand-in server: the helper's
 * ProviderActivity and ControlFragment, the client's app (CChelperApp's dialog, floating bar and
 * graffiti) over a red screen, shared, driven, set and ended.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RemoteDesktopJobsTest.Display.class)
public class RemoteDesktopJobsTest {

    /** The helper phone's display behind its SurfaceView: what is posted to the holder stays as pixels. */
    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        /**
         * Static so the test thread can read it through pixel(); volatile because
         * unlockCanvasAndPost sets it on whatever thread draws. tearDown clears it, so each test
         * starts with no frame.
         */
        static volatile Bitmap shown;
        @RealObject
        SurfaceView view;
        /**
         * Stands in for the view's real holder, which Robolectric gives no pixels. The view must
         * have layout params with a fixed width and height before the first lockCanvas.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private Bitmap frame;

            @Override
            public Canvas lockCanvas() {
                // Each lock draws into a new bitmap, so a frame that is still being drawn is never
                // the one shown.
                frame = Bitmap.createBitmap(view.getLayoutParams().width, view.getLayoutParams().height,
                        Bitmap.Config.ARGB_8888);
                return new Canvas(frame);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // The canvas argument is ignored: the bitmap from the latest lockCanvas becomes
                // the shown frame.
                shown = frame;
            }
        };

        /**
         * Makes every getHolder() call on a SurfaceView return this fake holder, so the SDK's
         * renderer draws into it.
         */
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /** The surface comes up at the size the layout gave the view. */
        void show() {
            // No surface is ever created under Robolectric, so pair() calls this by hand once the
            // control view exists; each registered callback gets created and then changed at the
            // layout size.
            for (SurfaceHolder.Callback c : holder.getCallbacks()) {
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, 1, view.getLayoutParams().width, view.getLayoutParams().height);
            }
        }
    }

    private final CChelperApp app = (CChelperApp) RuntimeEnvironment.getApplication();
    /**
     * Written by the recording proxies and read by await conditions and count(); a copy-on-write
     * list lets count() iterate while entries are added.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final RemoteAssistanceManager ram = RemoteAssistanceManager.getInstance();
    private StandInServer server;
    private CCHelperService service;
    private ActivityController<ProviderActivity> helperScreen;
    private ProviderActivity helper;
    private ControlledCallbacks clientEvents;
    private MasterControlCallbacks helperEvents;
    private View desktop;
    private Activity client;
    private View screen;

    @Before
    public void setUp() throws Exception {
        // a main-thread post of EventBus left undelivered when an earlier test ended would hold back all the later ones
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the static default cleared, the next EventBus.getDefault() builds a new bus, and
        // the old one's queued posts go with it.
        bus.set(null, null);
        // A new server for each test, stopped first thing in tearDown.
        server = new StandInServer("127.0.0.6", 29090, 29100, 8080).start();
        ServerUrls.setBaseUrl(server.baseUrl());
        // Recording reads then block at about 16 bytes per millisecond and return silence.
        RealTimeMicrophone.giveSilence();
    }

    @After
    public void tearDown() {
        server.stop();
        Display.shown = null;
        ShadowAudioRecord.clearSource();
        // Null when a test failed before pair() built the helper's screen; the callbacks are then
        // left registered and only the manager is released.
        if (helperScreen != null) {
            helperScreen.pause().stop().destroy();
            ram.unregisterControlledCallbacks(clientEvents);
            ram.unregisterMasterControlCallbacks(helperEvents);
        }
        // Released after the helper's activity is destroyed; the final idle runs whatever those
        // steps posted to the main thread.
        ram.release();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the services the SDK starts until done, or fails after 20 s. */
    private void await(String what, BooleanSupplier done) throws Exception {
        // Wall-clock time, because the SDK and server threads run in real time, not on
        // Robolectric's clock.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + "; events " + events, System.currentTimeMillis() < deadline);
            // Advances the main looper by 20 ms of its clock and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            // Robolectric only records startService calls, so each recorded intent is delivered
            // here to the service built in pair().
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(intent, 0, 0);
            }
            // Gives the background threads real time before the condition is checked again.
            Thread.sleep(10);
        }
    }

    /**
     * Builds a proxy for a callback interface that answers equals by identity and logs every other
     * call as side, method name and first argument, returning null; for example
     * onRemoteDesktopRespond(false) on the helper side is logged as "helper onRemoteDesktopRespond
     * false".
     */
    private <T> T record(Class<T> callbacks, String side) {
        return callbacks.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {callbacks},
                (p, m, a) -> {
                    if (m.getName().equals("equals")) {
                        return p == a[0];
                    }
                    events.add(side + m.getName() + (a != null && a.length > 0 ? " " + a[0] : ""));
                    return null;
                }));
    }

    /** The next start of that activity; other starts on the way are passed over. */
    private Intent started(Class<?> activity) throws Exception {
        // An array, so the lambda can keep the match.
        final Intent[] found = {null};
        await(activity.getSimpleName(), () -> {
            Intent next;
            // Started activities are consumed in order until one matches; a non-matching one is
            // dropped and cannot be found by a later call.
            while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                found[0] = next.getComponent().getClassName().equals(activity.getName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private int pixel() {
        Bitmap shown = Display.shown;
        // 0 until the first frame is posted; its channels are all 0, so it matches neither red nor
        // the grey used below.
        return shown == null ? 0 : shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private boolean shows(int color) {
        int p = pixel();
        // Each channel must be within 39 of the target: grey rgb(54, 54, 54) against red (255, 0,
        // 0) differs by 201 in red, so it does not match.
        return Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
                && Math.abs(Color.blue(p) - Color.blue(color)) < 40;
    }

    /** The client's phone answers the helper's desktop request, its own red screen on top. */
    private void answer(boolean yes) throws Exception {
        Intent dialog = started(DialogActivity.class);
        assertEquals(2, dialog.getIntExtra("type", 0));
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        // The dialog that DialogActivity showed for the request.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Built before the button is pressed, so the red view is already on top when sharing
        // starts.
        client = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new View(client);
        screen.setBackgroundColor(Color.RED);
        client.setContentView(screen);
        ask.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** Both phones log in, the client asks for help, the helper accepts and its control view asks for the desktop. */
    private void pair() throws Exception {
        app.initRemoteAssistance();
        service = Robolectric.setupService(CCHelperService.class);
        ram.registerControlledCallbacks(clientEvents = record(ControlledCallbacks.class, "client "));
        ram.registerMasterControlCallbacks(helperEvents = record(MasterControlCallbacks.class, "helper "));
        // Waits until the SDK has stored its auto-registration flag before an account is
        // registered.
        await("auto-registration", () -> SharedPreferencesUtils.getAutoRegister(app));
        // one account, stored as this phone's login: the helper logs in with it, the client too
        final String[] id = new String[1];
        // The server's id for the new account is captured here and used below as both the login id
        // and the target of the request.
        ram.registerUser(app, "86", "13800000007", "secret", null, new RemoteAssistanceManager.RegisterCallback() {
            @Override
            public void onSuccess(String code, String phone, String password, String zalnolioId) {
                id[0] = zalnolioId;
            }

            @Override
            public void onFailed(int reason) {
            }
        });
        await("registration", () -> id[0] != null);
        // The same account is stored as this phone's login, so the helper's activity logs in with
        // it.
        SharedPreferencesUtils.recordLoginInfo(app, CommonUtils.Base64EncodeToString("86"),
                CommonUtils.Base64EncodeToString("13800000007"), CommonUtils.Base64EncodeToString(id[0]), "secret");
        helperScreen = Robolectric.buildActivity(ProviderActivity.class).setup();
        helper = helperScreen.get();
        await("helper login", () -> events.contains("helper onLoginSuccess"));
        // The client side logs in with the same id and password.
        ram.startConnectControlled(id[0], "13800000007", "secret", 0, (short) 0, false);
        await("client login", () -> events.contains("client onLoginSuccess"));
        ram.startRequestControlled(id[0], "secret", 0, id[0]);
        // The accept button on the client's request screen is what brings up the helper's control
        // view.
        Robolectric.buildActivity(ClientRequestControlActivity.class, started(ClientRequestControlActivity.class))
                .setup().get().findViewById(R.id.cc_accept_btn).performClick();
        await("control view", () -> helper.findViewById(R.id.cc_desktop) != null);
        // Lets the new view's pending layout and posts run before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        desktop = helper.findViewById(R.id.cc_desktop);
        ((Display) shadowOf(desktop)).show();
    }

    /** Job 1 up to the client's screen on the helper's surface. */
    private void share() throws Exception {
        pair();
        answer(true);
        await("the client's screen on the helper's surface", () -> shows(Color.RED));
        // The frame can arrive before the connected callback, so both are awaited.
        await("connected", () -> events.contains("helper onRemoteDesktopConnected"));
    }

    private int count(String event) {
        int n = 0;
        for (String e : events) {
            // Matches by prefix, so the logged argument does not matter.
            n += e.startsWith(event) ? 1 : 0;
        }
        return n;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event in the desktop view's own coordinates, with down and event time
        // both set to now.
        desktop.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void refusedThenSharedScreenArrivesOnHelperSurface() throws Exception {
        pair();
        View progress = helper.findViewById(R.id.progress_container);
        // The progress view is visible while the helper waits for the client's answer.
        assertEquals(View.VISIBLE, progress.getVisibility());
        answer(false);
        await("refusal", () -> events.contains("helper onRemoteDesktopRespond false"));
        shadowOf(Looper.getMainLooper()).idle();
        // The helper shows the rejection string as a toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cc_reject_remote_desktop)));
        assertEquals(View.GONE, progress.getVisibility());

        // A second request, answered yes this time.
        helper.findViewById(R.id.cc_request_btn).performClick();
        answer(true);
        await("the client's screen on the helper's surface", () -> shows(Color.RED));
        await("connected", () -> events.contains("helper onRemoteDesktopConnected"));
        assertEquals(View.GONE, progress.getVisibility());
        // each frame acked: later changes keep coming
        screen.setBackgroundColor(Color.BLUE);
        // Blue arriving after red shows that frames keep coming after the first one.
        await("the next frame", () -> shows(Color.BLUE));
    }

    @Test
    public void helperTouchAndBackKeyReachClientScreen() throws Exception {
        share();
        final float[] at = {-1, -1};
        // The listener records where the touch lands in the screen view's coordinates.
        screen.setOnTouchListener((v, e) -> {
            at[0] = e.getX();
            at[1] = e.getY();
            return true;
        });
        int[] offset = new int[2];
        screen.getLocationInWindow(offset);
        View window = client.getWindow().getDecorView();
        // the middle of the helper's view is the middle of the client's screen, in its pixels
        touch(MotionEvent.ACTION_DOWN, desktop.getLayoutParams().width / 2f, desktop.getLayoutParams().height / 2f);
        await("the touch on the client's screen", () -> at[0] >= 0);
        // Expected: half the client window's width less the screen view's left offset, within 3
        // pixels.
        assertEquals(window.getWidth() / 2f - offset[0], at[0], 3);
        assertEquals(window.getHeight() / 2f - offset[1], at[1], 3);
        // a caller's own event goes the same way
        long now = SystemClock.uptimeMillis();
        // Injected at (30, 40) in window coordinates, so it reaches the screen view at 30 minus
        // its left offset.
        ram.injectInputEventControlled(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0), 1);
        await("the injected touch", () -> at[0] == 30 - offset[0]);
        helper.findViewById(R.id.cc_back).performClick();
        // The helper's Back button finishes the client's activity.
        await("Back on the client's screen", () -> client.isFinishing());
    }

    @Test
    public void colourH264PauseFpsAndRotateFromBothSides() throws Exception {
        share();
        int grey = Color.rgb(54, 54, 54);
        // Pressing Colour once makes the picture grey and pressing it again brings the colour
        // back.
        shadowOf(helper).clickMenuItem(R.id.cc_menu_color);
        await("grey from the helper's first press of Colour", () -> shows(grey));
        shadowOf(helper).clickMenuItem(R.id.cc_menu_color);
        await("colour again", () -> shows(Color.RED));
        // The same switch from the client side, with false for grey.
        ram.toggleColorControlled(false);
        await("grey from the client", () -> shows(grey));
        ram.toggleColorControlled(true);
        await("colour again", () -> shows(Color.RED));

        // The helper asks for H264 and the client gets the request; the client then sends six
        // bytes, declared length 6.
        ram.toggleH264GraphicModeMaster(true);
        await("H264 asked of the client", () -> events.contains("client onGraphicH264ModeUpdateRequest true"));
        ram.toggleH264GraphicModeControlled(true);
        ram.sendH264DataControlled(new byte[] {0, 0, 0, 1, 0x65, 7}, 6);
        await("the client's H264 frame", () -> count("helper onRemoteDesktopUpdateH264Data") > 0);
        ram.toggleH264GraphicModeControlled(false);

        // paused from the floating bar: the helper keeps the last picture until it resumes
        ram.toggleDesktopShared(true);
        // await hands on each started service, so this holds once one pass has gone by without a
        // new start.
        await("the pause", () -> shadowOf(app).peekNextStartedService() == null);
        screen.setBackgroundColor(Color.BLUE);
        final long end = System.currentTimeMillis() + 1500;
        // For 1.5 s of real time the blue screen must not reach the helper while sharing is
        // paused.
        await("a while", () -> System.currentTimeMillis() > end);
        assertTrue(shows(Color.RED));
        ram.toggleDesktopShared(false);
        await("the blue screen after the pause", () -> shows(Color.BLUE));
        // Each side reports a frame rate once frames are flowing again.
        await("frames per second on both sides", () -> count("client onSendFrameCountPerSecond") > 0
                && count("helper onReceivedFrameCountFromControlled") > 0);

        // a turn to where the desktop already is changes nothing: the frames keep coming
        DesktopRenderer.getInstance().requestInitialRotated(0);
        screen.setBackgroundColor(Color.GREEN);
        // Green must arrive after the unchanged turn.
        await("the green screen after an unchanged turn", () -> shows(Color.GREEN));
        ram.rightRotate();
        // After a right turn the helper's desktop view is wider than it is tall.
        await("the desktop turned", () -> desktop.getLayoutParams().width > desktop.getLayoutParams().height);
    }

    @Test
    public void graffitiStrokesAreDrawnOnTheClient() throws Exception {
        share();
        final boolean[] touched = {false};
        // Set if any touch reaches the client's screen while graffiti is on.
        screen.setOnTouchListener((v, e) -> touched[0] = true);
        helper.findViewById(R.id.cc_graffiti_btn).performClick();
        await("the graffiti window", () -> ShadowDialog.getLatestDialog() instanceof GraffitiWindow
                && ShadowDialog.getLatestDialog().isShowing());
        GraffitiWindow graffiti = (GraffitiWindow) ShadowDialog.getLatestDialog();
        float x = desktop.getLayoutParams().width / 2f, y = desktop.getLayoutParams().height / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 60, y);
        // Down and move arrive on the client as exactly two events.
        await("the stroke", () -> count("client onReceiverMotionEventFromMaster") == 2);
        View window = client.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Only the graffiti view is drawn into an empty bitmap, so red here comes from the stroke
        // and not from the red screen behind it.
        graffiti.mView.draw(new Canvas(drawn));
        // Six pixels right of the window's middle, on the 60-pixel stroke; the alpha is forced
        // opaque before comparing.
        assertEquals(Color.RED, drawn.getPixel(window.getWidth() / 2 + 6, window.getHeight() / 2) | 0xFF000000);
        // The graffiti window takes the strokes, so the screen below gets none of them.
        assertTrue(!touched[0]);
        // A second press of the same button closes the window.
        helper.findViewById(R.id.cc_graffiti_btn).performClick();
        await("the graffiti window closed", () -> !graffiti.isShowing());
    }

    @Test
    public void clientStoppingEndsTheStreamOnBothSides() throws Exception {
        share();
        helper.findViewById(R.id.cc_graffiti_btn).performClick();
        await("the graffiti window", () -> ShadowDialog.getLatestDialog() instanceof GraffitiWindow);
        // The client stops with the graffiti window still open.
        ram.stopControlled();
        await("the end on both sides", () -> events.contains("helper onRemoteDesktopDisconnected")
                && events.contains("client onRemoteDesktopDisconnected"));
        // The capture thread must be gone; it is found by its name among all live threads.
        await("the capture stopped", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("graphic_thread")));
        // Ending the stream also closes the graffiti window.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
