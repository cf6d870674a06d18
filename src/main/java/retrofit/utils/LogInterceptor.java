/*
 * Logs each HTTP exchange through RetrofitUtils.log: the request line and headers, a formatted
 * request body, the elapsed time, the status line, headers and a formatted response body. Bodies
 * are logged only for three exact content types. Because reading a body consumes it, the
 * interceptor rebuilds the request or response from the text it read so the rest of the chain
 * still gets the content.
 */
package retrofit.utils;

import java.io.IOException;
import java.net.Proxy;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.RequestLine;
import okio.Buffer;

public class LogInterceptor implements Interceptor {

    /**
     * These are matched exactly against the lowercased media type, so "application/json" without
     * charset=utf-8, or a form type with a charset parameter, is not logged.
     */
    private static final String HTML_TYPE = "text/html; charset=utf-8";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String FORM_TYPE = "application/x-www-form-urlencoded";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // The timer starts before the request is logged, so the reported time includes that
        // logging and the whole downstream chain.
        long t1 = System.nanoTime();
        RetrofitUtils.log(RequestLine.get(request, Proxy.Type.DIRECT));

        if (request.headers().size() != 0) {
            RetrofitUtils.log(request.headers().toString());
        }


        RequestBody requestBody;
        if (((requestBody = request.body()) != null) && shouldLog(requestBody.contentType())) {
            Buffer buffer = new Buffer();
            // The body is read into memory as UTF-8 text, and the request is then rebuilt with a
            // body made from that string, so what is sent matches what was logged.
            requestBody.writeTo(buffer);
            String str = buffer.readUtf8();
            RetrofitUtils.log(JSONTool.stringToJSON(str));
            request = request.newBuilder().method(request.method(), RequestBody.create(requestBody.contentType(), str)).build();

        }

        Response response = chain.proceed(request);
        long t2 = System.nanoTime();
        // Nanoseconds divided by 1e6 give milliseconds with one decimal, e.g. 12345678 ns prints
        // as "12.3ms".
        RetrofitUtils.log(String.format(Locale.getDefault(), "Received response for %s in %.1fms",
                response.request().url(), (t2 - t1) / 1e6d));
        RetrofitUtils.log(String.format(Locale.US, "%s %d %s", response.protocol(), response.code(), response.message()));

        if (response.headers().size() != 0) {
            RetrofitUtils.log(response.headers().toString());
        }

        ResponseBody responseBody;
        if (((responseBody = response.body()) != null) && shouldLog(responseBody.contentType())) {
            // string() reads the whole response body into memory, so a new body is built from the
            // same text for the caller.
            String str = responseBody.string();
            RetrofitUtils.log(JSONTool.stringToJSON(str));
            return response.newBuilder().body(ResponseBody.create(responseBody.contentType(), str)).build();
        }

        return response;
    }

    private boolean shouldLog(MediaType mediaType) {
        if (mediaType == null) {
            return false;
        }
        String str = mediaType.toString().toLowerCase();
        return JSON_TYPE.equals(str) || HTML_TYPE.equals(str) || FORM_TYPE.equals(str);
    }

}
