package com.syvoria.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that leaves drags starting inside one child view (found by id in the activity, e.g. a
 * horizontal strip of buttons) to that child, and does not page at all while disabled.
 */
public class ChildIdViewPager extends ViewPager {
    /**
     * 0 means no child is set, and then every gesture may page.
     */
    private int childId;
    private Activity activity;
    private boolean startedInChild;

    public ChildIdViewPager(Context context) {
        super(context);
    }

    public ChildIdViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Id of the view whose own horizontal scrolling must not turn the page. */
    public void setChildId(int viewId) {
        childId = viewId;
    }

    /** Activity in which the child view is looked up. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            // While disabled the pager neither steals nor handles touches, so children still get
            // them.
            return false;
        }
        // The decision is taken when the gesture starts and holds until it ends.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startedInChild = isInChild(ev);
        }
        // A gesture that began in the child stays with it for every later event; the pager decides
        // again only at the next ACTION_DOWN.
        if (startedInChild) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isInChild(MotionEvent ev) {
        if (childId == 0 || activity == null) {
            return false;
        }
        // The child is looked up in the whole activity on each ACTION_DOWN, so the id must be
        // unique there.
        View child = activity.findViewById(childId);
        if (child == null || !child.isShown()) {
            return false;
        }
        int[] location = new int[2];
        // Both sides are screen coordinates, so the test holds wherever the pager sits. A child at
        // x 100, 300 wide, takes raw x 100 to 399; x 400 is outside.
        child.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x >= location[0] && x < location[0] + child.getWidth()
                && y >= location[1] && y < location[1] + child.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
