package com.velnetec.edu.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.fragment.WelcomeFragment;

/**
 * The launcher: shows the splash, which picks the start page.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            new WelcomeFragment().show(getSupportFragmentManager());
        }
    }

    /**
     * Starts the UI again from the splash in a fresh task.
     */
    public static void recover() {
        Context context = AppEnvUtils.getAppContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
