package com.velnetec.edu.mate.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.velnetec.edu.mate.fragment.BaseFragment;

/**
 * Hosts BaseFragment pages on android.R.id.content: the back key goes to the topmost visible page
 * first, and permission results asked for on the activity go to its pages.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (top instanceof BaseFragment && top.isVisible() && ((BaseFragment) top).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
