package com.github.cirno_poi.verifyedittextlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/*
 * Stand-in for the VerifyEditText library (not served here): a plain EditText for a code such as
 * the PIN; getContent() returns what was typed.
 */
public class VerifyEditText extends EditText {

    public VerifyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getContent() {
        return getText().toString();
    }
}
