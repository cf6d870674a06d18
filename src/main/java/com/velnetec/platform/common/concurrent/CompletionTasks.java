/*
 * Gathers tasks that may be added only until complete() flips the completed flag. complete()
 * itself may run only once; a second call throws IllegalStateException. At completion the
 * immediate list runs on the caller's thread, then the background list is handed to a new thread.
 */
package com.velnetec.platform.common.concurrent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects tasks and runs them once {@link #complete()} is called; background
 * tasks run on a new thread.
 */
public class CompletionTasks {
    private boolean completed = false;
    private final List<Runnable> immediateTasks = new LinkedList<>();
    private final List<Runnable> backgroundTasks = new LinkedList<>();

    public void addBackgroundTask(Runnable task) {
        if (completed) throw new IllegalStateException();
        if (task == null) throw new IllegalArgumentException();
        // The same Runnable may be registered only once; the check uses contains, so it goes by
        // equals.
        if (backgroundTasks.contains(task)) throw new RuntimeException();
        backgroundTasks.add(task);
    }

    public void complete() {
        if (completed) throw new IllegalStateException();
        completed = true;

        for (Runnable runnable : immediateTasks) {
            runnable.run();
        }
        immediateTasks.clear();

        runBackgroundTasks();
    }

    private void runBackgroundTasks() {
        // All background tasks share this one thread and run in registration order. A task that
        // throws ends the loop, so the tasks after it do not run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Iterator<Runnable> iterator = backgroundTasks.iterator(); iterator.hasNext();) {
                    Runnable runnable = iterator.next();
                    runnable.run();
                }
                backgroundTasks.clear();
            }
        }).start();
    }
}
