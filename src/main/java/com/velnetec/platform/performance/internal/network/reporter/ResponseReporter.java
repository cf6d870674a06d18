/*
 * Implements Reporter by delaying the success report until the response body is done with.
 * buildResponse swaps in a body that counts the bytes read and calls recordSuccess on its first
 * close, or else when the garbage collector finalizes it. Failures go straight to recordFailure,
 * with a log line when DebugFlags is on. The record classes and the counting source and sink are
 * shared with the interceptor to measure bytes in each direction.
 */
package com.velnetec.platform.performance.internal.network.reporter;

import android.util.Log;

import com.velnetec.platform.performance.internal.network.PerformanceInterceptor;
import com.velnetec.platform.performance.internal.network.data.DebugFlags;
import com.velnetec.platform.performance.internal.network.metrics.MetricsListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

/**
 * 回调请求结果 （不论成功失败）
 */
public class ResponseReporter implements Reporter {
  private final MetricsListener listener;

  public ResponseReporter(MetricsListener listener) {
    this.listener = listener;
  }

  public static class RequestRecord implements MetricsListener.RequestInfo {
    final int id;
    final String url;
    final String method;
    final String host;
    /**
     * Bytes the wrapped request body wrote, 0 when there was no body.
     */
    long requestSize;

    public RequestRecord(int id, String url, String method, long size, String host) {
      this.id = id;
      this.url = url;
      this.method = method;
      this.host = host;
      requestSize = size;
    }

    @Override
    public int getId() {
      return id;
    }

    @Override
    public String getUrl() {
      return url;
    }

    @Override
    public String getMethod() {
      return method;
    }

    @Override
    public long getRequestSize() {
      return requestSize;
    }

    @Override
    public String getHost() {
      return host;
    }
  }

  public static class ResponseRecord implements MetricsListener.ResponseInfo {
    int id;
    int statusCode;
    /**
     * Left mutable because it is set only once the body has been read.
     */
    long responseSize;
    long startTime;
    long endTime;
    Response response;

    public ResponseRecord(int id, int status, long size, long st, long et, Response r) {
      this.id = id;
      statusCode = status;
      responseSize = size;
      startTime = st;
      endTime = et;
      response = r;
    }

    @Override
    public int getId() {
      return id;
    }

    @Override
    public int getStatusCode() {
      return statusCode;
    }

    @Override
    public long getResponseSize() {
      return responseSize;
    }

    @Override
    public long getStartTime() {
      return startTime;
    }

    @Override
    public long getEndTime() {
      return endTime;
    }
  }

  /**
   * Not static, so it reaches the outer reporter's listener.
   */
  class ReportingResponseBody extends ResponseBody {
    final ResponseBody delegate;
    final CountingSource countingSource;
    final BufferedSource bufferedSource;
    final RequestRecord requestRecord;
    final ResponseRecord responseRecord;
    final boolean bodyless;

    boolean closed;

    ReportingResponseBody(ResponseBody delegate, RequestRecord requestRecord, ResponseRecord responseRecord) {
      this.delegate = delegate;
      // Every read through source() passes this counter, so bytesRead reflects what the caller
      // consumed, not the declared length.
      this.countingSource = new CountingSource(delegate.source());
      this.bufferedSource = Okio.buffer(countingSource);
      this.requestRecord = requestRecord;
      this.responseRecord = responseRecord;
      // A response with no network response, such as one served from OkHttp's cache, keeps size 0,
      // since no bytes came over the wire.
      this.bodyless = responseRecord.response.networkResponse() == null;
    }

    @Override
    public MediaType contentType() {
      return delegate.contentType();
    }

    @Override
    public long contentLength() {
      return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
      return bufferedSource;
    }

    @Override
    public void close() {
      // Closing the response closes its body too; only the first close reports.
      if (closed) {
        return;
      }
      if (!bodyless) {
        // Example: if the caller reads 2048 bytes of a 5000-byte body and then closes it, 2048 is
        // reported.
        responseRecord.responseSize = countingSource.bytesRead;
      }
      listener.recordSuccess(requestRecord, responseRecord);
      // Set before the delegate closes, so any later close returns at the check above.
      closed = true;
      delegate.close();
    }

    @Override
    protected void finalize() throws Throwable {
      // Runs only when the collector finalizes an unclosed body, so this report can come long
      // after the request.
      if (!closed) {
        if (!bodyless) {
          responseRecord.responseSize = countingSource.bytesRead;
        }
        listener.recordSuccess(requestRecord, responseRecord);
      }
      super.finalize();
    }
  }

  public static final class CountingSource extends ForwardingSource {
    long bytesRead;

    CountingSource(Source delegate) {
      super(delegate);
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
      // An end-of-stream result of -1 is passed back but never added.
      long read = super.read(sink, byteCount);
      if (read > 0L) {
        bytesRead += read;
      }
      return read;
    }
  }

  public static final class CountingSink extends ForwardingSink {
    long bytesWritten;

    public CountingSink(Sink delegate) {
      super(delegate);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
      super.write(source, byteCount);
      // Counted only after the delegate write returns, so a write that throws adds nothing.
      bytesWritten += byteCount;
    }

    public long getBytesWritten() {
      return bytesWritten;
    }
  }

  @Override
  public Response buildResponse(int requestId, PerformanceInterceptor.Timing timing, RequestRecord requestRecord, ResponseRecord responseRecord) {
    ResponseBody body = responseRecord.response.body();
    // Only the body is replaced; the code, headers and other parts of the response carry over.
    return responseRecord.response.newBuilder().body(
            new ReportingResponseBody(body, requestRecord, responseRecord)).build();
  }


  @Override
  public void reportError(int requestId, PerformanceInterceptor.Timing timing, RequestRecord requestRecord, IOException e) {
    if (DebugFlags.enabled) {
      // String.valueOf turns a null message into the text "null".
      Log.d("Error response:", String.valueOf(e.getMessage()));
    }
    listener.recordFailure(requestRecord, e);
  }
}
