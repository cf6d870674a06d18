/*
 * Turns push events from the xiaomi and huawei channels into one object with a channel name, an
 * integer event type and whichever result fields apply. Each constructor handles one source shape:
 * a k, a j with a type the caller chooses, a j whose command string picks the type, a huawei
 * notification event, a huawei token, or a numeric huawei event. Fields a constructor does not set
 * keep Java defaults, so success is false and strings are null.
 */
package com.velnetec.platform.zpush;

import android.os.Bundle;

import com.xiaomi.mipush.sdk.j;
import com.xiaomi.mipush.sdk.k;

import java.util.List;

/**
 * 推送事件数据封装
 */
public class ZPushEvent {


    /**
     * 消息通道名称
     */
    private String channel;
    /**
     * 原始推送数据
     */
    private Object rawData;
    /**
     * 消息内容
     */
    private PushMessage message;

    /**
     * 指令名
     */
    private String command;
    /**
     * 指令携带参数
     */
    private List<String> arguments;
    /**
     * 指令分类
     */
    private String category;
    /**
     * 指令是否成功
     */
    private boolean success;
    /**
     * 消息事件类型
     */
    private int eventType;
    /**
     * 消息发送失败原因
     */
    private String reason;
    private long time;


    /**
     * 设备标识
     */
    private String token;
    /**
     * 设置别名
     */
    private String alias;
    /**
     * 订阅主题
     */
    private String topic;
    /**
     * 设置账号
     */
    private String userAccount;
    /**
     * 禁用推送起始时间
     */
    private String startTime;
    /**
     * 禁用推送结束时间
     */
    private String endTime;


    /**
     * 通知栏打开
     */
    private int notifyId;
    /**
     * 消息内容
     */
    private String content;


    /**
     * 推送开关状态下
     */
    private boolean pushState;


    /**
     * 小米推送消息事件
     */
    public ZPushEvent(int eventType, k message) {
        channel = "channel_xiaomi";
        success = true;
        this.eventType = eventType;
        this.message = new PushMessage(message);
        // rawData holds the PushMessage wrapper, not the k passed in; the wrapper handles a null k
        // by leaving its text fields null.
        this.rawData = this.message;
    }

    /**
     * 小米指令结果事件
     */
    public ZPushEvent(int eventType, j message) {

        channel = "channel_xiaomi";

        // A null j throws NullPointerException here, and the result list may be null or short.
        String command = message.a();
        List<String> arguments = message.b();
        String token = null;
        String downCommandId = null;
        // A list that lacks an element leaves its variable null; downCommandId is never stored.
        if (arguments != null && arguments.size() > 0) {
            token = arguments.get(0);
        }
        if (arguments != null && arguments.size() > 1) {
            downCommandId = arguments.get(1);
        }

        this.rawData = message;
        this.command = command;
        this.category = message.e();
        this.arguments = arguments;
        // success holds only when c() returns 0, and time keeps that same c() value.
        this.success = message.c() == 0;
        this.time = message.c();
        this.reason = message.d();


        this.eventType = eventType;
        // The token is stored only for event type 3 with success. For example, type 3 with c()
        // returning 0 and arguments ["t1"] gives token "t1", while a nonzero c() leaves it null.
        if (this.eventType == 3) {
            if (success) {
                this.token = token;
            }
        }

    }

    /**
     * 小米指令结果事件，事件类型由指令名决定
     */

    public ZPushEvent(j message) {

        channel = "channel_xiaomi";

        String command = message.a();
        List<String> params = message.b();
        String arg = null;
        String arg2 = null;
        if (params != null && params.size() > 0) {
            arg = params.get(0);
        }
        if (params != null && params.size() > 1) {
            arg2 = params.get(1);
        }


        this.rawData = message;
        this.command = command;
        this.category = message.e();
        this.arguments = params;
        this.success = message.c() == 0;
        this.time = message.c();
        this.reason = message.d();

        // The command string picks the event type by exact, case-sensitive match: register 13,
        // set-alias 4, unset-alias 5, subscribe-topic 6, the unsubscribe string 7, accept-time 8,
        // set-account 9, unset-account 10. Each stores its first argument only on success.
        if ("register".equals(command)) {
            this.eventType = 13;

            if (success) {
                this.token = arg;
            }
        } else if ("set-alias".equals(command)) {
            this.eventType = 4;
            if (success) {
                this.alias = arg;
            }
        } else if ("unset-alias".equals(command)) {
            this.eventType = 5;
            if (success) {
                this.alias = arg;
            }
        } else if ("subscribe-topic".equals(command)) {
            this.eventType = 6;
            if (success) {
                this.topic = arg;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            this.eventType = 7;
            if (success) {
                this.topic = arg;
            }
        } else if ("accept-time".equals(command)) {
            // accept-time is the only command that uses the second argument, as the end of the
            // window; a one-element list leaves endTime null.
            this.eventType = 8;
            if (success) {
                this.startTime = arg;
                this.endTime = arg2;
            }
        } else if ("set-account".equals(command)) {
            this.eventType = 9;
            if (success) {
                this.userAccount = arg;
            }
        } else if ("unset-account".equals(command)) {
            this.eventType = 10;
            if (success) {
                this.userAccount = arg;
            }
        } else {
            this.eventType = 100;
        }
    }

    /**
     * 华为通知栏事件
     */
    public ZPushEvent(com.huawei.hms.support.api.push.d.a_2 event, Bundle extras) {
        channel = "channel_huawei";
        success = true;
        // Only the opened and button-click events get types 1 and 11; any other value, including
        // null, leaves eventType at 0 while success is still true.
        if (com.huawei.hms.support.api.push.d.a_2.NOTIFICATION_OPENED.equals(event)) {
            this.eventType = 1;
        } else if (com.huawei.hms.support.api.push.d.a_2.NOTIFICATION_CLICK_BTN.equals(event)) {
            this.eventType = 11;
        }
        // extras must be non-null; a missing pushNotifyId gives 0 and a missing pushMsg gives
        // null.
        this.notifyId = extras.getInt("pushNotifyId", 0);
        this.content = extras.getString("pushMsg");

    }

    /**
     * 华为推送token
     */
    public ZPushEvent(String token, Bundle extras) {

        channel = "channel_huawei";
        success = true;
        // Type 3 is the same type the j constructor uses when it stores a token; extras is
        // ignored.
        this.eventType = 3;
        this.token = token;
    }


    /**
     * 华为推送开关
     */
    public ZPushEvent(int event, Bundle extras) {

        this.eventType = event;
        // Only type 12 sets channel, success and pushState, and extras is read only in that case,
        // so it may be null for other types. Those other types leave channel null and success
        // false.
        if (event == 12) {
            channel = "channel_huawei";
            success = true;
            this.pushState = extras.getBoolean("push_state");
        }
    }

    @Override
    public String toString() {
        return "ZPushEvent{" +
                "channel='" + channel + '\'' +
                ", rawData=" + rawData +
                ", isSuccess=" + success +
                ", eventType=" + eventType +
                ", message=" + message +
                ", command='" + command + '\'' +
                ", arguments=" + arguments +
                ", category='" + category + '\'' +
                ", reason='" + reason + '\'' +
                ", token='" + token + '\'' +
                ", mAlias='" + alias + '\'' +
                ", mTopic='" + topic + '\'' +
                ", mUserAccount='" + userAccount + '\'' +
                ", mStartTime='" + startTime + '\'' +
                ", mEndTime='" + endTime + '\'' +
                ", notifyId=" + notifyId +
                ", content='" + content + '\'' +
                ", pushState='" + pushState + '\'' +
                '}';
    }
}
