package com.evvotec.cchelper.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions a list row reveals when it is swiped to the left, filled by a SwipeMenuCreator.
 *
 */
public class SwipeMenu {

    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
