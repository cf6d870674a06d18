package com.velnetec.edu.mate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.velnetec.edu.mate.fragment.RegisterFragment;
import com.velnetec.edu.mate.fragment.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The start: the manifest's launcher activity shows the splash, then the page PageResolver picks
 * for a new device.
 */
@RunWith(RobolectricTestRunner.class)
public class H2StartTest {

    static Fragment page(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Runs the main looper until the shown page is of the given class (background work included). */
    static void awaitPage(FragmentActivity activity, Class<?> type, long millis) throws InterruptedException {
        for (long end = System.nanoTime() + millis * 1000000; !type.isInstance(page(activity)) && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("page " + page(activity) + " is not " + type.getSimpleName(), type.isInstance(page(activity)));
    }

    static FragmentActivity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (FragmentActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void launcherShowsSplashThenRegistration() throws Exception {
        FragmentActivity activity = launch();
        assertTrue(page(activity) instanceof WelcomeFragment);

        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        awaitPage(activity, RegisterFragment.class, 5000);
    }
}
