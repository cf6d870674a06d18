/*
 * A queue node that pairs a runnable with a match token and is linked through next; nodes are
 * reused through a shared, synchronized pool that holds at most 10000 entries, which avoids
 * allocating one per post.
 */
package com.velnetec.platform.common.scheduler;

import java.util.LinkedList;
import java.util.List;

class PendingPost implements Runnable{
    PendingPost next;
    /**
     * runnable Object
     */
    Runnable runnable;

    private Object token;

    private static final List<PendingPost> pool = new LinkedList<>();

    PendingPost(Object token, Runnable runnable) {
        this.runnable = runnable;
        this.token = token;
    }

    @Override
    public void run() {
        runnable.run();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PendingPost)) {
            return false;
        }
        PendingPost other = (PendingPost) o;
        return (token == null ? other.token == null : token.equals(other.token)) && runnable == other.runnable;
    }

    static PendingPost obtain(Object token, Runnable runnable) {
        synchronized (pool) {
            int size = pool.size();
            if (size > 0) {
                // Reuses the most recently recycled node, resetting next so that no stale link
                // survives.
                PendingPost pendingPost = pool.remove(size - 1);
                pendingPost.token = token;
                pendingPost.runnable = runnable;
                pendingPost.next = null;
                return pendingPost;
            }
        }
        return new PendingPost(token, runnable);
    }

    static void recycle(PendingPost pendingPost) {
        // Fields are cleared before pooling, so a pooled node keeps no reference to its last
        // runnable or token.
        pendingPost.token = null;
        pendingPost.next = null;
        pendingPost.runnable = null;
        synchronized (pool) {
            if (pool.size() < 10000) {
                pool.add(pendingPost);
            }
        }
    }
}
