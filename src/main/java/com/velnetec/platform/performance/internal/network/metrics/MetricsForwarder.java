/*
 * Converts the reporter's RequestInfo and ResponseInfo views into a RequestMetrics and passes it
 * to one IoListener. A null record makes either method return without forwarding anything. On
 * failure only request-side fields are copied, so the response size, status and times stay zero.
 */
package com.velnetec.platform.performance.internal.network.metrics;

import com.velnetec.platform.performance.internal.network.data.RequestMetrics;
import com.velnetec.platform.performance.internal.network.listener.IoListener;

import java.io.IOException;

/**
 * 接收请求回调，并构造RequestMetrics对象 ， 回调给自客户端
 */
public class MetricsForwarder implements MetricsListener {
    private IoListener listener;

    public MetricsForwarder(IoListener listener) {
        this.listener = listener;
    }

    @Override
    public void recordSuccess(RequestInfo requestInfo, ResponseInfo responseInfo) {
        if (requestInfo == null || responseInfo == null) {
            return;
        }
        // The id comes from the response side; records built by PerformanceInterceptor carry the
        // same id on both sides.
        int id = responseInfo.getId();
        RequestMetrics metrics = new RequestMetrics(id);
        metrics.requestSize = requestInfo.getRequestSize();
        metrics.url = requestInfo.getUrl();
        metrics.method = requestInfo.getMethod();
        metrics.host = requestInfo.getHost();
        // Filled in by the reporter from the bytes the caller read from the body, not from any
        // declared length.
        metrics.responseSize = responseInfo.getResponseSize();
        metrics.statusCode = responseInfo.getStatusCode();
        metrics.startTime = responseInfo.getStartTime();
        metrics.endTime = responseInfo.getEndTime();
        listener.onSuccess(metrics);
    }

    @Override
    public void recordFailure(RequestInfo requestInfo, IOException e) {
        if (requestInfo == null) {
            return;
        }
        // With no response, the id comes from the request record instead.
        int id = requestInfo.getId();
        RequestMetrics metrics = new RequestMetrics(id);
        metrics.url = requestInfo.getUrl();
        metrics.method = requestInfo.getMethod();
        metrics.host = requestInfo.getHost();
        metrics.requestSize = requestInfo.getRequestSize();
        listener.onFailure(metrics, e);
    }
}
