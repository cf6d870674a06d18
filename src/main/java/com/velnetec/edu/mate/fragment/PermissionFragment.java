/*
 * Permission setup page listing storage, location and call items, all shown as not granted until
 * checked. "Open all" disables itself, shows a loading overlay and requests the required
 * permissions. The permission result triggers PermissionProbe, whose state updates the items and
 * re-enables the button. When every permission is granted, it clears AppInitializer's pending flag
 * and shows a success dialog that closes after one second and calls showInBackground. The help
 * icon opens a non-cancelable dialog with the service hotline, and click timing on the button can
 * open a dialog linking to a video guide or system settings.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInitializer;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.permission.AdaptIntentManager;
import com.velnetec.edu.mate.permission.PermissionHelper;
import com.velnetec.edu.mate.permission.PermissionProbe;
import com.velnetec.edu.mate.permission.PermissionState;
import com.velnetec.edu.mate.util.TimeUtils;
import com.velnetec.edu.mate.view.BindNavigateWhite;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.OverlayMode;
import com.velnetec.edu.mate.view.PermissionItem;
import com.velnetec.edu.mate.view.SafeDialog;
import com.velnetec.platform.common.scheduler.Scheduler;

public class PermissionFragment extends BaseFragment {

    private PermissionItem sdcardItem;
    private PermissionItem locationItem;
    private PermissionItem callsItem;
    private Button openAllButton;
    /**
     * Holds the start time of the current click series; 0 means no series has started.
     */
    private long lastClickTime = 0;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapt config fetch starts in onCreate(), before the view exists.
        AdaptIntentManager.getInstance().fetchAdaptConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_permission, container, false);
        BindNavigateWhite navigate = view.findViewById(R.id.navigate);
        navigate.setProgress(OverlayMode.Tow);
        //防止穿透
        view.setClickable(true);
        bindViews(view);
        // The listener is set after bindViews, because openAllButton is assigned there.
        openAllButton.setOnClickListener(this::onOpenAllClick);
        return view;
    }

    private void onOpenAllClick(View view) {
        long currentTime = TimeUtils.now();
        // The series start moves only when it is 0 or older than 5000 ms, not on every click.
        if (lastClickTime == 0) {
            lastClickTime = currentTime;
        }
        if (5000 < (currentTime - lastClickTime)) {
            lastClickTime = currentTime;
        }
        // Trace: first click at t=0 requests permissions; a click at t=2000 gives 2000 > 500, so
        // the close dialog opens and the series resets to 0; a click at t=6000 instead restarts
        // the series and requests again.
        if (500 < (currentTime - lastClickTime)) {
            showCloseDialog();
            lastClickTime = 0;
            return;
        }
        // The button stays disabled with color3 until applyPermissionState restores it with
        // color1.
        openAllButton.setEnabled(false);
        openAllButton.setBackgroundColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color3));
        showLoading();
        // The outcome arrives in onRequestPermissionsResult, which probes the actual access.
        PermissionHelper.requestRequiredPermissions(getActivity());
    }

    private void bindViews(View view) {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setRightIcon(R.mipmap.permission_help);
        toolbar.setRight(this::onHelpClick);

        loadingImage = view.findViewById(R.id.loading);
        loadingLayout = view.findViewById(R.id.loading_bg);

        sdcardItem = view.findViewById(R.id.permission_sdcard);
        locationItem = view.findViewById(R.id.permission_location);
        callsItem = view.findViewById(R.id.permission_calls);
        openAllButton = view.findViewById(R.id.permission_open_all);

        sdcardItem.setPermissionName(R.string.permission_sdcard);
        sdcardItem.setPermissionDes(R.string.permission_sdcard_des);
        // Every item starts as not granted, and real states come only from a probe result.
        sdcardItem.setPermissionState(false);
        locationItem.setPermissionName(R.string.permission_location);
        locationItem.setPermissionDes(R.string.permission_location_des);
        locationItem.setPermissionState(false);
        callsItem.setPermissionName(R.string.permission_calls);
        callsItem.setPermissionDes(R.string.permission_calls_des);
        callsItem.setPermissionState(false);
    }

    private void onHelpClick(View view) {
        showPermissionFailDialog();
    }

    private void applyPermissionState(PermissionState permissionState) {
        if (null != openAllButton) {
            openAllButton.setEnabled(true);
            openAllButton.setBackgroundColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color1));
        }

        if (null != sdcardItem)
            sdcardItem.setPermissionState(permissionState.sdcardGranted);

        if (null != locationItem)
            locationItem.setPermissionState(permissionState.locationGranted);

        if (null != callsItem)
            callsItem.setPermissionState(permissionState.callsGranted);

        // The pending flag is cleared and success shown only when every probed permission is
        // granted; partial grants just update the items.
        if (permissionState.isAllGranted()) {
            AppInitializer.setGeneralPermissionPending(false);
            showSuccessDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and grant arrays are not inspected; access is probed again and reported
        // to onPermissionResult.
        PermissionProbe.runAccessProbe(this::onPermissionResult);
    }

    private void onPermissionResult(final PermissionState state) {
        applyPermissionState(state);

        // The loading overlay is hidden only after the new state has been applied.
        hideLoading();
    }

    private void hideLoading() {
        if (null != loadingImage) {
            loadingImage.clearAnimation();
            loadingImage.setVisibility(View.GONE);
        }

        if (null != loadingLayout) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        //loading
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.VISIBLE);

        Animation loadingAnimation = AnimationUtils.loadAnimation(AppEnvUtils.getAppContext(), R.anim.loading);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(loadingAnimation);
    }

    /**
     * 显示帮助信息:自动关闭权限问题
     */
    private void showCloseDialog() {
        final SafeDialog loadingDialog = createDialog();
        // createDialog may return null, and then nothing is shown.
        if (null == loadingDialog) return;

        loadingDialog.setContentView(R.layout.close_permission);

        LinearLayout videoGuideLayout = loadingDialog.findViewById(R.id.settings_play_video);
        Button closeButton = loadingDialog.findViewById(R.id.go_open_settings);

        // The guide dismisses the dialog before opening VideoWebFragment with argument 1001.
        videoGuideLayout.setOnClickListener(v -> openVideoGuide(loadingDialog, v));

        closeButton.setOnClickListener(v -> openSettingsAndDismiss(loadingDialog, v));

        loadingDialog.show();
    }

    private void openVideoGuide(final SafeDialog dialog, View view) {
        dialog.dismiss();
        //启动播放页面
        new VideoWebFragment().show(getFragmentManager(), 1001);
    }

    private static void openSettingsAndDismiss(SafeDialog dialog, View v) {
        // Settings are opened first, then the dialog is dismissed.
        PermissionHelper.openPermissionSettings();
        dialog.dismiss();
    }

    /**
     * 无法自动设置权限
     */
    private void showPermissionFailDialog() {
        final SafeDialog loadingDialog = createDialog();
        if (null == loadingDialog) return;

        loadingDialog.setContentView(R.layout.permission_fail_help);

        View closeView = loadingDialog.findViewById(R.id.fail_help_close);
        TextView callServer = loadingDialog.findViewById(R.id.server_call);
        closeView.setOnClickListener(arg0 -> dismissDialog(loadingDialog, arg0));

        // The hotline string resource is a format string filled with the server phone number from
        // AccountInfo.
        callServer.setText(String.format(getString(R.string.fail_help_hot_line), AccountInfo.getServerTel()));

        //防止用户点击区域外让对话框消失
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    private static void dismissDialog(SafeDialog dialog, View arg0) {
        dialog.dismiss();
    }

    /**
     * 成功后展示的对话框
     */
    private void showSuccessDialog() {
        final SafeDialog loadingDialog = createDialog();
        if (null == loadingDialog) return;

        loadingDialog.setContentView(R.layout.permission_general_success);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        //延时
        Scheduler.getInstance().postDelayed(() -> finishSuccess(loadingDialog), 1000);
    }

    private void finishSuccess(SafeDialog loadingDialog) {
        loadingDialog.dismiss();
        showInBackground();
    }

}
