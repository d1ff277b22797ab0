/*
 * Wraps the list's adapter so that its rows come out as SwipeRows: the adapter's view with a menu
 * laid out past its right edge. dispatchTouchEvent watches each gesture. A down picks the touched
 * row and closes any other open row. Once the movement passes the touch slop, it fixes the gesture
 * as either a vertical scroll, left to the list, or a swipe that scrolls the touched row. On
 * release the row snaps open or shut, and mOpenRow keeps the one row left open.
 */
package com.evvotec.cchelper.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * ListView whose rows reveal a SwipeMenu when swiped to the left. Tapping a menu action reports it
 * to the OnMenuItemClickListener; the row closes again unless the listener returns true.
 *
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * The touched row's scroll at the down, so a drag on an open row carries on from where the row
     * already is.
     */
    private int mStartScroll;
    /**
     * At most one of these two is set per gesture, and both are cleared on each down.
     */
    private boolean mSwiping;
    private boolean mScrolling;
    private SwipeRow mTouchRow;
    private SwipeRow mOpenRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter stays null; any other adapter is wrapped so its views come back inside
        // SwipeRows.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            mScrolling = false;
            // pointToPosition gives -1 off every row, and getChildAt returns null for an index out
            // of range, so mTouchRow is then null; any child not made by MenuAdapter also gives
            // null.
            View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
            mTouchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
            // A down on the open row leaves it open so it can be dragged shut; a down anywhere
            // else closes it.
            if (mOpenRow != null && mOpenRow != mTouchRow) {
                mOpenRow.swipeTo(0);
                mOpenRow = null;
            }
            mStartScroll = mTouchRow == null ? 0 : mTouchRow.getScrollX();
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            if (!mSwiping && !mScrolling && mTouchRow != null) {
                // A tie goes to scrolling: with a slop of 8, dx = 10 and dy = -10 mark a scroll,
                // and the row is then not swiped for the rest of the gesture.
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
                    mScrolling = true;
                } else if (Math.abs(dx) > mTouchSlop) {
                    // The swipe takes the gesture over: the row and the list stop their press.
                    mSwiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
            }
            if (mSwiping) {
                // Moving left makes dx negative and the scroll larger: starting from 0, dx = -80
                // scrolls the row 80 pixels, within the clamp of swipeTo.
                mTouchRow.swipeTo((int) (mStartScroll - dx));
                // Later moves are not passed on, so the list neither scrolls nor presses while the
                // row follows the finger.
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mSwiping) {
                mSwiping = false;
                int menuWidth = mTouchRow.getMenuWidth();
                // Past half the menu the row snaps open: with a 200-pixel menu, a scroll of 120
                // opens it fully and 90 closes it.
                if (mTouchRow.getScrollX() > menuWidth / 2) {
                    mTouchRow.swipeTo(menuWidth);
                    mOpenRow = mTouchRow;
                } else {
                    mTouchRow.swipeTo(0);
                }
                // The release is kept from the list as well, so a swipe never ends in a row click.
                return true;
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A list row: the adapter's own view, with the menu laid out just right of it, shown by
     * scrolling the row to the left.
     */
    private class SwipeRow extends ViewGroup {
        private View mContent;
        private final LinearLayout mMenuView;
        private int mPosition;

        /**
         * Makes one ImageView per menu item, in the menu's order. Each click reports the item's
         * fixed index and the row's position as read at click time, which MenuAdapter updates
         * whenever the row is reused.
         */
        SwipeRow(Context context, View content, final SwipeMenu menu) {
            super(context);
            mContent = content;
            addView(content);
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                ImageView itemView = new ImageView(context);
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                itemView.setBackgroundDrawable(item.getBackground());
                itemView.setImageDrawable(item.getIcon());
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(mPosition, menu, index)) {
                            swipeTo(0);
                        }
                    }
                });
                mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
            addView(mMenuView);
        }

        int getMenuWidth() {
            // Is 0 until the row has been measured, so before that swipeTo clamps every offset to
            // 0.
            return mMenuView.getMeasuredWidth();
        }

        void swipeTo(int x) {
            // Keeps the scroll within 0 and the menu width: with a 160-pixel menu, -30 gives 0 and
            // 500 gives 160.
            scrollTo(Math.max(0, Math.min(x, getMenuWidth())), 0);
        }

        void setContent(View content) {
            removeView(mContent);
            mContent = content;
            addView(content, 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
            int height = mContent.getMeasuredHeight();
            // The menu takes its natural width, the sum of its items' widths, and exactly the
            // content's height.
            mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // The row is only as wide as its content, so the menu lies outside it until the row
            // scrolls left.
            setMeasuredDimension(mContent.getMeasuredWidth(), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = mContent.getMeasuredWidth();
            int height = mContent.getMeasuredHeight();
            mContent.layout(0, 0, width, height);
            mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
        }
    }

    /**
     * Hands the wrapped adapter's rows out inside SwipeRows.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row;
            if (convertView instanceof SwipeRow) {
                row = (SwipeRow) convertView;
                // A reused row comes back closed and keeps the menu it was built with; the creator
                // runs only for new rows.
                row.swipeTo(0);
                // The old content is offered to the wrapped adapter for reuse, and it is swapped
                // out only if the adapter hands back another view.
                View content = mAdapter.getView(position, row.mContent, parent);
                if (content != row.mContent) {
                    row.setContent(content);
                }
            } else {
                SwipeMenu menu = new SwipeMenu();
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new SwipeRow(parent.getContext(), mAdapter.getView(position, null, parent), menu);
            }
            row.mPosition = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        /**
         * The methods from here on only forward to the wrapped adapter, so counts, ids, view types
         * and observers are its own.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
