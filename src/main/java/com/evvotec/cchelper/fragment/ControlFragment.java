/*
 * Hosts a remote-assistance screen: a SurfaceView sized to fit the portrait screen below the
 * status bar, action bar and control bars, plus on-screen and menu controls that are relayed to an
 * OnControlFragmentListener. Creating the view sizes the surface, hands it to
 * RemoteAssistanceManager and posts a desktop request through mHandler, which runs on the creating
 * thread's looper and also relays the speak and graffiti toggles. The host then reports progress
 * through the public callbacks. remoteDesktopConnected starts a background HandlerThread whose
 * EventHandler forwards key, clear, colour and rotate events, and a disconnect or view destruction
 * stops it. The flags mStartVIdeo and mPaused decide both which menu items are enabled and whether
 * events reach the listener.
 */
package com.evvotec.cchelper.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.DeviceInfo;
import com.evvotec.cchelper.R;

import java.util.Locale;

public class ControlFragment extends Fragment implements OnClickListener {
    private ImageButton mSpeakButton;
    private ImageButton mGraffitiButton;
    private SurfaceView mDesktop;
    private View mProgressContainer;
    private Button mRequestBtn;
    private View mRequestBtnContainer;
    /**
     * Diagonal screen size from DeviceInfo. initSize compares it against the 6 and 11 thresholds
     * below to decide how much to shrink the desktop surface.
     */
    private double screensize;
    private double screensize_inch_6 = 6.0;
    private double screensize_inch_11 = 11.0;
    /**
     * Top margin that vertically centres a shrunk desktop surface. It stays 0 unless initSize
     * scales the surface.
     */
    private int topMagin = 0;
    /**
     * While this is set, or while mStartVIdeo is false, the desktop menu items are disabled and
     * EventHandler drops every event.
     */
    private boolean mPaused = false;
    private boolean mStartGraffiti = false;
    private boolean mStartVIdeo = false;
    /**
     * Set once initSize has sized the surface. onHiddenChanged re-requests the desktop only after
     * this.
     */
    private boolean mSurfaceCreated = false;
    private int mDesktopWidth;
    private int mDesktopHeight;
    private Logger mLogger = Logger.getInstance();
    /**
     * Speak starts in the on state, so the first tap on the speak button sends MSG_STOP_SPEAK.
     */
    private boolean mStartAudio = true;
    /**
     * Message codes for mHandler only. Their values overlap with EventHandler's codes, but each
     * set goes to its own handler.
     */
    private final int MSG_REQUEST_REMOTE_DESKTOP = 0;
    private final int MSG_START_SPEAK = 1;
    private final int MSG_STOP_SPEAK = 2;
    private final int MSG_STOP_GRAFFITI = 3;
    private final int MSG_START_GRAFFITI = 4;

    /**
     * These share their values with Android's KeyEvent key codes and are passed to the listener
     * unchanged as shorts.
     */
    private static final short KEYCODE_HOME = 3;
    private static final short KEYCODE_BACK = 4;
    private static final short KEYCODE_MENU = 82;
    private static final short KEYCODE_POWER = 26;
    private static final short KEYCODE_VOLUME_UP = 24;
    private static final short KEYCODE_VOLUME_DOWN = 25;
    private static final short KEYCODE_APP_SWITCH = 187;

    private OnControlFragmentListener mListener;
    /**
     * Both are null until remoteDesktopConnected and again after stopEventThread. The senders
     * check mEventHandler, so events raised with no connection are dropped rather than queued.
     */
    private EventHandler mEventHandler;
    private HandlerThread mEventThread;
    private ImageView infoOperatingIV;
    private Animation operatingAnim;
    private View ccButton;
    private View ccContorl;
    private Button mBack;
    private Button mhome;
    private Button mmenu;

    @Override
    public void onClick(View v) {
        // Each navigation button maps to one key code and goes through sendKey, so nothing is sent
        // before the desktop connects.
        if (v.getId() == R.id.cc_back) {
            sendKey(KEYCODE_BACK);
        }
        if (v.getId() == R.id.cc_home) {
            sendKey(KEYCODE_HOME);
        }
        if (v.getId() == R.id.cc_menu) {
            sendKey(KEYCODE_MENU);
        }

    }

    /**
     * Callbacks the fragment forwards to. The request, speak and graffiti calls arrive on
     * mHandler's thread; key, clear, colour and rotate calls arrive on the event_desktop thread.
     */
    public interface OnControlFragmentListener {
        public void onStartSpeak();

        public void onStopSpeak();

        public void onGraffitiToggle(boolean start);

