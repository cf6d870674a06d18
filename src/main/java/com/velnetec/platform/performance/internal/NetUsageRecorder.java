/*
 * Builds an interceptor whose request metrics go both to the given listener and into the
 * provider's "net" table. Success and failure callbacks first call listener.onNetRequest on the
 * calling thread. They then queue an insert on a SerialExecutor, so database writes run one at a
 * time on the supplied executor. After each insert that succeeds, trimOldRecords may drop the
 * older rows.
 */
package com.velnetec.platform.performance.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnetec.platform.performance.PerformanceListener;
import com.velnetec.platform.performance.internal.network.PerformanceInterceptor;
import com.velnetec.platform.performance.internal.network.listener.CompositeListener;
import com.velnetec.platform.performance.internal.network.listener.ErrorListener;
import com.velnetec.platform.performance.internal.network.reporter.ResponseReporter;
import com.velnetec.platform.performance.internal.network.metrics.MetricsForwarder;
import com.velnetec.platform.performance.internal.network.data.RequestMetrics;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

public class NetUsageRecorder {

  public static PerformanceInterceptor create(final Context context, final PerformanceListener listener, Executor executor) {
    // The queue holds at most 1000 pending inserts; LinkedBlockingDeque.offer returns false when
    // full, and SerialExecutor ignores that result, so extra records are not written.
    final SerialExecutor serialExecutor = new SerialExecutor(executor, new LinkedBlockingDeque<Runnable>(1000));
    CompositeListener compositeListener = new CompositeListener(context);
    compositeListener.addListener(new ErrorListener() {
      @Override public void onSuccess(final RequestMetrics metrics) {
        listener.onNetRequest(metrics.url, metrics.requestSize, metrics.responseSize);
        serialExecutor.execute(new Runnable() {
          @Override public void run() {
            // Type 0 marks success; count is request size plus response size.
            insertRecord(context, metrics.url, 0, metrics.requestSize + metrics.responseSize, null);
          }
        });
      }

      @Override public void onFailure(final RequestMetrics metrics, final Exception exception) {
        listener.onNetRequest(metrics.url, metrics.requestSize, metrics.responseSize);
        serialExecutor.execute(new Runnable() {
          @Override public void run() {
            // Type -1 marks failure; the exception is passed along, but insertRecord does not
            // store it.
            insertRecord(context, metrics.url, -1, metrics.requestSize + metrics.responseSize, exception);
          }
        });
      }
    });

    ResponseReporter reporter = new ResponseReporter(new MetricsForwarder(compositeListener));

    return new PerformanceInterceptor.Builder().setReporter(reporter).build();
  }

  /**
   * The keys match the net_usage columns defined in ApmProvider.DbHelper.
   */
  private static void insertRecord(Context context, String url, int type, long count, Exception e) {
    ContentValues values = new ContentValues(4);
    values.put("type", type);
    values.put("ts", System.currentTimeMillis());
    values.put("count", count);
    values.put("url", url);
    Uri uri = Uri.parse("content://" + ApmProvider.getAuthority(context));
    uri = Uri.withAppendedPath(uri, "net");
    Uri inserted = context.getContentResolver().insert(uri, values);
    // Trimming runs only after a row was actually stored; the provider returns null when matching
    // or insert fails.
    if (inserted != null) {
      trimOldRecords(context, uri);
    }
  }

  /**
   * 记录数达到2000条时删除较旧的一半
   */
  private static int trimOldRecords(Context context, Uri uri) {
    // Trace: with 2000 rows, moveToPosition(1000) lands on the 1001st row, and deleting _id up to
    // its id removes 1001 rows, leaving 999; the method returns the rows left, or -1.
    ContentResolver resolver = context.getContentResolver();
    Cursor cursor = null;
    try {
      // Only _id is read, in ascending order, so cursor positions follow insertion order.
      cursor = resolver.query(uri, new String[] { "_id" }, null, null, "_id" + " ASC");
      if (cursor == null) return -1;
      int deleteCount = 0;
      if (cursor.getCount() >= 2000 && cursor.moveToPosition(cursor.getCount() / 2)) {
        // delete: [0, pos:]
        deleteCount = resolver.delete(uri, "_id" + " <= ?", new String[] { String.valueOf(cursor.getLong(0)) });
      }
      // Row count before the delete minus the rows deleted.
      return cursor.getCount() - deleteCount;
    } catch (Exception ignore) {
      // Any failure during trimming is swallowed and reported as -1.
      return -1;
    } finally {
      if (cursor != null) {
        try {
          cursor.close();
        } catch (Throwable ignore) {
        }
      }
    }
  }
}
