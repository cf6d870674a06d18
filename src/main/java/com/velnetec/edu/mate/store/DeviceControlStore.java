/*
 * Enforces a whole-device daily allowance and banned time ranges. Configuration from
 * CheckUpdateStore becomes a DeviceControlBean posted as message 1. While the bean has a limit,
 * checkDeviceLimit runs and reschedules itself as message 2 every 15 s, then shows a block window,
 * a countdown or nothing. A screen receiver starts and stops DeviceUseTimer and triggers a check
 * on screen-on. A phone-state monitor pauses checks during a call (message 3) and restarts them
 * when the line is idle (message 4). controlBean and the blocked flag change only inside
 * handleMessage.
 */
package com.velnetec.edu.mate.store;

import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.gardatia.emm.framework.flux.CallbackWrapper;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.StoreAction;
import com.velnetec.edu.mate.activity.CountdownActivity;
import com.velnetec.edu.mate.activity.DevicesLimitActivity;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.model.AppLockManager;
import com.velnetec.edu.mate.permission.PermissionHelper;
import com.velnetec.edu.mate.receiver.ReceiverAction;
import com.velnetec.edu.mate.receiver.ReceiverCategory;
import com.velnetec.edu.mate.receiver.ReceiverManager;
import com.velnetec.edu.mate.store.action.CheckUpdateStore;
import com.velnetec.edu.mate.store.bean.DeviceControlBean;
import com.velnetec.edu.mate.store.usage.DeviceUseTimer;
import com.velnetec.edu.mate.usage.AppEvent;
import com.velnetec.edu.mate.usage.ForegroundApp;
import com.velnetec.edu.mate.usage.TopAppObservable;
import com.velnetec.edu.mate.util.PhoneStateMonitor;
import com.velnetec.edu.mate.util.PhoneUtils;
import com.velnetec.edu.mate.util.TimeUtils;
import com.velnetec.edu.mate.util.UnlockUtils;
import com.velnetec.edu.mate.view.Countdown;
import com.velnetec.edu.mate.view.CountdownWindow;
import com.velnetec.edu.mate.view.DeviceLimitWindow;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.CheckUpdateResult;

