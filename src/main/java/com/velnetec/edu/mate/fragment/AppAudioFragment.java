/*
 * Shows a full-screen page for one package with a QR code built from the package name, the app's
 * name and a confirm button. The package name comes in as the first argument to show(), and
 * bindData reads it when the view is created. Confirming sends the user home and finishes the host
 * activity.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.usage.AppInfoLoader;
import com.velnetec.edu.mate.util.UnlockUtils;
import com.velnetec.edu.mate.util.ViewUtils;

public class AppAudioFragment extends BaseFragment {
    private ImageView qrImageView;
    private Button determineButton ;
    private TextView appNameView;
    private String packageName;

    @Override
    public void show(FragmentManager fragmentManager, Object... params) {
        super.show(fragmentManager, params);
        // With no params, packageName stays null and is passed as-is to
        // UnlockUtils.buildAuditQrCode and AppInfoLoader.getAppName.
        if (params.length > 0) {
            packageName = (String) params[0];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call super first: BaseFragment.onCreate runs exitFullscreen, which would clear the flag if
        // setFullscreen ran before it.
        super.onCreate(savedInstanceState);
        setFullscreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_app_audio, container, false);

        // 点击其它区域不消失
        view.setClickable(true);

        // bindViews must run first, because bindData uses the three view fields that it fills.
        bindViews(view);
        bindData();
        return view;
    }

    protected void bindData() {
        qrImageView.setImageBitmap(UnlockUtils.buildAuditQrCode(packageName));
        determineButton.setOnClickListener(this::onDetermineClick);
        appNameView.setText(AppInfoLoader.getAppName(packageName));
    }

    /**
     * Calls the same two steps as AppLimitFragment's confirm button, but here going home comes
     * before the finish is queued.
     */
    private void onDetermineClick(View v) {
        ViewUtils.goHomeAsync();
        finishActivity();
    }

    private void bindViews(View view) {
        qrImageView = view.findViewById(R.id.qr_app_audio);
        determineButton = view.findViewById(R.id.app_audio_determine);
        appNameView = view.findViewById(R.id.audio_app_name);
    }
}
