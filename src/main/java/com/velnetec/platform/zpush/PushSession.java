/*
 * Defines a push connection lifecycle: set a poll listener and a SessionCallback, call open, and
 * later call close. The callback handles each event name with its options and supplies an okhttp
 * Request.
 */
package com.velnetec.platform.zpush;

import com.velnetec.platform.zpush.internal.poll.PollListener;

import okhttp3.Request;

/**
 * 推送中间件连接接口
 */
public interface PushSession {

    /**
     * 启动connection
     */
    void open();

    /**
     * 设置轮询监听
     */
    void setPollListener(PollListener pollListener);


    /**
     * connection 回调
     */
    void setCallback(SessionCallback callback);

    /**
     * 停止connection
     */
    void close();

    /**
     * push轮询callback
     */
    interface SessionCallback {

        /**
         * 处理推送消息
         */
        boolean handle(String event, SessionOption args);

        Request getRequest();
    }


    /**
     * 中间层 option
     */
    interface SessionOption {

    }
}
