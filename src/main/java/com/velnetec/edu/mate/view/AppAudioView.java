package com.velnetec.edu.mate.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.usage.AppInfoLoader;
import com.velnetec.edu.mate.util.UnlockUtils;
import com.velnetec.edu.mate.util.ViewUtils;

/**
 * Strict-mode audit overlay, the overlay twin of AppAudioFragment: the QR code the parent scans to
 * approve the pending app. "OK" goes home.
 */
public class AppAudioView extends FloatingViewBase<String> {

    private volatile String pendingData;
    private ImageView qrImageView;
    private TextView appNameView;

    /**
     * Shows the audit page for pkg.
     */
    public void setPendingData(String pkg) {
        pendingData = pkg;
        show(pkg);
    }

    /**
     * The app the audit page is showing, or null.
     */
    public String getPendingData() {
        return pendingData;
    }

    /**
     * Closes the page once the pending app is listed in the rules.
     */
    public void bindData(boolean listed) {
        if (listed) {
            hide();
        }
    }

    @Override
    protected View createView() {
        return View.inflate(AppEnvUtils.getAppContext(), R.layout.activity_app_audio, null);
    }

    @Override
    protected void bindViews(View view) {
        qrImageView = view.findViewById(R.id.qr_app_audio);
        appNameView = view.findViewById(R.id.audio_app_name);
        view.findViewById(R.id.app_audio_determine).setOnClickListener(v -> {
            hide();
            ViewUtils.goHomeAsync();
        });
    }

    @Override
    protected void onData(String pkg) {
        qrImageView.setImageBitmap(UnlockUtils.buildAuditQrCode(pkg));
        appNameView.setText(AppInfoLoader.getAppName(pkg));
    }

    @Override
    protected void onHidden() {
        pendingData = null;
        super.onHidden();
    }
}
