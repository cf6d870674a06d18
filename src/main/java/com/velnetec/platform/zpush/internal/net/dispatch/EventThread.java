/*
 * Runs tasks one at a time on a single background thread created on demand, or runs them inline
 * when the caller is already that thread. execute() counts pending tasks under the class lock.
 * When the last task finishes, the executor is shut down and both it and current are cleared, so
 * the next execute() starts a fresh executor and thread.
 */
package com.velnetec.platform.zpush.internal.net.dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 分线程执行
 *
 */
public class EventThread extends Thread {
    private static final Logger logger = Logger.getLogger(EventThread.class.getName());
    private static final ThreadFactory factory = new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            // Recorded so that isEventThread() can recognise the executor's thread, which is
            // otherwise not reachable from here.
            current = new EventThread(r);
            current.setName("EventThread");
            current.setDaemon(Thread.currentThread().isDaemon());
            return current;
        }
    };

    /** The currently executing event thread, or null.  */
    private static EventThread current;

    /** Null when this executor is idle.  */
    private static ExecutorService executor;
    private static int pendingTasks = 0;

    private EventThread(Runnable r) {
        super(r);
    }

    public static boolean isEventThread() {
        return Thread.currentThread() == current;
    }

    public static void post(Runnable command) {
        // Running inline means a post made from inside a task runs before that task ends, instead
        // of queueing behind it.
        if (isEventThread()) {
            command.run();
        } else {
            execute(command);
        }
    }

    public static void execute(final Runnable runnable) {
        ExecutorService notifyExecutor;
        synchronized (EventThread.class) {
            // Example: two calls raise the count to 2, and the executor shuts down only after both
            // tasks finish and the count drops back to 0.
            pendingTasks++;
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(factory);
            }
            notifyExecutor = executor;
        }

        notifyExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Task threw exception", t);
                    throw t;
                } finally {
                    synchronized (EventThread.class) {
                        pendingTasks--;
                        if (pendingTasks == 0) {
                            executor.shutdown();
                            executor = null;
                            current = null;
                        }
                    }
                }
            }
        });
    }
}
