/*
 * Registers the device behind a loading spinner, with a network-error page for retries. loadData
 * starts the spinner and a RegisterRequest. It runs once from onCreateView and again on each retry
 * tap, and both outcomes stop the spinner before going on.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.request.RegisterRequest;
import com.velnetec.edu.mate.util.Callback;

/**
 * Starts registration when the view is created. onSucceed hides the spinner and calls
 * showInBackground, and onFail shows the retry page.
 */
public class RegisterFragment extends BaseFragment {

    private LinearLayout errorPage;
    private ImageView loadingView;

    @Override
    public void show(FragmentManager fragmentManager, Object... parameter) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replaces the activity's content area with this fragment, tagged "RegisterFragment".
        transaction.replace(android.R.id.content, this, "RegisterFragment");
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        errorPage = view.findViewById(R.id.net_error_page);
        view.findViewById(R.id.net_error_retry).setOnClickListener(this::onRetryClick);
        loadingView = view.findViewById(R.id.loading);
        // Runs only after errorPage and loadingView are bound, because showLoading and the failure
        // path use both fields.
        loadData();
        return view;
    }

    private void onRetryClick(View view) {
        // Hiding the error page first leaves the spinner alone on screen while the retry runs.
        errorPage.setVisibility(View.GONE);
        String address = AppEnvUtils.getMacAddress();
        String serialNumber = AppEnvUtils.getSerial();
        // Wi-Fi is enabled only when both the MAC address and the serial are null or empty. A
        // nonempty serial alone skips this step.
        if (TextUtils.isEmpty(address) && TextUtils.isEmpty(serialNumber)) {
            AppEnvUtils.enableWifi();
        }
        loadData();
    }

    public void showLoading() {
        // showLoading is public and can be called before onCreateView binds the view. In that case
        // it does nothing.
        if (loadingView == null) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(AppEnvUtils.getAppContext(), R.anim.loading);
        // The linear interpolator keeps the loading animation at a steady rate, with no ease-in or
        // ease-out.
        operatingAnim.setInterpolator(new LinearInterpolator());
        loadingView.startAnimation(operatingAnim);
    }

    private void hideLoading() {
        if (loadingView == null) {
            return;
        }
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    private void loadData() {
        showLoading();
        // RegisterRequest passes a Boolean to onSucceed and a String or null to onFail.
        new RegisterRequest(new Callback() {
            @Override
            public void onSucceed(Object info) {
                onLoadComplete((Boolean) info);
            }

            @Override
            public void onFail(Object t) {
                showNetError((String) t);
            }

            public void onLoadComplete(Boolean isRefresh) {
                hideLoading();
                showInBackground();
            }

            public void showNetError(String info) {
                hideLoading();
                // The error page stays up until a retry tap hides it and registration starts
                // again.
                errorPage.setVisibility(View.VISIBLE);
            }
        }).register();
    }
}
