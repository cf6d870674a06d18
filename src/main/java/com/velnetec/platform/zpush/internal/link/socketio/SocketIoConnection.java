/*
 * Implements the long link on a socket.io client restricted to websocket transport, with automatic
 * reconnection off so that failures are reported upward. Every socket event is reposted to a
 * Handler on the given looper, so state, the check-timeout flag and the handle queue change on
 * that thread only. connect registers handlers for connect, disconnect, errors, timeout and each
 * topic. The listener decides registration and message delivery, and outcomes reach the
 * StatusListener as ErrorCodes that drive the switch to a short link. resetConnection is the
 * shared teardown path for handlers, queued posts and state.
 */
package com.velnetec.platform.zpush.internal.link.socketio;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velnetec.platform.zpush.PushClient;
import com.velnetec.platform.zpush.internal.listener.StatusListener;
import com.velnetec.platform.zpush.internal.util.ConnectState;
import com.velnetec.platform.zpush.internal.util.ErrorCode;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.On;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import okhttp3.HttpUrl;
import okhttp3.WebSocket;

/**
 * socket.io
 */
public class SocketIoConnection implements PushClient {

    /**
     * Handles for every event registration of the current attempt. resetConnection destroys and
     * empties them, so each connect starts from none.
     */
    private final Queue<On.Handle> eventHandles = new LinkedList<On.Handle>();
    private final Socket socket;

    private PushTransport listener;
    private StatusListener statusListener;
    /**
     * DISCONNECT, then CONNECTING on connect(), then CONNECTED on "connect", then REGISTERED.
     * Socket events are reposted to the handler so this field is changed on one thread.
     */
    private ConnectState state = ConnectState.DISCONNECT;
    /**
     * Private copy of the topics; each one gets its own event handler at connect, so tags set
     * after connect take effect only on the next connect.
     */
    private Collection<String> topics = new ArrayList<String>();
    private Handler handler;
    /**
     * True while a check awaits its acknowledgement, which limits sendCheck to one outstanding
     * check.
     */
    private boolean timeoutPending = false;
    /**
     * Runs 10 s after an unanswered check. It reports kEctCheckTimeout, which LinkSwitcher treats
     * as a long-link failure and answers by moving to the short link.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            timeoutPending = false;
            listener.onError();
            statusListener.onStatus(ErrorCode.kEctCheckTimeout, 0);
        }
    };

    /**
     * Transport is restricted to "websocket" and secure is passed into the options. The URL
     * uses the https scheme with host and port, and path is given only through the options.
     */
    public SocketIoConnection(Looper looper, WebSocket.Factory socketFactory, String host, int port, String path, boolean secure) {
        final IO.Options opts = new IO.Options();
        opts.forceNew = false;
        // With reconnection off, a lost connection surfaces as disconnect or connect_error, and
        // the switcher decides what happens next.
        opts.reconnection = false;
        opts.transports = new String[]{"websocket"};
        opts.secure = secure;
        opts.timestampRequests = true;
        opts.webSocketFactory = socketFactory;
        opts.path = path;
        opts.port = port;

        URI url = new HttpUrl.Builder().scheme("https").host(host).port(port).build().uri();

        socket = IO.socket(url, opts);
        // Socket callbacks are reposted through this handler onto the given looper.
        handler = new Handler(looper);
    }

    @Override
    public void setTags(Collection<String> topics) {
        // Null clears the topics. Otherwise the given collection is copied in, so later changes to
        // the caller's collection are not seen.
        if (topics == null) {
            this.topics.clear();
        }
        else {
            this.topics.clear();
            this.topics.addAll(topics);
        }
    }

