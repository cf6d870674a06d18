/*
 * Builds the push client that owns one lazily started worker thread and the LinkSwitcher that
 * moves between a long link and a short link. LinkSwitcher calls back into createLink and
 * createHttpLink. Both bind the new link to getLooper(), so link events, switcher state changes
 * and start/stop all run on that one thread. The transport mode picks the pair: SocketIO_Suite
 * gives a socket.io connection plus an HTTP polling link, and WebSocket_Only gives a plain socket
 * transport plus a NoopLink. After shutdown, the next getHandler call starts a fresh thread.
 */
package com.velnetec.platform.zpush.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnetec.platform.zpush.PushSession;
import com.velnetec.platform.zpush.ZPush;
import com.velnetec.platform.zpush.internal.link.socketio.SocketIoConnection;
import com.velnetec.platform.zpush.internal.socket.SocketTransport;
import com.velnetec.platform.zpush.internal.poll.NoopLink;
import com.velnetec.platform.zpush.internal.poll.PollingLink;
import com.velnetec.platform.zpush.internal.util.AppContext;
import com.velnetec.platform.zpush.internal.util.PostTask;

import java.util.Collection;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.WebSocket;

public class PushClient {

    private final ZPush.TransportType mode;
    private final String host;
    private final String path;
    private final int port;

    private final HttpUrl url;

    private final Call.Factory callFactory;
    private final WebSocket.Factory socketFactory;

    private final Collection<String> topics;
    private final PushSession.SessionCallback sessionCallback;
    private final com.velnetec.platform.zpush.PushClient.PushTransport listener;

    private final boolean secure;
    private LinkSwitcher linkSwitcher;

    private Handler handler;

    PushClient(Builder builder) {
        mode = builder.mode;
        host = builder.host;
        port = builder.port;
        path = builder.path;
        url = builder.url;
        callFactory = builder.callFactory;
        socketFactory = builder.socketFactory;
        topics = builder.topics;
        listener = builder.listener;
        sessionCallback = builder.sessionCallback;
        secure = builder.secure;
        // The switcher builds its first links here, which calls getLooper, so constructing a
        // PushClient already starts the worker thread.
        linkSwitcher = new LinkSwitcher(this);
    }


    public void start() {

        // Posting keeps the switcher's start on the worker thread, the same thread its link
        // callbacks run on, whichever thread calls start.
        getHandler().post(new Runnable() {
            public void run() {
                linkSwitcher.start();
            }
        });

    }

    public void stop() {
        Runnable task = new Runnable() {
            public void run() {
                shutdown();
            }
        };
        // On the worker looper already, so shutdown runs inline. From any other thread it is
        // queued, so shutdown still happens on the worker thread. getLooper creates the thread if
        // none exists yet.
        if (Looper.myLooper() == getLooper()) {
            task.run();
        } else {
            new PostTask(task).postDelayed(getHandler(), 0);
        }
    }

    /**
     * Links are stopped before the looper quits, so their teardown still runs on a live looper.
     * The handler is cleared first, so the links that stop() builds again bind to a fresh thread,
     * which start() then uses.
     */
    private void shutdown() {
        // Taken before the handler is cleared, because calling getLooper after that would start a
        // new thread and quit that one instead.
        Looper looper = getLooper();
        // Same lock as getHandler and getLooper, so callers on other threads see the cleared
        // field.
        synchronized (this) {
            handler = null;
        }
        linkSwitcher.stop();
        // Quitting discards any messages still queued on the old thread, including those posted by
        // the teardown just above.
        looper.quit();
    }

    /**
     * 创建长连接实例
     */
    com.velnetec.platform.zpush.PushClient createLink() {
        // Only two modes are handled; any other value raises an AssertionError. A null
        // socketFactory falls back to the AppContext default.
        if (mode == ZPush.TransportType.SocketIO_Suite) {
            WebSocket.Factory socketFactory = this.socketFactory == null ? AppContext.defaultClient() : this.socketFactory;
            // The link is bound to the worker looper, so its socket events are handled on the same
            // thread as the switcher.
            SocketIoConnection link = new SocketIoConnection(getLooper(), socketFactory, host, port, path, secure);
            link.setTags(topics);
            return link;
        }
        else if (mode == ZPush.TransportType.WebSocket_Only) {
            WebSocket.Factory socketFactory = this.socketFactory == null ? AppContext.defaultClient() : this.socketFactory;
            SocketTransport link = new SocketTransport(getLooper(), socketFactory, host, port, path, secure);
            link.setTags(topics);
            return link;
        }
        else {
            throw new AssertionError();
        }
    }

    /**
     * 创建短连接对象
     */
    PushSession createHttpLink() {
        if (mode == ZPush.TransportType.SocketIO_Suite) {
            Call.Factory callFactory = this.callFactory != null ? this.callFactory : AppContext.defaultClient();
            // Polling uses the builder's url rather than host, port and path.
            return new PollingLink(getLooper(), callFactory, url);
        }
        else if (mode == ZPush.TransportType.WebSocket_Only) {
            return new NoopLink();
        }
        else {
            throw new AssertionError();
        }
    }

    com.velnetec.platform.zpush.PushClient.PushTransport getListener() {
        return listener;
    }

    PushSession.SessionCallback getSessionCallback() {
        return sessionCallback;
    }

    synchronized Looper getLooper() {
        // Goes through getHandler, so asking for the looper also starts the worker thread when
        // none is running.
        return getHandler().getLooper();
    }

    synchronized Handler getHandler() {
        // A null handler means either no thread yet or a finished shutdown. A new HandlerThread
        // named ZPush is then started and its looper used, and synchronization makes concurrent
        // first calls share one thread.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("ZPush");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    Collection<String> getTopics() {
        return topics;
    }

    /**
     * Defaults are SocketIO mode, secure on, and the AppContext call factory and socket
     * factory. url, topics and sessionCallback have no setter here, so they stay null.
     */
    public static class Builder {

        private ZPush.TransportType mode = ZPush.TransportType.SocketIO_Suite;
        private String host;
        private String path;
        private int port;

        private com.velnetec.platform.zpush.PushClient.PushTransport listener;
        private PushSession.SessionCallback sessionCallback;

        private HttpUrl url;
        /**
         * Both factories default to the same AppContext client, read once when the Builder is
         * created, and no setter here replaces them.
         */
        private Call.Factory callFactory = AppContext.defaultClient();
        private WebSocket.Factory socketFactory = AppContext.defaultClient();
        private Collection<String> topics;
        private boolean secure = true;

        public Builder setMode(ZPush.TransportType mode) {
            this.mode = mode;
            return this;
        }

        public Builder setSecure(boolean flag) {
            this.secure = flag;
            return this;
        }

        public Builder setListener(com.velnetec.platform.zpush.PushClient.PushTransport listener) {
            this.listener = listener;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public PushClient build() {
            return new PushClient(this);
        }
    }

}
