/*
 * Full-screen device-limit overlay showing the child's name, the allowed time ranges and daily
 * duration from a DeviceControlBean, a live clock, and buttons to unlock or call the parent. Each
 * show also submits a delayed move to the home screen while the window counts as showing.
 * bindViews starts a java.util.Timer clock whose view updates go through Scheduler.post; onHidden
 * stops it and closes the unlock overlay. Calling the parent shows a spinner, dials, posts code
 * 101 to DeviceControlStore through Flux, and schedules a reset of those views fifteen seconds
 * later, which onDetach cancels.
 */
package com.velnetec.edu.mate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.store.DeviceControlStore;
import com.velnetec.edu.mate.store.bean.DeviceControlBean;
import com.velnetec.edu.mate.util.DateNames;
import com.velnetec.edu.mate.util.PhoneUtils;
import com.velnetec.edu.mate.util.TimeUtils;
import com.velnetec.edu.mate.util.ViewUtils;
import com.velnetec.platform.common.scheduler.Scheduler;
import com.gardatia.emm.framework.flux.Flux;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DeviceLimitWindow extends FloatingViewBase<DeviceControlBean> {

    /**
     * One minute in milliseconds, the period between clock ticks.
     */
    private final long REFRESH_PERIOD = TimeUnit.MINUTES.toMillis(1);

    private Timer refreshTimer;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat timeFormat;
    private final UnlockView unlockView;
    /**
     * Kept as one instance so that the Runnable given to cancelPending in onDetach is the same
     * object onCallPhone scheduled.
     */
    private final Runnable refreshRunnable;


    private LinearLayout callPhoneView;
    private LinearLayout rangesLayout;
    private TextView timeText;
    private TextView dateText;
    private TextView weekText;
    private TextView rangeText;
    private TextView maxTimeText;
    private TextView kidNameText;
    private TextView parentTelText;
    private ImageView loadingView;

    public DeviceLimitWindow() {
        this.unlockView = new UnlockView(this::onUnlocked);
        // The date pattern comes from a string resource, so it can differ per locale; the time is
        // always 24-hour HH:mm.
        this.dateFormat = new SimpleDateFormat(AppEnvUtils.getAppContext().getString(R.string.devices_limit_M_d), Locale.getDefault());
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.refreshRunnable = this::scheduleRefresh;
    }

    private void onUnlocked() {
        hide();
    }

    /**
     * Runs when the fifteen-second delay ends and passes refresh to Scheduler.post, the same path
     * the clock uses for view changes.
     */
    private void scheduleRefresh() {
        Scheduler.getInstance().post(this::refresh);
    }

    private void refresh() {
        resetLoading();
    }

    @Override
    protected void onData(DeviceControlBean bean) {
        // Name and parent phone are read fresh from AccountInfo on every show, while ranges and
        // durations come from the bean.
        kidNameText.setText(AccountInfo.getKidName());
        renderState(bean);
        parentTelText.setText(AccountInfo.getParentTel());
    }

    @Override
    protected View createView() {
        return View.inflate(AppEnvUtils.getAppContext(), R.layout.devcies_limit, null);
    }

    @Override
    protected void bindViews(View view) {
        kidNameText = view.findViewById(R.id.devices_limit_kid_name);
        rangesLayout = view.findViewById(R.id.ranges);
        rangeText = view.findViewById(R.id.range);
        maxTimeText = view.findViewById(R.id.max_time);
        parentTelText = view.findViewById(R.id.parent_tel);
        dateText = view.findViewById(R.id.month_day);
        timeText = view.findViewById(R.id.hour_min);
        weekText = view.findViewById(R.id.devices_limit_week);
        view.findViewById(R.id.unlock).setOnClickListener(this::onUnlockClick);
        bindExtraViews(view);
        // bindViews runs once per newly created view, so the clock starts once per attach;
        // stopClock in onHidden ends it.
        startClock();
    }

    private void onUnlockClick(View view) {
        unlockView.show("devices");
    }

    @Override
    public synchronized void show(DeviceControlBean bean) {
        super.show(bean);
        // isShowing is already true once the base show has set its flag, even though the view is
        // added later. Without overlay permission it stays false and no home move is sent.
        if(isShowing()) {
            Scheduler.getInstance().submitAsyncDelayed(()->goHome(), 300);
        }
    }



    private static void goHome() {
        ViewUtils.goHomeAsync();
    }

    private void renderState(DeviceControlBean bean) {
        // Range labels are rebuilt only when the bean has ranges; otherwise the row is hidden and
        // keeps its old children.
        if (bean.hasRanges()) {
            rangesLayout.setVisibility(View.VISIBLE);
            renderRanges(bean);
        } else {
            rangesLayout.setVisibility(View.GONE);
        }
        // When bean.isBlockedByRange is true, the ranges text gets color1 and the duration text
        // color3. Otherwise the two colours swap.
        if (bean.isBlockedByRange(TimeUtils.now())) {
            rangeText.setTextColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color1));
            maxTimeText.setTextColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color3));
        } else {
            maxTimeText.setTextColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color1));
            rangeText.setTextColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color3));
        }
        rangeText.setText(bean.describeRanges());
        maxTimeText.setText(bean.describeDuration());
    }

    @SuppressLint("SetTextI18n")
    private void renderRanges(DeviceControlBean bean) {
        Context context = AppEnvUtils.getAppContext();
        // Drops labels from an earlier show so ranges are not appended twice.
        rangesLayout.removeAllViews();
        // One timestamp for all labels, so every range is tested against the same moment.
        long now = TimeUtils.now();
        for (DeviceControlBean.DeviceControlRange range : bean.ranges) {
            TextView text = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            text.setText(range.getStartText() + "-" + range.getEndText() + "  ");
            text.setGravity(Gravity.CENTER);
            text.setTextSize(12);
            // The label for the range that contains now gets color1 and the others get color3,
            // matching the highlight chosen in renderState.
            if (range.containsTime(now)) {
                text.setTextColor(context.getResources().getColor(R.color.color1));
            } else {
                text.setTextColor(context.getResources().getColor(R.color.color3));
            }
            text.setLayoutParams(params);
            rangesLayout.addView(text);
        }
    }

    @Override
    public synchronized void hide() {
        super.hide();
    }

    @Override
    protected void onDetach() {
        // Clears the call-parent views and cancels any reset that onCallPhone scheduled, before
        // the base removes the view.
        resetLoading();
        Scheduler.getInstance().cancelPending(refreshRunnable);
    }

    @Override
    protected void onHidden() {
        // Runs synchronously inside hide, before the posted detach, and does not call the empty
        // base onHidden.
        stopClock();
        unlockView.hide();
    }

    private void startClock() {
        refreshTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The time is read on the timer thread; only formatting and setText happen in the
                // posted update.
                Date date = new Date(TimeUtils.now());
                String week_name = DateNames.weekOf(date);
                Scheduler.getInstance().post(()->updateViews(date, week_name));
            }

            private void updateViews(Date date, String week_name) {
                dateText.setText(dateFormat.format(date));
                timeText.setText(timeFormat.format(date));
                weekText.setText(week_name);
            }
        };
        // Shown at once, then ticks at TimeUtils.clockStartTime and every minute after. java.util.Timer
        // runs tasks on its own thread, so view changes go through Scheduler.post instead.
        timerTask.run();
        // If the clockStartTime date is already past, Timer runs the task at once and then every
        // REFRESH_PERIOD.
        refreshTimer.schedule(timerTask, new Date(TimeUtils.clockStartTime()), REFRESH_PERIOD);
    }

    private void stopClock() {
        if(refreshTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and the next
            // startClock builds a new one.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void bindExtraViews(View view) {
        loadingView = view.findViewById(R.id.loading);
        callPhoneView = view.findViewById(R.id.call_phone_view);
        view.findViewById(R.id.call_phone).setOnClickListener(this::onCallPhone);
    }

    private void onCallPhone(View v) {
        showLoading();
        PhoneUtils.dial(AccountInfo.getParentTel());
        Flux.post(DeviceControlStore.class, Integer.valueOf(101));
        callPhoneView.setVisibility(View.VISIBLE);
        // 3000 * 5 is 15,000 ms. After that delay refreshRunnable posts refresh, which stops the
        // spinner and hides the call-parent panel.
        Scheduler.getInstance().submitAsyncDelayed(refreshRunnable, 3000 * 5);
    }

    private void resetLoading() {
        // The null checks cover calls made before bindViews has set these views.
        if (loadingView != null) {
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }

        if (callPhoneView != null) {
            callPhoneView.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        // Shows the panel and spinner, and runs the loading animation at a constant rate through
        // the linear interpolator.
        callPhoneView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(AppEnvUtils.getAppContext(), R.anim.loading);
        animation.setInterpolator(new LinearInterpolator());
        loadingView.startAnimation(animation);
    }
}
