/*
 * Shows a settings page added on top of the current content. Its rows cover upgrade, feedback, the
 * follow-us and about web pages, permission admin, and a test row that opens a floating window.
 * The feedback, follow-us, about and permission rows each open a fragment on the same
 * FragmentManager. The upgrade row responds to clicks only when AccountInfo reports a server
 * upgrade, and then runs CheckVerRequest behind a spinning loading view and hands the result to
 * UpgradeView. Back, from the toolbar or from onBackPressed, removes this fragment.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.request.CheckVerRequest;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.edu.mate.util.ToastUtils;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.FloatWindow;
import com.velnetec.edu.mate.view.SettingsItem;
import com.velnetec.edu.mate.view.UpgradeView;
import com.velnetec.edu.mate.view.WindowTypeUtils;

import retrofit.CheckVerApi;

public class SettingsFragment extends BaseFragment {
    private ImageView loadingView;

    @Override
    public void show(FragmentManager fragmentManager, Object... params) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // params are ignored; this calls add(...) where BaseFragment.show calls replace(...).
        transaction.add(android.R.id.content, this, this.getClass().getName());
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // 点击其它区域不消失
        view.setClickable(true);

        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        loadingView = view.findViewById(R.id.loading);
        EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitleText(R.string.settings);
        toolbar.setBackOnClick(this::onBackClick);

        SettingsItem upgradeLayout = view.findViewById(R.id.upgrade);
        upgradeLayout.setLeftText(R.string.upgrade);
        upgradeLayout.setRightText(R.string.upgrade_des);
        // The upgrade flag is read once, when the views are bound. If it turns true later, the row
        // stays unclickable until the view is created again.
        final boolean hasUpdate = AccountInfo.isServerUpgrade();
        upgradeLayout.setShowReadHint(hasUpdate);
        if (hasUpdate) {
            upgradeLayout.setOnClickListener(this::onUpgradeClick);
        }

        SettingsItem feedbackLayout = view.findViewById(R.id.feedback);
        feedbackLayout.setLeftText(R.string.feedback);
        feedbackLayout.setOnClickListener(this::onFeedbackClick);

        SettingsItem followLayout = view.findViewById(R.id.follow_us);
        followLayout.setLeftText(R.string.follow_us);
        followLayout.setOnClickListener(this::onFollowUsClick);

        SettingsItem aboutLayout = view.findViewById(R.id.about_us);
        aboutLayout.setLeftText(R.string.about_us);
        aboutLayout.setOnClickListener(this::onAboutClick);

        SettingsItem permissionLayout = view.findViewById(R.id.permission_admin);
        permissionLayout.setLeftText(R.string.permission_admin);
        permissionLayout.setOnClickListener(this::onPermissionAdminClick);

        SettingsItem suspension = view.findViewById(R.id.test_suspension);
        suspension.setLeftText("顶层包名");
        // The handler is static because it uses no fragment state; the row label is a literal
        // string, not a resource.
        suspension.setOnClickListener(SettingsFragment::onTestSuspensionClick);

    }

    /**
     * Has the same effect as onBackPressed, without the return value.
     */
    private void onBackClick(View view) {
        remove(getFragmentManager());
    }

    private void onUpgradeClick(View view) {
        checkUpgrade();
    }

    private void onFeedbackClick(View view) {
        // FeedbackFragment and PermissionAdminFragment are shown with no params.
        new FeedbackFragment().show(getFragmentManager());
    }

    private void onFollowUsClick(View view) {
        new SettingsWebFragment().show(getFragmentManager(), SettingsWebFragment.PAGE_FOLLOW_US);
    }

    private void onAboutClick(View view) {
        new SettingsWebFragment().show(getFragmentManager(), SettingsWebFragment.PAGE_ABOUT_US);
    }

    private void onPermissionAdminClick(View view) {
        new PermissionAdminFragment().show(getFragmentManager());
    }

    private static void onTestSuspensionClick(View view) {
        // Opens a FloatWindow whose window type comes from WindowTypeUtils.windowType().
        new FloatWindow(WindowTypeUtils.windowType()).show();
    }

    /**
     * The spinner is shown first, and each callback hides it before doing anything else, so it
     * disappears on both success and failure.
     */
    private void checkUpgrade() {
        showLoading();

        new CheckVerRequest(new Callback() {
            @Override
            public void onFail(Object o) {
                hideLoading();
                ToastUtils.showToastRes(AppEnvUtils.getAppContext(), R.string.get_upgrade_info_fail);
            }

            @Override
            public void onSucceed(Object o) {
                // The success payload is cast to CheckVerResult; any other type would throw
                // ClassCastException here.
                final CheckVerApi.CheckVerResult result = (CheckVerApi.CheckVerResult) o;
                hideLoading();
                // When getActivity() returns null the result is dropped, but the spinner is still
                // hidden.
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    new UpgradeView().show(activity, result);
                }
            }
        }).checkVer();

    }

    /**
     * This is guarded against a null loadingView. showLoading has no such guard and needs
     * bindViews to have run.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        // A new animation is loaded on each call; clearAnimation in hideLoading stops it.
        Animation loadingAnimation = AnimationUtils.loadAnimation(AppEnvUtils.getAppContext(), R.anim.loading);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingView.startAnimation(loadingAnimation);
    }

    @Override
    public boolean onBackPressed() {
        remove(getFragmentManager());
        return true;
    }
}
