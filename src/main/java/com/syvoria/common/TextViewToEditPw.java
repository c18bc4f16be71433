/*
 * Collects a new code or password in a dialog with hidden input and an optional repeat field. The
 * OK button is rewired after the dialog shows. A value that fails TextViewToEdit.isValid, or
 * differs from its repeat, keeps the dialog open with an error; only an accepted value closes it
 * and reaches the listener.
 */
package com.syvoria.common;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

/**
 * Masked placeholder for a code or password: a dialog takes the new one with hidden input (typed
 * twice when confirm is set), checks it against the ValueRule and hands it to the listener.
 */
public class TextViewToEditPw extends AppCompatEditText {
    private PasswordChangedListener listener;

    public interface PasswordChangedListener {
        void onPasswordChanged(String newText);
    }

    public TextViewToEditPw(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
    }

    public void setOnTextChangedListener(PasswordChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void showPasswordDialog(String title, PanelConfig.ValueRule rule, boolean confirm) {
        // num_pwd gets a numeric password keyboard; every other rule type gets a text password
        // field.
        int type = (rule.type.equals("num_pwd") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(getContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        final EditText first = new EditText(getContext());
        first.setInputType(type);
        fields.addView(first);
        final EditText second = new EditText(getContext());
        second.setInputType(type);
        second.setHint(R.string.pw_repeat);
        // The repeat field is laid out only with confirm; without it the field stays empty and the
        // match check below is skipped.
        if (confirm) fields.addView(second);
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(title).setView(fields)
                .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).create();
        // getButton returns the button only once the dialog is shown, and replacing its click
        // listener stops the default dismiss on OK.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            // The value is not trimmed, so spaces count toward the rule; with num_pwd and a maxLen
            // of 4, "1234" passes and "123" fails.
            String value = first.getText().toString();
            if (!TextViewToEdit.isValid(value, rule)) {
                first.setError(getContext().getString(R.string.value_not_valid));
            } else if (confirm && !value.equals(second.getText().toString())) {
                second.setError(getContext().getString(R.string.pw_mismatch));
            } else {
                dialog.dismiss();
                if (listener != null) listener.onPasswordChanged(value);
            }
        }));
        dialog.show();
    }
}
