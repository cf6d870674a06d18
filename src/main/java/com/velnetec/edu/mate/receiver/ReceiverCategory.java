/*
 * Names the groups that broadcasts are sorted into, one constant per kind of event, such as
 * connectivity, package, screen, power and the Emm-specific groups. The constants carry no fields
 * or methods, so only their names and declaration order tell them apart. Inserting or reordering
 * constants shifts their ordinal values, which matters to any code that stores, sends or compares
 * ordinals instead of names.
 */
package com.velnetec.edu.mate.receiver;

/**
 * @ClassName ReceiverCategory
 * @Description 接收广播分类
 */
public enum ReceiverCategory {
    /**
     * Declared first, so it has ordinal 0. It is the only constant here without its own
     * description comment.
     */
    ECoreReceiver_None,
    /**
     * 网络变化广播
     */
    ECoreReceiver_Connectivity,
    /**
     * 关机广播
     */
    ECoreReceiver_Shutdown,
    /**
     * 媒体广播
     */
    ECoreReceiver_Media,
    /**
     * 关闭系统对话框广播
     */
    ECoreReceiver_CloseSystemDialogs,
    /**
     * 屏幕相关广播
     */
    ECoreReceiver_Screen,
    /**
     * 包相关广播
     */
    ECoreReceiver_Package,
    /**
     * 外部应用相关广播
     */
    ECoreReceiver_ExternalApplications,
    /**
     * 电池信息相关广播
     */
    ECoreReceiver_Battery,
    /**
     * 蓝牙状态相关广播
     */
    ECoreReceiver_BluetoothState,
    /**
     * 媒体扫描相关广播
     */
    ECoreReceiver_MediaScanner,
    /**
     * 飞行模式相关广播
     */
    ECoreReceiver_AirplaneMode,
    /**
     * 当前用户相关广播
     */
    ECoreReceiver_UserPresent,
    /**
     * 电话状态相关广播
     */
    ECoreReceiver_PhoneState,
    /**
     * 呼叫相关广播
     */
    ECoreReceiver_Call,
    /**
     * 声音相关广播
     */
    ECoreReceiver_Audio,
    /**
     * WiFi状态相关广播
     */
    ECoreReceiver_WifiState,
    /**
     * Sim卡状态相关广播
     */
    ECoreReceiver_SimState,
    /**
     * 输入法相关广播
     */
    ECoreReceiver_InputMethod,
    /**
     * 时间变化广播
     */
    ECoreReceiver_TimeChanged,
    /**
     * 日期变化广播
     */
    ECoreReceiver_DateChanged,
    /**
     * 时区变化广播
     */
    ECoreReceiver_TimeZoneChanged,
    /**
     * EMM下载完成广播
     */
    ECoreReceiver_EmmDownload_Completed,
    /**
     * Emm下载状态变化广播
     */
    ECoreReceiver_EmmDownload_Status_Changed,
    /**
     * Emm违规变化广播
     */
    ECoreReceiver_EmmViolation,
    /**
     * Emm Activity相关广播
     */
    ECoreReceiver_EmmActivity,
    /**
     * Emm对话框相关广播
     */
    ECoreReceiver_EmmDialog,
    /**
     * Emm一般情况广播
     */
    ECoreReceiver_EmmNormal,
    /**
     * Emm设备管理相关广播
     */
    ECoreReceiver_EmmMdm,
    /**
     * Emm应用相关广播
     */
    ECoreReceiver_EmmApp,
    /**
     * Emm Socket连接相关广播
     */
    ECoreReceiver_EmmSocketio,
    /**
     * Emm MCM相关广播
     */
    ECoreReceiver_EmmMcm,
    /**
     * 本地广播
     */
    ECoreReceiver_LocalBroadcast,
    /**
     * 电源广播
     */
    ECoreReceiver_Power,
}
