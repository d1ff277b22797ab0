package com.zalnolio.cchelper.sdk.offerhelp.graphic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.offerhelp.ScaleManager;
import com.zalnolio.cchelper.sdk.offerhelp.UpdateBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesktopRenderer {
    /**
     * Shares the value 0 with INIT_DESKTOP_MESSAGE and MSG_DRAW_BITMAP; each code is read only by
     * its own handler, so they never meet.
     */
    private static final int EVENT_DESKTOP_MESSAGE = 0;
    private static final int INIT_DESKTOP_MESSAGE = 0;

    /**
     * Draw-thread message codes; the reset branch in DrawHandler matches the literal 1, so
     * MSG_RESET_DESKTOP has to stay 1.
     */
    private static final int MSG_DRAW_BITMAP = 0;
    private static final int MSG_RESET_DESKTOP = 1;

    private static DesktopRenderer instance = null;
    private Context mContext;
    private DesktopListener listener;
    private Logger mLogger = Logger.getInstance();

    private Canvas canvas;
    private Bitmap bitmap;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; draw and reset messages do nothing to the
     * surface while it is false.
     */
    private boolean surfaceReady = false;
    private int desktopWidth;
    private int desktopHeight;

    /**
     * Set by the first addUpdateBitmap and cleared by init, release and disconnect; it gates
     * drawing, touch forwarding and whether disconnect does anything.
     */
    private boolean startVideo = false;
    private int rotation;
    /**
     * Local surface size captured by the first surfaceChanged; 0 before that and after release or
     * disconnect, and used as the display side of the scale calculation.
     */
    private int displayWidth;
    private int displayHeight;
    private boolean remoteDesktopPaused = false;
    private boolean surfaceSizeInit = false;
    /**
     * True from requestInitialRotated until the view has taken its new size; while true, tiles are
     * closed undrawn and touches are ignored.
     */
    private boolean initPending = false;
    private HandlerThread drawThread;
    private DrawHandler drawHandler;
    private HandlerThread eventThread;
    private EventHandler eventHandler;
    /**
     * Scaled size from ScaleManager; its scale maps remote pixels to local ones for tiles, and its
     * inverse maps touches back.
     */
    private ScaleManager.ScaledSize screenInfo;

    /**
     * Built during construction with the no-argument Handler constructor, so it runs on the looper
     * of the thread that first calls getInstance, and setDesktopSize always runs there whatever
     * thread asks for a resize.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_DESKTOP_MESSAGE:
                    setDesktopSize(msg.arg1, msg.arg2);
                    break;
            }
        }
    };

    private DesktopRenderer() {
    }

    /**
     * Creates the renderer lazily under the class lock, so every caller in the process shares one
     * instance and its state.
     */
    public static DesktopRenderer getInstance() {
        synchronized (DesktopRenderer.class) {
            if (instance == null) {
                instance = new DesktopRenderer();
            }
            return instance;
        }
    }

    /**
     * Packs the size into arg1 and arg2 and posts it rather than resizing directly, keeping layout
     * changes on mHandler's thread.
     */
    public void requestDesktopSize(int desktopWidth, int desktopHeight) {
        Message message = mHandler.obtainMessage(INIT_DESKTOP_MESSAGE);
        message.arg1 = desktopWidth;
        message.arg2 = desktopHeight;
        message.sendToTarget();
    }

    public void setListener(DesktopListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    /**
     * Resets every state flag, then attaches the touch listener and a fresh SurfaceCallback, which
     * from then on drives surfaceReady, the display size and initPending; a null view is logged
     * and rejected with a RuntimeException.
     */
    public void init(final SurfaceView surfaceView, Context context, int viewWidth, int
            viewHeight) {
        if (surfaceView == null) {
            mLogger.d("surface view is null");
            throw new RuntimeException("surfaceView is NULL!");
        }
        mLogger.d("init surface view");
        displayWidth = 0;
        displayHeight = 0;
        remoteDesktopPaused = false;
        startVideo = false;
        surfaceSizeInit = false;
        desktopWidth = 0;
        desktopHeight = 0;
        surfaceReady = false;
        swapped = false;
        this.rotation = 0;
        initPending = false;
        mContext = context;
        this.surfaceView = surfaceView;
        this.surfaceView.setOnTouchListener(touchListener);
        surfaceHolder = this.surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceCallback());
    }

    /**
     * Recycles the offscreen bitmap so the next setDesktopSize allocates a new one, and returns
     * the sizing and rotation state to its initial values.
     */
    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        remoteDesktopPaused = false;
        startVideo = false;
        desktopWidth = 0;
        desktopHeight = 0;
        surfaceReady = false;
        swapped = false;
        rotation = 0;
        surfaceSizeInit = false;
        initPending = false;
        ScaleManager.getInstance().release();
        displayWidth = 0;
        displayHeight = 0;
    }

    /**
     * Acts only once video has started: it queues a black fill on the draw thread, then quits both
     * threads so the next addUpdateBitmap starts them again, and clears sizing state.
     */
    public void disconnect() {
        mLogger.d("dongxt remoteDesktopDisconnect mStartVIdeo = " + startVideo + ", mSurfaceCreated=" + surfaceReady);
        if (startVideo) {
            sendResetMessage();
            startVideo = false;
            remoteDesktopPaused = false;
            stopDrawThread();
            stopEventThread();
            desktopWidth = 0;
            desktopHeight = 0;
            swapped = false;
            rotation = 0;
            initPending = false;
            surfaceSizeInit = false;
            ScaleManager.getInstance().release();
            displayWidth = 0;
            displayHeight = 0;
        }

    }

    /**
     * Incremented per queued tile and decremented per drawn tile; here it appears only in log
     * output and is reset when video starts or the surface is recreated.
     */
    private int pendingDraws = 0;

    /**
     * The first tile after start or disconnect creates the draw and event threads; each tile is
     * then queued in arrival order to the draw thread, which closes it whether it is drawn or
     * dropped.
     */
    public void addUpdateBitmap(final UpdateBitmap updateBitmap) {
        if (!startVideo) {
            pendingDraws = 0;
            startVideo = true;
            startDrawThread();
            startEventThread();
        }

        mLogger.d("dongxt addUpdateBitmap " + pendingDraws);
        pendingDraws++;

        Message message = drawHandler.obtainMessage(MSG_DRAW_BITMAP);
        message.obj = updateBitmap;
        message.sendToTarget();
    }

    /**
     * While paused, touches are neither queued nor delivered, but tiles keep being drawn;
     * sendDesktopInitInfo also clears this flag.
     */
    public void toggleRemoteDesktop(boolean paused) {
        mLogger.d("dongxt toggleRemoteDesktop " + paused);
        this.remoteDesktopPaused = paused;
    }

    /**
     * Depends on displayWidth and displayHeight from the first surfaceChanged, and requests a
     * resize only when the scaled size or rotation differs from the stored one.
     */
    public void requestInitial(int width, int height, int rotate) {
        mLogger.d("dongxt -----------requestInitial width = " + width + ", height = " + height + ", rotate = " + rotate);

        ScaleManager.getInstance().calculateScale(displayWidth, displayHeight, width, height);
        screenInfo = ScaleManager.getInstance().getScaledSize(false);
        int desktopWidth = screenInfo.displayWidth;
        int desktopHeight = screenInfo.displayHeight;
        if (this.desktopWidth != desktopWidth || this.desktopHeight != desktopHeight || this.rotation != rotate) {
            //本地记录
            this.desktopWidth = desktopWidth;
            this.desktopHeight = desktopHeight;
            /**
             * 如果横竖屏方向不一致（例如显示屏是竖屏，桌面是横屏），就交换长宽
             */
            swapped = false;
            // Example: a 1080×2340 portrait display with a scaled desktop of 1920×1080 is swapped,
            // so the view is asked for 1080×1920 while 1920×1080 stays stored in the fields.
            if (displayWidth > displayHeight) {
                // landscape
                if (desktopWidth <= desktopHeight) {
                    swapped = true;
                    // 交换
                    int tmp = desktopWidth;
                    desktopWidth = desktopHeight;
                    desktopHeight = tmp;
                }
            } else {
                // portrait
                if (desktopWidth > desktopHeight) {
                    swapped = true;
                    int tmp = desktopWidth;
                    desktopWidth = desktopHeight;
                    desktopHeight = tmp;
                }
            }
            // 修改rotate
            if (swapped) {
                // A swapped desktop is turned a further quarter, so rotate 0 is stored as 90 and
                // both the tile placement and the touch mapping use 90.
                this.rotation = rotate + 90;
            } else {
                this.rotation = rotate;
            }
            requestDesktopSize(desktopWidth, desktopHeight);
        }
    }

    /**
     * For 90 and 270 the scaled size is taken with axes exchanged; the stored size is updated and
     * initPending blocks drawing until the view follows.
     */
    public void requestInitialRotated(int rotate) {
        screenInfo = ScaleManager.getInstance().getScaledSize(rotate == 90 || rotate == 270);
        int desktopWidth = screenInfo.displayWidth;
        int desktopHeight = screenInfo.displayHeight;
        mLogger.d("dongxt -----------requestInitial width = " + desktopWidth + ", height = " + desktopHeight + ", rotate = " + rotate);
        if (this.desktopWidth != desktopWidth || this.desktopHeight != desktopHeight || this.rotation != rotate) {
            initPending = true;
            //本地记录
            this.desktopWidth = desktopWidth;
            this.desktopHeight = desktopHeight;

            int surfaceWidth;
            int surfaceHeight;

            // The surface axes are exchanged exactly when one of swapped and a quarter turn holds:
            // swapped with rotate 0 gives desktopHeight×desktopWidth, swapped with rotate 90 keeps
            // desktopWidth×desktopHeight, and any other angle keeps the order too.
            if (rotate == 0 || rotate == 180) {
                if (swapped) {
                    surfaceWidth = desktopHeight;
                    surfaceHeight = desktopWidth;
                } else {
                    surfaceWidth = desktopWidth;
                    surfaceHeight = desktopHeight;
                }
            } else {
                surfaceWidth = desktopWidth;
                surfaceHeight = desktopHeight;
            }

            if (rotate == 90 || rotate == 270) {
                if (swapped) {
                    surfaceWidth = desktopWidth;
                    surfaceHeight = desktopHeight;
                } else {
                    surfaceWidth = desktopHeight;
                    surfaceHeight = desktopWidth;
                }
            }
            // 修改rotate
            if (swapped) {
                this.rotation = rotate + 90;
            } else {
                this.rotation = rotate;
            }
            requestDesktopSize(surfaceWidth, surfaceHeight);
        }
    }

    /**
     * 在主界面显示求助者桌面
     */
    private void setDesktopSize(int desktopWidth, int desktopHeight) {
        // Runs on mHandler's thread; it resizes the view, and the resulting surfaceChanged clears
        // initPending.
        mLogger.d("dongxt --------------------setDesktopSize " + desktopWidth + "/" + desktopHeight);
        // 新建出canvas/bitmap
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        // The same size brings no surfaceChanged, so the pending resize ends here.
        if (layoutParams.width == desktopWidth && layoutParams.height == desktopHeight) {
            initPending = false;
        }
        layoutParams.width = desktopWidth;
        layoutParams.height = desktopHeight;
        surfaceView.setLayoutParams(layoutParams);
        // The offscreen desktop matches the view in ARGB_8888, four bytes per pixel, so 1080×1920
        // takes about 8.3 MB; a new bitmap starts transparent, so earlier desktop content is not
        // carried over.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        } else {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if (layoutParams.width != bitmapWidth || layoutParams.height != bitmapHeight) {
                // the draw thread paints under the same lock
                synchronized (surfaceHolder) {
                    bitmap.recycle();
                    bitmap = null;
                    bitmap = Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                }
            }
        }
    }

    /**
     * Clearing the pause here means a pause set before the desktop was first sized does not
     * outlast it.
     */
    private void sendDesktopInitInfo(int displayWidth, int displayHeight) {
        mLogger.d("sendDesktopInitInfo" + displayWidth + "/" + displayHeight);
        remoteDesktopPaused = false;
        if (listener != null) {
            listener.onDesktopInit(displayWidth, displayHeight);
        }
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    /**
     * Called only from surfaceCreated once video has started, so the listener can have the remote
     * side redraw the whole desktop.
     */
    private void requestClear() {
        mLogger.d("dongxt requestClear");
        if (listener != null) {
            listener.onClear();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            mLogger.d("surfaceCreated");
            final int surfaceWidth = surfaceView.getWidth();
            final int surfaceHeight = surfaceView.getHeight();

            mLogger.d("===> surfaceWidth=" + surfaceWidth + " surfaceHeight=" + surfaceHeight);
            surfaceReady = true;
            mLogger.d("dongxt ---------------------------surfaceCreated mStartVIdeo=" + startVideo +
                    ", mDisplayWidth= " + displayWidth + ", mDisplayHeight=" + displayHeight);
            // 在切后台、或者应用挂起，重新加载时，要清空桌面重新绘制
            if (startVideo) {
                requestClear();
                pendingDraws = 0;
            }

            if (listener != null) {
                listener.onSurfaceReady();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mLogger.d("surfaceChanged: width=" + width + " height=" + height + startVideo);
            // Only the first call records the display size; it is then reported through
            // onDesktopInit.
            if (!surfaceSizeInit) {
                surfaceSizeInit = true;
                displayWidth = width;
                displayHeight = height;
                // The Runnable reads displayWidth and displayHeight when it runs, 400 ms later,
                // not the values at this point.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendDesktopInitInfo(displayWidth, displayHeight);
                    }
                }, 400);
            } else {
                // Later size changes come from the view following a setDesktopSize request, so the
                // pending resize ends and tiles and touches flow again.
                initPending = false;
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mLogger.d("surfaceDestroyed");
            // Tiles arriving from now until the next surfaceCreated are closed without drawing.
            surfaceReady = false;
            if (listener != null) {
                listener.onSurfaceLost();
            }
        }
    }


    /**
     * Surface ready and lost come from the surface callbacks, onClear from surfaceCreated when
     * video is running, onDesktopInit after the first surface size and onInputEvent on the event
     * thread.
     */
    public interface DesktopListener {
        void onSurfaceReady();

        void onSurfaceLost();

        void onDesktopInit(int width, int height);

        void onInputEvent(int action, String eventJson);

        void onClear();
    }

    /**
     * 手势处理
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch is consumed, but it is forwarded only while unpaused, started and not
            // resizing, and only if the event thread exists.
            if (!remoteDesktopPaused && startVideo && !initPending) {
                if (eventHandler == null) {
                    return true;
                }

                int action = event.getAction();
                // The scale and size are read for each event, so touches follow the latest
                // requestInitial or requestInitialRotated result.
                float scale = screenInfo.scale;
                int desktopWidth = screenInfo.displayWidth;
                int desktopHeight = screenInfo.displayHeight;
                int rotation_ = rotation;
                String eventJson = buildEventJson(event, scale, desktopWidth, desktopHeight, rotation_);
                Message message = eventHandler.obtainMessage(EVENT_DESKTOP_MESSAGE);
                Bundle bundle = new Bundle();
                bundle.putInt("action", action);
                bundle.putString("eventJson", eventJson);
                message.setData(bundle);
                message.sendToTarget();
            }
            return true;
        }
    };


    /**
     * 桌面绘制
     */
    private class DrawHandler extends Handler {
        public DrawHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateBitmap image;
            switch (msg.what) {
                case MSG_DRAW_BITMAP:
                    mLogger.d("dongxt MSG_DRAW_BITMAP mStartVIdeo = " + startVideo + ", mSurfaceCreated=" + surfaceReady
                            + "/" + pendingDraws);
                    // A message arriving while drawing is blocked is closed and dropped, not requeued.
                    // Holding the surfaceHolder lock keeps a tile from interleaving with a reset.
                    if (startVideo && surfaceReady && !initPending) {
                        // Holding the lock for the whole tile keeps setDesktopSize from swapping
                        // the offscreen bitmap and canvas in the middle of a draw.
                        synchronized (surfaceHolder) {
                            pendingDraws--;
                            long stamp = System.currentTimeMillis();
                            image = (UpdateBitmap) msg.obj;

                            float toX = image.getX();
                            float toY = image.getY();
                            Bitmap bitmap = image.getBitmap();

                            if (bitmap == null || bitmap.isRecycled()) {
                                mLogger.d("draw bitmap is null ");
                                image.close();
                                return;
                            }

                            Bitmap resizedBitmap = rotateAndScaleBitmap(bitmap, rotation, screenInfo.scale);
                            int w = resizedBitmap.getWidth();
                            int h = resizedBitmap.getHeight();
                            // Tile coordinates arrive in remote pixels; for example x 400 at scale
                            // 0.5 becomes 200 before rotation.
                            toX *= screenInfo.scale;
                            toY *= screenInfo.scale;
                            switch (rotation) {
                                case 0:
                                    break;
                                case 90: {
                                    // Example: with desktopHeight 1080, a tile scaled to 50 wide
                                    // after rotation at (0, 0) lands at (1030, 0), the right edge
                                    // of the offscreen bitmap.
                                    float rotatedX = desktopHeight - toY - w;
                                    toY = toX;
                                    toX = rotatedX;
                                    break;
                                }
                                case 180:
                                    // A half turn mirrors both axes around the far corner, using
                                    // the rotated tile's width and height.
                                    toX = desktopWidth - toX - w;
                                    toY = desktopHeight - toY - h;
                                    break;
                                case 270: {
                                    float rotatedY = desktopWidth - toX - h;
                                    toX = toY;
                                    toY = rotatedY;
                                    break;
                                }
                            }
                            if (canvas != null) {
                                canvas.drawBitmap(resizedBitmap, toX, toY, null);
                            }

                            // The scaled copy lives only for this draw, so it is recycled right
                            // after being painted into the offscreen bitmap.
                            if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
                                resizedBitmap.recycle();
                            }

                            // Each frame copies the whole offscreen desktop, not just the tile.
                            // When the surface is gone, lockCanvas gives null, and before the
                            // offscreen desktop exists it is not locked; then nothing is posted.
                            Canvas surfaceCanvas = DesktopRenderer.this.bitmap == null ? null : surfaceHolder.lockCanvas();
                            if (surfaceCanvas != null) {
                                // 把整个离屏桌面画到 surface 上
                                surfaceCanvas.drawBitmap(DesktopRenderer.this.bitmap, 0, 0, null);
                                surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
                            }
                            // Each of the three paths through a draw message closes its tile: a
                            // missing bitmap, a finished draw, or a blocked draw.
                            image.close();
                            mLogger.d("123 draw bitmap time=" + (System.currentTimeMillis() - stamp) + "/" + pendingDraws);
                        }
                    } else {
                        ((UpdateBitmap) msg.obj).close();
                    }
                    break;
                // The value 1 is MSG_RESET_DESKTOP.
                case 1:
                    mLogger.d("dongxt MSG_RESET_DESKTOP mStartVIdeo = " + startVideo + ", mSurfaceCreated=" + surfaceReady);
                    // Only the visible surface is filled with black; the offscreen bitmap keeps
                    // its pixels, so the next tile posts the earlier content again.
                    if (surfaceReady) {
                        Canvas surfaceCanvas = surfaceHolder.lockCanvas();
                        synchronized (surfaceHolder) {
                            if (surfaceCanvas != null) {
                                surfaceCanvas.drawColor(Color.BLACK);
                                mLogger.d("dongxt MSG_RESET_DESKTOP");
                            }
                        }
                        if (surfaceCanvas != null) {
                            surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
                        }
                    }
                    break;
            }
        }
    }

    private void sendResetMessage() {
        if (drawHandler != null) {
            drawHandler.sendEmptyMessage(MSG_RESET_DESKTOP);
        }
    }

    private void startDrawThread() {
        // Any earlier draw thread is quit first, so a restart never leaves two draw loopers
        // behind.
        stopDrawThread();
        drawThread = new HandlerThread("draw_desktop");
        drawThread.start();
        drawHandler = new DrawHandler(drawThread.getLooper());
    }

    private void stopDrawThread() {
        if (drawThread != null) {
            drawThread.quit();
        }
        // Nulling the handler makes sendResetMessage a no-op and lets a later start build a new
        // one.
        drawThread = null;
        drawHandler = null;
    }


    /**
     * 事件处理的子线程
     */
    private class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_DESKTOP_MESSAGE:
                    // The flags are checked again here because pause or disconnect may happen
                    // while the event waits in the queue.
                    if (startVideo && !remoteDesktopPaused) {
                        Bundle bundle = msg.getData();
                        String eventJson = bundle.getString("eventJson");
                        int action = bundle.getInt("action");
                        if (listener != null) {
                            listener.onInputEvent(action, eventJson);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void startEventThread() {
        // Like the draw thread, any earlier event thread is quit before a new one is started.
        stopEventThread();
        eventThread = new HandlerThread("event_desktop");
        eventThread.start();
        eventHandler = new EventHandler(eventThread.getLooper());
    }

    private void stopEventThread() {
        if (eventThread != null) {
            eventThread.quit();
        }
        eventThread = null;
        eventHandler = null;
    }

    /**
     * 把event事件转换为json格式字符串
     */
    private String buildEventJson(MotionEvent event, float scale, int toWidth, int toHeight, int rotationInt) {
        // Produces one JSON object per pointer, holding id, pointer count, pressure, remote x and
        // y and an uptime stamp, collected into an array string.
        int pointerCount = event.getPointerCount();
        JSONArray array = new JSONArray();
        int id;
        float originalX;
        float originalY;
        short pointerPressure;
        float newX;
        float newY;
        short newX2;
        short newY2;
        for (int i = 0; i < pointerCount; i++) {
            id = event.getPointerId(i);
            // Pressure is rounded to a whole number, so 0.4 becomes 0 and 0.6 becomes 1.
            pointerPressure = (short) Math.round(event.getPressure(i));
            originalX = event.getX(i);
            originalY = event.getY(i);
            newX = originalX; // float
            newY = originalY; // float
            // 根据旋转角度,调整相关参数
            switch (rotation) {
                case 0:
                    break;
                case 90:
                    newX = originalY;
                    newY = toHeight - originalX;
                    break;
                case 180:
                    newX = toWidth - originalX;
                    newY = toHeight - originalY;
                    break;
                case 270:
                    newX = toWidth - originalY;
                    newY = originalX;
                    break;
            }
            // Dividing by the scale returns remote pixels, so (0, 50) at scale 0.5 gives (0, 100);
            // the short cast wraps results outside −32768 to 32767.
            newX2 = (short) Math.round(newX / scale);
            newY2 = (short) Math.round(newY / scale);
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("pointerCount", pointerCount);
                json.put("pressure", pointerPressure);
                json.put("x", newX2);
                json.put("y", newY2);
                json.put("stamp", SystemClock.uptimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            // A pointer whose JSON fails to build is left out, so the array can be shorter than
            // pointerCount.
            if (json != null) {
                array.put(json);
            }
        }
        return array.toString();
    }

    /**
     * Set by requestInitial when the display and the scaled desktop have different orientations;
     * requestInitialRotated reads it, and init, release and disconnect clear it.
     */
    private boolean swapped = false;

    /**
     * Scales first, then rotates, and createBitmap sizes the result to the transformed bounds with
     * filtering; a 200×100 tile at scale 0.5 turned 90 degrees comes out 50×100.
     */
    public static Bitmap rotateAndScaleBitmap(Bitmap bmp, float rotateDegree, float scalExp) {
        long stamp = System.currentTimeMillis();
        Matrix matrix = new Matrix();
        matrix.postScale(scalExp, scalExp);
        if (rotateDegree != 0) {
            matrix.postRotate(rotateDegree);
        }
        Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp
                .getHeight(), matrix, true);
        Log.d("dongxt", "rotateBitmap time=" + (System.currentTimeMillis() - stamp));
        return resizeBmp;
    }

}
