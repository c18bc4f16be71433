/*
 * Shows a Toast-style message as a Snackbar attached to the activity's content view. makeText only
 * stores the activity, text and duration, and the overridden show builds and displays the Snackbar
 * at call time instead of the Toast's own view.
 */
package com.syvoria.common;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.syvoria.polservicesecurity.R;

public class AppToast extends Toast {
    Activity activity;
    CharSequence message;
    int duration;

    public AppToast(Activity activity, CharSequence message, int duration) {
        super(activity);
        this.activity = activity;
        this.message = message;
        this.duration = duration;
    }

    public static AppToast makeText(Activity activity, CharSequence message, int duration) {
        return new AppToast(activity, message, duration);
    }

    @Override
    public void show() {
        // Toast.LENGTH_SHORT maps to Snackbar.LENGTH_SHORT; any other duration value, including
        // Toast.LENGTH_LONG, becomes Snackbar.LENGTH_LONG.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message,
                duration == Toast.LENGTH_SHORT ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG);
        TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
        // setTextAlignment is only used from API 23 (M) on; older devices centre the text through
        // gravity instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        else
            text.setGravity(Gravity.CENTER_HORIZONTAL);
        // Lets a long message wrap onto up to five lines before the Snackbar truncates it.
        text.setMaxLines(5);
        snackbar.show();
    }
}
