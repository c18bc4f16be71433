package com.syvoria.common;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PhotoPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // Hides pages more than one page width away on either side; the negated test also hides a
        // NaN position.
        if (position < -1 || !(position <= 1)) {
            view.setAlpha(0f);
        } else {
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            if (position < 0)
                view.setTranslationX(horzMargin - vertMargin / 2);
            else
                view.setTranslationX(-horzMargin + vertMargin / 2);
            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha(MIN_ALPHA + (((scaleFactor - MIN_SCALE) / (1.0f - MIN_SCALE)) * (1 - MIN_ALPHA)));
        }
    }
}
