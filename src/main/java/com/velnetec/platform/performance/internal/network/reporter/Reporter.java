/*
 * Receives each request from PerformanceInterceptor: buildResponse returns the response handed to
 * the caller, and reportError gets the failure before the interceptor rethrows it.
 */
package com.velnetec.platform.performance.internal.network.reporter;

import com.velnetec.platform.performance.internal.network.PerformanceInterceptor;

import java.io.IOException;

import okhttp3.Response;

public interface Reporter {
  Response buildResponse(int requestId, PerformanceInterceptor.Timing timing, ResponseReporter.RequestRecord requestRecord, ResponseReporter.ResponseRecord responseRecord);

  void reportError(int requestId, PerformanceInterceptor.Timing timing, ResponseReporter.RequestRecord requestRecord, IOException e);
}
