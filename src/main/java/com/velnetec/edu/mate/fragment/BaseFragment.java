/*
 * Base class for the app's full-page fragments. show() and remove() swap a fragment into or out of
 * the activity's content view, and the onCreate, setFullscreen and exitFullscreen trio controls
 * the window's full-screen bit. showInBackground asks PageResolver for the start page class on a
 * background task, creates an instance and shows it with this fragment's FragmentManager; if that
 * fails it calls MainActivity.recover. Subclasses override show to read their params and
 * onBackPressed to claim back presses.
 */
package com.velnetec.edu.mate.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.activity.MainActivity;
import com.velnetec.edu.mate.view.SafeDialog;
import com.velnetec.platform.common.scheduler.Scheduler;
import com.velnetec.platform.log.ZLog;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full screen is cleared before the super call; a subclass wanting full screen must call
        // setFullscreen after super.onCreate.
        exitFullscreen();
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces whatever is in android.R.id.content with this fragment, tagged with its class name.
     * Params are ignored here; subclasses read them after calling super.
     */
    public void show(FragmentManager fragmentManager, Object... params) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(android.R.id.content, this, this.getClass().getName());
        transaction.commit();
    }

    /**
     * commit only schedules the removal, so the fragment is still attached when this method
     * returns.
     */
    public void remove(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }


    /**
     * The page class is resolved and instantiated in doInBackground, then shown in onPostExecute.
     * If resolution or newInstance throws, loadFragment logs the error and returns null.
     * fragment.show then throws a NullPointerException, which showFragment catches, logs and
     * answers with MainActivity.recover.
     */
    @SuppressLint("StaticFieldLeak")
    protected void showInBackground() {
        AsyncTask<Void, Void, BaseFragment> task = new AsyncTask<Void, Void, BaseFragment>() {
            @Override
            protected BaseFragment doInBackground(Void... params) {
                return loadFragment(params);
            }

            @Override
            protected void onPostExecute(BaseFragment fragment) {
                showFragment(fragment);
            }

            protected BaseFragment loadFragment(Void... params) {
                try {
                    Class<?> fragmentClass = PageResolver.resolveStartPage();
                    return (BaseFragment) fragmentClass.newInstance();
                } catch (Throwable e) {
                    ZLog.d("BaseFragment", e.toString());
                }
                return null;
            }

            protected void showFragment(BaseFragment fragment) {
                try {
                    fragment.show(getFragmentManager());
                } catch (Throwable e) {
                    ZLog.d("BaseFragment", e.toString());
                    MainActivity.recover();
                }
            }
        };
        // The task is started through Scheduler with an empty Void array as its params.
        Scheduler.getInstance().executeTask(task, new Void[0]);
    }

    protected void setFullscreen() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The mask equals the flag, so only the full-screen bit changes and other window flags
            // are left as they are. With no activity attached, nothing happens.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    protected void exitFullscreen() {
        final Activity activity = getActivity();
        if (activity != null) {
            // setFlags changes only the bits inside the mask, so this clears FLAG_FULLSCREEN.
            // FLAG_FORCE_NOT_FULLSCREEN lies outside the mask and is not set.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    protected void finishActivity() {
        Scheduler.getInstance().runOnUi(new Runnable() {
            @Override
            public void run() {
                // Looked up when the runnable runs, so if getActivity() returns null by then
                // nothing is finished.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * 能处理则返回true
     */
    public boolean onBackPressed() {
        // Subclasses that handle back, such as SettingsFragment and SettingsWebFragment, remove
        // themselves and return true.
        return false;
    }

    /**
     * Returns a dialog that cannot be dismissed by back or by an outside touch. With no activity
     * attached it returns null and starts showInBackground instead, so callers must handle null.
     */
    protected SafeDialog createDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            showInBackground();
            return null;
        }
        SafeDialog dialog = new SafeDialog(activity, R.style.common_dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


}
