/*
 * Walks the user through the permission steps, each shown as a SettingsGuideItem with a button
 * that opens a settings page and a button that plays a tip video. Usage access and overlay drawing
 * are read from PermissionHelper. The boot step and, on some devices, the popup step count as done
 * once the user taps them, tracked in bootChecked and popupChecked. checkAllGranted combines all
 * of these on every onResume() and after a boot tap, and marks each item done. Once every
 * condition holds, it records the grant in AppInitializer, shows a success dialog and calls
 * showInBackground one second later.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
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
import com.velnetec.edu.mate.model.AppInitializer;
import com.velnetec.edu.mate.permission.AdaptIntentManager;
import com.velnetec.edu.mate.permission.PermissionHelper;
import com.velnetec.edu.mate.view.BindNavigateBlue;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.OverlayMode;
import com.velnetec.edu.mate.view.SafeDialog;
import com.velnetec.edu.mate.view.SettingsGuideItem;
import com.velnetec.platform.common.scheduler.Scheduler;

public class PermissionFragment2 extends BaseFragment {

    private SettingsGuideItem requestUsageItem;
    private SettingsGuideItem suspensionItem;
    private SettingsGuideItem bootItem;
    private SettingsGuideItem popupItem;

    /**
     * Set to true only by a tap on its item and never reset here, so the flag lasts for this
     * fragment instance.
     */
    private boolean bootChecked;
    /**
     * Starts false, but bindItems sets it to true where the popup step is hidden, so it blocks the
     * final check only on devices that show that item.
     */
    private boolean popupChecked;

    @Override
    public void show(FragmentManager fragmentManager, Object... parameter) {
        // Replaces whatever fills the activity's content area and registers this fragment under
        // the tag "PermissionFragment".
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(android.R.id.content, this, "PermissionFragment");
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment creation, before any settings button on this page can be tapped.
        AdaptIntentManager.getInstance().fetchAdaptConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission, container, false);
        // A clickable root consumes touches, so taps on empty space do not reach views underneath.
        view.setClickable(true);
        BindNavigateBlue navigateBlue = view.findViewById(R.id.navigate);
        navigateBlue.setProgress(OverlayMode.Three);
        EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setRightIcon(R.mipmap.permission_help);
        // The help icon in the toolbar opens the settings help dialog.
        toolbar.setRight(this::onHelpClicked);
        bindItems(view);
        return view;
    }

    private void onHelpClicked(View view) {
        showHelpDialog();
    }

    private void bindItems(View view) {
        requestUsageItem = view.findViewById(R.id.request_app_usage);
        // Usage and overlay settings need no fragment state, so static method references are
        // enough.
        requestUsageItem.settingsGoClick(PermissionFragment2::openUsageSettings);
        requestUsageItem.setPermissionText(R.string.usage_text);
        requestUsageItem.setPermissionDes(R.string.usage_text_des);
        requestUsageItem.setPlayVideoClick(this::playUsageVideo);

        suspensionItem = view.findViewById(R.id.request_suspension);
        suspensionItem.settingsGoClick(PermissionFragment2::openSuspensionSettings);
        suspensionItem.setPermissionText(R.string.suspension_text);
        suspensionItem.setPermissionDes(R.string.suspension_text_des);
        suspensionItem.setPlayVideoClick(this::playSuspensionVideo);

        popupItem = view.findViewById(R.id.request_popup_page);
        // The popup item and its separator are made visible only when the vendor check returns
        // true.
        if (AppEnvUtils.isXiaomi()) {
            view.findViewById(R.id.view_popup_page).setVisibility(View.VISIBLE);
            popupItem.setVisibility(View.VISIBLE);
            popupItem.settingsGoClick(this::openPopupSettings);
            popupItem.setPermissionText(R.string.popup_page_text);
            popupItem.setPermissionDes(R.string.suspension_text_des);
            popupItem.setPlayVideoClick(this::playPopupVideo);
        } else {
            // With the popup step hidden, it is treated as done, so checkAllGranted can still
            // succeed.
            popupChecked = true;
        }

        bootItem = view.findViewById(R.id.request_from_boot);
        // This button does not open a settings page directly; checkBootPermission marks the step
        // and may refresh the items.
        bootItem.settingsGoClick(this::checkBootPermission);
        bootItem.setPermissionText(R.string.from_boot_text);
        bootItem.setPermissionDes(R.string.from_boot_text_des);
        bootItem.setPlayVideoClick(this::playBootVideo);

    }

    private static void openUsageSettings(View view) {
        PermissionHelper.openUsageAccessSettings();
    }

    private void playUsageVideo(View view) {
        // The argument becomes a path segment of the video address built in VideoWebFragment.show,
        // followed by the device brand.
        new VideoWebFragment().show(getFragmentManager(), 1);
    }

    private static void openSuspensionSettings(View view) {
        PermissionHelper.openOverlaySettings();
    }

    private void playSuspensionVideo(View view) {
        new VideoWebFragment().show(getFragmentManager(), 2);
    }

    private void openPopupSettings(View view) {
        // The flag is set before settings open, so the tap alone counts as done, whatever the user
        // changes there.
        popupChecked = true;
        PermissionHelper.openPermissionSettings();
    }

    private void playPopupVideo(View view) {
        new VideoWebFragment().show(getFragmentManager(), 1000);
    }

    private void checkBootPermission(View view) {
        // When requireSandboxPermission returns false, the item states are refreshed at once
        // instead of waiting for the next onResume() call.
        bootChecked = true;
        if (!PermissionHelper.requireSandboxPermission()) {
            checkAllGranted();
        }
    }

    private void playBootVideo(View view) {
        new VideoWebFragment().show(getFragmentManager(), 3);
    }

    private void showHelpDialog() {
        FragmentActivity context = getActivity();
        // With no object from getActivity(), no dialog is built.
        if (context == null) {
            return;
        }
        SafeDialog failHelpDialog = new SafeDialog(context, R.style.common_dialog);
        failHelpDialog.setContentView(R.layout.permission_fail_help);
        TextView serverHotLine = failHelpDialog.findViewById(R.id.server_call);
        TextView failHead = failHelpDialog.findViewById(R.id.fail_head);
        TextView failReason = failHelpDialog.findViewById(R.id.fail_reason);
        // The server phone number from AccountInfo is put into the formatted hot-line text.
        serverHotLine.setText(String.format(getString(R.string.fail_help_hot_line), AccountInfo.getServerTel()));
        failHead.setText(R.string.go_settings_fail);
        failReason.setText(R.string.go_settings_fail_reason);
        // With cancelling and outside touches turned off below, this close button is the only way
        // to dismiss the dialog.
        failHelpDialog.findViewById(R.id.fail_help_close)
                .setOnClickListener(view -> dismissDialog(failHelpDialog, view));
        failHelpDialog.setCancelable(false);
        failHelpDialog.setCanceledOnTouchOutside(false);
        failHelpDialog.show();
    }

    private static void dismissDialog(SafeDialog dialog, View view) {
        dialog.dismiss();
    }

    @Override
    public void onResume() {
        // Every onResume() call re-checks all permissions and refreshes the items.
        checkAllGranted();
        super.onResume();
    }

    private void checkAllGranted() {
        // All three must hold. For example, with usage and overlay granted, boot tapped and the
        // popup step hidden, popupChecked is already true, so the grant is recorded and the dialog
        // shows. If any one is missing, only the items are refreshed.
        if (PermissionHelper.hasAllPermissions() && bootChecked && popupChecked) {
            AppInitializer.setPermissionGranted(true);
            showSuccessDialog();
        }
        // Runs on both paths, so the items show their finished state even while the success dialog
        // is up.
        updateItemStates();
    }

    /**
     * Requires bindItems to have run, because every item field is used unguarded. Boot and popup
     * also count as done only while usage and overlay access hold.
     */
    private void updateItemStates() {
        requestUsageItem.setPermissionFinish(PermissionHelper.hasUsageAccess());
        suspensionItem.setPermissionFinish(PermissionHelper.canDrawOverlays());
        bootItem.setPermissionFinish(PermissionHelper.hasAllPermissions() && bootChecked);
        popupItem.setPermissionFinish(PermissionHelper.hasAllPermissions() && popupChecked);
    }

    private void showSuccessDialog() {
        SafeDialog dialog = new SafeDialog(getActivity(), R.style.common_dialog);
        dialog.setContentView(R.layout.permission_general_success);
        TextView mess = dialog.findViewById(R.id.permission_opened);
        mess.setText(R.string.permission_opened_hint);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // After 1000 ms, finishAfterSuccess moves the app to the background and then closes this
        // dialog.
        Scheduler.getInstance().postDelayed(() -> finishAfterSuccess(dialog), 1000);
    }

    private void finishAfterSuccess(final SafeDialog dialog) {
        showInBackground();
        dialog.dismiss();
    }

}
