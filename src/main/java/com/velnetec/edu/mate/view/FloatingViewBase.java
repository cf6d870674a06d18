/*
 * Base for full-screen overlays added through WindowManager; subclasses supply the view, its
 * bindings and data updates. show and hide are synchronized and flip the attached flag at once,
 * while the window work runs later through Scheduler.post. The first show posts attach, which
 * creates the view, calls bindViews and onData and then adds it; later shows only post onData.
 * hide posts detach, which calls onDetach before removing the view, and runs onHidden immediately
 * on the caller's thread.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.permission.PermissionHelper;
import com.velnetec.platform.common.scheduler.Scheduler;
import com.velnetec.platform.log.ZLog;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FloatingViewBase<T> {

    private View view;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private final AtomicBoolean attached = new AtomicBoolean(false);

    public synchronized void show(T data) {
        // Without overlay permission show does nothing and isShowing stays false.
        if(!PermissionHelper.canDrawOverlays())
            return;
        if(attached.get()) {
            Scheduler.getInstance().post(()->updateData(data));
        } else {
            // Set before the posted attach runs, so a second show in between takes the update
            // path.
            attached.set(true);
            Scheduler.getInstance().post(()->attach(data));
        }
    }

    private void updateData(Object data) {
        try {
            onData((T)data);
        } catch (Throwable th) {
            ZLog.d("SuspensionViewBase", th.toString());
        }
    }

    private void attach(Object data) {
        try {
            windowManager = (WindowManager)AppEnvUtils.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            layoutParams.type = WindowTypeUtils.windowType();
            // Not-touch-modal lets touches outside the window reach windows behind it; dim-behind
            // darkens what lies beneath it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            view = createView();
            bindViews(view);
            // onData runs before addView, so the window appears with its data already filled in.
            onData((T)data);
            windowManager.addView(view, layoutParams);
        } catch (Throwable th) {
            ZLog.d("SuspensionViewBase", th.toString());
            // Resetting the flag on failure lets the next show try a fresh attach.
            view = null;
            attached.set(false);
        }
    }

    public synchronized void hide() {
        if(!attached.get())
            return;
        Scheduler.getInstance().post(()->detach());
        // The flag drops before the posted detach runs, so a show right after hide posts a new
        // attach.
        attached.set(false);
        onHidden();
    }

    private void detach() {
        try {
            // windowManager is null only if no attach has ever run.
            if(windowManager != null) {
                onDetach();
                windowManager.removeView(view);
                view = null;
            }
        } catch (Exception e) {
            ZLog.d("SuspensionViewBase", e.toString());
            view = null;
            attached.set(false);
        }
    }

    public boolean isShowing() {
        return attached.get();
    }

    protected abstract View createView();

    protected abstract void bindViews(View view);

    protected void onData(T data){}

    protected void onHidden() {}

    protected void onDetach() {}
}
