/*
 * Checks that HTTP requests made through the app's client are written to the net usage table
 * behind the ApmProvider URI. A local ParentServer serves a copy of the sample data and receives
 * the traffic through proxyTo. The preload request must leave a row with its url, type 0 and a
 * positive count. A second request, closed twice, must add exactly one more row. Rows appear
 * asynchronously, so the test polls the row count.
 */
package com.velnetec.platform.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.velnetec.edu.mate.network.HttpClientHolder;
import com.velnetec.edu.mate.request.PreloadedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import okhttp3.Request;
import okhttp3.Response;
import standin.ParentServer;

/**
 * Network usage: a request the app makes lands as a row of ApmProvider's net_usage table, through
 * the app's http client (OkHttpMonitorBuilder, NetUsageRecorder).
 */
@RunWith(RobolectricTestRunner.class)
public class NetUsageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void requestIsRecordedWithItsBytes() throws Exception {
        File data = folder.newFile("parent-data.json");
        // A copy in a temporary folder keeps the shared sample file untouched by anything the
        // server writes.
        Files.copy(new File("stubs/server/standin/parent-data.json").toPath(), data.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ParentServer server = ParentServer.start(0, data);
        ParentServer.proxyTo(server.port());
        try {
            PreloadedRequest.preloadIfNeeded();
            Uri net = Uri.parse("content://com.velnetec.edu.mate.ApmProvider/net");
            // Polls up to 250 times 20 ms apart, about 5 seconds, until the preload's row appears.
            for (int i = 0; i < 250 && count(net) == 0; i++) {
                Thread.sleep(20);
            }
            try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(net,
                    new String[]{"url", "type", "count"}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("http://api.example/api_device_v1/romapp/", row.getString(0));
                assertEquals(0, row.getInt(1));
                // count is the third selected column, and a positive value shows bytes were
                // recorded.
                assertTrue(row.getLong(2) > 0);
            }

            // closing the response and then its body records the request once
            Response response = HttpClientHolder.getClient().newCall(
                    new Request.Builder().url("http://api.example/other/").build()).execute();
            // The response is closed and then its body, so two closes happen while only one row
            // may result.
            response.close();
            response.body().close();
            for (int i = 0; i < 250 && count(net) < 2; i++) {
                Thread.sleep(20);
            }
            // After the second row appears, a further 300 ms lets any duplicate row arrive before
            // exactly 2 is asserted.
            Thread.sleep(300);
            assertEquals(2, count(net));
        } finally {
            // Stopped in finally so a failed assertion still releases the server.
            server.stop();
        }
    }

    private static int count(Uri uri) {
        // Queries with no projection and closes the cursor; only the number of rows is used.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
