/*
 * Six-digit numeric entry built from a single EditText; every text change is reported to the
 * listener as either complete or incomplete.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Entry of the six-digit unlock code. The listener hears when the sixth digit is in, and when the
 * input falls short of six again.
 */
public class VerifyCodeView extends LinearLayout {

    private static final int CODE_LENGTH = 6;

    private final EditText editText;
    private InputCompleteListener inputCompleteListener;

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter keeps input at six characters or fewer, so a length of exactly six is
        // the only complete state.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        editText.setGravity(Gravity.CENTER);
        // Letter spacing is in ems, which spreads the digits apart.
        editText.setLetterSpacing(1f);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes made before a listener is set go unreported, and setting one later does
                // not replay the current text.
                if (inputCompleteListener == null) {
                    return;
                }
                // Runs on every change: typing 1, 2, 3 reports incomplete three times, and
                // deleting one digit of six reports incomplete once.
                if (s.length() == CODE_LENGTH) {
                    inputCompleteListener.onInputComplete();
                } else {
                    inputCompleteListener.onInputIncomplete();
                }
            }
        });
    }

    /**
     * Exposed so callers can read or clear the code; clearing it goes through the same watcher.
     */
    public EditText getEditText() {
        return editText;
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        inputCompleteListener = listener;
    }

    public interface InputCompleteListener {

        void onInputComplete();

        void onInputIncomplete();
    }
}
