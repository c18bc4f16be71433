// Stand-in for the Imou/Lechange device-add module (com.mm.android.deviceaddmodule, customised copy),
// which no registry serves: only the members the app calls.
package com.mm.android.deviceaddmodule.mobilecommon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** A text field (the app uses it as a plain EditText, in code and in layouts). */
public class ClearEditText extends EditText {
    public ClearEditText(Context context) {
        super(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
