// Stand-in for the AndroidSwipeLayout library's SwipeLayout (not served by Maven Central):
// the members this app calls, as a plain horizontal row whose last child is the hidden action area.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/** A row whose last child (the actions) shows when the row is opened and hides when it is closed. */
public class SwipeLayout extends LinearLayout {

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** The library opens a row on a swipe; here a long press does (a list's rows open through the list). */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!(getParent() instanceof AdapterView)) {
            setOnLongClickListener(v -> {
                open(true);
                return true;
            });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        close();
    }

    private View actions() {
        return getChildAt(getChildCount() - 1);
    }

    /** Shows the action area. */
    public void open(boolean smooth) {
        actions().setVisibility(VISIBLE);
    }

    /** Hides the action area. */
    public void close() {
        actions().setVisibility(GONE);
    }
}
