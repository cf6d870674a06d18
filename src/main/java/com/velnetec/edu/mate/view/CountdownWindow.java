/*
 * Full-screen overlay that counts down before a lock takes effect, either for the whole device
 * (mode "devices") or for one app named by the mode string. showFor stores the mode, duration,
 * hint and range flag, then calls the base show, which later runs bindViews and onData through the
 * scheduler. onData fills the texts from those stored fields and restarts the Countdown. The
 * confirm button hides the window and records the lock time for the mode. The unlock button opens
 * an UnlockView whose success callback also hides the window.
 */
package com.velnetec.edu.mate.view;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppLockManager;
import com.velnetec.edu.mate.usage.AppInfoLoader;
import com.velnetec.edu.mate.util.TimeUtils;

public class CountdownWindow extends FloatingViewBase<String> {

    private final UnlockView unlockView;
    private final Countdown.CountdownListener listener;
    /**
     * These fields are written together by showFor just before show, and read by onData when the
     * posted attach or update runs.
     */
    private boolean rangeLimit;
    private long duration;
    private String hint;
    private String mode;
    private boolean isDevices;

    private TextView motto;
    private TextView nameHint;
    private TextView rangeHint;
    private Countdown countdown;

    public CountdownWindow(Countdown.CountdownListener listener) {
        unlockView = new UnlockView(this::onUnlocked);
        this.listener = listener;
    }

    private void onUnlocked() {
        hide();
    }



    @Override
    protected View createView() {
        return View.inflate(AppEnvUtils.getAppContext(), R.layout.activity_countdown, null);
    }

    @Override
    protected void onData(String mode) {
        // Reads the stored this.mode rather than the argument; showFor passes the same value to
        // both.
        if (isDevices) {
            showDeviceHint();
        } else {
            showAppHint(this.mode);
        }
        // countdown is null only until bindViews has run. Stopping before starting makes a
        // repeated showFor restart the count with the new duration and range flag.
        if (countdown != null) {
            countdown.stop();
            countdown.start(duration, rangeLimit, listener);
        }
    }

    public synchronized void showFor(String mode, long duration, String hint, int hintCode) {
        this.mode = mode;
        // Only hint code 101 sets rangeLimit, which is passed on to Countdown.start.
        this.rangeLimit = (hintCode == 101);
        this.hint = hint;
        this.duration = duration;
        this.isDevices = TextUtils.equals(mode, "devices");
        show(mode);
    }

    @Override
    protected void bindViews(View view) {
        countdown = view.findViewById(R.id.countdown);
        rangeHint = view.findViewById(R.id.countdown_range_hint);
        nameHint = view.findViewById(R.id.countdown_hint_name);
        motto = view.findViewById(R.id.motto);
        TextView nameView = view.findViewById(R.id.countdown_user_name);
        nameView.setText(AccountInfo.getKidName());
        view.findViewById(R.id.countdown_determine).setOnClickListener(this::onConfirm);
        view.findViewById(R.id.countdown_unlock).setOnClickListener(this::onUnlock);
    }

    private void onConfirm(View view) {
        hide();
        // Stamps the current time as this mode's lock time in AppLockManager, after the window has
        // been asked to hide.
        AppLockManager.setLockTime(mode, TimeUtils.now());
    }

    private void onUnlock(View v) {
        unlockView.show(mode);
    }

    private void showDeviceHint() {
        nameHint.setText(R.string.phone);
        rangeHint.setText(hint);
        motto.setText(R.string.devices_motto);
    }

    private void showAppHint(String mode) {
        // The app is looked up by the mode string; when nothing is found, the name hint keeps its
        // previous text.
        ApplicationInfo info = AppInfoLoader.loadApplicationInfo(mode);
        rangeHint.setText(hint);
        motto.setText(R.string.app_motto);
        if (info != null) {
            nameHint.setText(info.loadLabel(AppEnvUtils.getAppContext().getPackageManager()));
        }
    }

    @Override
    protected void onHidden() {
        // Closes the unlock overlay opened from this window before the base hook runs.
        unlockView.hide();
        super.onHidden();
    }
}
