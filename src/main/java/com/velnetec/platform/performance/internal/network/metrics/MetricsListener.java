/*
 * Outcome sink with read-only views: one of the request known before sending, and one of the
 * response holding the status, the bytes read and the millisecond start and end times.
 */
package com.velnetec.platform.performance.internal.network.metrics;

import java.io.IOException;

public interface MetricsListener {

  void recordSuccess(RequestInfo requestInfo, ResponseInfo responseInfo);
  void recordFailure(RequestInfo requestInfo, IOException e);


  interface RequestInfo {
    int getId();
    String getUrl();
    String getMethod();
    long getRequestSize();
    String getHost();
  }

  interface ResponseInfo {

    int getId();

    int getStatusCode();

    long getResponseSize();

    long getStartTime();

    long getEndTime();
  }
}
