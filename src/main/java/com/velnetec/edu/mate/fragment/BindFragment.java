/*
 * Shows the device name and a bind QR code, and asks the server about the bind status with
 * BindCheckRequest while the page is resumed. onResume sends a check. Each failure reschedules
 * refreshRunnable after refreshDelayMs, but only if the fragment is still resumed, and onPause
 * drops any pending tick. A success swaps the start layout for the success layout and moves the
 * navigation bar to OwnTow. One second later it calls showInBackground, which shows the page
 * chosen by PageResolver.
 */
package com.velnetec.edu.mate.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInitializer;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.qrcode.QrCodeUtil;
import com.velnetec.edu.mate.request.BindCheckRequest;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.edu.mate.view.BindNavigateBlue;
import com.velnetec.edu.mate.view.OverlayMode;
import com.velnetec.platform.common.scheduler.Scheduler;

import java.util.concurrent.TimeUnit;

/**
 * 扫码绑定
 */
public class BindFragment extends BaseFragment {
    /**
     * Shows a QR code for the bind id and polls the bind status; polling starts in onResume() and
     * the pending tick goes to removePending in onPause().
     */
    private LinearLayout successLayout;
    private LinearLayout startLayout;
    private BindNavigateBlue navigateView;
    // 轮询相关
    private final Runnable refreshRunnable = this::onPollTick;
    /**
     * Sets a 5000 ms gap between a failed check and the next. refreshRunnable is one fixed
     * instance, so removePending in onPause receives the same object that was submitted.
     */
    private final long refreshDelayMs = TimeUnit.SECONDS.toMillis(5);

    private void onPollTick() {
        pollBindStatus();
    }

    public BindFragment() {
        // Required empty public constructor
    }

    /**
     * Works like BaseFragment.show but uses the fixed tag "BindFragment"; params are ignored.
     */
    @Override
    public void show(FragmentManager fragmentManager, Object... params) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(android.R.id.content, this, "BindFragment");
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppInitializer.init runs after the base call, on every onCreate call.
        AppInitializer.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_bind, container, false);

        // 点击其它区域不消失
        fragmentView.setClickable(true);

        TextView deviceNameView = fragmentView.findViewById(R.id.bind_devices_name);
        deviceNameView.setText(AppEnvUtils.getDeviceName());
        navigateView = fragmentView.findViewById(R.id.navigate);
        navigateView.setProgress(OverlayMode.Own);

        successLayout = fragmentView.findViewById(R.id.bind_success);
        startLayout = fragmentView.findViewById(R.id.bind_start);

        // The QR payload is the bind URL with AccountInfo.getUeid() appended.
        String url = "http://kid.example/halo/bind/" + AccountInfo.getUeid();
        // The URL string is the QR content, and 450 is passed as the bitmap size argument.
        Bitmap bitmap = QrCodeUtil.createQrBitmap(url, 450);
        ImageView qrCodeIv = fragmentView.findViewById(R.id.qr_code);
        qrCodeIv.setImageBitmap(bitmap);
        return fragmentView;
    }

    private void pollBindStatus() {
        new BindCheckRequest(new Callback() {
            @Override
            public void onFail(Object o) {
                // 等待5秒后再次请求; a page no longer shown stops polling.
                if (isResumed()) {
                    Scheduler.getInstance().submitAsyncDelayed(refreshRunnable, refreshDelayMs);
                }
            }

            @Override
            public void onSucceed(Object o) {
                // The success path never reschedules refreshRunnable, so polling ends here.
                startLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                navigateView.setProgress(OverlayMode.OwnTow);
                // After 1000 ms, showNextPage calls showInBackground, which resolves and shows the
                // start page.
                Scheduler.getInstance().submitAsyncDelayed(() -> {
                    showNextPage();
                }, 1000);
            }

            private void showNextPage() {
                showInBackground();
            }
        }).checkBind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each onResume() call sends a new request, regardless of any delayed tick still pending.
        pollBindStatus();
    }

    @Override
    public void onPause() {
        // A check already in flight is not cancelled here. If it fails, its onFail sees
        // isResumed() return false and does not schedule another tick.
        Scheduler.getInstance().removePending(refreshRunnable);
        super.onPause();
    }
}
