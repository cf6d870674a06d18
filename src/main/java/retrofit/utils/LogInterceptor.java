package retrofit.utils;

import a.c;

import java.io.IOException;
import java.net.Proxy;
import java.util.Locale;

import okhttp3.aa;
import okhttp3.ab;
import okhttp3.ac;
import okhttp3.ad;
import okhttp3.internal.c.i;
import okhttp3.t;
import okhttp3.u;

public class LogInterceptor implements t {

    private static final String HTML_TYPE = "text/html; charset=utf-8";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String FORM_TYPE = "application/x-www-form-urlencoded";

    @Override
    public ac intercept(a_2 chain) throws IOException {
        aa request = chain.a();

        // Timing starts before the request is logged, so the reported duration includes that
        // logging.
        long t1 = System.nanoTime();
        RetrofitUtils.log(i.a(request, Proxy.Type.DIRECT));

        if (request.c().size() != 0) {
            RetrofitUtils.log(request.c().toString());
        }


        ab requestBody;
        // Reading the body into the buffer consumes it, so the request is rebuilt with the
        // captured text and the same type.
        if (((requestBody = request.d()) != null) && shouldLog(requestBody.contentType())) {
            c buffer = new c();
            requestBody.writeTo(buffer);
            String str = buffer.r();
            RetrofitUtils.log(JSONTool.stringToJSON(str));
            request = request.e().method(request.b(), ab.create(requestBody.contentType(), str)).build();

        }

        ac response = chain.a(request);
        long t2 = System.nanoTime();
        RetrofitUtils.log(String.format(Locale.getDefault(), "Received response for %s in %.1fms",
                response.a().a(), (t2 - t1) / 1e6d));
        RetrofitUtils.log(String.format(Locale.US, "%s %d %s", response.b(), response.c(), response.e()));

        if (response.g().size() != 0) {
            RetrofitUtils.log(response.g().toString());
        }

        ad responseBody;
        if (((responseBody = response.h()) != null) && shouldLog(responseBody.contentType())) {
            // Reading the string consumes the response stream, so a new body with the same text
            // and type is returned in its place.
            String str = responseBody.string();
            RetrofitUtils.log(JSONTool.stringToJSON(str));
            return response.i().body(ad.create(responseBody.contentType(), str)).build();
        }

        return response;
    }

    private boolean shouldLog(u mediaType) {
        if (mediaType == null) {
            return false;
        }
        // Matching is exact after lowercasing; a different charset, or added parameters, means the
        // body is not logged.
        String str = mediaType.toString().toLowerCase();
        return JSON_TYPE.equals(str) || HTML_TYPE.equals(str) || FORM_TYPE.equals(str);
    }

}
