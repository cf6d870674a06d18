/*
 * A FIFO singly linked list of PendingPost nodes in which every method is synchronized on the
 * queue; enqueue notifies waiters, so pollWithTimeout can block until a post arrives or the wait
 * expires.
 */
package com.velnetec.platform.common.scheduler;

class PendingPostQueue {
    private PendingPost head;
    private PendingPost tail;

    synchronized void enqueue(PendingPost pendingPost) {
        if (pendingPost == null) {
            throw new NullPointerException("null cannot be enqueued");
        }
        if (this.tail != null) {
            tail.next = pendingPost;
            this.tail = pendingPost;
        } else {
            if (head == null) {
                this.tail = pendingPost;
                head = pendingPost;
            } else {
                throw new IllegalArgumentException("Head present, but no tail");
            }
        }
        notifyAll();
    }

    synchronized PendingPost poll() {
        PendingPost pendingPost = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return pendingPost;
    }

    /**
     * Unlinks every equal node while pre stays at the last kept one; for A, B, A matched against
     * A, head becomes B, tail moves back to B and 2 is returned.
     */
    synchronized int removeMatching(PendingPost pendingPost) {
        int removed = 0;
        PendingPost p = head;
        PendingPost pre = null;
        while (p != null) {
            if (p.equals(pendingPost)) {
                if (pre != null) {
                    pre.next = p.next;
                } else {
                    head = p.next;
                }
                if (tail == p) {
                    tail = pre;
                }
                removed++;
            } else {
                pre = p;
            }
            p = p.next;
        }
        return removed;
    }
    synchronized PendingPost pollWithTimeout(int timeout) throws InterruptedException {
        // Waits only when the queue is empty, and may return null after a timeout or an early
        // wakeup; a timeout of 0 waits until notified.
        if (head == null) {
            wait(timeout);
        }
        return poll();
    }
}
