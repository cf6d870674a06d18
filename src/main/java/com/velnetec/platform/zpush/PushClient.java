package com.velnetec.platform.zpush;

import com.velnetec.platform.zpush.internal.listener.StatusListener;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 推送客户端接口
 */
public interface PushClient {


    /**
     * 设置状态监听
     */
    void setStatusListener(StatusListener listener);

    /**
     * 推送中间件消息传输通道
     */
    void setListener(PushTransport listener);


    /**
     * 设置标签
     */
    void setTags(Collection<String> tags);


    /**
     * 断开连接
     */
    void disconnect();

    /**
     * 发送检测消息，10 秒内无应答则超时
     */
    void sendCheck();

    /**
     * 发起连接
     */
    void connect();


    /**
     * 推送消息转发
     */
    public interface PushTransport {

        /**
         * 消息下发
         */
        int call(String messageId, Object... args);

        /**
         * 非阻塞消息下发
         */
        boolean tryCall(String messageId, Object... args);

        /**
         * 连接已建立
         */
        void onConnected(Object... args);

        /**
         * 发送指定类型消息
         */
        boolean send(String type, PushMarker marker, Object... args);

        /**
         * 消息转发
         */
        boolean dispatch(ArrayList<Object> requestArgs, String[] targetTopics);


        /**
         * Link events, with the socket's arguments or a reason: the registration failed, the link
         * closed, the link failed, the registration succeeded.
         */
        void onRegisterFailed(Object... args);

        void onDisconnected(Object... args);

        void onError(Object... args);

        void onRegistered(Object... args);

        /**
         * 传输通道名称
         */
        String getChannelName();
    }


    /**
     * Empty marker type. In this interface it appears only as the marker argument of send, so any
     * implementation can be passed.
     */
    public interface PushMarker {

    }
}
