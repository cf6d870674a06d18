package com.velnetec.edu.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

/**
 * One row of the settings page: a label on the left, an optional note on the right and a red dot
 * that marks something new.
 */
public class SettingsItem extends LinearLayout {
    private final TextView leftText;
    private final TextView rightText;
    private final View readHint;

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.settings_item, this);
        leftText = findViewById(R.id.settings_item_left);
        rightText = findViewById(R.id.settings_item_right);
        readHint = findViewById(R.id.settings_item_hint);
    }

    public void setLeftText(int resId) {
        leftText.setText(resId);
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setRightText(int resId) {
        rightText.setText(resId);
    }

    public void setShowReadHint(boolean show) {
        readHint.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
