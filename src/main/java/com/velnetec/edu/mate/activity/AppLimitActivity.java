/*
 * start and startStrict build the same Intent from the application context and differ only in
 * their extras. onCreate reads KEY_STRICT to choose the fragment. The block page receives every
 * extra, including the package under "k_p_n" and the bean under "limit". The audit page receives
 * only the package name.
 */
package com.velnetec.edu.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.fragment.AppAudioFragment;
import com.velnetec.edu.mate.fragment.AppLimitFragment;
import com.velnetec.edu.mate.store.bean.AppAllowsBean;

/**
 * Lock page for an app, used when overlays are not allowed: the block page (AppLimitFragment) or,
 * in strict mode, the audit page (AppAudioFragment).
 */
public class AppLimitActivity extends BaseActivity {

    private static final String KEY_STRICT = "k_strict";

    public static void start(AppAllowsBean bean, String pkg) {
        Intent intent = intent();
        intent.putExtra("k_p_n", pkg);
        intent.putExtra("limit", bean);
        AppEnvUtils.getAppContext().startActivity(intent);
    }

    public static void startStrict(String pkg) {
        Intent intent = intent();
        intent.putExtra("k_p_n", pkg);
        intent.putExtra(KEY_STRICT, true);
        AppEnvUtils.getAppContext().startActivity(intent);
    }

    private static Intent intent() {
        Context context = AppEnvUtils.getAppContext();
        Intent intent = new Intent(context, AppLimitActivity.class);
        // The application context is not an activity, so starting from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the fragment manager restores the fragment already shown, so showing
        // it again would add a second copy.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // getBoolean defaults to false, so intents from start open the block page.
            if (extras.getBoolean(KEY_STRICT)) {
                new AppAudioFragment().show(getSupportFragmentManager(), extras.getString("k_p_n"));
            } else {
                new AppLimitFragment().show(getSupportFragmentManager(), extras);
            }
        }
    }
}
