/*
 * Presents a permissions screen of SettingsGuideItem rows for app usage, overlay window, boot,
 * location and call log, plus a popup row on Xiaomi devices; each row is wired to a settings
 * action, a title, a description and a video action. The fragment is added over
 * android.R.id.content and is removed by the toolbar back button or onBackPressed. onCreate asks
 * AdaptIntentManager to fetch its adapt config. The help icon opens a failure dialog with the
 * hot-line number. After a permission request returns, onRequestPermissionsResult runs a location
 * or call-log probe, whose callback shows a toast and opens the permission settings.
 */
package com.velnetec.edu.mate.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.permission.AdaptIntentManager;
import com.velnetec.edu.mate.permission.PermissionHelper;
import com.velnetec.edu.mate.permission.PermissionProbe;
import com.velnetec.edu.mate.util.ToastUtils;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.SafeDialog;
import com.velnetec.edu.mate.view.SettingsGuideItem;

import java.util.Arrays;
import java.util.List;

public class PermissionAdminFragment extends BaseFragment {

    /**
     * Adds rather than replaces, so the fragment underneath stays in android.R.id.content; the tag
     * is the class name.
     */
    @Override
    public void show(@NonNull final FragmentManager fragmentManager, @Nullable final Object... params) {
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(android.R.id.content, this, getClass().getName());
        fragmentTransaction.commit();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the superclass call each time onCreate is invoked.
        AdaptIntentManager.getInstance().fetchAdaptConfig();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_permission_admin, container, false);
        // 触摸事件
        view.setClickable(true);
        initViews(view);
        return view;
    }

    private void initViews(@NonNull final View view) {
        final EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setRightIcon(R.mipmap.permission_help);
        toolbar.setTitleText(R.string.permission_set);
        toolbar.setBackOnClick(this::onBackClick);
        toolbar.setRight(this::onHelpClick);

        final SettingsGuideItem appUsage = view.findViewById(R.id.request_app_usage);
        // Handlers that need nothing from the fragment are static. Location and calls use instance
        // handlers because they pass getActivity() to the request.
        appUsage.settingsGoClick(PermissionAdminFragment::onUsageSettingsClick);
        appUsage.setPermissionText(R.string.usage_text);
        appUsage.setPermissionDes(R.string.usage_text_des);
        appUsage.setPlayVideoClick(this::onUsageVideoClick);

        final SettingsGuideItem suspensionWindow = view.findViewById(R.id.request_suspension);
        suspensionWindow.settingsGoClick(PermissionAdminFragment::onSuspensionSettingsClick);
        suspensionWindow.setPermissionText(R.string.suspension_text);
        suspensionWindow.setPermissionDes(R.string.suspension_text_des);
        suspensionWindow.setPlayVideoClick(this::onSuspensionVideoClick);

        final SettingsGuideItem bootManager = view.findViewById(R.id.request_from_boot);
        bootManager.settingsGoClick(PermissionAdminFragment::onBootSettingsClick);
        bootManager.setPermissionText(R.string.from_boot_text);
        bootManager.setPermissionDes(R.string.from_boot_text_des);
        bootManager.setPlayVideoClick(this::onBootVideoClick);

        final SettingsGuideItem location = view.findViewById(R.id.permission_location);
        location.settingsGoClick(this::onLocationSettingsClick);
        location.setPermissionText(R.string.permission_location_admin);
        location.setPermissionDes(R.string.permission_location_des);
        location.setPlayVideoClick(this::onLocationVideoClick);

        final SettingsGuideItem calls = view.findViewById(R.id.permission_calls);
        calls.settingsGoClick(this::onCallsSettingsClick);
        calls.setPermissionText(R.string.permission_calls_admin);
        calls.setPermissionDes(R.string.permission_calls_des);
        calls.setPlayVideoClick(this::onCallsVideoClick);

        // 小米设备显示
        final SettingsGuideItem popupPage = view.findViewById(R.id.request_popup_page);
        // The popup row and view_popup_page are made visible and wired only when
        // AppEnvUtils.isXiaomi() is true. Otherwise they keep the visibility the layout gives them
        // and get no click handlers. The row reuses suspension_text_des as its description.
        if (AppEnvUtils.isXiaomi()) {
            view.findViewById(R.id.view_popup_page).setVisibility(View.VISIBLE);
            popupPage.setVisibility(View.VISIBLE);
            popupPage.settingsGoClick(PermissionAdminFragment::onPopupSettingsClick);
            popupPage.setPermissionText(R.string.popup_page_text);
            popupPage.setPermissionDes(R.string.suspension_text_des);
            popupPage.setPlayVideoClick(this::onPopupVideoClick);
        }
    }

    private void onBackClick(final View view) {
        remove(getFragmentManager());
    }

    private void onHelpClick(final View view) {
        showFailDialog();
    }

    private static void onUsageSettingsClick(final View view) {
        // 使用权限
        PermissionHelper.openUsageAccessSettings();
    }

    private void onUsageVideoClick(final View view) {
        // The int is the show parameter handed to VideoWebFragment. Usage, suspension and boot
        // pass 1, 2 and 3; location and calls both pass 1001; the popup row passes 1000.
        new VideoWebFragment().show(getFragmentManager(), 1);
    }

    private static void onSuspensionSettingsClick(final View view) {
        // 悬浮窗口授权
        PermissionHelper.openOverlaySettings();
    }

    private void onSuspensionVideoClick(final View view) {
        new VideoWebFragment().show(getFragmentManager(), 2);
    }

    private static void onBootSettingsClick(final View view) {
        // Unlike the other static handlers, the boot row calls requireSandboxPermission and no
        // open...Settings method.
        PermissionHelper.requireSandboxPermission();
    }

    private void onBootVideoClick(final View view) {
        new VideoWebFragment().show(getFragmentManager(), 3);
    }

    private void onLocationSettingsClick(final View view) {
        // 位置信息授权
        PermissionHelper.requestLocationPermission(getActivity());
    }

    private void onLocationVideoClick(final View view) {
        new VideoWebFragment().show(getFragmentManager(), 1001);
    }

    private void onCallsSettingsClick(final View view) {
        // 访问通话记录权限
        PermissionHelper.requestCallLogPermission(getActivity());
    }

    private void onCallsVideoClick(final View view) {
        new VideoWebFragment().show(getFragmentManager(), 1001);
    }

    private static void onPopupSettingsClick(final View view) {
        PermissionHelper.openPermissionSettings();
    }

    private void onPopupVideoClick(final View view) {
        new VideoWebFragment().show(getFragmentManager(), 1000);
    }

    // 失败信息处理
    private void showFailDialog() {
        // If getActivity() returns null, no dialog is shown.
        final FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        // The dialog is built on the activity with the common_dialog style and the
        // permission_fail_help layout.
        final SafeDialog permissionFailDialog = new SafeDialog(context, R.style.common_dialog);
        permissionFailDialog.setContentView(R.layout.permission_fail_help);

        final TextView serverCall = permissionFailDialog.findViewById(R.id.server_call);
        final TextView failHead = permissionFailDialog.findViewById(R.id.fail_head);
        final TextView failReason = permissionFailDialog.findViewById(R.id.fail_reason);
        // The hot-line string is a format whose placeholder is filled with
        // AccountInfo.getServerTel().
        serverCall.setText(String.format(getString(R.string.fail_help_hot_line), AccountInfo.getServerTel()));
        // The head and reason texts are fixed strings; only the hot-line text varies.
        failHead.setText(R.string.go_settings_fail);
        failReason.setText(R.string.go_settings_fail_reason);
        // The close button is the only way out, because setCancelable(false) and
        // setCanceledOnTouchOutside(false) below keep the dialog open on back presses and taps
        // outside.
        permissionFailDialog.findViewById(R.id.fail_help_close).setOnClickListener(v -> dismissFailDialog(permissionFailDialog, v));
        permissionFailDialog.setCancelable(false);
        permissionFailDialog.setCanceledOnTouchOutside(false);
        permissionFailDialog.show();

    }

    private static void dismissFailDialog(final SafeDialog permissionFailDialog, final View view) {
        permissionFailDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A null or empty permissions array returns after the superclass call. Otherwise the
        // branch is chosen from the permission names alone.
        if (permissions == null || permissions.length <= 0) {
            return;
        }
        final List<String> permissionList = Arrays.asList(permissions);
        // Because of the else-if, a result listing both ACCESS_FINE_LOCATION and READ_CALL_LOG
        // runs only the location probe, and one listing neither runs no probe. Example:
        // {READ_CALL_LOG} reaches runCallLogProbe.
        if (permissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionProbe.runLocationProbe(PermissionAdminFragment::onLocationResult);
        } else if (permissionList.contains(Manifest.permission.READ_CALL_LOG)) {
            PermissionProbe.runCallLogProbe(PermissionAdminFragment::onCallLogResult);
        }

    }

    /**
     * Both probe callbacks do the same thing: a permission_open_unknown toast on the app context,
     * then the permission settings screen opens.
     */
    private static void onLocationResult(final boolean granted) {
        ToastUtils.showToastRes(AppEnvUtils.getAppContext(), R.string.permission_open_unknown);
        PermissionHelper.openPermissionSettings();
    }

    private static void onCallLogResult(final boolean granted) {
        ToastUtils.showToastRes(AppEnvUtils.getAppContext(), R.string.permission_open_unknown);
        PermissionHelper.openPermissionSettings();
    }

    @Override
    public boolean onBackPressed() {
        // Does the same as the toolbar back button, then returns true.
        remove(getFragmentManager());
        return true;
    }
}
