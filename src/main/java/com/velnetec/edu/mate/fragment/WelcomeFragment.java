/*
 * Shows a fullscreen welcome screen and calls showInBackground one second after its view is
 * created.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnetec.edu.mate.R;
import com.velnetec.platform.common.scheduler.Scheduler;

public class WelcomeFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        // A clickable root keeps touches from reaching views underneath.
        view.setClickable(true);
        // Each view creation posts a new delayed call, so a recreated view schedules another one.
        Scheduler.getInstance().postDelayed(this::onWelcomeTimeout, 1000);
        return view;
    }

    private void onWelcomeTimeout() {
        showInBackground();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
