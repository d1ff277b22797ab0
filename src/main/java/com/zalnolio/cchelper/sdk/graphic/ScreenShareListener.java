package com.zalnolio.cchelper.sdk.graphic;

import android.view.MotionEvent;

/**
 * Callbacks for the screen-sharing session, its encoded frames and its pause and secure state.
 */
public interface ScreenShareListener {
    void onStarted();

    void onStopped();

    void onDisconnected();

    void onGraphicH264ModeUpdateRequest(boolean needChange, int mode);

    void onEncodedFrame(short width, short height, short src_width, short src_height, int len, boolean keyFrame,int timestamp, byte[] buf, byte[] keyframe);

    void onReceiverMotionEventFromMaster(MotionEvent event);

    void onSendFrameCountPerSecond(int count);

    void onPauseStateChanged(boolean paused);

    void onSecureStateChanged(boolean isSecureStage);
}
