/*
 * Permission row with a settings button and a video button, reusing PermissionItem's name and
 * state handling on its own layout.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;

import com.velnetec.edu.mate.R;

/**
 * One special permission: a PermissionItem with a button to its settings page and one to its
 * video guide.
 */
public class SettingsGuideItem extends PermissionItem {

    public SettingsGuideItem(Context context, AttributeSet attrs) {
        // settings_guide_item must also hold the PermissionItem ids, since the parent constructor
        // looks them up in this layout.
        super(context, attrs, R.layout.settings_guide_item);
    }

    public void settingsGoClick(View.OnClickListener listener) {
        findViewById(R.id.guide_item_go).setOnClickListener(listener);
    }

    public void setPlayVideoClick(View.OnClickListener listener) {
        findViewById(R.id.guide_item_video).setOnClickListener(listener);
    }

    public void setPermissionText(@StringRes int resId) {
        setPermissionName(resId);
    }

    /**
     * Same as setPermissionState: finished reads as granted.
     */
    public void setPermissionFinish(boolean finish) {
        setPermissionState(finish);
    }
}
