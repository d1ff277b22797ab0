package com.evvotec.cchelper.swipemenulistview;

/**
 * Swipe menu creator.
 *
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
