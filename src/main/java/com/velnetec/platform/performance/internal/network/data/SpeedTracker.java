/*
 * Keeps the five most recent request records and estimates download speed as a byte-weighted
 * average of each record's bytes per millisecond. Both add and the recalculation it triggers run
 * under the tracker's lock, and the result is published in the public averageSpeed field.
 */
package com.velnetec.platform.performance.internal.network.data;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 追踪历史网络请求信息，预估网络下载速度
 */
public final class SpeedTracker {
    /**
     * Highest single-record speed since creation; evicting records never lowers it.
     */
    private double maxSpeed = 0;
    /**
     * Sum of responseSize over the queued records only, kept in step on every offer and poll.
     */
    private double totalBytes = 0;
    public double averageSpeed = 0;
    private Queue<RequestMetrics> records = new LinkedList<>();

    public synchronized void add(RequestMetrics metrics) {
        if (metrics != null) {
            //计算此次平均速度
            double speed = (metrics.endTime > metrics.startTime) ? (double) metrics.responseSize / (metrics.endTime - metrics.startTime) : 0;
            if (speed > maxSpeed) {
                maxSpeed = speed;
            }
            records.offer(metrics);
            totalBytes += metrics.responseSize;
            // With five queued, the sixth add evicts the oldest and subtracts its bytes, so
            // totalBytes again covers exactly five.
            if (records.size() > 5) {
                RequestMetrics m = records.poll();//只用最近5次的数据
                totalBytes -= m.responseSize;
            }
            updateAverage();
        }
    }

    /**
     * 基于前几次的结果，猜测当前的网络速度
     */
    private void updateAverage() {
        // Rebuilt from scratch on each add, over whatever the queue now holds.
        double averageSpeed = 0;
        for (RequestMetrics metrics : records) {
            double speed = (metrics.endTime > metrics.startTime) ? (double) metrics.responseSize / (metrics.endTime - metrics.startTime) : 0;
            // Each speed is weighted by its share of bytes: 1000 B at 10 and 3000 B at 2 give
            // 10×0.25 + 2×0.75 = 4.
            // Records of no bytes all together weigh nothing.
            averageSpeed += totalBytes > 0 ? speed * (metrics.responseSize / totalBytes) : 0;
        }
        this.averageSpeed = averageSpeed;
    }
}
