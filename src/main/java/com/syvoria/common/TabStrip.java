/*
 * Draws the selection indicator, a bottom border and vertical dividers beneath its row of tab
 * child views. A caller reports scroll progress through setIndicatorPosition, and onDraw slides
 * and colour-blends the indicator between the current and next tab. Colours come from a custom
 * TabColorizer when one is set, otherwise from the built-in default colorizer; setting default
 * indicator or divider colours drops the custom one. Every setter calls invalidate so the next
 * frame reflects the change.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabStrip extends LinearLayout {
    private final Paint bottomBorderPaint;
    private final Paint indicatorPaint;
    private final Paint dividerPaint;
    private final float dividerHeightRatio;
    private final int bottomBorderThickness;
    private final int selectedIndicatorThickness;
    private final DefaultTabColorizer defaultTabColorizer;
    private int selectedPosition;
    private float positionOffset;
    private SlidingTabLayout.TabColorizer customTabColorizer;

    TabStrip(Context context) {
        this(context, null);
    }

    TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout normally skips onDraw; clearing this flag lets the indicator, border and
        // dividers be drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        // Border and divider colours are derived from the theme's foreground colour with a low
        // alpha applied.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        final int BOTTOM_BORDER_COLOR_ALPHA = 38;
        final int bottomBorderColor = withAlpha(themeForegroundColor, (byte) BOTTOM_BORDER_COLOR_ALPHA);

        defaultTabColorizer = new DefaultTabColorizer();
        defaultTabColorizer.setIndicatorColors(-13388315);
        final int DIVIDER_COLOR_ALPHA = 32;
        defaultTabColorizer.setDividerColors(withAlpha(themeForegroundColor, (byte) DIVIDER_COLOR_ALPHA));

        final int BOTTOM_BORDER_THICKNESS_DIPS = 2;// dips
        // Converts dp to pixels; at density 3.0 the 2 dp border becomes 6 px and the 8 dp
        // indicator below becomes 24 px.
        bottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        final int SELECTED_INDICATOR_THICKNESS_DIPS = 8;// dips
        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        indicatorPaint = new Paint();

        dividerHeightRatio = 0.5f;
        dividerPaint = new Paint();
        final int DEFAULT_DIVIDER_THICKNESS_DIPS = 1;// dips
        dividerPaint.setStrokeWidth((int) (DEFAULT_DIVIDER_THICKNESS_DIPS * density));

    }

    /**
     * Mixes each channel linearly: ratio 1 yields color1 and 0 yields color2; red 200 and 100 at
     * ratio 0.25 gives 0.25*200 + 0.75*100 = 125. Alpha is not carried over, so the result is
     * opaque.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Keeps the RGB channels and replaces alpha; 38 out of 255 is roughly 15 percent opacity.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * positionOffset is the fraction of the way from tab position toward the next tab, which
     * onDraw uses to interpolate.
     */
    void setIndicatorPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Clearing the custom colorizer makes the new default colours take effect; the array is kept
     * as given and cycled by position.
     */
    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        final int height = getHeight();
        final int tabCount = getChildCount();
        // The ratio is clamped to 0..1; with 0.5 and a 48 px strip the dividers are 24 px tall,
        // running from y 12 to 36.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;

        if (tabCount > 0) {

            // selectedPosition must be a valid child index whenever tabs exist, since getChildAt
            // returns null for an index out of range.
            View selectedChild = getChildAt(selectedPosition);
            int left = selectedChild.getLeft();
            int right = selectedChild.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only while there is an offset and a next tab exists, so the
            // last tab never blends.
            if (positionOffset > 0f && selectedPosition < getChildCount() - 1) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor gets weight positionOffset, so the colour moves toward the next
                    // tab's colour as scrolling advances.
                    color = blendColors(nextColor, color, positionOffset);
                }
                // Draw the selection partway between the tabs
                View nextChild = getChildAt(selectedPosition + 1);
                // With current left 0, next left 200 and offset 0.25, left becomes 0.25*200 +
                // 0.75*0 = 50.
                left = (int) (positionOffset * nextChild.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextChild.getRight() + (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);
            // The indicator sits on the bottom edge; the border drawn next overlaps its lowest
            // pixels.
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, indicatorPaint);
        }
        // draw just the bottom border
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Now draw the dividers
        int dTop = (height - dividerHeightPx) / 2;
        int dBottom = dTop + dividerHeightPx;
        // Places one divider at the right edge of every tab except the last, so 0 or 1 tabs
        // produce no dividers.
        for (int i = 0; i < tabCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), dTop, child.getRight(), dBottom, dividerPaint);
        }
    }

    /**
     * Colours repeat by position modulo array length, so each array must hold at least one colour;
     * with three colours, position 4 uses index 1.
     */
    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }
    }
}
