package com.zalnolio.cchelper.sdk.audio;

import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.AudioFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {
	private static final int TONE_HZ = 1000;

	@After
	public void tearDown() {
		AudioController.getInstance().release();
		ShadowAudioRecord.clearSource();
	}

	/** Power of one frequency in 16-bit LE PCM at 8 kHz (Goertzel). */
	private static double power(byte[] pcm, int from, int samples, double hz) {
		double coeff = 2 * Math.cos(2 * Math.PI * hz / 8000);
		double s1 = 0, s2 = 0;
		for (int i = 0; i < samples; i++) {
			int p = from + 2 * i;
			short x = (short) ((pcm[p] & 0xFF) | (pcm[p + 1] << 8));
			double s = x + coeff * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		return s1 * s1 + s2 * s2 - coeff * s1 * s2;
	}

	// Voice loop: the microphone's tone is encoded by the send side, handed back as peer voice
	// and played; what reaches the speaker is still the same tone.
	@Test
	public void spokenToneIsPlayedBackAfterEncodeAndDecode() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long n = 0;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean block) {
				for (int i = 0; i + 1 < size; i += 2, n++) {
					short v = (short) (12000 * Math.sin(2 * Math.PI * TONE_HZ * n / 8000.0));
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				return size;
			}
		});
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				synchronized (played) {
					played.write(data, 0, data.length);
				}
			}
		};
		ShadowAudioTrack.addAudioDataListener(speaker);

		final AudioController controller = AudioController.getInstance();
		controller.init();
		controller.setDataListener(new AudioController.AudioDataListener() {
			@Override
			public void onEncodedAudio(byte[] frame) {
				assertTrue(frame.length == 256);
				controller.pushPlayData(frame);
			}
		});
		controller.setAudioMode(2);
		controller.startAudio();

		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			synchronized (played) {
				if (played.size() >= 3200) {
					break;
				}
			}
			Thread.sleep(20);
		}
		controller.stop();
		ShadowAudioTrack.removeAudioDataListener(speaker);

		byte[] pcm;
		synchronized (played) {
			pcm = played.toByteArray();
		}
		assertTrue("played " + pcm.length + " bytes", pcm.length >= 3200);
		int samples = 1600;
		double tone = power(pcm, 0, samples, TONE_HZ);
		for (double other : new double[] {300, 600, 1600, 2400, 3200}) {
			assertTrue("tone lost against " + other + " Hz", tone > 10 * power(pcm, 0, samples, other));
		}
		// The level survives too: a full-scale 12000 sine over 1600 samples gives (12000*1600/2)^2.
		double expected = Math.pow(12000 * samples / 2.0, 2);
		assertTrue("level " + tone / expected, tone > expected / 4 && tone < expected * 2);
	}
}
