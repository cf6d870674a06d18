/*
 * Shows a dialog for a version-check result and drives the download of the new version through
 * DownloadStore. The user cannot dismiss this dialog with back or an outside touch. show builds
 * the dialog, and that binds the view fields. The fields then point at the most recently created
 * dialog, so a second show rebinds them. Download callbacks may arrive off the UI thread, so every
 * view change is posted with Scheduler.runOnUi. A result of 1 counts as success. Any other result
 * or an error shows a failed state, and the same button then serves as a retry.
 */
package com.velnetec.edu.mate.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.BinderCallback;
import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.store.DownloadStore;
import com.velnetec.platform.common.scheduler.Scheduler;
import com.velnetec.platform.log.ZLog;

import retrofit.CheckVerApi;

public class UpgradeView {
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView description;
    private ImageView finishIcon;
    private TextView versionText;
    private Button upgradeButton;

    /**
     * Static, so the string resource is read when the class loads; the app context must be
     * available before UpgradeView is first used.
     */
    private static final String UPGRADE_PROGRESS_LABEL = AppEnvUtils.getAppContext().getString(R.string.upgrade_progress);

    public void show(Activity activity, CheckVerApi.CheckVerResult result) {
        SafeDialog dialog = createDialog(activity);
        versionText.setText(result.data.ver);
        description.setText(result.data.intro);
        // This listener stays in place after a failure, so the button relabelled "retry" calls
        // startDownload again.
        upgradeButton.setOnClickListener(v -> startDownload(result, dialog, v));
    }

    private void startDownload(CheckVerApi.CheckVerResult result, SafeDialog dialog, View v) {
        // Restores the normal progress drawable, which showDownloadFailed may have swapped for the
        // fail drawable.
        progressBar.setProgressDrawableTiled(AppEnvUtils.getAppContext().getResources().getDrawable(R.drawable.download_progress));
        progressText.setVisibility(View.VISIBLE);
        upgradeButton.setVisibility(View.GONE);
        // Shows the label followed by "0%" without moving the bar, because updateProgress skips
        // setProgress for 0.
        postProgress(0);
        download(result, dialog);
    }

    private SafeDialog createDialog(Activity activity) {
        SafeDialog dialog = new SafeDialog(activity, R.style.common_dialog);
        dialog.setContentView(R.layout.upgrade_view);
        // The close button and a successful download are the only ways the dialog goes away, since
        // cancelling by back or outside touch is turned off below.
        dialog.findViewById(R.id.upgrade_close).setOnClickListener(v -> dismissDialog(dialog, v));
        progressBar = dialog.findViewById(R.id.upgrade_progress);
        progressBar.setProgressDrawableTiled(AppEnvUtils.getAppContext().getResources().getDrawable(R.drawable.download_progress));
        progressText = dialog.findViewById(R.id.upgrade_progress_text);
        description = dialog.findViewById(R.id.upgrade_des);
        finishIcon = dialog.findViewById(R.id.download_finish);
        upgradeButton = dialog.findViewById(R.id.upgrade_now);
        versionText = dialog.findViewById(R.id.upgrade_ver);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    private static void dismissDialog(SafeDialog dialog, View v) {
        dialog.cancel();
    }

    private void download(CheckVerApi.CheckVerResult result, SafeDialog dialog) {
        // A null or empty URL fails at once, without ever reaching DownloadStore.
        if (TextUtils.isEmpty(result.data.downUrl)) {
            postDownloadFailed();
            return;
        }
        Flux.handleForCallback(DownloadStore.class, new BinderCallback() {
            @Override
            public void onSuccess(Object o) {
                // Only an Integer equal to 1 counts as success. Any other value, including a
                // non-Integer, falls through to the failure path.
                if (o instanceof Integer) {
                    int res = (int) o;
                    ZLog.d("UpgradeView", "res: " + res);
                    if (res == 1) {
                        Scheduler.getInstance().runOnUi(() -> onDownloadFinished(dialog));
                        return;
                    }
                }
                UpgradeView.this.postDownloadFailed();
            }

            // Fills the bar to 100 and switches to the success text and icon, then dismisses the
            // dialog, so the success state shows only until the dismissal.
            private void onDownloadFinished(SafeDialog dialog) {
                UpgradeView.this.progressBar.setProgress(100);
                UpgradeView.this.progressText.setTextColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color8));
                UpgradeView.this.progressText.setText(R.string.upgrade_download_success);
                UpgradeView.this.description.setVisibility(View.GONE);
                UpgradeView.this.finishIcon.setVisibility(View.VISIBLE);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                UpgradeView.this.postDownloadFailed();
            }

            @Override
            public void onProgress(Object o) {
                super.onProgress(UpgradeView.this.progressBar);
                // Progress values that are not Integers leave the display unchanged.
                if (o instanceof Integer) {
                    UpgradeView.this.postProgress((int) o);
                }
            }
        }, result.data.downUrl);
    }

    private void postProgress(int pro) {
        Scheduler.getInstance().runOnUi(() -> UpgradeView.this.updateProgress(pro));
    }

    /**
     * For example, 45 sets the bar to 45 and the text to the label followed by "45%"; 0 updates
     * only the text.
     */
    private void updateProgress(int pro) {
        upgradeButton.setVisibility(View.GONE);
        if (pro != 0) {
            progressBar.setProgress(pro);
        }
        progressText.setText(UPGRADE_PROGRESS_LABEL + pro + "%");
    }

    private void postDownloadFailed() {
        Scheduler.getInstance().runOnUi(() -> UpgradeView.this.showDownloadFailed());
    }

    /**
     * Hides the percentage, swaps in the fail drawable, and brings back the button relabelled
     * "retry".
     */
    private void showDownloadFailed() {
        progressText.setVisibility(View.GONE);
        progressBar.setProgressDrawableTiled(AppEnvUtils.getAppContext().getResources().getDrawable(R.drawable.download_progress_fail));
        upgradeButton.setVisibility(View.VISIBLE);
        upgradeButton.setText(R.string.retry);
    }
}
