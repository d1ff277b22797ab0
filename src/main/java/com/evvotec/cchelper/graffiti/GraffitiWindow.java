/*
 * Full-screen dialog whose whole content is a GraffitiView. Its owner forwards motion events to
 * the view, and dismissing the dialog also wipes the drawn strokes.
 */
package com.evvotec.cchelper.graffiti;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;

public class GraffitiWindow extends Dialog {
    public GraffitiView mView;

    public GraffitiWindow(Context context) {
        // The dialog style is looked up by resource name and type at run time.
        super(context, CChelperToolUtil.getResourceIdByType(context, "cc_dialogTheme", "style"));

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager
                .LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Uses the system overlay window type instead of an ordinary application window.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        int width = mDisplayMetrics.widthPixels;
        int height = mDisplayMetrics.heightPixels;

        mView = new GraffitiView(context);
        setContentView(mView);

    }

    /**
     * Returns false only when there is no view; otherwise it returns the view's result, which is
     * true.
     */
    public boolean dispatchMotionEvent(MotionEvent event) {
        if (mView == null) {
            return false;
        }
        return mView.drawGraffiti(event);
    }

    public void clear() {
        if (mView != null) {
            mView.clear();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing after dismissal means the next show starts blank.
        clear();
    }
}
