/*
 * Wraps one incoming push message from either of two channels in a common shape. The k constructor
 * keeps the default xiaomi channel name and copies four text fields. The byte-array constructor
 * switches to the huawei channel and decodes the payload as UTF-8.
 */
package com.velnetec.platform.zpush;

import android.os.Bundle;

import com.xiaomi.mipush.sdk.k;

/**
 * 推送消息数据封装
 */
public class PushMessage {
    /**
     * 消息通道名称
     */
    private String channel = "channel_xiaomi";
    /**
     * 消息
     */
    private String content;
    /**
     * 主题
     */
    private String title;
    /**
     * 详情
     */
    private String description;
    /**
     * 消息分类
     */
    private String category;
    /**
     * 消息拓展属性
     */
    private Bundle extras;

    private Object rawData = null;

    public PushMessage(k message) {
        // A null k leaves every field null except channel.
        if (message != null) {
            this.rawData = message;
            this.content = message.c();
            this.title = message.f();
            this.description = message.e();
            this.category = message.h();
        }

    }

    public PushMessage(byte[] msg, Bundle extras) {

        this.channel = "channel_huawei";
        // Any failure while decoding is swallowed, which leaves content and extras null; rawData
        // is set before the decode.
        try {
            this.rawData = msg;
            this.content = new String(msg, "UTF-8");
            this.extras = extras;
        } catch (Throwable ignored) {
        }

    }
}
