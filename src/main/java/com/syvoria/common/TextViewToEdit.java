package com.syvoria.common;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

/**
 * Text that is edited through a dialog instead of in place: the dialog starts from the current
 * text, checks the value against a ValueRule and hands an accepted value to the listener. The
 * view's own text is left to the caller.
 */
public class TextViewToEdit extends AppCompatEditText {
    private TextChangedListener listener;

    public interface TextChangedListener {
        void onTextChanged(String newValue);
    }

    public TextViewToEdit(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
    }

    public void setOnTextChangedListener(TextChangedListener listener) {
        this.listener = listener;
    }

    // Touch input is not handled here; editing goes through the dialog.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /** The dialog's OK keeps it open while the value breaks the rule. */
    public void showEditDialog(String title, PanelConfig.ValueRule rule) {
        final EditText input = new EditText(getContext());
        // The dialog starts with the current text and the cursor at its end.
        input.setText(getText());
        input.setSelection(input.getText().length());
        input.setInputType(inputType(rule));
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(title).setView(input)
                .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).create();
        // getButton returns the button only after the dialog is shown, hence the show listener.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            // Leading and trailing spaces never reach the rule check or the listener.
            String value = input.getText().toString().trim();
            if (!isValid(value, rule)) {
                input.setError(getContext().getString(R.string.value_not_valid));
                return;
            }
            dialog.dismiss();
            if (listener != null) listener.onTextChanged(value);
        }));
        dialog.show();
    }

    static int inputType(PanelConfig.ValueRule rule) {
        // rule.type must not be null, since a switch on a null String throws NullPointerException.
        switch (rule.type) {
            case "int":
            case "num_pwd":
                return InputType.TYPE_CLASS_NUMBER;
            case "phone":
                return InputType.TYPE_CLASS_PHONE;
            case "ip":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * "text" and "pwd": 1 to maxLen characters; "int": a number from min to max; "ip": a dotted
     * IPv4 address; "phone": digits, +, * and # up to maxLen; "num_pwd": exactly maxLen digits.
     * A maxLen of 0 sets no length bound.
     */
    static boolean isValid(String value, PanelConfig.ValueRule rule) {
        // maxLen bounds only "text", "pwd", "phone" and any other type; "int" and "ip" ignore it,
        // and "num_pwd" needs the exact length.
        boolean fits = rule.maxLen == 0 || value.length() <= rule.maxLen;
        switch (rule.type) {
            case "int":
                try {
                    // A leading sign is accepted; values beyond the int range, such as
                    // "2147483648", are rejected.
                    int number = Integer.parseInt(value);
                    return number >= rule.min && number <= rule.max;
                } catch (NumberFormatException e) {
                    return false;
                }
            case "ip":
                return value.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
            case "phone":
                // An empty number passes.
                return fits && value.matches("[0-9+*#]*");
            case "num_pwd":
                // With maxLen 4, "0123" passes and "123" fails.
                return value.length() == rule.maxLen && value.matches("\\d+");
            default:
                // "text", "pwd" and any unknown type: non-empty and within maxLen.
                return fits && !value.isEmpty();
        }
    }
}
