/*
 * Measures every OkHttp call that passes through the chain. Each call gets an increasing id. A
 * non-null request body is wrapped so that the bytes it writes are counted into a thread-local,
 * and the call to proceed is timed in wall-clock milliseconds. On an IOException the Reporter gets
 * the failure before the exception is rethrown. On success the Reporter builds the response the
 * caller finally receives, which lets it measure the body later. A Reporter must be set on the
 * Builder before build.
 */
package com.velnetec.platform.performance.internal.network;

import com.velnetec.platform.performance.internal.network.reporter.Reporter;
import com.velnetec.platform.performance.internal.network.reporter.ResponseReporter.CountingSink;
import com.velnetec.platform.performance.internal.network.reporter.ResponseReporter.RequestRecord;
import com.velnetec.platform.performance.internal.network.reporter.ResponseReporter.ResponseRecord;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 监测网络请求的性能
 */
public class PerformanceInterceptor implements Interceptor {

  /**
   * Gets both failure reports and successful responses; the constructor refuses a null one.
   */
  private final Reporter reporter;

  /**
   * Starts at 1; getAndIncrement gives each intercept call its own id even when calls run
   * concurrently.
   */
  private final AtomicInteger requestCounter = new AtomicInteger(1);

  /**
   * Byte count of the request body written on this thread, read back once proceed returns or
   * throws.
   */
  private final ThreadLocal<Long> requestBytes = new ThreadLocal<>();

  /**
   * Throws IllegalStateException when setReporter was never called or was given null.
   */
  PerformanceInterceptor(Builder builder) {
    if (builder.reporter == null) {
      throw new IllegalStateException();
    }
    this.reporter = builder.reporter;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    int requestId = requestCounter.getAndIncrement();
    Request request = chain.request();//具体哪个请求？ 增加id标记本次请求

    final RequestBody body = request.body();
    // Reset on every call so a request with no body reports 0 rather than a previous call's count
    // left on a reused thread.
    requestBytes.set(0L);
    //增加一个带统计的临时请求体， 在请求体发送之前，获取发送数据的大小，发送完后，会回调本次请求的大小并记录。
    if (body != null) {
      RequestBody wrappedRequestBody = new RequestBody() {
        @Override
        public long contentLength() throws IOException {
          return body.contentLength();
        }

        @Override
        public MediaType contentType() {
          return body.contentType();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
          CountingSink countingSink = new CountingSink(sink);
          try {
            // Buffering over the counting sink routes every body write through it; the flush
            // pushes the last buffered bytes through before the count is read.
            BufferedSink realSink = Okio.buffer(countingSink);
            body.writeTo(realSink);
            realSink.flush();
          } finally {
            // Runs in finally so a body that fails partway still records the bytes written so far.
            requestBytes.set(countingSink.getBytesWritten());
          }
        }
      };
      // Only the body is replaced; the method, URL and headers are kept.
      request = request.newBuilder().method(request.method(), wrappedRequestBody).build();
    }
    final Timing timing = new Timing();
    final Response response;
    try {
      timing.startTime = System.currentTimeMillis();
      response = chain.proceed(request);//发起网络请求
      // endTime marks when proceed returns; body bytes read after this point are counted by the
      // reporter but fall outside this span.
      timing.endTime = System.currentTimeMillis();// 网络请求已结束，获取到请求结果。
    } catch (IOException e) {
      // The failure record takes the host from the request's HOST header, while the success record
      // below takes it from the URL.
      RequestRecord requestRecord = new RequestRecord(requestId,
              request.url().toString(), request.method(), requestBytes.get(), request.header("HOST"));
      reporter.reportError(requestId, timing, requestRecord, e);
      // Rethrown unchanged so the caller still sees the failure.
      throw e;
    }
    RequestRecord requestRecord = new RequestRecord(requestId,
            request.url().toString(),
            request.method(),
            requestBytes.get(),
            request.url().host());
    // Response size starts at 0; the reporter's wrapped body fills it in from the bytes actually
    // read.
    ResponseRecord responseRecord = new ResponseRecord(requestId, response.code(), 0, timing.startTime, timing.endTime, response);
    // The caller gets the response the reporter rebuilt, not the one proceed returned.
    return reporter.buildResponse(requestId, timing, requestRecord, responseRecord);
  }

  /**
   * Wall-clock milliseconds; endTime stays 0 when proceed throws.
   */
  public static class Timing {
    long startTime;
    long endTime;
  }

  public static class Builder {

    Reporter reporter;

    public Builder setReporter(Reporter reporter) {
      this.reporter = reporter;
      return this;
    }

    public PerformanceInterceptor build() {
      return new PerformanceInterceptor(this);
    }
  }
}
