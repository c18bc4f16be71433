/*
 * Wraps a ProgressDialog with an optional timeout and a cancel hook. Callers set a cancel
 * callback, call showConfigured to reset and display the dialog, and may call startTimeout to
 * schedule a runnable on a Handler. dismissSafely closes the dialog and removes that pending
 * runnable. The timeout and cancel listeners are single shared fields, so each new call replaces
 * the previous listener.
 */
package com.syvoria.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.Toast;

import com.syvoria.polservicesecurity.R;

public class Callbacks extends ProgressDialog {
    /**
     * Runs on the handler once the startTimeout delay expires: it notifies the timeout callback if
     * one is set, closes the dialog and shows the command_timeout string as a short toast.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != timeoutCallback) {
                timeoutCallback.onTimeout();
            }
            dismiss();
            Toast.makeText(getContext(),
                    getContext().getString(R.string.command_timeout),
                    Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the dialog, and the timeout runs there.
     */
    private Handler handler = new Handler();
    private CancelCallback cancelCallback;
    private ActionCallback timeoutCallback;

    public Callbacks(Context context) {
        super(context);
    }

    public Callbacks(Context context, int theme) {
        super(context, theme);
    }


    /**
     * Exceptions from dismiss are swallowed so this can be called even when the window may already
     * be gone; the timeout is removed in either case.
     */
    public void dismissSafely() {
        try {
            if (isShowing())
                dismiss();
        } catch (Exception e) {
        }
        handler.removeCallbacks(timeoutRunnable);
    }

    public void setCancelCallback(CancelCallback cb) {
        cancelCallback = cb;
    }

    public void startTimeout(ActionCallback cb, long timeout) {
        timeoutCallback = cb;
        // Each call posts the same runnable again; the removeCallbacks call in dismissSafely
        // clears every pending post of it.
        handler.postDelayed(timeoutRunnable, timeout);
    }

    public void showConfigured(String message, int style, boolean cancel, BitmapDrawable icon, String title) {
        try {
            if (isShowing())
                dismiss();
        } catch (Exception e) {
        }
        if (icon != null) {
            setIcon(icon);
        }
        // title must not be null; an empty title leaves whatever title was set earlier.
        if (!title.isEmpty())
            setTitle(title);
        // A non-empty message gives the standard progress UI with a Cancel button that runs
        // cancelCallback; an empty message installs the progressdialog layout instead.
        if (message.length() > 0) {
            setMessage(message);
            setProgressStyle(style);
            setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelCallback != null) {
                                cancelCallback.onCancel();
                            }
                            dismiss();
                        }
                    });
        } else
            setContentView(R.layout.progressdialog);

        setCancelable(cancel);
        // Touches outside never close the dialog, while back-key cancelling follows the cancel
        // flag.
        setCanceledOnTouchOutside(false);
        show();
    }

    public interface ActionCallback //Method: onTimeout
    {
        void onTimeout();
    }

    public interface CancelCallback //Method onCancel
    {
        void onCancel();
    }
}
