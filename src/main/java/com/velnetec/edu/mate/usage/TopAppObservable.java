package com.velnetec.edu.mate.usage;

import android.app.usage.UsageEvents;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velnetec.edu.mate.util.TimeUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Watches the foreground app while it has observers: polls the usage events every second and
 * reports each change of the top activity to the observers as an {@link AppEvent}.
 */
public class TopAppObservable extends Observable {

    private static final long POLL_MILLIS = 1000L;
    /**
     * Each poll reads back this far before the previous one, for events logged late.
     */
    private static final long OVERLAP_MILLIS = 5000L;

    private static final TopAppObservable INSTANCE = new TopAppObservable();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    private long since;
    private AppEvent lastEvent;

    public static TopAppObservable getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        if (countObservers() == 1) {
            // (re)start: the app on top now is reported afresh
            since = ForegroundApp.startOfToday();
            lastEvent = null;
            handler.removeCallbacks(poll);
            handler.post(poll);
        }
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        super.deleteObserver(o);
        if (countObservers() == 0) {
            handler.removeCallbacks(poll);
            lastEvent = null;
        }
    }

    /**
     * Sends the last event again to one observer, with the time used today brought up to now.
     */
    public void notifyObserver(Observer o) {
        AppEvent event;
        synchronized (this) {
            if (lastEvent == null) {
                return;
            }
            event = new AppEvent(lastEvent.packageName, lastEvent.className,
                    ForegroundApp.usedToday(lastEvent.packageName));
        }
        o.update(this, event);
    }

    private void poll() {
        long now = TimeUtils.now();
        UsageEvents.Event top = ForegroundApp.lastForeground(since, now + 1);
        since = now - OVERLAP_MILLIS;
        AppEvent event = null;
        synchronized (this) {
            if (countObservers() == 0) {
                return;
            }
            if (top != null && (lastEvent == null
                    || !TextUtils.equals(top.getPackageName(), lastEvent.packageName)
                    || !TextUtils.equals(top.getClassName(), lastEvent.className))) {
                event = new AppEvent(top.getPackageName(), top.getClassName(),
                        ForegroundApp.usedToday(top.getPackageName()));
                lastEvent = event;
                setChanged();
            }
            handler.postDelayed(poll, POLL_MILLIS);
        }
        if (event != null) {
            notifyObservers(event);
        }
    }
}