    @Override
    public void setListener(PushTransport listener) {
        this.listener = listener;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * 发起连接
     */
    @Override
    public void connect() {
        // Set before handlers are registered, so a connect event posted back finds CONNECTING and
        // is accepted.
        state = ConnectState.CONNECTING;
        // Handlers are added on every connect, and disconnect and errors remove them through
        // resetConnection, so they do not pile up across attempts.
        registerEventHandlers();
        socket.connect();
    }

    /**
     * WebSocket 客户端停止服务
     */
    @Override
    public void disconnect() {
        // Does nothing when already disconnected, and calls onDisconnected only if the link had
        // reached CONNECTED. resetConnection releases handlers and drops queued posts.
        if (state != ConnectState.DISCONNECT) {
            socket.disconnect();
            if (state.isAtLeast(ConnectState.CONNECTED)) {
                listener.onDisconnected("io client disconnect");
            }
            resetConnection();
        }
    }

    /**
     * 发送检测消息，10 秒内无应答则超时
     */
    @Override
    public void sendCheck() {
        // Only a connected or registered link can be checked, with one check outstanding at a
        // time; otherwise the call has no effect.
        if ((state != ConnectState.REGISTERED && state != ConnectState.CONNECTED) || timeoutPending) {
            return;
        }
        final String channel = listener.getChannelName();
        // Without a channel name from the listener, no check is sent and no timeout is armed.
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        timeoutPending = true;
        // The timeout is armed before the emit, so an acknowledgement arriving at once still finds
        // it to remove.
        this.handler.postDelayed(timeoutTask, 10000L);
        socket.emit(channel, new Ack() {
            @Override
            public void call(Object... args) {
                // The acknowledgement clears the flag and cancels the pending timeout, so the link
                // stays in use.
                timeoutPending = false;
                handler.removeCallbacks(timeoutTask);
            }
        });
    }

    private void registerEventHandlers() {
        eventHandles.add(On.on(socket, "connect", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A late connect after a disconnect or reset is ignored; only a pending
                        // attempt becomes CONNECTED.
                        if (state != ConnectState.CONNECTING) {
                            return;
                        }
                        state = ConnectState.CONNECTED;
                        onConnected(args);
                    }
                });
            }
        }));
        eventHandles.add(On.on(socket, "disconnect", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // DISCONNECT means this side already reset the connection, for example
                        // through disconnect(), so that case is not reported as kEctServerClose.
                        if (state == ConnectState.DISCONNECT) {
                            return;
                        }
                        listener.onDisconnected(args);
                        resetConnection();
                        statusListener.onStatus(ErrorCode.kEctServerClose, 0);
                    }
                });
            }
        }));
        eventHandles.add(On.on(socket, "connect_error", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state == ConnectState.DISCONNECT) {
                            return;
                        }
                        // Reset comes first, so posts still queued from this attempt are dropped
                        // before the switcher is told of the error.
                        resetConnection();
                        listener.onError(args);
                        statusListener.onStatus(ErrorCode.kEctSocket, 0);
                    }
                });
            }
        }));
        eventHandles.add(On.on(socket, "connect_timeout", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state == ConnectState.DISCONNECT) {
                            return;
                        }
                        resetConnection();
                        listener.onError(args);
                        statusListener.onStatus(ErrorCode.kEctCheckTimeout, 0);
                    }
                });
            }
        }));
        for (final String topic : topics) {
            Emitter.Listener eventHandler = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // While CONNECTED, a nonzero result marks a registration reply: 1
                            // means accepted and any other nonzero value means rejected. A result
                            // of 0 falls through to normal delivery.
                            if (state == ConnectState.CONNECTED) {
                                int result = listener.call(topic, args);
                                if (result != 0) {
                                    onRegisterResult(result == 1, args);
                                    return;
                                }
                            }
                            if (state == ConnectState.DISCONNECT) {
                                return;
                            }

                            // tryCall true asks for the short link. Otherwise send delivers the
                            // message and OK keeps the long link, while a failed send reports
                            // kEctLocalInvalid, on which the switcher stops.
                            if (listener.tryCall(topic, args)) {
                                statusListener.onStatus(ErrorCode.kEctSwitchShortLink, 0);
                            }
                            else if (listener.send(topic, new PushMarker() {}, args)) {
                                statusListener.onStatus(ErrorCode.kEctOK, 0);
                            }
                            else {
                                statusListener.onStatus(ErrorCode.kEctLocalInvalid, 0);
                            }
                        }
                    });

                }
            };
            eventHandles.add(On.on(socket, topic, eventHandler));
        }
    }


    /**
     * Success moves to REGISTERED, where sendCheck stays allowed. Failure reports
     * kEctRegisterFail, on which the switcher stops everything.
     */
    private void onRegisterResult(boolean success, Object... args) {
        if (success) {
            state = ConnectState.REGISTERED;
            listener.onRegistered(args);
        }
        else {
            listener.onRegisterFailed(args);
            statusListener.onStatus(ErrorCode.kEctRegisterFail, 0);
        }
    }

    /**
     * socket.io连接通知，作应答
     */
    private void onConnected(final Object... args) {
        //notify connected
        listener.onConnected(args);

        ArrayList<Object> payload = new ArrayList<>();
        String[] topicRef = new String[1];

        // dispatch fills payload and topicRef[0] when a registration message must be sent, and the
        // reply then comes back through a topic handler. When it returns false, the link counts as
        // registered at once.
        if (listener.dispatch(payload, topicRef)) {
            //dispatch payload
            socket.emit(topicRef[0], payload.toArray());
        }
        else {
            state = ConnectState.REGISTERED;
            listener.onRegistered();
        }

    }

    /**
     * Releases every handler and removes all queued posts, including the check timeout, so nothing
     * from this connection runs after it is reset; a check awaiting its reply is given up.
     */
    private void resetConnection() {
        for (; ; ) {
            On.Handle pending = eventHandles.poll();
            if (pending == null) {
                break;
            }
            pending.destroy();
        }
        // This handler was created for this connection alone, so clearing it with null affects
        // nothing else.
        this.handler.removeCallbacksAndMessages(null);
        timeoutPending = false;
        state = ConnectState.DISCONNECT;
    }

}
