/*
 * A full-screen dialog shown as a system overlay window, with a GraffitiView as its only content.
 * Callers pass touch events through dispatchMotionEvent, which hands them to the view's drawing
 * method.
 */
package com.zalnolio.cchelper.sdk.window;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.evvotec.cchelper.graffiti.GraffitiView;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;

public class TouchDialog extends Dialog {

	public GraffitiView touchView;

	public TouchDialog(Context context) {

		// The theme id is looked up by name in the app's resources at run time.
		super(context, CChelperToolUtil.getResourceIdByType(context, "cc_dialogTheme", "style"));
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		touchView = new GraffitiView(context);
		touchView.setLayoutParams(params);
		setContentView(touchView);
	}

	/**
	 * Returns false when there is no view, otherwise whatever drawGraffiti reports.
	 */
	public boolean dispatchMotionEvent(MotionEvent event) {
		if(touchView!=null) {
			return touchView.drawGraffiti(event);
		}
		return false;
	}

}
