package com.syvoria.unica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.syvoria.polservicesecurity.R;

/**
 * Asks how a new device is added: typed in by hand or read from its QR code. A tap opens the
 * choice; the chosen way is shown as summary and reported to the listener until resetSelection.
 */
public class AddingSelectPreference extends Preference {

    public interface OnMethodSelectedListener {
        void onManualEntry();

        void onScanSelected();
    }

    private OnMethodSelectedListener listener;

    public AddingSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMethodSelectedListener(OnMethodSelectedListener listener) {
        this.listener = listener;
    }

    /** Forgets the chosen way, so it can be picked again. */
    public void resetSelection() {
        setSummary(null);
    }

    @Override
    protected void onClick() {
        // This order fixes the meaning of which: 0 is manual entry, and any other index is scan.
        final String[] methods = {getContext().getString(R.string.adding_select_manual), getContext().getString(R.string.adding_select_scan)};
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle() != null ? getTitle() : getContext().getString(R.string.adding_select_title))
                .setItems(methods, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The summary is set even without a listener, so the choice stays visible
                        // until resetSelection clears it.
                        setSummary(methods[which]);
                        // With no listener set, the pick only changes the summary.
                        if (listener == null) {
                            return;
                        }
                        if (which == 0) {
                            listener.onManualEntry();
                        } else {
                            listener.onScanSelected();
                        }
                    }
                })
                .show();
    }
}
