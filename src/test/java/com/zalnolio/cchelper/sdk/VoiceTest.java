/*
 * Runs the client and helper SDK sides against an in-process StandInServer, with Robolectric's
 * audio shadows as microphone and speaker. Each recording source and each played buffer is
 * assigned to a side by looking for the SDK's recorder or player class on the current stack. The
 * test waits at each step on callback names that the proxies record: registration, both logins,
 * the request and its acceptance. It then uses Goertzel power to check which tone each speaker got
 * and that muting stops it.
 */
package com.zalnolio.cchelper.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Process;

import com.zalnolio.cchelper.sdk.audio.SendThread;
import com.zalnolio.cchelper.sdk.offerhelp.audio.AudioSendThread;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.zalnolio.cchelper.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Both phones in one JVM through the stand-in server: the client's microphone plays a 1000 Hz
 * tone and the helper's a 500 Hz one; each must come out of the other phone's speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private static final int CLIENT_HZ = 1000, HELPER_HZ = 500;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Callbacks append to this list while await reads it for its conditions and its failure
	 * message, so it must be thread-safe.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream clientHears = new ByteArrayOutputStream();
	private final ByteArrayOutputStream helperHears = new ByteArrayOutputStream();
	private StandInServer server;
	private CCHelperService service;

	@After
	public void tearDown() {
		// The manager is a singleton and the shadow sources and listeners are static, so each must
		// be reset or the next test inherits them.
		RemoteAssistanceManager.getInstance().release();
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.resetTest();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Both sides run in one JVM, so inside a shadow callback the only way to tell them apart is
	 * which SDK class is on the current stack.
	 */
	private static boolean calledFrom(String className) {
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (e.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/** Power of one frequency in 16-bit LE PCM at 8 kHz (Goertzel), over the last 1600 samples. */
	private static double power(ByteArrayOutputStream played, double hz) {
		byte[] pcm;
		// Copied under the stream's lock because the AudioTrack listener writes to it from another
		// thread.
		synchronized (played) {
			pcm = played.toByteArray();
		}
		// coeff is 2cos(2πf/8000), about 1.414 for 1000 Hz and 1.848 for 500 Hz.
		double coeff = 2 * Math.cos(2 * Math.PI * hz / 8000), s1 = 0, s2 = 0;
		// 3200 bytes are the last 1600 samples; the stream must hold at least that much, which
		// awaitHeard ensures by waiting for 6400 new bytes.
		for (int p = pcm.length - 3200; p < pcm.length; p += 2) {
			// Little-endian 16-bit: the low byte is masked and the high byte keeps its sign, so
			// 0x18, 0xFC gives 0x18 | 0xFFFFFC00 = -1000.
			double s = (short) ((pcm[p] & 0xFF) | (pcm[p + 1] << 8)) + coeff * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		// The squared magnitude from the last two Goertzel states; only its ratio to the other
		// tone's power is used.
		return s1 * s1 + s2 * s2 - coeff * s1 * s2;
	}

	private static int size(ByteArrayOutputStream played) {
		synchronized (played) {
			return played.size();
		}
	}

	/** Runs the main looper and the services the SDK starts until done, or fails after 15 s. */
	private void await(String what, BooleanSupplier done) throws Exception {
		// Uses wall time, not looper time, since the server, the network and the audio run on real
		// threads.
		long deadline = System.currentTimeMillis() + 15000;
		do {
			// Checked before each pass, so a stuck wait fails and lists the callbacks seen so far.
			assertTrue("timed out waiting for " + what + "; events " + events, System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Intent intent;
			// Robolectric only records startService intents; each one is handed to the service
			// from setupService, so service must be set before the first await.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				service.onStartCommand(intent, 0, 0);
			}
			// Lets the real threads progress between looper passes.
			Thread.sleep(10);
		} while (!done.getAsBoolean());
	}

	private void awaitHeard(ByteArrayOutputStream played, int hz, int otherHz) throws Exception {
		// The target is 6400 bytes (3200 samples, 0.4 s at 8 kHz) past the current size, so the
		// 3200-byte window that power() reads holds only audio played after this call.
		final int from = size(played) + 6400;
		await(hz + " Hz", () -> size(played) >= from);
		// The expected tone must carry more than ten times the power of the other side's tone.
		assertTrue(hz + " Hz not heard", power(played, hz) > 10 * power(played, otherHz));
	}

	private void pump(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		await("time", () -> System.currentTimeMillis() > end);
	}

	@Test
	public void voiceGoesBothWaysAndMutingStopsIt() throws Exception {
		server = new StandInServer("127.0.0.8", 9090, 9100, 8080).start();
		ServerUrls.setBaseUrl(server.baseUrl());
		ShadowAudioRecord.setSourceProvider(record -> {
			// Recorders created from the client's AudioRecorder produce the 1000 Hz tone; any
			// other recorder produces the helper's.
			final int hz = calledFrom("com.zalnolio.cchelper.sdk.audio.AudioRecorder") ? CLIENT_HZ : HELPER_HZ;
			return new ShadowAudioRecord.AudioRecordSource() {
				private long n = 0;

				@Override
				public int readInByteArray(byte[] data, int offset, int size, boolean block) {
					// n carries across reads, so the sine stays continuous; amplitude 12000 stays
					// within the 16-bit range.
					for (int i = 0; i + 1 < size; i += 2, n++) {
						short v = (short) (12000 * Math.sin(2 * Math.PI * hz * n / 8000.0));
						data[offset + i] = (byte) v;
						data[offset + i + 1] = (byte) (v >> 8);
					}
					try {
						// size bytes are size/2 samples at 8000 per second, which is size/16 ms:
						// 320 bytes sleep 20 ms, pacing the fake microphone like a real one.
						Thread.sleep(size / 16);
					} catch (InterruptedException e) {
						return 0;
					}
					return size;
				}
			};
		});
		ShadowAudioTrack.addAudioDataListener((AudioTrack track, byte[] data, AudioFormat format) -> {
			// Whatever the client's AudioPlayer plays is what the client hears; all other playback
			// goes to the helper.
			ByteArrayOutputStream played = calledFrom("com.zalnolio.cchelper.sdk.audio.AudioPlayer") ? clientHears : helperHears;
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		});

		RemoteAssistanceManager ram = RemoteAssistanceManager.getInstance();
		ram.init(app);
		service = Robolectric.setupService(CCHelperService.class);
		// Each callback is recorded by role and method name, and the awaits below match on these
		// strings.
		ram.registerControlledCallbacks((ControlledCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {ControlledCallbacks.class}, (p, m, a) -> {
					events.add("client " + m.getName());
					return null;
				}));
		ram.registerMasterControlCallbacks((MasterControlCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MasterControlCallbacks.class}, (p, m, a) -> {
					events.add("helper " + m.getName());
					return null;
				}));

		// Waits until the SDK has stored that the device registered itself.
		await("auto-registration", () -> SharedPreferencesUtils.getAutoRegister(app));
		// one account, stored as this phone's login (the UDP relay hello sends it): both sides log in with it
		final AtomicReference<String> id = new AtomicReference<>();
		final String phone = "13800000001", password = "secret";
		ram.registerUser(app, "86", phone, password, null, new RemoteAssistanceManager.RegisterCallback() {
			@Override
			public void onSuccess(String code, String userId, String securityCode, String zalnolioId) {
				id.set(zalnolioId);
			}

			@Override
			public void onFailed(int reason) {
			}
		});
		// If registration fails, id stays null and this wait times out.
		await("registration", () -> id.get() != null);
		SharedPreferencesUtils.recordLoginInfo(app, CommonUtils.Base64EncodeToString("86"),
				CommonUtils.Base64EncodeToString(phone), CommonUtils.Base64EncodeToString(id.get()), password);

		// Order matters: the client logs in, then the helper, then the request is made, and each
		// step waits for its callback before the next call.
		ram.startConnectControlled(id.get(), phone, password, 0, (short) 0, false);
		await("client login", () -> events.contains("client onLoginSuccess"));
		ram.startLoginMaster(id.get(), password, 0, 0, CommonUtils.getLocalIpAddress(), (short) 0);
		await("helper login", () -> events.contains("helper onLoginSuccess"));
		ram.startRequestControlled(id.get(), password, 0, id.get());
		await("request", () -> events.contains("helper onOtherRequest"));
		// The helper accepts, and the audio path counts as up only when both sides report
		// onBuildConnectSuccess.
		ram.respondRequestMaster(true);
		await("audio path", () -> events.contains("client onBuildConnectSuccess")
				&& events.contains("helper onBuildConnectSuccess"));

		awaitHeard(helperHears, CLIENT_HZ, HELPER_HZ);
		awaitHeard(clientHears, HELPER_HZ, CLIENT_HZ);

		// the client's mute stops what the helper hears, and only that (what was on the way drains first)
		ram.toggleVoice(false);
		// Lets audio already on its way reach the helper before its size is taken as the baseline.
		pump(1000);
		int heard = size(helperHears);
		// The helper's voice must still reach the client while the client is muted.
		awaitHeard(clientHears, HELPER_HZ, CLIENT_HZ);
		pump(500);
		// No byte may have reached the helper's speaker since the baseline.
		assertTrue("client still heard", size(helperHears) == heard);
		// the helper's speak button off stops what the client hears
		ram.toggleVoiceMaster(false);
		// Drains what was already sent before the client's baseline is taken.
		pump(1000);
		heard = size(clientHears);
		pump(1000);
		assertTrue("helper still heard", size(clientHears) == heard);
	}

	/** Each side's send thread raises its own priority, not that of the thread that makes it. */
	@Test
	public void sendThreadsRaiseOnlyTheirOwnPriority() throws Exception {
		// Building both threads on the test thread must leave the test thread's priority at the
		// default 0.
		AudioSendThread helperSend = new AudioSendThread();
		new SendThread();
		assertEquals(0, Process.getThreadPriority(Process.myTid()));
		// Terminated before start, so join can return; the assertion then requires the finished
		// thread's own priority to be urgent audio.
		helperSend.terminate();
		helperSend.start();
		helperSend.join();
		assertEquals(Process.THREAD_PRIORITY_URGENT_AUDIO, Process.getThreadPriority((int) helperSend.getId()));
	}
}
