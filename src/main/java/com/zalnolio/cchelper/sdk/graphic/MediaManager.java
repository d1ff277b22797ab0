package com.zalnolio.cchelper.sdk.graphic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zalnolio.cchelper.sdk.CCHelperManager;
import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.RemoteServiceManager;
import com.zalnolio.cchelper.sdk.download.PeriodicCallThread;
import com.zalnolio.cchelper.sdk.event.ScreenFrame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Screen sharing on the controlled side: owns the video channel to the helper, the capture
 * settings and the GraphicHandle that streams the screen, and turns the helper's commands into
 * capture settings, injected input and ScreenFrame events.
 */
public class MediaManager implements VideoChannel.VideoListener, CaptureConfig.ConfigListener {
    private static MediaManager mInstance;
    private Logger mLogger = Logger.getInstance();
    private Context mContext;
    private HandlerThread mediaThread;
    private Handler mHandler;
    private VideoChannel videoChannel;
    private PeriodicCallThread receiveThread;
    private CaptureConfig config;
    private GraphicHandle graphicHandle;
    private String zalnolioId;
    private boolean sharing = false;
    private boolean graffitiMode = false;
    private boolean desktopPaused = false;
    private boolean h264Mode = false;
    private String requestIp;
    private int requestPort;
    private boolean requestLocal;
    private int requestMaxSize;

