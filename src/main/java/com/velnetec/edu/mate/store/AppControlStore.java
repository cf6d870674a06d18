/*
 * Enforces per-app rules on whichever app is in the foreground. A CheckUpdateStore dispatch
 * replaces the allow and ban rules and the strict-mode flag, then subscribes this store to
 * TopAppObservable or unsubscribes it, depending on whether any rule applies. Each AppEvent from
 * the observable is forwarded as handler message 2 to handleAppEvent. That method, in order, skips
 * unlocked packages, limits unlisted apps in strict mode, blocks apps whose time is used up, or
 * shows a countdown when the limit is near. Each screen uses an overlay window when overlay
 * permission is granted and starts an activity otherwise.
 */
package com.velnetec.edu.mate.store;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.gardatia.emm.framework.flux.CallbackWrapper;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.StoreAction;
import com.velnetec.edu.mate.activity.AppLimitActivity;
import com.velnetec.edu.mate.activity.CountdownActivity;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.model.AppLockManager;
import com.velnetec.edu.mate.permission.PermissionHelper;
import com.velnetec.edu.mate.request.PreloadedRequest;
import com.velnetec.edu.mate.store.action.ActivationStore;
import com.velnetec.edu.mate.store.action.CheckUpdateStore;
import com.velnetec.edu.mate.store.bean.AppAllowConfig;
import com.velnetec.edu.mate.store.bean.AppAllowsBean;
import com.velnetec.edu.mate.usage.AppEvent;
import com.velnetec.edu.mate.usage.AppFilter;
import com.velnetec.edu.mate.usage.AppInfoLoader;
import com.velnetec.edu.mate.usage.TopAppObservable;
import com.velnetec.edu.mate.util.JsonUtils;
import com.velnetec.edu.mate.util.TimeUtils;
import com.velnetec.edu.mate.util.UnlockUtils;
import com.velnetec.edu.mate.view.AppAudioView;
import com.velnetec.edu.mate.view.AppLimitView;
import com.velnetec.edu.mate.view.Countdown;
import com.velnetec.edu.mate.view.CountdownWindow;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.CheckUpdateResult;
import retrofit.PreloadedApi;

