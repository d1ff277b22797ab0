/*
 * Holds how one swipe-menu action looks: SwipeMenuListView turns each item into an ImageView with
 * this background and icon, laid out this many pixels wide.
 */
package com.evvotec.cchelper.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One action of a SwipeMenu: its background, icon and width in pixels.
 *
 */
public class SwipeMenuItem {

    private Context mContext;
    private Drawable mBackground;
    private Drawable mIcon;
    /**
     * Stays 0 until set, and a zero width leaves the action no room in the row.
     */
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public void setIcon(int resId) {
        // The resource is resolved at once, through the context given to the constructor.
        mIcon = mContext.getResources().getDrawable(resId);
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }
}
