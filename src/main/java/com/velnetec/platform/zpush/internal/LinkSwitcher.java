package com.velnetec.platform.zpush.internal;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.zpush.PushSession;
import com.velnetec.platform.zpush.internal.listener.StatusListener;
import com.velnetec.platform.zpush.internal.poll.PollListener;
import com.velnetec.platform.zpush.internal.util.AppContext;
import com.velnetec.platform.zpush.internal.util.BackoffPolicy;
import com.velnetec.platform.zpush.internal.util.DelayedTask;
import com.velnetec.platform.zpush.internal.util.ErrorCode;
import com.velnetec.platform.zpush.internal.util.NetworkUtils;

/**
 * 用于管理长短连接切换
 */
public class LinkSwitcher {

    /**
     * State machine: IDLE, then LONG_LINK on start(), then PENDING while a switch waits on the
     * backoff delay, then SHORT_LINK or LONG_LINK. Transitions are meant to run on the client's
     * handler thread.
     */
    private final BackoffPolicy backoff = new BackoffPolicy();
    private final PushClient client;
    private com.velnetec.platform.zpush.PushClient link;
    private DelayedTask timer;
    private PushSession httpLink;
    private LinkState state = LinkState.IDLE;

    /**
     * Both callbacks post to the handler so state and timer are read on the worker thread. Backoff
     * is reset, and a pending switch is moved to run in 500 ms instead of waiting out the backoff.
     * timer is set in the same handler task that sets PENDING, so it is never null here.
     */
    private NetworkUtils networkListener = new NetworkUtils() {

        @Override
        public void onNetworkConnected() {
            ZLog.log("ZPush", "onNetworkChange");
            client.getHandler().post(new Runnable() {
                public void run() {
                    backoff.reset();
                    boolean pending = state == LinkState.PENDING;
                    if (pending) {
                        timer.cancel();
                        timer.schedule(500);
                    }
                }
            });
        }

        @Override
        public void onNetworkDisconnected() {
            client.getHandler().post(new Runnable() {
                public void run() {
                    backoff.reset();
                    // link.sendCheck(): if no reply arrives within 10 s, the link reports a timeout
                    // and the switcher moves to the short link.
                    boolean isLongLink = state == LinkState.LONG_LINK;
                    if (isLongLink) {
                        link.sendCheck();
                    }

                    boolean pending = state == LinkState.PENDING;
                    if (pending) {
                        timer.cancel();
                        timer.schedule(500);
                    }
                }
            });
        }

    };

    LinkSwitcher(PushClient client) {
        this.client = client;
        resetLink();
    }

    /**
     * 启动连接
     */
    public void start() {
        //如果连接状态已启动，则直接退出
        if (state != LinkState.IDLE) {
            return;
        }
        // Only valid from IDLE; a second start() is ignored. The receiver listens for screen-on
        // and connectivity changes.
        state = LinkState.LONG_LINK;
        link.connect();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        AppContext.getContext().registerReceiver(networkListener, filter);
    }

    /**
     * 连接停止
     */
    public void stop() {
        //如果当前状态已退出
        if (state == LinkState.IDLE) {
            // Repeat calls are no-ops. link.disconnect() tears down the long link. resetLink then
            // builds fresh link objects, so a later start() does not reuse released ones.
            return;
        }

        //取消定时任务
        if (timer != null) {
            timer.cancel();
        }

        link.disconnect();
        httpLink.close();
        resetLink();
        backoff.reset();
        state = LinkState.IDLE;
        networkListener.unregister(AppContext.getContext());
    }

    /**
     * toShortLink true means switch to the short link, false means switch to the long link. success
     * is passed to the backoff as the outcome of the side being left. Without network the timer is
     * built but not scheduled; the network-connected callback schedules it in 500 ms.
     */
    private void switchLink(boolean toShortLink, boolean success) {
        boolean connected = NetworkUtils.isConnected(AppContext.getContext());
        state = LinkState.PENDING;

        backoff.record(toShortLink, success);
        ZLog.log("ZPush", "switchLink from " + toShortLink + " ,success: " + success + " isConnect: " + connected + " ,backoff:" + backoff.getDelay());
        //为短链
        if (toShortLink) {
            //先关闭长连接
            link.disconnect();
            //重建长连接对象
            setupLink();

            timer = new DelayedTask(new Runnable() {
                public void run() {
                    state = LinkState.SHORT_LINK;
                    httpLink.open();
                }
            }, client.getLooper());

            //如果有网络，则尝试启动连接
            if (connected) {
                timer.schedule((int) backoff.getDelay());
            }
        }
        else {
            //先关闭短连接, 再启动长连接
            httpLink.close();
            setupHttpLink();

            timer = new DelayedTask(new Runnable() {
                public void run() {
                    state = LinkState.LONG_LINK;
                    link.connect();
                }
            }, client.getLooper());

            //如果有网络，开启长连接
            if (connected) {
                timer.schedule((int) backoff.getDelay());
            }
        }

    }

    /**
     * 重置长短连接
     */
    private void resetLink() {
        setupHttpLink();
        setupLink();
    }

    /**
     * Invalid local state and failed registration stop everything. An explicit short-link request
     * switches with success true. Any other non-OK status switches with success false, and OK is
     * ignored.
     */
    private void setupLink() {
        link = client.createLink();
        link.setTags(client.getTopics());
        link.setListener(client.getListener());
        link.setStatusListener(new StatusListener() {
            @Override
            public void onStatus(ErrorCode status, int code) {
                if (status == ErrorCode.kEctLocalInvalid) {
                    stop();
                }
                else if (status == ErrorCode.kEctRegisterFail) {
                    stop();
                }
                else if (status == ErrorCode.kEctSwitchShortLink) {
                    switchLink(true, true);
                }
                else if (status != ErrorCode.kEctOK) {
                    switchLink(true, false);
                }
            }
        });
    }

    //重置短连接
    private void setupHttpLink() {
        httpLink = client.createHttpLink();
        httpLink.setCallback(client.getSessionCallback());
        // A successful poll returns to the long link with success true, a failed one with success
        // false. Invalid local state stops everything.
        httpLink.setPollListener(new PollListener() {
            @Override
            public void onResult(ErrorCode status, int code) {
                if (status == ErrorCode.kEctLocalInvalid) {
                    stop();
                }
                else if (status == ErrorCode.kEctOK) {
                    switchLink(false, true);
                }
                else {
                    switchLink(false, false);
                }
            }
        });
    }

    private enum LinkState {

        /**
         * 初始状态
         */
        IDLE,

        /**
         * 短连接
         */
        SHORT_LINK,

        /**
         * 长连接
         */
        LONG_LINK,

        /**
         * 进行连接切换中
         */
        PENDING;
    }
}
