/*
 * Full-screen lock countdown for either one app package or the whole device, where the target
 * "devices" means the whole device. show() copies the lock target, request type, hint text and
 * duration out of a Bundle into fields, and onCreateView later builds the page from those fields.
 * The confirm button closes the page and records the current time as the lock time for the target.
 * The unlock button opens the QR unlock page. When the countdown ends, device mode posts 100 to
 * DeviceControlStore before closing, and onDestroy stops the countdown.
 */
package com.velnetec.edu.mate.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.usage.AppInfoLoader;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppLockManager;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.store.DeviceControlStore;
import com.velnetec.edu.mate.util.TimeUtils;
import com.velnetec.edu.mate.view.Countdown;

public class CountdownFragment extends BaseFragment {

    private TextView userNameView;

    private Countdown countdown;

    /**
     * 请求类型是否为 101
     */
    private boolean isRangeLimit;

    /**
     * 应用包名或者 "devices"
     */
    private String unlockTarget;

    /**
     * hintText fills the range hint view in both modes; lockDuration is the value handed to
     * Countdown.start.
     */
    private String hintText;
    private long lockDuration;

    /**
     * 是否是手机全局锁定
     */
    private boolean isDevicesMode;

    @Override
    public void show(FragmentManager fm, Object... args) {
        super.show(fm, args);
        // With no arguments every field keeps its default: target null, isRangeLimit false,
        // duration 0, and the page binds in app mode.
        if (args.length > 0) {
            // Only args[0] is read, and it must be a Bundle, otherwise the cast throws
            // ClassCastException.
            Bundle bundle = (Bundle) args[0];
            //锁定对象
            unlockTarget = bundle.getString("k_w_unlock");
            //请求状态
            isRangeLimit = bundle.getInt("k_c_t") == 101;
            //锁定文案
            hintText = bundle.getString("k_h_c");
            //锁定时间
            lockDuration = bundle.getLong("k_a_l_t");

            // TextUtils.equals accepts null, so a missing target gives false and selects app mode
            // rather than failing.
            isDevicesMode = TextUtils.equals(unlockTarget, "devices");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_countdown, container, false);
        //防止穿透
        view.setClickable(true);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // The countdown is stopped before super.onDestroy() runs.
        countdown.stop();
        super.onDestroy();
    }

    private void bindViews(final View view) {
        // The countdown field is assigned only here, and both startCountdown and onDestroy use it.
        countdown = view.findViewById(R.id.countdown);
        userNameView = view.findViewById(R.id.countdown_user_name);

        //确定
        view.findViewById(R.id.countdown_determine).setOnClickListener(v -> {
            // The page is finished first, then the lock time for unlockTarget (a package name or
            // "devices") is stamped with TimeUtils.now().
            finishActivity();

            AppLockManager.setLockTime(unlockTarget, TimeUtils.now());
        });

        //锁定界面
        if (isDevicesMode) {
            bindDevicesHint(view);
        } else {
            bindAppHint(unlockTarget, view);
        }

        view.findViewById(R.id.countdown_unlock).setOnClickListener(v -> {
            // Delegates to openVerify, which hands the target and this class to UnlockQrFragment.
            openVerify(v);
        });

        //孩子名字
        userNameView.setText(AccountInfo.getKidName());

        // The countdown starts only after every view and listener above is bound.
        startCountdown();
    }

    /**
     * 打开解锁页面
     *
     * @param view view
     */
    private void openVerify(View view) {
        // Show arguments are the lock target followed by CountdownFragment.class, unlike
        // DeviceLimitFragment, which passes only "devices".
        new UnlockQrFragment().show(getFragmentManager(), unlockTarget, CountdownFragment.class);
    }

    /**
     * 启动 计时器
     */
    private void startCountdown() {
        // isRangeLimit is passed through unchanged; what it changes is decided inside
        // Countdown.
        countdown.start(lockDuration, isRangeLimit, () -> {
            onCountdownFinished();
        });
    }

    /**
     * 倒计时结束
     */
    private void onCountdownFinished() {
        if (isDevicesMode) {
            // Only device mode notifies DeviceControlStore; an app-level lock just closes the
            // page.
            Flux.post(DeviceControlStore.class, 100);
        }

        finishActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 绑定手机全局锁定
     */
    private void bindDevicesHint(View view) {
        ((TextView) view.findViewById(R.id.countdown_hint_name)).setText(R.string.phone);
        ((TextView) view.findViewById(R.id.countdown_range_hint)).setText(hintText);
        ((TextView) view.findViewById(R.id.motto)).setText(R.string.devices_motto);
    }

    /**
     * The hint text is always set; the title becomes the app label only when AppInfoLoader finds
     * the package, otherwise the layout's own title text stays.
     */
    private void bindAppHint(String pkg, View view) {
        ApplicationInfo info = AppInfoLoader.loadApplicationInfo(pkg);
        TextView hintView = view.findViewById(R.id.countdown_range_hint);
        hintView.setText(hintText);
        if (null != info) {
            PackageManager manager = AppEnvUtils.getAppContext().getPackageManager();
            TextView titleView = view.findViewById(R.id.countdown_hint_name);
            titleView.setText(info.loadLabel(manager));
        }
    }
}
