/*
 * Pinch zoom and one-finger pan work through the image matrix, with scale as the only zoom state.
 * Each gesture step copies the drawn matrix, changes it and hands it to show. At 1x, show falls
 * back to FIT_CENTER, so the picture re-centres when fully zoomed out.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView whose picture can be zoomed with two fingers (1x to 4x) and moved with one while zoomed.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped to 1x..4x: at scale 3.5 a factor of 1.5 would give 5.25, so next is 4
                // and the matrix grows by 4/3.5.
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(next / scale, next / scale, detector.getFocusX(), detector.getFocusY());
                scale = next;
                show(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Panning is skipped during a pinch and at 1x; the step is the finger's move since the
        // previous event.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f && !scaleDetector.isInProgress()) {
            Matrix matrix = new Matrix(getImageMatrix());
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            show(matrix);
        }
        // Stored on every event, down included, so the first move pans from the touch point.
        lastX = event.getX();
        lastY = event.getY();
        // while zoomed the picture keeps the gesture, so the pager does not turn the page
        getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private void show(Matrix matrix) {
        if (scale == 1f) {
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }
}
