/*
 * Row that shows a permission's name and purpose from string resources and colours its state text
 * by whether the permission is granted.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

/**
 * One runtime permission: its name, what it is for, and whether it is granted.
 */
public class PermissionItem extends LinearLayout {

    private final TextView nameView;
    private final TextView desView;
    private final TextView stateView;

    public PermissionItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.permission_item);
    }

    /**
     * Lets a subclass inflate its own layout; that layout must hold the three ids looked up below,
     * or the setters act on a null view.
     */
    PermissionItem(Context context, AttributeSet attrs, int layoutRes) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(layoutRes, this, true);
        nameView = findViewById(R.id.permission_item_name);
        desView = findViewById(R.id.permission_item_des);
        stateView = findViewById(R.id.permission_item_state);
    }

    public void setPermissionName(@StringRes int resId) {
        nameView.setText(resId);
    }

    public void setPermissionDes(@StringRes int resId) {
        desView.setText(resId);
    }

    /**
     * Granted shows the granted text in color1; otherwise the not-granted text is shown in color3.
     */
    public void setPermissionState(boolean granted) {
        stateView.setText(granted ? R.string.permission_granted : R.string.permission_not_granted);
        stateView.setTextColor(getResources().getColor(granted ? R.color.color1 : R.color.color3));
    }
}
