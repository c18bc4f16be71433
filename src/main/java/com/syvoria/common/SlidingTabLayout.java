package com.syvoria.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Horizontally scrolling row of tabs, one per page title of a ViewPager. The TabStrip child paints
 * the indicator that follows the pager while it scrolls; a tap on a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colors of the indicator and divider for each tab position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Sizes in dp and sp; dp values are turned into pixels by screen density.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    private final int titleOffset;
    private final TabStrip tabStrip;
    private final InternalPageListener internalListener = new InternalPageListener();
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Page count and titles change with the user, so the tabs are rebuilt.
            populateTabStrip();
        }
    };
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width when the tabs are narrower than the view.
        setFillViewport(true);
        // At density 2 the 24 dp offset is 48 px.
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        // HorizontalScrollView takes a single child, so every tab goes into tabStrip and never
        // into this view.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The listener gets the pager's events forwarded after the tabs have followed them; the
     * pager's own listeners are left in place.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /** Builds one tab per page of the pager's adapter and follows the pager from now on. */
    public void setViewPager(ViewPager vp) {
        // The old pager and adapter are detached first, so they stop driving the tabs.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(internalListener);
        }
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
            adapter = null;
        }
        viewPager = vp;
        if (vp != null) {
            vp.addOnPageChangeListener(internalListener);
            // Only the adapter present now is observed; a pager that later gets another adapter
            // needs setViewPager again.
            adapter = vp.getAdapter();
            if (adapter != null) {
                adapter.registerDataSetObserver(adapterObserver);
            }
        }
        // Also runs for a null pager, which leaves the strip empty.
        populateTabStrip();
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background, so tabs show pressed feedback; true follows
        // references down to resourceId.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        // Old tabs always go first, so a rebuild never leaves stale titles behind.
        tabStrip.removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        final PagerAdapter pagerAdapter = viewPager.getAdapter();
        // One listener serves all tabs; it finds a tab's index by identity.
        final OnClickListener tabClickListener = new TabClickListener();
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tabView = createDefaultTabView(getContext());
            tabView.setText(pagerAdapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
        }
        // The strip draws the tab at its position, which must stay a valid child index.
        tabStrip.setIndicatorPosition(Math.max(0, Math.min(viewPager.getCurrentItem(), count - 1)), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the current tab back into view when the layout is attached again.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabCount = tabStrip.getChildCount();
        // Positions without a tab are ignored.
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        // positionOffset is in pixels here: on page 2 with 0.5 of a 200 px tab scrolled, the extra
        // offset is 100.
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // The first tab at rest scrolls to its own left edge, with no offset taken off.
        if (tabIndex > 0 || positionOffset > 0) {
            // Leaves part of the previous tab visible, as a hint that there is more.
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            // Such events are not forwarded to pageChangeListener either.
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }
            tabStrip.setIndicatorPosition(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // The bounds check above makes selectedTitle non-null.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered so onPageSelected knows whether a drag is already moving the indicator.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A page chosen without dragging (tab tap, setCurrentItem) moves the indicator here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE && position < tabStrip.getChildCount()) {
                tabStrip.setIndicatorPosition(position, 0f);
                scrollToTab(position, 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Tabs are added in page order, so a tab's child index is its page.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    // Tabs exist only while a pager is set, so viewPager is not null here.
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }
}
