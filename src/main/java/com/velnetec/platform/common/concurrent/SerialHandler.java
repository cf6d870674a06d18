/*
 * Runs messages one at a time on a HandlerThread that is created lazily under lock. Every accepted
 * post is recorded in pending. dispatchMessage removes a message from pending before running it.
 * When pending is empty after a dispatch, idleTask is scheduled one minute out. If it fires with
 * nothing pending, it quits the looper and nulls handler, so the next post's ensureThread starts a
 * fresh thread. Any post in the meantime cancels the idle quit.
 */
package com.velnetec.platform.common.concurrent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Guarantees strict serial execution of a delegate handler.
 *
 * After being idle for {@link #IDLE_DELAY_MS} the handler thread will quit. The
 * next post after it quits will recreate the thread.
 *
 * All methods can be called from anywhere without restriction.
 */
public class SerialHandler {
   private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(1);
   private static final long IDLE_DELAY_MS = TimeUnit.MINUTES.toMillis(1);
   private final LinkedList<Message> pending = new LinkedList<Message>();
   private final Object lock = new Object();
   private final String threadName;
   private final Handler.Callback callback;
   private Handler handler;
   private boolean dispatching;
   private boolean quit;

   public SerialHandler(Handler.Callback callback, String base) {
      this.callback = callback;
      // For example, base "net" on the first instance gives the thread name "aht-net-1".
      this.threadName = "aht-" + base + "-" + THREAD_COUNTER.getAndIncrement();
   }

   private void ensureThread() {
      // The helpers demand the lock because handler and pending are shared with the handler
      // thread.
      if (!Thread.holdsLock(lock)) throw new IllegalStateException("lock not possessed");
      if (handler != null) return;
      HandlerThread thread = new HandlerThread(threadName);
      thread.start();
      handler = new Handler(thread.getLooper(), callback) {
         @Override
         public void dispatchMessage(Message msg) {
            // idleTask is never tracked. It is kept out of the bookkeeping because it nulls
            // handler, and scheduleIdle afterwards would then dereference null.
            if (msg.getCallback() == idleTask) {
               super.dispatchMessage(msg);
               return;
            }
            synchronized (lock) {
               // dispatching stops scheduleIdle from arming the idle timer in the middle of a
               // dispatch.
               dispatching = true;
               untrack(msg);
            }
            // The callback runs outside the lock, so other threads can post or cancel while it
            // runs.
            super.dispatchMessage(msg);
            synchronized (lock) {
               dispatching = false;
               scheduleIdle();
            }
         }
      };
   }

   public void postWhatDelayed(int what, long delay) {
      synchronized (lock) {
         if (quit) return;
         ensureThread();
         Message message = Message.obtain(handler, what);
         // Only messages the handler accepted are tracked, because a message the handler refused
         // would never be dispatched and untracked.
         if (handler.sendMessageDelayed(message, delay)) {
            track(message);
         }
      }
   }

   public void post(Message message) {
      postDelayed(message, 0L);
   }

   public void postDelayed(Message message, long delay) {
      synchronized (lock) {
         if (quit) return;
         ensureThread();
         if (handler.sendMessageDelayed(message, delay)) {
            track(message);
         }
      }
   }

   public void postWhat(int what) {
      synchronized (lock) {
         if (quit) return;
         ensureThread();
         Message message = Message.obtain(handler, what);
         if (handler.sendMessage(message)) {
            track(message);
         }
      }
   }

   /**
    * Drops every tracked and queued message with this what value; if nothing remains pending,
    * removeMatching arms the idle timer.
    */
   public void cancel(int what) {
      synchronized (lock) {
         if (handler == null) return;
         removeMatching(what, null, null);
         handler.removeMessages(what);
      }
   }

   public void postRunnable(Runnable task) {
      synchronized (lock) {
         if (quit) return;
         ensureThread();
         Message msg = Message.obtain(handler, task);
         if (handler.sendMessage(msg)) track(msg);
      }
   }

   public void postRunnableDelayed(Runnable task, long delay) {
      synchronized (lock) {
         if (quit) return;
         ensureThread();
         Message msg = Message.obtain(handler, task);
         if (handler.sendMessageDelayed(msg, delay)) track(msg);
      }
   }

   /**
    * The message has no target here; sending it through postDelayed makes the handler its target.
    */
   public Message obtainMessage(int what, Object obj) {
      return Message.obtain(null, what, obj);
   }

   private void track(Message msg) {
      if (!Thread.holdsLock(lock)) throw new IllegalStateException("lock not possessed");
      pending.add(msg);
      // A new post cancels any pending idle quit.
      handler.removeCallbacks(idleTask);
   }

   private void untrack(Message msg) {
      if (!Thread.holdsLock(lock)) throw new IllegalStateException("lock not possessed");
      Iterator<Message> each = pending.iterator();
      while (each.hasNext()) {
         Message other = each.next();
         // Removes only the first matching entry.
         if (!other.equals(msg)) continue;
         each.remove();
         break;
      }
   }

   private void scheduleIdle() {
      if (!Thread.holdsLock(lock)) throw new IllegalStateException("lock not possessed");
      if (dispatching) return;
      if (pending.isEmpty()) {
         handler.removeCallbacks(idleTask);
         handler.postDelayed(idleTask, IDLE_DELAY_MS);
      }
   }

   private void removeMatching(int what, Object object, Runnable runnable) {
      if (!Thread.holdsLock(lock)) throw new IllegalStateException("lock not possessed");
      Iterator<Message> each = pending.iterator();
      while (each.hasNext()) {
         Message other = each.next();
         // A runnable match takes precedence over what; a null object matches any obj.
         if (runnable != null) {
            if (other.getCallback() != runnable) continue;
         } else {
            if (other.what != what) continue;
         }
         if (object == null || other.obj == object) {
            each.remove();
         }
      }
      scheduleIdle();
   }

   // Quits the handler thread when nothing is pending.
   private final Runnable idleTask = new Runnable() {
      @Override
      public void run() {
         synchronized (lock) {
            // Checked again under the lock, since a post may have been tracked after this task was
            // already queued to run.
            if (pending.isEmpty()) {
               handler.getLooper().quit();
               handler = null;
            }
         }
      }
   };
}