        public void onClear();

        public void sendKeyEvent(short keyCode);

        public void requestRemoteDesktop(short inputMethod, short scaled);

        public void sendToggleColor(boolean defaultColor);

        public void rightRotate();

        public void leftRotate();
    }

    /**
     * Passing null clears the listener, and every call site null-checks it.
     */
    public void setOnControlFragmentListener(OnControlFragmentListener listener) {
        if (mListener != listener) {
            mListener = listener;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // All desktop items start disabled. onPrepareOptionsMenu enables them once video is
        // running.
        inflater.inflate(R.menu.remote_control_menu, menu);
        setVideoMeueItemEnabled(menu, false);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("cc_dev", "onCreateView");
        // One device model is given a fixed 5.5-inch size. That is below the 6-inch threshold, so
        // its surface is never scaled.
        DeviceInfo deviceInfo = new DeviceInfo();
        if (Build.MODEL.toUpperCase(Locale.ENGLISH).equals("PHILIPS X596")) {
            screensize = 5.5;
        } else {
            screensize = deviceInfo.getScreenSize(getActivity());
        }
        // The flags are reset here as well as in onDestroyView, so a recreated view starts with no
        // video session.
        mPaused = false;
        mStartVIdeo = false;
        mStartGraffiti = false;
        View view = inflater.inflate(R.layout.fragment_control, null);
        // init must run before the buttons below are wired. The first desktop request it posts is
        // handled by mHandler only after this method returns.
        init(view);
        setHasOptionsMenu(true);

        mBack = (Button) view.findViewById(R.id.cc_back);
        mhome = (Button) view.findViewById(R.id.cc_home);
        mmenu = (Button) view.findViewById(R.id.cc_menu);
        mBack.setOnClickListener(this);
        mhome.setOnClickListener(this);
        mmenu.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        Log.d("cc_dev", "onDestroyView");
        // The listener is cleared first, so a request or toggle still queued on mHandler is
        // handled but reaches no one. The event thread is then quit, discarding its queue.
        mListener = null;
        mPaused = false;
        mStartVIdeo = false;
        mStartGraffiti = false;
        stopEventThread();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (R.id.cc_menu_recents == itemId) {
            sendKey(KEYCODE_APP_SWITCH);
        } else if (R.id.cc_menu_power == itemId) {
            sendKey(KEYCODE_POWER);
        } else if (R.id.cc_menu_vol_up == itemId) {
            sendKey(KEYCODE_VOLUME_UP);
        } else if (R.id.cc_menu_vol_down == itemId) {
            sendKey(KEYCODE_VOLUME_DOWN);
        } else if (R.id.cc_menu_color == itemId) {
            if (mEventHandler != null) {
                final Message message = mEventHandler.obtainMessage(EventHandler.MSG_COLOR);
                defaultColor = !defaultColor;
                // The message carries the flipped value: the first press sends false (grey), the
                // next true, and so on. It is boxed as a Boolean and unboxed at the handler.
                message.obj = defaultColor;
                message.sendToTarget();
            }
        } else if (R.id.cc_menu_right_rotate == itemId) {
            if (mEventHandler != null) {
                final Message message = mEventHandler.obtainMessage(EventHandler.MSG_RIGHT_ROTATE);
                message.sendToTarget();
            }
        } else if (R.id.cc_menu_left_rotate == itemId) {
            if (mEventHandler != null) {
                final Message message = mEventHandler.obtainMessage(EventHandler.MSG_LEFT_ROTATE);
                message.sendToTarget();
            }
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Last colour state sent. It starts true and is flipped before each colour message.
     */
    private boolean defaultColor = true;
    /**
     * The key code rides in arg1 and is cast back to short in EventHandler. With no event thread
     * the key is silently dropped.
     */
    private void sendKey(short keyCode) {
        if (mEventHandler != null) {
            final Message message = mEventHandler.obtainMessage(EventHandler.MSG_KEY_EVENT);
            message.arg1 = keyCode;
            message.sendToTarget();
        }
    }

    private void requestClear() {
        Log.d("cc_dev", "requestClear");
        if (mEventHandler != null) {
            // This is handled on the event thread and ignored unless video is running and not
            // paused.
            mEventHandler.sendEmptyMessage(EventHandler.MSG_MORE_CLEAR);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d("cc_dev", "onPrepareOptionsMenu");
        // Items are enabled only while video runs unpaused. Pause, resume, connect and disconnect
        // call invalidateOptionsMenu so that this method runs again.
        if (mStartVIdeo) {
            setVideoMeueItemEnabled(menu, mPaused ? false : true);
        } else {
            setVideoMeueItemEnabled(menu, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d("cc_dev", "onHiddenChanged hidden = " + hidden);
        // Hiding the fragment ends an active session locally. Showing it again after the surface
        // is sized requests a new one.
        if (hidden && mStartVIdeo) {
            remoteDesktopDisconnect();
        }
        if (!hidden && mSurfaceCreated && !mStartVIdeo) {
            sendRemoteDesktopRequestMsg();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * 启动远程桌面失败
     */
    public void failedToStartRemoteDesktop() {
        Log.d("cc_dev", "failedToStartRemoteDesktop");
        // Only the spinner is hidden; mStartVIdeo is left as requestRemoteDesktop set it, false.
        setProgressContainerShown(false);
    }

    /**
     * Forces a portrait box: if w exceeds h the two are swapped, so 1920 by 1080 becomes 1080 wide
     * and 1920 tall. The margin comes from initSize.
     */
    private void setDesktopSize(int w, int h) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDesktop.getLayoutParams();
        lp.width = w;
        lp.height = h;
        lp.topMargin = topMagin;
        if (w > h) {
            lp.width = h;
            lp.height = w;
        }
        mDesktop.setLayoutParams(lp);
    }

    /**
     * 暂停远程桌面接收图片的显示
     */
    public void pauseRemoteDesktop() {
        Log.d("cc_dev", "pauseRemoteDesktop");
        // EventHandler drops events while this is set, and the menu refresh disables the desktop
        // items.
        mPaused = true;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * 恢复远程桌面接收图片的显示
     */
    public void resumeRemoteDesktop() {
        Log.d("cc_dev", "resumeRemoteDesktop");
        mPaused = false;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * 请求远程桌面结果
     * 
     * @param agree 客户同意共享桌面
     */
    public void requestRemoteDesktopResult(boolean agree) {
        Log.d("cc_dev", "requestRemoteDesktopResult agree= " + agree);
        // A refusal clears the session flags. On agreement mStartVIdeo stays false until
        // remoteDesktopConnected sets it. The spinner is hidden either way.
        if (!agree) {
            mPaused = false;
            mStartVIdeo = false;
        }
        setProgressContainerShown(false);
    }

    /**
     * 远程桌面断开
     */
    public void remoteDesktopDisconnect() {
        Log.d("cc_dev", "remoteDesktopDisconnect mStartVIdeo = " + mStartVIdeo + ", mSurfaceCreated=" + mSurfaceCreated);
        // The guard makes repeated disconnect reports harmless: teardown and the menu refresh run
        // once per session.
        if (mStartVIdeo) {
            mStartVIdeo = false;
            mPaused = false;
            stopEventThread();
            setProgressContainerShown(false);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * 远程桌面链接成功
     */
    public void remoteDesktopConnected() {
        Log.d("cc_dev", "remoteDesktopConnected");
        // The guard stops a second connect report from replacing the running event thread.
        if (!mStartVIdeo) {
            mStartVIdeo = true;
            startEventThread();
            getActivity().invalidateOptionsMenu();
            setProgressContainerShown(false);
        }
    }

    /**
     * Stopping first keeps at most one event thread alive. getLooper blocks until the new thread
     * has prepared its looper, so the handler is bound to that thread.
     */
    private void startEventThread() {
        stopEventThread();
        mEventThread = new HandlerThread("event_desktop");
        mEventThread.start();
        mEventHandler = new EventHandler(mEventThread.getLooper());
    }

    private void stopEventThread() {
        if (mEventThread != null) {
            // quit drops any events still queued, so pending keys or rotations are not sent after
            // a disconnect.
            mEventThread.quit();
        }
        mEventThread = null;
        mEventHandler = null;
    }

    private void init(View view) {
        if (view != null) {
            mProgressContainer = view.findViewById(R.id.progress_container);
            infoOperatingIV = (ImageView) view.findViewById(R.id.connection_iv);
            operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.requets_rotate);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            mRequestBtnContainer = view.findViewById(R.id.cc_button_container);
            mRequestBtn = (Button) view.findViewById(R.id.cc_request_btn);
            mSpeakButton = (ImageButton) view.findViewById(R.id.cc_speak_btn);
            mGraffitiButton = (ImageButton) view.findViewById(R.id.cc_graffiti_btn);
            ccButton = view.findViewById(R.id.cc_button);
            ccContorl = view.findViewById(R.id.cc_control_ll);

            // A retry resets the pause flag and requests again through mHandler, which collapses
            // repeated taps into one pending request.
            mRequestBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPaused = false;
                    sendRemoteDesktopRequestMsg();
                }
            });

            mStartAudio = true;
            mSpeakButton.setImageResource(R.drawable.speak_on);
            mSpeakButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message and icon are chosen from the old state before it flips: from on,
                    // a tap sends MSG_STOP_SPEAK and shows speak_off.
                    mHandler.sendEmptyMessage(mStartAudio ? MSG_STOP_SPEAK : MSG_START_SPEAK);
                    mSpeakButton.setImageResource(mStartAudio ? R.drawable.speak_off : R.drawable.speak_on);
                    mStartAudio = !mStartAudio;
                }
            });

            mGraffitiButton.setImageResource(R.drawable.graffiti_off);
            mGraffitiButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike speak, the flag flips first, so the first tap sends
                    // MSG_START_GRAFFITI and shows graffiti_on. The flag is also reset to false in
                    // onCreateView and onDestroyView, matching the off icon set above.
                    mStartGraffiti = !mStartGraffiti;
                    mHandler.sendEmptyMessage(mStartGraffiti ? MSG_START_GRAFFITI : MSG_STOP_GRAFFITI);
                    mGraffitiButton.setImageResource(mStartGraffiti ? R.drawable.graffiti_on : R.drawable.graffiti_off);
                }
            });
            mDesktop = (SurfaceView) view.findViewById(R.id.cc_desktop);
            // The surface is sized before it is handed to RemoteAssistanceManager. The request
            // posted next runs after onCreateView returns.
            initSize();

            RemoteAssistanceManager.getInstance().setSurfaceViewMaster(mDesktop);

            sendRemoteDesktopRequestMsg();
        }
    }

    private void requestRemoteDesktop() {
        Log.d("cc_dev", "requestRemoteDesktop ");
        // Clears the session flags and shows the spinner. The session starts only when the host
        // later calls remoteDesktopConnected. With no listener set, nothing is sent, but the
        // spinner is still shown.
        mStartVIdeo = false;
        mPaused = false;
        setProgressContainerShown(true);
        if (mListener != null) {
            mListener.requestRemoteDesktop((short) 0, (short) 1);
        }
    }

    private void setProgressContainerShown(boolean show) {
        Log.d("cc_dev", "setProgressContainerShown show= " + show);
        if (show) {
            // Showing starts the rotating animation on the icon. Hiding clears it before removing
            // the container.
            mProgressContainer.setVisibility(View.VISIBLE);
            if (operatingAnim != null) {
                infoOperatingIV.startAnimation(operatingAnim);
            }
        } else {
            if (infoOperatingIV != null) {
                infoOperatingIV.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setVideoMeueItemEnabled(Menu menu, boolean enabled) {
        // The seven desktop items are toggled together, so each must exist in remote_control_menu.
        menu.findItem(R.id.cc_menu_power).setEnabled(enabled);
        menu.findItem(R.id.cc_menu_recents).setEnabled(enabled);
        menu.findItem(R.id.cc_menu_vol_down).setEnabled(enabled);
        menu.findItem(R.id.cc_menu_vol_up).setEnabled(enabled);
        menu.findItem(R.id.cc_menu_color).setEnabled(enabled);
        menu.findItem(R.id.cc_menu_right_rotate).setEnabled(enabled);
        menu.findItem(R.id.cc_menu_left_rotate).setEnabled(enabled);
    }

    private void sendRemoteDesktopRequestMsg() {
        // Removing first keeps at most one pending request, so several triggers in one pass
        // produce a single listener call.
        mHandler.removeMessages(MSG_REQUEST_REMOTE_DESKTOP);
        mHandler.sendEmptyMessage(MSG_REQUEST_REMOTE_DESKTOP);
    }

    public int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 65 dp at density 1.5 is 97.5,
        // plus 0.5 gives 98 px.
        return (int) (dp * scale + 0.5f);
    }

    private void initSize() {
        DeviceInfo deviceInfo = new DeviceInfo();
        Point point = deviceInfo.getDisplaySize(getActivity());
        WindowManager windowsManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowsManager.getDefaultDisplay();
        // display.getSize overwrites the point filled by DeviceInfo, so the default display's size
        // is what is used below.
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // measure(0, 0) uses unspecified specs, giving each bar's wanted height before layout.
        ccButton.measure(0, 0);
        ccContorl.measure(0, 0);
        int measuredHeight = ccButton.getMeasuredHeight();
        int controlHeight = ccContorl.getMeasuredHeight();

        // The swap makes width the shorter side, so the layout is treated as portrait in either
        // orientation.
        if (width > height) {
            int w = width;
            width = height;
            height = w;
        }

        int statusBarHeight = CommonUtils.getStatusBarHeight(getActivity());
        int actionBarHeight = getActivity().getActionBar().getHeight();
        Log.e("cc_size", "screenHeight----" + measuredHeight);

        // Height left for the desktop. For example, 1920 minus a 72 px status bar, a 168 px action
        // bar and 195 px for 65 dp at density 3 leaves 1485, less the two bar heights.
        int screenHeight = (height - statusBarHeight - actionBarHeight - Dp2Px(getActivity(), 65));

        screenHeight = screenHeight - measuredHeight - controlHeight;
        Log.e("cc_size", "screenHeight----" + controlHeight);
        // Marks the surface as ready for onHiddenChanged. The unscaled size is the full short side
        // by the remaining height.
        mSurfaceCreated = true;
        mDesktopWidth = width;
        mDesktopHeight = screenHeight;

        // Larger screens shrink the desktop from the raw display size: by 0.75 above 6 inches and
        // by 0.5 above 11. For a 1200 by 1920 display at 8 inches that gives 900 by 1440, and with
        // 1600 px available the margin is (1600 - 1440) / 2 = 80.
        if (screensize > screensize_inch_6) {
            float scale = 0.75f;
            Log.d("cc_dev", "scale = " + scale);
            if (screensize > screensize_inch_11) {
                scale = 0.5f;
                Log.d("cc_dev",  "scale = " + scale);
            }
            mDesktopWidth = (int) (point.x * scale);
            mDesktopHeight = (int) (point.y * scale);
            float v = (screenHeight - mDesktopHeight) / 2.0f;
            topMagin = (int) v;
            Log.d("cc_dev","topMagin = " + topMagin);
        }
        Log.d("cc_dev", "surfaceCreated mStartVIdeo=" + mStartVIdeo + ", mDesktopWidth= " + mDesktopWidth
                + ", mDesktopHeight=" + mDesktopHeight);
        setDesktopSize(mDesktopWidth, mDesktopHeight);
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. It carries requests and the speak and graffiti toggles to the listener after
     * the click handler returns.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
            case MSG_REQUEST_REMOTE_DESKTOP:
                requestRemoteDesktop();
                break;
            case MSG_START_SPEAK:
                if (mListener != null) {
                    mListener.onStartSpeak();
                }
                break;
            case MSG_STOP_SPEAK:
                if (mListener != null) {
                    mListener.onStopSpeak();
                }
                break;
            case MSG_STOP_GRAFFITI:
                if (mListener != null) {
                    mListener.onGraffitiToggle(false);
                }
                break;
            case MSG_START_GRAFFITI:
                if (mListener != null) {
                    mListener.onGraffitiToggle(true);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Runs on the event_desktop thread. Every case returns early unless video is running and not
     * paused, then forwards to the listener copy read at the top.
     */
    private class EventHandler extends Handler {
        public static final int MSG_KEY_EVENT = 1;
        public static final int MSG_MORE_CLEAR = 2;
        public static final int MSG_COLOR = 3;
        public static final int MSG_RIGHT_ROTATE = 4;
        public static final int MSG_LEFT_ROTATE = 5;

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            // Read once, as onDestroyView may clear it on the main thread meanwhile.
            final OnControlFragmentListener listener = mListener;
            switch (what) {
            case MSG_KEY_EVENT:
                if (!mStartVIdeo || mPaused) {
                    return;
                }
                if (listener != null) {
                    listener.sendKeyEvent((short) msg.arg1);
                }
                break;

            case MSG_MORE_CLEAR:
                if (!mStartVIdeo || mPaused) {
                    return;
                }
                if (listener != null) {
                    listener.onClear();
                }
                break;
            case MSG_COLOR:
                if (!mStartVIdeo || mPaused) {
                    return;
                }
                if (listener != null) {
                    // The object is the Boolean boxed in onOptionsItemSelected.
                    boolean defaultColor = (Boolean) msg.obj;
                    listener.sendToggleColor(defaultColor);
                }
                break;

            case MSG_RIGHT_ROTATE:
                if (!mStartVIdeo || mPaused) {
                    return;
                }
                if (listener != null) {
                    listener.rightRotate();

                }
                break;

            case MSG_LEFT_ROTATE:
                if (!mStartVIdeo || mPaused) {
                    return;
                }
                if (listener != null) {
                    listener.leftRotate();

                }
                break;

            default:
                break;
            }
        }
    }
}
