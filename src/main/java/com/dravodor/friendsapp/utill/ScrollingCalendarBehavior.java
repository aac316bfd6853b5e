/*
 * AppBarLayout behavior that never intercepts touch events, so touches in the app bar reach the
 * views inside it.
 */
package com.dravodor.friendsapp.utill;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollingCalendarBehavior extends AppBarLayout.Behavior {
    /**
     * Context and attribute constructor, which lets a layout declare this behavior in XML.
     */
    public ScrollingCalendarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        // don't intercept these so they don't disturb the calendar
        return false;
    }
}
