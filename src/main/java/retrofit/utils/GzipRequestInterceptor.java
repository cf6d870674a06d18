/*
 * OkHttp interceptor that gzip-compresses outgoing request bodies while they are written and marks
 * them with a Content-Encoding: gzip header. Requests without a body, or that already carry any
 * Content-Encoding, pass through unchanged, which also keeps a body from being compressed twice.
 */
package retrofit.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        if (originalRequest.body() == null
                || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        }

        Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), gzip(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }

    private RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The original body writes through a buffered GzipSink into the network sink; the
                // close writes the gzip trailer, and without it the compressed stream would be
                // incomplete.
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                gzipSink.close();
            }

            @Override
            public long contentLength() {
                // Returns -1 because the compressed size is only known after writing, so no length
                // is declared up front.
                return -1;
            }
        };
    }

}
