package com.velnetec.platform.zpush;

/**
 * 推送中间件消息事件接口
 */
public interface PushEventListener {


    /**
     * 推送消息下发
     */
    boolean handleMessage(PushMessage pushMessage);

    /**
     * 推送消息上报
     */
    void onEvent(ZPushEvent event);

}
