/*
 * Mutable holder that MetricsForwarder fills for one request; only the id is fixed, and failure
 * records leave response-side fields zero.
 */
package com.velnetec.platform.performance.internal.network.data;

/**
 * 网络请求一些信息的封装类
 */
public class RequestMetrics {
    public final int id;
    public String url;
    public String method;
    public String host;
    public long requestSize;
    public long responseSize;
    public int statusCode;
    public long startTime;
    public long endTime;

    public RequestMetrics(int id) {
        this.id = id;
    }
}
