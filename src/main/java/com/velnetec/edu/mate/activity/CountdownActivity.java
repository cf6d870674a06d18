/*
 * start packs the target, the duration in milliseconds, the hint and the type into extras. It
 * starts the page in a new task from the application context, which is not an activity. onCreate
 * hands all those extras to CountdownFragment.
 */
package com.velnetec.edu.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.fragment.CountdownFragment;

/**
 * Countdown page for an app or, with target "devices", for the phone, used when overlays are not
 * allowed.
 */
public class CountdownActivity extends BaseActivity {

    public static void start(String target, long durationMillis, String hint, int type) {
        Context context = AppEnvUtils.getAppContext();
        Intent intent = new Intent(context, CountdownActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("k_w_unlock", target);
        intent.putExtra("k_a_l_t", durationMillis);
        intent.putExtra("k_h_c", hint);
        intent.putExtra("k_c_t", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first creation; after recreation, the fragment manager has already restored
        // the fragment.
        if (savedInstanceState == null) {
            new CountdownFragment().show(getSupportFragmentManager(), getIntent().getExtras());
        }
    }
}
