package retrofit.utils;

import a.d;
import a.k;
import a.n;

import java.io.IOException;

import okhttp3.aa;
import okhttp3.ab;
import okhttp3.ac;
import okhttp3.t;
import okhttp3.u;

public class GzipRequestInterceptor implements t {

    @Override
    public ac intercept(a_2 chain) throws IOException {
        aa originalRequest = chain.a();
        // Requests without a body, or already carrying a Content-Encoding header, pass through
        // unchanged, so nothing is encoded twice.
        if (originalRequest.d() == null
                || originalRequest.a("Content-Encoding") != null) {
            return chain.a(originalRequest);
        }

        aa compressedRequest = originalRequest.e()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.b(), gzip(originalRequest.d()))
                .build();
        return chain.a(compressedRequest);
    }

    private ab gzip(final ab body) {
        return new ab() {
            @Override
            public u contentType() {
                return body.contentType();
            }

            @Override
            public void writeTo(d sink) throws IOException {
                d gzipSink = n.a(new k(sink));
                body.writeTo(gzipSink);
                gzipSink.close();
            }

            @Override
            public long contentLength() {
                // The compressed size is unknown until the body is written, so -1 is returned and
                // the length is left unset.
                return -1;
            }
        };
    }

}
