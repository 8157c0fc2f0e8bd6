package com.app.alixo.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be limited to one direction. Page changes by code are never
 * refused.
 */
public class CustomViewPager extends ViewPager {

    /**
     * left: only towards the page on the left; right: only towards the page on the right.
     */
    public enum SwipeDirection {
        left, right, all
    }

    private SwipeDirection allowedDirection = SwipeDirection.all;
    private float initialX;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        allowedDirection = direction;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (allowedDirection == SwipeDirection.all)
            return true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialX = event.getX();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A finger moving right brings the page on the left.
            float diffX = event.getX() - initialX;
            if (diffX > 0 && allowedDirection == SwipeDirection.right)
                return false;
            if (diffX < 0 && allowedDirection == SwipeDirection.left)
                return false;
        }
        return true;
    }
}
