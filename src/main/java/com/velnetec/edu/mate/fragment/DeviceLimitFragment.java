/*
 * Full-screen device lock page showing the kid's name, the allowed usage ranges and the maximum
 * duration taken from a DeviceControlBean passed through show(). A Timer thread computes the
 * current date and weekday every second and posts the text updates through Scheduler. The unlock
 * button opens the QR unlock page for the "devices" target. The call button dials the parent,
 * posts 101 to DeviceControlStore and closes the page. onDestroy cancels the timer.
 */
package com.velnetec.edu.mate.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.store.DeviceControlStore;
import com.velnetec.edu.mate.store.bean.DeviceControlBean;
import com.velnetec.edu.mate.util.DateNames;
import com.velnetec.edu.mate.util.PhoneUtils;
import com.velnetec.edu.mate.util.TimeUtils;
import com.velnetec.platform.common.scheduler.Scheduler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceLimitFragment extends BaseFragment {

    private LinearLayout rangesLayout;
    private TextView monthDayView;
    private TextView weekView;
    private TextView hourMinView;
    private Timer refreshTimer;

    /**
     * The month-day pattern comes from the devices_limit_M_d string resource and is resolved when
     * the fragment object is constructed, so the app context must already be available.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(AppEnvUtils.getAppContext().getString(R.string.devices_limit_M_d), Locale.getDefault());
    /**
     * 24-hour clock, so a quarter past two in the afternoon shows as 14:15.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * 全局锁定
     */
    private DeviceControlBean deviceControl;

    @Override
    public void show(FragmentManager fm, Object... args) {
        super.show(fm, args);
        if (args.length > 0) {
            // Without arguments deviceControl stays null, and bindRanges then sets neither the
            // range list nor the range and duration texts.
            deviceControl = (DeviceControlBean) args[0];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.devcies_limit, container, false);
        //防止穿透
        view.setClickable(true);
        bindViews(view);
        return view;
    }

    private void bindViews(final View view) {
        ((TextView) view.findViewById(R.id.devices_limit_kid_name)).setText(AccountInfo.getKidName());

        bindRanges(view);
        //呼叫家长
        bindCallButton(view);
        //绑定日期
        bindDateViews(view);
    }


    private void bindDateViews(View view) {
        monthDayView = view.findViewById(R.id.month_day);
        hourMinView = view.findViewById(R.id.hour_min);
        weekView = view.findViewById(R.id.devices_limit_week);

        // The refresh timer starts each time the date views are bound, which happens in
        // onCreateView.
        startRefreshTimer();
    }


    private void startRefreshTimer() {
        refreshTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Date and weekday are computed on the Timer's own thread; only the view setters
                // run inside the Runnable posted to Scheduler.
                final Date date = new Date(TimeUtils.now());
                String week = DateNames.weekOf(date);
                Scheduler.getInstance().post(() -> {
                    monthDayView.setText(dateFormat.format(date));
                    hourMinView.setText(timeFormat.format(date));
                    weekView.setText(week);
                });
            }
        };
        // The first run is immediate (start time now), and later runs follow every 1000 ms with
        // fixed delay, so the clock can drift slightly but never fires in bursts.
        refreshTimer.schedule(task, new Date(), 1000);
    }

    private void bindRanges(View view) {
        //解锁
        view.findViewById(R.id.unlock).setOnClickListener(this::onUnlockClick);

        //可以使用的时间段
        rangesLayout = view.findViewById(R.id.ranges);
        if (null != deviceControl) {
            // Only the ranges container depends on hasRanges; the range description and duration
            // texts are set whenever the bean exists.
            if (deviceControl.hasRanges()) {
                rangesLayout.setVisibility(View.VISIBLE);
                showRanges(deviceControl);
            } else {
                rangesLayout.setVisibility(View.GONE);
            }

            //可以使用的时间段
            TextView range = view.findViewById(R.id.range);
            range.setText(deviceControl.describeRanges());

            //可以使用的最大时长
            TextView maxTime = view.findViewById(R.id.max_time);
            maxTime.setText(deviceControl.describeDuration());
        }
    }

    /**
     * 解除 锁定 界面
     *
     * @param view view
     */
    private void onUnlockClick(View view) {
        // Only the "devices" target is passed, with no caller class.
        new UnlockQrFragment().show(getFragmentManager(), "devices");
    }


    //绑定呼叫家长
    private void bindCallButton(View view) {
        view.findViewById(R.id.call_phone).setOnClickListener(this::onCallPhone);
    }

    private void onCallPhone(View view) {
        // Dialing happens before DeviceControlStore receives 101 and before the page closes.
        PhoneUtils.dial(AccountInfo.getParentTel());

        Flux.post(DeviceControlStore.class, 101);

        finishActivity();
    }


    /**
     * 绑定可用时间段
     *
     * @param deviceGlobalControl {@link DeviceControlBean}
     */
    @SuppressLint("SetTextI18n")
    private void showRanges(DeviceControlBean deviceGlobalControl) {
        List<DeviceControlBean.DeviceControlRange> ranges = deviceGlobalControl.ranges;
        // A null or empty list returns before removeAllViews, so any existing children are left
        // untouched.
        if (null == ranges || ranges.isEmpty()) return;
        Context context = AppEnvUtils.getAppContext();

        // Clearing first means a repeated call rebuilds the list instead of appending duplicates.
        rangesLayout.removeAllViews();
        long now = TimeUtils.now();
        for (DeviceControlBean.DeviceControlRange range : ranges) {
            TextView view = new TextView(context);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Start and end texts are joined by a hyphen, and the two trailing spaces separate
            // neighbouring entries.
            view.setText(range.getStartText() + "-" + range.getEndText() + "  ");
            view.setGravity(Gravity.CENTER);
            view.setTextSize(12);

            // now is sampled once per call, so the color1 highlight for the range containing the
            // current time is not refreshed by the clock timer.
            if (range.containsTime(now)) {
                view.setTextColor(context.getResources().getColor(R.color.color1));
            } else {
                view.setTextColor(context.getResources().getColor(R.color.color3));
            }
            view.setLayoutParams(p);
            rangesLayout.addView(view);
        }
    }

    @Override
    public void onDestroy() {
        stopRefreshTimer();
        super.onDestroy();
    }

    private void stopRefreshTimer() {
        // The null check plus clearing the field makes a second stop call harmless.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }
}
