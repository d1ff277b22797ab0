package com.zalnolio.cchelper.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.zalnolio.cchelper.sdk.apkforward.ApkProviderClient;
import com.zalnolio.cchelper.sdk.download.AppInfoUploadThread;
import com.zalnolio.cchelper.sdk.net.ConnectionController;
import com.zalnolio.cchelper.sdk.offerhelp.impl.OfferHelpImpl;
import com.zalnolio.cchelper.sdk.rtc.RtcSession;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;
import com.zalnolio.cchelper.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The SDK's extras against the stand-in server: a file the helper sends to the client's phone, the
 * app info upload and a WebRTC call from the client to the helper.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesAndCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RemoteAssistanceManager ram = RemoteAssistanceManager.getInstance();
    /**
     * Proxies append from SDK callbacks while await's conditions read; the copy-on-write list lets
     * the two run on different threads without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StandInServer server;
    /**
     * Set by login; await hands started service intents to it, so login creates it before its
     * first await.
     */
    private CCHelperService service;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("127.0.0.5", 39090, 39100, 8080).start();
        ServerUrls.setBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        ram.release();
        server.stop();
    }

    /** Runs the main looper and the services the SDK starts until done, or fails after 15 s. */
    private void await(String what, BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + "; events " + events + "; file replies " + server.apkReplies,
                    System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Started services are not run on their own in Robolectric, so each intent is
                // handed to the one CCHelperService instance.
                service.onStartCommand(intent, 0, 0);
            }
            Thread.sleep(10);
        }
    }

    private <T> T record(Class<T> type, String side) {
        // Every interface call is logged as side plus method name, such as "client
        // onLoginSuccess", and returns null.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, (p, m, a) -> {
            events.add(side + m.getName());
            return null;
        }));
    }

    /** The app's side of a call: its events recorded, its signals sent through the hubs. */
    private RtcSession.CallEventListener call(String side) {
        return (RtcSession.CallEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {RtcSession.CallEventListener.class}, (p, m, a) -> {
                    events.add(side + m.getName());
                    // The local SDP goes out through the client's ConnectionController and the
                    // caller's signals through the same hub, while the callee's signals go through
                    // OfferHelpImpl, the helper's side.
                    if (m.getName().equals("onLocalSdp")) {
                        ConnectionController.getInstance().sendRtcIceServers((String) a[0]);
                    } else if (m.getName().equals("sendCallerSignal")) {
                        ConnectionController.getInstance().sendRtcSignal((String) a[0]);
                    } else if (m.getName().equals("sendCalleeSignal")) {
                        OfferHelpImpl.getInstance().sendRtcSignal((String) a[0]);
                    }
                    return null;
                });
    }

    /** One account, registered and logged in as the client (and as the helper); returns its ID. */
    private String login(boolean helperToo) throws Exception {
        ram.init(app);
        service = Robolectric.setupService(CCHelperService.class);
        ram.registerControlledCallbacks(record(ControlledCallbacks.class, "client "));
        ram.registerMasterControlCallbacks(record(MasterControlCallbacks.class, "helper "));
        final String[] id = new String[1];
        final long[] next = {0};
        await("registration", () -> {
            // no answer while the RSA set-up of init still runs: asked again each second
            if (id[0] == null && System.currentTimeMillis() > next[0]) {
                // Retries are throttled to one registerUser call per second, not one per await
                // pass.
                next[0] = System.currentTimeMillis() + 1000;
                ram.registerUser(app, "86", "13800000005", "secret", null, new RemoteAssistanceManager.RegisterCallback() {
                    @Override
                    public void onSuccess(String code, String phone, String password, String zalnolioId) {
                        id[0] = zalnolioId;
                    }

                    @Override
                    public void onFailed(int reason) {
                    }
                });
            }
            return id[0] != null;
        });
        // Logs in as the client with the account just registered.
        ram.startConnectControlled(id[0], "13800000005", "secret", 0, (short) 0, false);
        await("client login", () -> events.contains("client onLoginSuccess"));
        if (helperToo) {
            // The helper logs in with the same account, giving the local IP address, so one
            // account plays both sides.
            ram.startLoginMaster(id[0], "secret", 0, 0, CommonUtils.getLocalIpAddress(), (short) 0);
            await("helper login", () -> events.contains("helper onLoginSuccess"));
        }
        return id[0];
    }

    @Test
    public void helpersFileIsStoredAcknowledgedAndInstalled() throws Exception {
        String id = login(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers statistics for external storage, so the transfer's storage queries have values
        // in this test.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        for (boolean direct : new boolean[] {false, true}) {
            byte[] bytes = new byte[10000];
            // A different seed per pass makes the two files' bytes differ, deterministically.
            new Random(direct ? 1 : 2).nextBytes(bytes);
            File apk = File.createTempFile("tool", ".apk");
            Files.write(apk.toPath(), bytes);
            // The server pushes the file to this ID, by the relay first and then directly; the
            // expected replies follow.
            String session = server.sendApk(id, apk, direct);
            // the client's yes to 0x00E0, its end or ack to the sender, and its ack to the server
            List<String> replies = Arrays.asList(session + " E1 1", session + (direct ? " ack" : " finish"), session + " E4");
            await("the replies " + replies, () -> server.apkReplies.containsAll(replies));
            // The file is stored under the temporary file's name in external storage.
            File stored = new File(Environment.getExternalStorageDirectory(), apk.getName());
            assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("file://" + stored.getPath(), install.getDataString());
        }
    }

    /** A direct chunk's session field is zero-padded to 32 bytes; the chunk keeps the session's uuid. */
    @Test
    public void directChunkOfAShortSessionKeepsItsSession() throws Exception {
        ApkProviderClient client = new ApkProviderClient();
        client.setListener((ApkProviderClient.ProviderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ApkProviderClient.ProviderListener.class}, (p, m, a) -> events.add(m.getName() + " " + a[3])));
        byte[] name = "tool.apk".getBytes("UTF-8");
        // 2 bytes command, 4 length, 32 session, 4 name length, 8 name, 8 for the long, 3 data:
        // capacity 61, and the length field holds 55, the bytes after the first six.
        ByteBuffer frame = ByteBuffer.allocate(2 + 4 + 32 + 4 + name.length + 8 + 3);
        // "s1" is padded with zero bytes to 32, the fixed session field width.
        frame.putShort((short) 0x00E5).putInt(frame.capacity() - 6).put(Arrays.copyOf("s1".getBytes("UTF-8"), 32))
                .putInt(name.length).put(name).putLong(0).put(new byte[] { 1, 2, 3 });
        ((SocketClient) client).handleCommand(new ByteArrayInputStream(frame.array()));
        // The listener's fourth argument is the session, expected as "s1" without its padding.
        assertEquals(Collections.singletonList("onProviderData s1"), events);
    }

    @Test
    public void appInfoIsPostedEncryptedFieldByField() throws Exception {
        // The build's packaged resources file serves as the APK whose info is uploaded.
        File apk = new File("target/resources.ap_");
        Thread upload = new AppInfoUploadThread(app, "10000002", apk.getPath());
        upload.start();
        upload.join();
        // The expected version fields are read from the same archive, so the test follows whatever
        // version the build sets.
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        Map<String, String> fields = new HashMap<>();
        fields.put("app_name", "CChelper");
        fields.put("version", archive.versionName);
        fields.put("version_code", String.valueOf(archive.versionCode));
        fields.put("package_name", "com.evvotec.cchelper");
        fields.put("size", String.valueOf(apk.length()));
        fields.put("provider", "10000002");
        // The server must have received exactly one post with these decrypted fields.
        assertEquals(Collections.singletonList(fields), server.appInfos);
    }

    @Test
    public void clientsCallReachesTheHelperAndHangsUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        String id = login(true);
        // The account asks to help itself, so the client side receives the request.
        ram.startRequestMaster(id, "secret", 0, id);
        await("the client asked", () -> events.contains("client onOtherRequestConnect"));
        ram.sendRespondOtherRequestControlled(true);
        await("pairing", () -> events.contains("helper onRequestSuccess"));
        RtcSession caller = new RtcSession(app, call("caller "));
        // The sessions are assigned to the hubs' fields so signals arriving from the server reach
        // them.
        ConnectionController.getInstance().rtcSession = caller;
        OfferHelpImpl.getInstance().rtcSession = new RtcSession(app, call("callee "));
        caller.connectCaller(id, id, false, 0, null, true, false);
        await("both connected", () -> events.contains("caller onIceConnected") && events.contains("callee onIceConnected"));
        caller.disconnect();
        await("hang-up", () -> events.contains("callee onRemoteHangup"));
        // Both hubs are singletons, so their sessions are cleared before the next test.
        ConnectionController.getInstance().rtcSession = null;
        OfferHelpImpl.getInstance().rtcSession = null;
    }
}