public class DeviceControlStore extends FluxStore implements Handler.Callback,
        Countdown.CountdownListener, Observer {

    /**
     * 15 s, that is 15 000 ms, between periodic checks while the screen is on.
     */
    private static final long CHECK_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(15);

    private final DeviceUseTimer usageTracker;
    private final DeviceLimitWindow deviceView;
    private final CountdownWindow countdownView;
    /**
     * True after the dialer came to the front (message 5); while true, every check only clears the
     * overlays.
     */
    private final AtomicBoolean blocked;

    /**
     * Null until the first message 1, and checkDeviceLimit returns early while it is null.
     */
    private DeviceControlBean controlBean;
    private PhoneStateMonitor callMonitor;
    private ReceiverManager.ReceiverCallback screenReceiver;

    public DeviceControlStore(Flux flux) {
        super(flux);
        usageTracker = new DeviceUseTimer();

        deviceView = new DeviceLimitWindow();

        countdownView = new CountdownWindow(this);

        blocked = new AtomicBoolean(false);
    }

    @Override
    protected void onCreate() {
        setCallback(this);
        super.onCreate();
        registry.bindStore(CheckUpdateStore.class, this);
        registerScreenReceiver();
    }

    @Override
    protected void onDestroyed() {
        // Teardown unregisters the receiver, stops the call monitor and observer, and drops all
        // pending messages, so no check runs after destruction.
        if (screenReceiver != null) {
            ReceiverManager.unregister(ReceiverCategory.ECoreReceiver_Screen, screenReceiver);
            screenReceiver = null;
        }
        stopCallMonitor();
        TopAppObservable.getInstance().deleteObserver(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroyed();
    }

    @Override
    public void handleRequest(CallbackWrapper cw, Object data, int flags) {
        super.handleRequest(cw, data, flags);

        if (data instanceof Integer) {

            switch ((Integer)data) {
                case 100:
                    // Request 100, posted by countdownEnd, re-sends the current bean through
                    // message 1, rerunning the configuration path with unchanged data.
                    Message msg = handler.obtainMessage(1, controlBean);
                    handler.sendMessage(msg);
                    break;
                case 101:
                    // Request 101 subscribes to foreground-app events so update(Observable,
                    // Object) can watch for the dialer.
                    TopAppObservable.getInstance().addObserver(this);
                    break;
                default:
                    break;
            }

        }
    }

    private void registerScreenReceiver() {
        if (screenReceiver != null) {
            return;
        }
        ZLog.log("DeviceControlStore", "registerReceiver");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If the screen is already on when registering, the timer starts now, because no screen-on
        // broadcast will come for the current session.
        if (powerManager.isScreenOn()) {
            usageTracker.start();
        }

        screenReceiver = (context, intent, category, action) -> onScreenEvent(context, intent, category, action);

        ReceiverManager.register(ReceiverCategory.ECoreReceiver_Screen, screenReceiver);
    }

    private void onScreenEvent(Context context, Intent intent, ReceiverCategory category, ReceiverAction action) {
        switch (action) {
            case ECoreReceiverSub_Screen_On:
                // A non-null obj marks the check as coming from a screen-on, which
                // checkDeviceLimit passes on as unlocked; the periodic reschedule uses empty
                // messages, so its checks get false.
                Message screenOnMsg = handler.obtainMessage(2, true);
                handler.sendMessage(screenOnMsg);
                ZLog.log("DeviceControlStore", "ECoreReceiverSub_Screen_On");
                usageTracker.start();
                break;
            case ECoreReceiverSub_Screen_Off:
                // Removing message 2 stops the 15 s check loop until the next screen-on.
                handler.removeMessages(2);
                usageTracker.stop();
                break;
        }
    }

    @Override
    public void update(StoreAction action, Object data) {

        if (action instanceof CheckUpdateStore) {
            CheckUpdateResult result = (CheckUpdateResult) data;
            List<DeviceControlBean.DeviceControlRange> ranges = new ArrayList<>();
            // An unbound configuration produces a bean with total 0 and no ranges.
            long total = 0;
            if (result.data.isBind()) {
                total = result.data.maxHour;
                List<CheckUpdateResult.Range> list = result.data.DevBanRange;
                if (list != null && !list.isEmpty()) {
                    for (CheckUpdateResult.Range r : list) {
                        ranges.add(new DeviceControlBean.DeviceControlRange(r));
                    }
                }
            }
            // The new bean is posted rather than assigned, so controlBean is replaced on the
            // handler thread.
            Message msg = handler.obtainMessage(1, new DeviceControlBean(total, ranges));
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case 1:// 更新配置数据
                controlBean = (DeviceControlBean) msg.obj;
                // With a limit, call monitoring starts and a check runs at once; otherwise the
                // check loop, the call monitor and both overlays are stopped.
                if (controlBean != null && controlBean.hasLimit()) { // 判断是否有限制器信息
                    startCallMonitor();
                    checkDeviceLimit(false);
                } else {
                    handler.removeMessages(2);
                    stopCallMonitor();
                    clearOverlays();
                }
                break;
            case 2: // 屏幕解锁
                checkDeviceLimit(msg.obj == null ? false : true);
                break;
            case 3: // 电话界面或者程序消息
                // During a call every pending message, including the periodic check, is dropped
                // and foreground events are no longer observed.
                handler.removeCallbacksAndMessages(null);
                TopAppObservable.getInstance().deleteObserver(this);
                blocked.set(false);

                clearOverlays();
                break;

            case 4:
                blocked.set(false);
                TopAppObservable.getInstance().deleteObserver(this);
                // When a call ends or the user leaves the dialer, the flag is reset and the check
                // loop restarts.
                checkDeviceLimit(false);
                break;

            case 5:// 点击拨号入口标记阻塞位
                clearOverlays();
                blocked.set(true);
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * 时长主处理
     */
    private void checkDeviceLimit(boolean unlocked) {
        // Removing the pending check first keeps a single message 2 queued; the next one is
        // scheduled before the blocked and unlock returns, so the loop keeps running while checks
        // are suppressed.
        handler.removeMessages(2);
        if (controlBean == null) { // 尚未收到配置
            return;
        }
        handler.sendEmptyMessageDelayed(2, CHECK_INTERVAL_MILLIS);

        // "devices" is the key used for the whole-device unlock and for the device countdown.
        if (blocked.get() || UnlockUtils.isUnlocked("devices")) {
            clearOverlays();
            return;
        }

        long used = usageTracker.getUsageMillis();
        long now = TimeUtils.now();

        // Blocking takes precedence, so a device past its limit never shows a countdown.
        if (controlBean.isBlocked(used, now)) {
            showDeviceBlock(controlBean);
            return;
        }

        if (controlBean.isNearLimit(used, now)) {
            showDeviceCountdown(unlocked, used, now);
            return;
        }

        // Neither blocked nor near the limit, so any overlay left from an earlier check is
        // removed.
        clearOverlays();
    }

    private void showDeviceCountdown(boolean unlocked, long used, long now) {

        long lastHintTime = AppLockManager.getDevicesTime();

        // A hint is shown when none was recorded (0) or the last one is older than
        // REMIND_THRESHOLD_MILLIS.
        if (lastHintTime == 0 || DeviceControlBean.REMIND_THRESHOLD_MILLIS < (now - lastHintTime)) {
            // The countdown runs 5 s past the remaining time; for example, 120 000 ms remaining
            // gives 125 000 ms.
            long duration = controlBean.remainingTime(used, now) + 5 * 1000L;
            String hint = controlBean.buildHint(used, now);

            UsageEvents.Event event = ForegroundApp.getLastEvent();

            if (PermissionHelper.canDrawOverlays()) {

                deviceView.hide();
                countdownView.showFor("devices", duration, hint, 101);
            } else {
                // Without overlay permission, the activity starts on a screen-on check, or when
                // the last foreground event is not already CountdownActivity, which avoids
                // relaunching it over itself.
                if (unlocked || (event != null &&
                        !TextUtils.equals(CountdownActivity.class.getName(), event.getClassName()))) {
                    CountdownActivity.start("devices", duration, hint, 101);
                }
            }
        }
    }

    private void clearOverlays() {
        countdownView.hide();
        deviceView.hide();
    }

    private void showDeviceBlock(DeviceControlBean controlBean) {
        // No block screen is shown while the phone is not idle, so an ongoing call is never
        // covered.
        if (!PhoneUtils.isIdle()) {
            return;
        }

        if (PermissionHelper.canDrawOverlays()) {

            countdownView.hide();
            deviceView.show(controlBean);
        } else {

            UsageEvents.Event event = ForegroundApp.getLastEvent();

            // Without overlay permission, no block activity is started while this app's own
            // package is in front.
            if (event != null &&
                    TextUtils.equals(event.getPackageName(), AppEnvUtils.getPackageName())) {
                return;
            }
            DevicesLimitActivity.start(controlBean);
        }
    }

    private void startCallMonitor() {
        // Only one monitor exists at a time; its idle and busy callbacks map to messages 4 and 3.
        if (callMonitor == null) {
            callMonitor = new PhoneStateMonitor(new PhoneStateMonitor.CallStateCallback() {
                @Override
                public void onIdle() {
                    handler.sendEmptyMessage(4);
                }

                @Override
                public void onBusy() {
                    handler.sendEmptyMessage(3);
                }
            });
            callMonitor.start();
        }
    }

    private void stopCallMonitor() {
        if (callMonitor != null) {
            callMonitor.stop();
            callMonitor = null;
        }
    }

    @Override
    public void countdownEnd() {
        Flux.post(DeviceControlStore.class, 100);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof AppEvent) {

            AppEvent event = (AppEvent) arg;
            // While blocked, any app other than the dialer ends the block through message 4; while
            // not blocked, the dialer starts it through message 5.
            if (blocked.get()) {
                if (!TextUtils.equals(event.packageName, PhoneUtils.findDialerPackage())) {
                    handler.sendEmptyMessage(4);
                }
            } else {
                if (TextUtils.equals(event.packageName, PhoneUtils.findDialerPackage())) {
                    handler.sendEmptyMessage(5);
                }
            }
        }
    }
}
