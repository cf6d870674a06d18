/*
 * Sends two broadcasts inside Robolectric and checks what each one causes. The boot broadcast is
 * delivered by idling the main looper, and ZLog's appender is flushed so its entry is on disk
 * before the log directory is read. The quit broadcast is sent from a set-up MainActivity, which
 * must be finishing afterwards.
 */
package com.velnetec.edu.mate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velnetec.edu.mate.activity.MainActivity;
import com.velnetec.edu.mate.storage.StorageDirs;
import com.velnetec.edu.mate.util.FileUtils;
import com.velnetec.platform.log.ZLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The broadcasts the app answers: a boot broadcast lands in the log directory through ZLog, and the
 * quit broadcast finishes the app's activities.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    @Test
    public void bootBroadcastIsLoggedInAppLogDir() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Without this flush the entry may still be buffered, and the files read below would not
        // contain it.
        ZLog.appenderFlush(true);

        StringBuilder log = new StringBuilder();
        for (File file : new File(StorageDirs.getAppLogDir()).listFiles()) {
            log.append(FileUtils.readText(file));
        }
        // The text of every log file is joined, and (?s) lets .* span lines, so the boot line may
        // sit anywhere. The line needs the tag, a bracketed field, "boot time", digits and a
        // newline. The joined text is the failure message.
        assertTrue(log.toString(), log.toString().matches("(?s).*I/BootBroadcastReceiver \\[[^]]*] boot time \\d+\n.*"));
    }

    @Test
    public void quitBroadcastFinishesTheAppsActivities() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.sendBroadcast(new Intent(".control.QUIT_A_S_FILTER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
