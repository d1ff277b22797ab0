/*
 * Draws finger strokes as red lines that disappear one second after the finger lifts. Touch events
 * reach drawGraffiti, which starts a Path on a press and stores it in mPaths under the press time
 * in milliseconds. Each move extends that path, and a release posts a delayed message carrying its
 * key. The handler removes the path under that key and redraws, while onDraw paints every path
 * still in the map. The map, the current path, its key and the last point are shared by the touch
 * code, the handler and onDraw; clear() empties the map at once.
 */
package com.evvotec.cchelper.graffiti;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class GraffitiView extends View {

    private Paint mTPaint;
    /**
     * Keyed by each stroke's press time, so several strokes can be on screen while earlier ones
     * wait for removal.
     */
    private HashMap<Long, Path> mPaths = new HashMap<>();

    // used to record the moved points
    private float currentX, currentY;
    protected final static int MSG_DEL_PATH = 0;

    /**
     * Created without a looper argument, so removal and redraw run on the thread that constructed
     * the view.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEL_PATH:
                    long time = (Long) msg.obj;

                    // The path may already be gone if clear() ran before the delay ended.
                    if (mPaths.containsKey(time)) {
                        mPaths.remove(time);
                    }

                    invalidate();
                    break;
            }
        }
    };
    Path mPath = null;
    /**
     * Key of the newest stroke; ACTION_UP reads it, so each release schedules removal of the
     * stroke begun by the latest press.
     */
    long time = 0;

    // 标志是否需要清除屏幕
    private boolean isClear = false;

    public GraffitiView(Context context) {
        super(context);
        init();
    }

    /**
     * 构造方法,也提供属性配置的作用
     *
     * @param context
     * @param attrs
     */
    public GraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraffitiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every path shares this paint: red, anti-aliased, 5 px wide outlines.
        mTPaint = new Paint();
        mTPaint.setAntiAlias(true);
        mTPaint.setStrokeWidth(5);
        mTPaint.setStyle(Paint.Style.STROKE);
        mTPaint.setColor(Color.RED);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isClear) {

            canvas.drawColor(0);
            isClear = false;
        }

        if (mPaths != null && mPaths.size() > 0) {
            // draw from a copy so the handler may remove paths meanwhile
            HashMap<Long, Path> clone = (HashMap<Long, Path>) mPaths.clone();
            for (Map.Entry<Long, Path> entry : clone.entrySet()) {
                Path path = entry.getValue();
                canvas.drawPath(path, mTPaint);
            }
        } else {
            canvas.drawColor(0);
        }
    }

    public boolean drawGraffiti(MotionEvent event) {
        // Only the first pointer's coordinates are used.
        float x = event.getX(0);
        float y = event.getY(0);

        // getAction() is not masked, so secondary-pointer actions match no case and are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("graf", "ACTION_DOWN");
                mPath = new Path();

                time = System.currentTimeMillis();
                mPaths.put(time, mPath);

                currentX = x;
                currentY = y;

                mPath.moveTo(currentX, currentY);
                break;

            case MotionEvent.ACTION_MOVE:
                Log.d("graf", "ACTION_MOVE");
                // A move with no earlier press only updates the last point.
                if (mPath != null) {
                    // With previous point (0,0) and new point (10,20), the curve ends at the
                    // midpoint (5,10) and uses the previous point as control, which rounds the
                    // corners between samples.
                    mPath.quadTo(currentX, currentY, (x + currentX) / 2, (y + currentY) / 2);
                    invalidate();
                }
                currentX = x;
                currentY = y;
                break;

            case MotionEvent.ACTION_UP:
                Log.d("graf", "ACTION_UP");

                // remove the finished path after one second
                Message msg = mHandler.obtainMessage(MSG_DEL_PATH);
                msg.obj = time;
                mHandler.sendMessageDelayed(msg, 1000);
                break;
        }

        // The event is always reported as consumed.
        return true;
    }

    /**
     * 供外界调用的清除屏幕接口
     */
    public void clear() {
        // Removal messages still pending arrive later but find nothing to remove.
        isClear = true;
        if (mPaths != null) {
            mPaths.clear();
        }
        invalidate();
    }
}
