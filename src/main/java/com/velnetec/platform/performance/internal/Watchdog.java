/*
 * A background thread that detects when a looper thread stops handling messages and records its
 * stack. Each round, under the Watchdog lock, the checker posts itself at the front of the watched
 * handler's queue, then the thread waits half the timeout in uptime. The checker marks itself idle
 * again when it runs. If the checker is still pending past the full timeout, the watched thread's
 * stack is written to a BlockLogStore and passed to the listener, and a change is notified on the
 * provider's "block" URI. While a debugger is attached, rounds are skipped for a grace period.
 */
package com.velnetec.platform.performance.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.velnetec.platform.performance.PerformanceDefaults;
import com.velnetec.platform.performance.PerformanceListener;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class Watchdog extends Thread {

  private final ArrayList<HandlerChecker> checkers = new ArrayList<>();
  /**
   * Loop condition of run, read once per round.
   */
  private volatile boolean stopped = false;
  private Context context;

  /**
   * Watches one handler. idle, startTime and currentMonitor are written on the handler thread and
   * read by the watchdog thread under the Watchdog lock.
   */
  public final class HandlerChecker implements Runnable {

    private final Handler handler;
    private final String name;
    private final long timeoutMillis;
    private Monitor currentMonitor;
    private long startTime;
    private boolean idle;
    private final ArrayList<Monitor> monitors = new ArrayList<>();

    HandlerChecker(Handler handler, String name, long timeoutMillis) {
      this.handler = handler;
      this.name = name;
      this.timeoutMillis = timeoutMillis;
      // Starting idle makes the first schedule call post.
      idle = true;
    }

    void addMonitor(Monitor monitor) {
      monitors.add(monitor);
    }

    void schedule() {
      // On API 23 and above, a checker without monitors counts as idle and never posts; the main
      // checker always has NoopMonitor, so it posts.
      if (Build.VERSION.SDK_INT >= 23 && monitors.size() == 0) {
        idle = true;
        return;
      }
      // Posts only after the previous post ran, so a stuck post keeps its original startTime
      // across rounds.
      if (idle) {
        idle = false;
        currentMonitor = null;
        startTime = SystemClock.uptimeMillis();
        // Front of the queue, so the check waits only for the message now running, not the whole
        // backlog.
        handler.postAtFrontOfQueue(this);
      }
    }
    /**
     * Returns true if the handler has not finished the check within the timeout.
     */
    boolean isBlocked() {
      // With a timeout of 4000 and a post at uptime 10000, this turns true after uptime 14000.
      return !idle && SystemClock.uptimeMillis() > startTime + timeoutMillis;
    }

    /**
     * Returns, in order of increasing severity:
     * <ul>
     * <li>0 - the thread was idle
     * <li>1 - the thread is running but not blocked
     * <li>2 - the thread has been busy for more than half the timeout
     * <li>3 - the thread is blocked
     * </ul>
     */
    int getState() {
      // A dead looper thread counts as idle.
      if (idle || !getThread().isAlive()) {
        return 0;
      }

      long elapsed = SystemClock.uptimeMillis() - startTime;
      // With a timeout of 4000, elapsed 1500 gives 1, elapsed 2500 gives 2, and elapsed 4000 gives
      // 3.
      if (elapsed < timeoutMillis / 2) {
        return 1;
      } else if (elapsed < timeoutMillis) {
        return 2;
      } else {
        return 3;
      }
    }

    public Thread getThread() {
      return handler.getLooper().getThread();
    }

    @Override
    public void run() {
      final int size = monitors.size();

      for (int i = 0; i < size; i++) {
        // currentMonitor is published under the same lock the watchdog thread holds while it
        // checks.
        synchronized (Watchdog.this) {
          currentMonitor = monitors.get(i);
        }

        currentMonitor.check();
      }

      // Marks the check done under the lock, so state reads on the watchdog thread see a
      // consistent idle and currentMonitor.
      synchronized (Watchdog.this) {
        idle = true;
        currentMonitor = null;
      }
    }
  }

  /**
   * Gives the main checker a monitor, so schedule still posts on API 23 and above.
   */
  private static final class NoopMonitor implements Monitor {

    @Override
    public void check() {
    }

  }

  private interface Monitor {
    void check();
  }

  private final HandlerChecker mainChecker;
  private final long timeoutMillis;
  private final BlockLogStore blockStore;
  private final PerformanceListener listener;

  public Watchdog(Context context, Looper looper, long timeoutMillis, File blockStoreDir, PerformanceListener listener) {
    super("platform" + "-watchdog");
    this.context = context;

    // A non-positive timeout falls back to PerformanceDefaults.defaultTimeoutMillis.
    this.timeoutMillis = timeoutMillis > 0 ? timeoutMillis : PerformanceDefaults.defaultTimeoutMillis;

    // Defaults to "block" under the app's external files directory; if that call yields null, File
    // treats "block" as a relative path.
    if (blockStoreDir == null) blockStoreDir = new File(context.getExternalFilesDir(null), "block");
    this.blockStore = new BlockLogStore(blockStoreDir);
    mainChecker = new HandlerChecker(new Handler(looper), "platform thread", this.timeoutMillis);
    checkers.add(mainChecker);
    // Must happen before start, since addMonitor throws once the thread is alive.
    addMonitor(new NoopMonitor());
    this.listener = listener;
  }

  private void addMonitor(Monitor monitor) {
    synchronized (this) {
      if (isAlive()) {
        throw new RuntimeException("Monitors can't be added once the PlatformWatchdog is running");
      }
      mainChecker.addMonitor(monitor);
    }
  }

  /**
   * Called under the lock; collects the checkers pending past the full timeout.
   */
  private ArrayList<HandlerChecker> collectBlocked() {
    ArrayList<HandlerChecker> blocked = new ArrayList<>();
    for (int i = 0; i < checkers.size(); i++) {
      final HandlerChecker hc = checkers.get(i);
      if (hc.isBlocked()) {
        blocked.add(hc);
      }
    }
    return blocked;
  }

  private int getMaxState() {
    int maxState = 0;
    for (int i = 0; i < checkers.size(); i++) {
      final HandlerChecker hc = checkers.get(i);
      maxState = Math.max(maxState, hc.getState());
    }
    return maxState;
  }

  /**
   * Starts this thread, which runs the loop in run.
   */
  public void startWatchdog() {
    start();
  }

  @Override
  public void run() {
    int debuggingGracePeriods = 0;
    while (!stopped) {
      final ArrayList<HandlerChecker> blockedCheckers;
      synchronized (this) {
        // Trace with a timeout of 4000: a post that stays stuck shows state 2 at about 2000 ms, is
        // reported at about 4000 ms, then is reported again each round until it runs.
        long timeout = timeoutMillis / 2;
        for (int i = 0; i < checkers.size(); i++) {
          HandlerChecker hc = checkers.get(i);
          hc.schedule();
        }

        if (debuggingGracePeriods > 0) {
          debuggingGracePeriods--;
        }

        // NOTE: We use uptimeMillis() here because we do not want to increment the time we
        // wait while asleep. If the device is asleep then the thing that we are waiting
        // to timeout on is asleep as well and won't have a chance to run, causing a false
        // positive.
        long start = SystemClock.uptimeMillis();

        // wait can return early on notify or a spurious wakeup, so the remaining time is
        // recomputed from start until the full half-timeout has passed.
        while (timeout > 0) {
          // Give a grace period while a debugger is attached.
          if (Debug.isDebuggerConnected()) {
            // Grace lasts two rounds after the debugger is last seen.
            debuggingGracePeriods = 2;
          }
          try {
            wait(timeout);
          } catch (InterruptedException e) {
            if (!stopped) Log.e("Performance", "thread interrupt without stop", e);
          }
          if (Debug.isDebuggerConnected()) {
            debuggingGracePeriods = 2;
          }
          timeout = timeoutMillis / 2 - (SystemClock.uptimeMillis() - start);
        }

        // During grace the round ends without checking states.
        if (debuggingGracePeriods > 0) {
          continue;
        }

        final int waitState = getMaxState();
        // Only state 3 falls through to collecting and reporting.
        switch (waitState) {
          case 0:
            continue;
          case 1:
            continue;
          case 2:
            Log.w("Performance", "almost die");
            continue;
        }

        // The watched thread is overdue: collect the blocked checkers.
        blockedCheckers = collectBlocked();
      }
      // Checked again after the lock is released, so a debugger attached during the round still
      // suppresses the report.
      if (Debug.isDebuggerConnected()) {
        debuggingGracePeriods = 2;
      }

      if (debuggingGracePeriods > 0) {
        Log.w("Performance", "Debugger connected: FluxWatchdog is not killing the flux thread");
        continue;
      }

      // Runs outside the lock; the stuck checker stays non-idle, so later rounds report again.
      reportBlock(blockedCheckers);
    }
  }

  /**
   * Joins the stacks of all blocked threads with no thread headers. The listener is called only if
   * the file was written, while the change notification is always sent.
   */
  private void reportBlock(ArrayList<HandlerChecker> blockedCheckers) {
    StringWriter writer = new StringWriter();
    PrintWriter exceptionPrintWriter = new PrintWriter(writer);
    for (int i = 0; i < blockedCheckers.size(); i++) {
      Thread blockedThread = blockedCheckers.get(i).getThread();
      StackTraceElement[] elements = blockedThread.getStackTrace();
      for (StackTraceElement ste : elements) {
        exceptionPrintWriter.println("\tat " + ste);
      }
    }
    exceptionPrintWriter.flush();
    String trace = writer.toString();
    File reportFile = blockStore.write(trace);
    if (reportFile != null) {
      listener.onBlock(reportFile.getAbsolutePath(), trace);
    }
    notifyBlockChanged();
  }

  private void notifyBlockChanged() {
    Uri uri = Uri.parse("content://" + ApmProvider.getAuthority(context));
    // "block" is used only as a notification URI here.
    uri = Uri.withAppendedPath(uri, "block");
    context.getContentResolver().notifyChange(uri, null);
  }
}
