/*
 * Makes one HTTP GET per open call and reports back on the given looper. open enqueues the request
 * and keeps it in call. The OkHttp callback reads the body on OkHttp's thread, then posts
 * onPolled, which drops the result of any call that is no longer current. close cancels the
 * pending call so its result is ignored. setPollListener must come before open, since open and
 * onPolled use pollListener without a null check.
 */
package com.velnetec.platform.zpush.internal.poll;

import android.os.Handler;
import android.os.Looper;

import com.velnetec.platform.zpush.PushSession;
import com.velnetec.platform.zpush.internal.util.ErrorCode;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The short link: one http poll of url. The body goes to the session callback and the result to
 * the poll listener, both on the looper.
 */
public class PollingLink implements PushSession {

    private final Handler handler;
    private final Call.Factory callFactory;
    private final HttpUrl url;
    private PollListener pollListener;
    private SessionCallback callback;
    /**
     * The poll in flight, or null when none is pending.
     */
    private Call call;

    public PollingLink(Looper looper, Call.Factory callFactory, HttpUrl url) {
        this.handler = new Handler(looper);
        this.callFactory = callFactory;
        this.url = url;
    }

    @Override
    public void open() {
        if (url == null) {
            // A missing url is reported at once, with no request made.
            pollListener.onResult(ErrorCode.kEctLocalInvalid, 0);
            return;
        }
        final Call poll = callFactory.newCall(new Request.Builder().url(url).build());
        call = poll;
        poll.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPolled(poll, null);
                    }
                });
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                // string() blocks, so the body is read here rather than on the looper. A non-2xx
                // reply yields a null body and is reported like a network failure.
                final String body = response.isSuccessful() ? response.body().string() : null;
                // Closing releases the connection back to OkHttp's pool.
                response.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPolled(poll, body);
                    }
                });
            }
        });
    }

    /**
     * A poll that was closed meanwhile reports nothing.
     */
    private void onPolled(Call poll, String body) {
        // Example: open starts A, close runs, open starts B. When A's result arrives, call is B,
        // so A is dropped.
        if (call != poll) {
            return;
        }
        call = null;
        // The session callback is optional, but the poll listener is always told.
        if (body != null && callback != null) {
            callback.handle(body, null);
        }
        pollListener.onResult(body != null ? ErrorCode.kEctOK : ErrorCode.kEctSocket, 0);
    }

    @Override
    public void setPollListener(PollListener pollListener) {
        this.pollListener = pollListener;
    }

    @Override
    public void setCallback(SessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void close() {
        // Cancelling makes OkHttp call onFailure, which onPolled drops because call no longer
        // matches.
        if (call != null) {
            call.cancel();
            call = null;
        }
    }
}
