package com.syvoria.unica;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * PIN entry preference whose dialog title can change and whose dialog can be reopened from code,
 * so a new PIN can be asked a second time for confirmation.
 */
public class PinEditTextPreference extends EditTextPreference {

    public PinEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The new title shows the next time the dialog opens, so set it before calling showPinDialog.
     */
    public void setPinDialogTitle(String title) {
        setDialogTitle(title);
    }

    /** Opens the PIN dialog again. */
    public void showPinDialog() {
        // A null state opens a fresh dialog instead of restoring a saved one.
        showDialog(null);
    }
}