public class AppControlStore extends FluxStore implements Handler.Callback,
        Countdown.CountdownListener, Observer {

    /**
     * Overlay for apps whose allowed time is used up or that fall in a banned range; it is hidden
     * whenever the countdown overlay is shown.
     */
    private final AppLimitView blockView;
    /**
     * Countdown overlay that takes this store as its listener, so countdownEnd runs when it
     * finishes.
     */
    private final CountdownWindow countdownView;
    /**
     * Strict-mode overlay; it holds a pending package that is re-evaluated against each new bound
     * configuration.
     */
    private final AppAudioView limitView;

    /**
     * 保存最新的需要管控的应用列表
     */
    private AppAllowConfig rules;
    /**
     * 是否是一级管控模式（白名单模式）
     */
    private final AtomicBoolean strictMode;
    /**
     * Filled lazily by shouldLimit from the cached preloaded-app JSON and emptied on every bound
     * configuration, so the next check reloads it.
     */
    private final List<String> preloadedApps;

    public AppControlStore(Flux flux) {
        super(flux);

        blockView = new AppLimitView();
        countdownView = new CountdownWindow(this);
        limitView = new AppAudioView();

        // Starts with an empty configuration so handleAppEvent can query rules before any server
        // configuration arrives.
        rules = new AppAllowConfig(null, null);
        strictMode = new AtomicBoolean(false);
        preloadedApps = new ArrayList<>();
    }

    @Override
    protected void onCreate() {
        setCallback(this);
        super.onCreate();
        // Binding to both stores makes update(StoreAction, Object) receive their dispatches.
        registry.bindStore(CheckUpdateStore.class, this);
        registry.bindStore(ActivationStore.class, this);
    }

    @Override
    public void handleRequest(CallbackWrapper cw, Object data, int flags) {
        super.handleRequest(cw, data, flags);

        if (data instanceof Integer) {
            // The value 1 is what countdownEnd posts; it asks TopAppObservable to notify this
            // observer again, so the current app is rechecked once a countdown ends.
            if ((Integer) data == 1) {
                TopAppObservable.getInstance().notifyObserver(this);
            }
        }
    }

    @Override
    public void update(StoreAction action, Object data) {

        if (action instanceof CheckUpdateStore) {

            CheckUpdateResult result = (CheckUpdateResult) data;
            // Any running countdown is dropped because the rules it was based on may be replaced
            // below.
            countdownView.hide();

            if (result.data.isBind()) {
                List<CheckUpdateResult.AppAllows> appAllows = result.data.appAllows;
                rules = new AppAllowConfig(result.data.appBans,buildAllowMap(appAllows));
                strictMode.set(result.data.isStrictMode());// 判断是否为严格模式 一级模式

                // Passes whether the pending strict-mode package is listed in the new rules, so a
                // limit shown under old rules is refreshed.
                limitView.bindData(rules.isListed(limitView.getPendingData()));// 判断是否在白名单
                preloadedApps.clear();
            } else {
                // An unbound device gets empty rules and no strict mode, which leads to the
                // unsubscribe branch below.
                rules = new AppAllowConfig(null, null);
                strictMode.set(false);
            }

            // Without rules and without strict mode, nothing can be enforced, so foreground events
            // are no longer observed and both overlays are hidden.
            if (!rules.hasAnyRules() && !strictMode.get()) {
                TopAppObservable.getInstance().deleteObserver(this);
                blockView.hide();
                limitView.hide();
            } else {
                TopAppObservable.getInstance().addObserver(this);
            }

        } else if (action instanceof ActivationStore) {
            // Activation clears AppLockManager, whose stored lock times showCountdown reads to
            // space out hints.
            AppLockManager.clear();
        }
    }

    /**
     * Builds a map from package name to allowed hours and time ranges; a null list gives an empty
     * map, an app without ranges gets an empty range list, and when a package appears twice the
     * later entry replaces the earlier one through put.
     */
    private Map<String, AppAllowsBean> buildAllowMap(List<CheckUpdateResult.AppAllows> list) {
        Map<String, AppAllowsBean> allowMap = new ArrayMap<>();
        if (list == null) {
            return allowMap;
        }
        for (CheckUpdateResult.AppAllows allows : list) {
            List<AppAllowsBean.AppControlRange> controlRanges = new ArrayList<>();

            List<CheckUpdateResult.Range> ranges = allows.allowRange;
            if (ranges != null && !ranges.isEmpty()) {
                for (CheckUpdateResult.Range r : ranges) {
                    controlRanges.add(new AppAllowsBean.AppControlRange(r));
                }
            }

            allowMap.put(allows.app, new AppAllowsBean(allows.maxHour,controlRanges));
        }
        return allowMap;
    }

    @Override
    public void countdownEnd() {
        Flux.post(AppControlStore.class, 1);
    }

    @Override
    public void update(Observable o, Object arg) {
        // 这里是usageStats信息
        if (arg instanceof AppEvent) {
            AppEvent event = (AppEvent) arg;
            // Handing the event to the handler moves every rule check onto the handler's looper
            // instead of the thread the observable notifies on.
            Message msg = handler.obtainMessage(2, event);
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        if (msg.what == 2) {
            // 打开了app，进行管控处理
            handleAppEvent((AppEvent) msg.obj);
        }

        // Returning false leaves the message to the Handler's own handleMessage as well.
        return false;
    }

    private void handleAppEvent(AppEvent event) {
        ZLog.log("AppControl_AppControlStore", event.toString()); // 打印了当前打开的app的信息

        // An unlocked package skips all checks, including strict mode.
        if (UnlockUtils.isUnlocked(event.packageName)) {
            return;
        }

        // In strict mode any app missing from the allow list is limited regardless of time used,
        // and no time check follows.
        if (strictMode.get() && !rules.isListed(event.packageName)) { // 判断是否是一级管控并判断这个app是否在白名单里面
            limitApp(event.packageName);
            return;
        }

        long now = TimeUtils.now();
        // The block check comes before the near-limit check, so an app past its limit never gets a
        // countdown.
        if (rules.isBlocked(event.packageName, event.usedTime, now)) {  // 时间限制
            showBlockScreen(event);
            return;
        }

        if (rules.isNearLimit(event.packageName, event.usedTime, now)) {
            showCountdown(event, now);
        }
    }

    /**
     * 一级管控，且不在白名单中，需要禁止使用
     */
    private void limitApp(String pkg) {
        // With overlay permission the package is only handed to the overlay as pending data;
        // without it a strict limit activity is started.
        if (shouldLimit(pkg)) {
            if (PermissionHelper.canDrawOverlays()) {
                limitView.setPendingData(pkg);
            } else {
                AppLimitActivity.startStrict(pkg);
            }
        }
    }

    private boolean shouldLimit(String pkg) {
        // This app's own package is never limited, so its screens cannot be covered by its own
        // limit.
        if (TextUtils.equals(pkg, AppEnvUtils.getPackageName())) {
            return false;
        }

        // 预置App列表
        if (preloadedApps.isEmpty()) {
            // The preloaded list is parsed only while the in-memory list is empty; if parsing
            // yields nothing, a preload request is triggered and the list stays empty, so the next
            // call tries again and this call falls through to the filter check.
            String json = AppInfo.getPreloadedApp();
            PreloadedApi.PreloadedResult preloaded = JsonUtils.fromJson(json, PreloadedApi.PreloadedResult.class);
            if (preloaded != null && preloaded.preloadedApp != null) {
                preloadedApps.addAll(preloaded.preloadedApp);
            } else {
                PreloadedRequest.preloadIfNeeded();
            }
        }

        // Preloaded apps are always limited, even ones AppFilter would exclude.
        if (preloadedApps.contains(pkg)) {
            return true;
        }

        return !AppFilter.isFiltered(pkg);
    }

    /**
     * 显示禁屏限制(在限制时间内不允许使用)
     */
    private void showBlockScreen(AppEvent event) {
        AppAllowsBean bean = rules.getBean(event.packageName);

        if (PermissionHelper.canDrawOverlays()) {
            countdownView.hide();
            blockView.setData(bean, event.packageName);
        } else {
            // Without overlay permission, no block activity is started when the event is for this
            // app itself.
            if (!TextUtils.equals(event.packageName, AppEnvUtils.getPackageName())) {
                AppLimitActivity.start(bean, event.packageName);
            }
        }
    }

    /**
     * 显示剩余使用时间
     *
     * @param event 当前使用的app
     * @param now   当前时间
     */
    private void showCountdown(AppEvent event, long now) {
        AppAllowsBean bean = rules.getBean(event.packageName);

        // A value of 0 means no hint has been recorded for this package.
        long lastHintTime = AppLockManager.getLockTime(event.packageName);

        ZLog.log("AppControl_AppControlStore", "lastHintTime" + lastHintTime);

        // Skips the hint while the last one is no older than REMIND_THRESHOLD_MILLIS, so the
        // countdown is not shown on every foreground event.
        if (lastHintTime != 0 && AppAllowsBean.REMIND_THRESHOLD_MILLIS >= (now - lastHintTime)) {
            return;
        }
        // The countdown runs 2 s past the remaining time; for example, 60 000 ms remaining gives a
        // 62 000 ms countdown.
        long duration = bean.remainingTime(event.usedTime, now) + 2 * 1000L;
        Pair<String, Integer> hint = bean.buildHint(AppInfoLoader.getAppName(event.packageName), event.usedTime, now);

        if (PermissionHelper.canDrawOverlays()) {
            // The block overlay is hidden first so only one of the two overlays is visible.
            blockView.hide();
            countdownView.showFor(event.packageName, duration, hint.first, 101);
        } else {
            CountdownActivity.start(event.packageName, duration, hint.first, hint.second);
        }
    }
}