    public static synchronized MediaManager getInstance() {
        if (mInstance == null) {
            mInstance = new MediaManager();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        RemoteServiceManager.getInstance().init(context);
        if (mediaThread == null) {
            // VideoChannel's handler binds to the thread that creates it, so sessions are built here.
            mediaThread = new HandlerThread("media_thread");
            mediaThread.start();
            mHandler = new Handler(mediaThread.getLooper());
        }
    }

    public void release() {
        stop();
        if (mediaThread != null) {
            mediaThread.quitSafely();
            mediaThread = null;
            mHandler = null;
        }
        RemoteServiceManager.getInstance().release();
    }

    public String getPackageName() {
        return mContext != null ? mContext.getPackageName() : null;
    }

    /**
     * The helper asks for the desktop: its video server's address (local: its own phone, else the
     * relay server) is kept for the answer, and the app is asked (ScreenFrame 5).
     */
    public void requestRemoteDesktop(String ip, int port, boolean local, int remoteMaxSize) {
        requestIp = ip;
        requestPort = port;
        requestLocal = local;
        requestMaxSize = remoteMaxSize;
        EventBus.getDefault().post(new ScreenFrame(5));
    }

    public boolean isLocalRequest() {
        return requestLocal;
    }

    /**
     * The user's answer to the last request: yes shares the screen, logging in with loginId.
     */
    public void respondRemoteDesktop(String loginId, boolean accepted) {
        if (accepted) {
            startRemoteDesktop(loginId, requestIp, requestPort, requestLocal, requestMaxSize);
        }
    }

    /**
     * Connects the video channel to the helper (local: its phone's own server, unwrapped messages;
     * otherwise the relay server) and streams the screen once the login succeeds. remoteMaxSize
     * bounds the longer side of the shared picture.
     */
    public void startRemoteDesktop(final String zalnolioId, final String ip, final int port,
            final boolean local, final int remoteMaxSize) {
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopSession(false);
                mLogger.d("startRemoteDesktop " + ip + ":" + port + " local " + local);
                MediaManager.this.zalnolioId = zalnolioId;
                config = new CaptureConfig(mContext, MediaManager.this);
                config.setMaxSize(remoteMaxSize);
                videoChannel = new VideoChannel(mContext);
                videoChannel.setLocal(local);
                videoChannel.setListener(MediaManager.this);
                CCHelperManager.getInstance().setGraphicSender(frameSender);
                videoChannel.connect(ip, port);
            }
        });
    }

    /**
     * Ends the session: capture, video channel and receive thread.
     */
    public void stop() {
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopSession(true);
            }
        });
    }

    /**
     * Pauses or resumes the stream (the client's own pause button).
     */
    public void setDesktopPaused(boolean paused) {
        desktopPaused = paused;
        updateLocked();
    }

    /**
     * Shares the screen in grey (true) or in colour.
     */
    public void setGrayscale(boolean gray) {
        CaptureConfig c = config;
        if (c != null) {
            c.setPaused(gray);
        }
    }

    /**
     * In H.264 mode the app supplies the frames (FrameListener), so the JPEG capture holds.
     */
    public void setH264Mode(boolean h264) {
        h264Mode = h264;
        updateLocked();
    }

    private void updateLocked() {
        CaptureConfig c = config;
        if (c != null) {
            c.setLocked(desktopPaused || h264Mode);
        }
    }

    public void postInputEvent(InputEvent event, int param) {
        RemoteServiceManager.getInstance().injectInputEvent(event, param);
    }

    private void stopSession(boolean notify) {
        boolean wasSharing = sharing;
        sharing = false;
        graffitiMode = false;
        desktopPaused = false;
        h264Mode = false;
        if (config != null) {
            config.setState(3);
        }
        if (graphicHandle != null) {
            graphicHandle.stop();
            graphicHandle = null;
        }
        if (receiveThread != null) {
            receiveThread.requestStop();
            receiveThread = null;
        }
        if (videoChannel != null) {
            videoChannel.setListener(null);
            videoChannel.release();
            videoChannel = null;
            CCHelperManager.getInstance().setGraphicSender(null);
        }
        if (notify && wasSharing) {
            EventBus.getDefault().post(new ScreenFrame(1));
        }
    }

    private void startCapture() {
        if (graphicHandle != null || config == null) {
            return;
        }
        config.setState(1);
        final GraphicHandle handle = new GraphicHandle(videoChannel, config, mContext);
        graphicHandle = handle;
        sharing = true;
        new Thread("graphic_thread") {
            @Override
            public void run() {
                handle.start();
            }
        }.start();
    }

    private FrameListener frameSender = new FrameListener() {
        @Override
        public void onFrameData(byte[] buf, int len) {
            VideoChannel channel = videoChannel;
            if (channel != null) {
                channel.sendH264Frame(buf, len);
            }
        }

        @Override
        public void onEnd() {
            VideoChannel channel = videoChannel;
            if (channel != null) {
                channel.cancelPendingMessages();
            }
        }
    };

    private void injectKey(int keyCode) {
        long now = SystemClock.uptimeMillis();
        postInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0), 0);
        postInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0), 0);
    }

    /**
     * Builds a MotionEvent from the helper's touch JSON, one object per pointer with id, pressure
     * and x, y in pixels of the shared picture, which is the screen divided by the capture scale.
     */
    private MotionEvent buildMotionEvent(int action, String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        int count = array.length();
        if (count == 0) {
            return null;
        }
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float scale = config != null ? config.getScale() : 1.0f;
        for (int i = 0; i < count; i++) {
            JSONObject object = array.getJSONObject(i);
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = object.optInt("id", i);
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = object.optInt("x") * scale;
            coords[i].y = object.optInt("y") * scale;
            coords[i].pressure = object.optInt("pressure", 1);
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Override
    public void onStart() {
        if (videoChannel != null) {
            videoChannel.sendLogin(zalnolioId);
            if (receiveThread == null) {
                receiveThread = new PeriodicCallThread(videoChannel);
                receiveThread.setName("VideoReceiveThread");
                receiveThread.start();
            }
        }
    }

    @Override
    public void onClose() {
        mLogger.d("video channel connect failed");
        EventBus.getDefault().post(newResult(false));
        stopSession(false);
    }

    private ScreenFrame newResult(boolean success) {
        ScreenFrame frame = new ScreenFrame(0);
        frame.setSuccess(success);
        return frame;
    }

    @Override
    public void onLoginResult(boolean result) {
        EventBus.getDefault().post(newResult(result));
        if (result) {
            startCapture();
        } else {
            stopSession(false);
        }
    }

    @Override
    public void onInitialResponse() {
        if (config != null) {
            config.setState(2);
        }
    }

    @Override
    public void onUpdateRequest(int counter) {
        if (config != null) {
            config.setRunningWithCount(true, counter);
        }
    }

    @Override
    public void onKeyRequest(int action, int keyCode, int delay, long eventTime) {
        if (action == 0 || action == 1 || action == 2) {
            int keyAction = action == 1 ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN;
            postInputEvent(new KeyEvent(eventTime - delay, eventTime, keyAction, keyCode,
                    action == 2 ? 1 : 0), 0);
        }
    }

    @Override
    public void onSpecialKey(int key) {
        injectKey(key);
    }

    @Override
    public void onVideoCmd(short cmd) {
        mLogger.d("onVideoCmd " + cmd);
        if (config == null) {
            return;
        }
        switch (cmd) {
            case 0x0100:
                config.setPaused(false);
                break;
            case 0x0101:
                config.setPaused(true);
                break;
            case 0x0102:
                config.boostQuality();
                break;
            case 0x0103:
            case 0x0104: {
                ScreenFrame frame = new ScreenFrame(7);
                frame.setH264Enabled(cmd == 0x0104);
                frame.setCount(cmd == 0x0104 ? 1 : 0);
                EventBus.getDefault().post(frame);
                break;
            }
            case 0x0105:
            case 0x0106: {
                graffitiMode = cmd == 0x0105;
                ScreenFrame frame = new ScreenFrame(9);
                frame.setGraffitiMode(graffitiMode);
                EventBus.getDefault().post(frame);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onVideoFrame(short width, short height, short varWidth, short varHeight,
            int rotation, boolean isLandscape, int jpegQuality, byte[] keyInfo, byte[] jpeg) {
    }

    @Override
    public void onVideoQuality(int quality) {
        if (config != null) {
            config.setQualityClamped(quality);
        }
    }

    @Override
    public void onHeartbeat() {
    }

    @Override
    public void onHeartbeatTimeout() {
        stopSession(true);
    }

    @Override
    public void onSendFrameCountPerSecond(int count) {
        ScreenFrame frame = new ScreenFrame(6);
        frame.setCount(count);
        EventBus.getDefault().post(frame);
    }

    @Override
    public void onServerLeave() {
        stopSession(true);
    }

    @Override
    public void onProviderLeave() {
        stopSession(true);
    }

    @Override
    public void onC2cKeyRequest(int action, String json) {
        try {
            MotionEvent event = buildMotionEvent(action, json);
            if (event == null) {
                return;
            }
            if (graffitiMode) {
                ScreenFrame frame = new ScreenFrame(8);
                frame.setMotionEvent(event);
                EventBus.getDefault().post(frame);
            } else {
                postInputEvent(event, 0);
            }
        } catch (JSONException e) {
            mLogger.e("bad touch event " + json);
        }
    }
}
