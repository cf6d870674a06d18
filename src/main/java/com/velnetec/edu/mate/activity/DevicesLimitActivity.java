/*
 * start puts the DeviceControlBean under KEY_LIMIT and launches the page in a new task from the
 * application context. onCreate reads the bean back with getParcelableExtra and passes it to
 * DeviceLimitFragment.
 */
package com.velnetec.edu.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.fragment.DeviceLimitFragment;
import com.velnetec.edu.mate.store.bean.DeviceControlBean;

/**
 * Phone lock page, used when overlays are not allowed: shows DeviceLimitFragment with the rules.
 */
public class DevicesLimitActivity extends BaseActivity {

    private static final String KEY_LIMIT = "limit";

    public static void start(DeviceControlBean bean) {
        Context context = AppEnvUtils.getAppContext();
        Intent intent = new Intent(context, DevicesLimitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_LIMIT, bean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown once per launch; after recreation, the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            new DeviceLimitFragment().show(getSupportFragmentManager(),
                    (DeviceControlBean) getIntent().getParcelableExtra(KEY_LIMIT));
        }
    }
}
