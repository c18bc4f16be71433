/*
 * A read-only field whose value is chosen in a single-choice dialog: the caller opens the picker,
 * and a tap on a row closes it and reports that row's position.
 */
package com.syvoria.common;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A value picked from a list in a dialog: the listener gets the position picked; the view's own
 * text is left to the caller.
 */
public class TextViewToCombo extends AppCompatEditText {
    private ValueSelectedListener listener;

    public interface ValueSelectedListener {
        void onValueSelected(int position);
    }

    public TextViewToCombo(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
    }

    public void setOnTextChangedListener(ValueSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taking no touches keeps taps from placing a cursor or raising the keyboard, so the
        // caller has to open the picker.
        return false;
    }

    /** selectedIndex -1 marks no row. */
    public void showStringPicker(int titleResId, int selectedIndex, String[] labels) {
        new AlertDialog.Builder(getContext()).setTitle(titleResId)
                .setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
                    dialog.dismiss();
                    // With no listener set, the dialog still closes but the pick is not reported.
                    if (listener != null) listener.onValueSelected(which);
                }).show();
    }

    public void showIntPicker(int titleResId, int selectedIndex, int[] values) {
        String[] labels = new String[values.length];
        // Values {5, 10, 30} become the labels "5", "10" and "30"; picking "10" reports position
        // 1, not the value 10.
        for (int i = 0; i < values.length; i++) labels[i] = Integer.toString(values[i]);
        showStringPicker(titleResId, selectedIndex, labels);
    }
}
