package com.evvotec.cchelper;

import org.robolectric.shadows.ShadowAudioRecord;

/** The phones' microphones in the session tests: silence at the pace a real one gives it (8 kHz, 16 bit). */
final class RealTimeMicrophone {

    private RealTimeMicrophone() {
    }

    static void giveSilence() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean block) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }
}
