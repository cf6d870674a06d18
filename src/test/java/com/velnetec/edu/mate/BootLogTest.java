package com.velnetec.edu.mate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velnetec.edu.mate.storage.StorageDirs;
import com.velnetec.edu.mate.util.FileUtils;
import com.velnetec.platform.log.ZLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The app's log: the start and a boot broadcast land in the log directory through ZLog.
 */
@RunWith(RobolectricTestRunner.class)
public class BootLogTest {

    @Test
    public void bootBroadcastIsLoggedInAppLogDir() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ZLog.appenderFlush(true);

        StringBuilder log = new StringBuilder();
        for (File file : new File(StorageDirs.getAppLogDir()).listFiles()) {
            log.append(FileUtils.readText(file));
        }
        assertTrue(log.toString(), log.toString().matches("(?s).*I/DduInitiator \\[[^]]*] onCreate\n.*"));
        assertTrue(log.toString(), log.toString().matches("(?s).*I/BootBroadcastReceiver \\[[^]]*] boot time \\d+\n.*"));
    }
}
