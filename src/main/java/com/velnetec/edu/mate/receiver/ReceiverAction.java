package com.velnetec.edu.mate.receiver;

/**
 * @ClassName ReceiverAction
 * @Description 广播接收的Action
 */
public enum ReceiverAction {
    /**
     * 网络变化广播Action
     */
    ECoreReceiverSub_Connectivity_Changed,
    /**
     * 关机广播Action
     */
    ECoreReceiverSub_Shutdown,
    /**
     * 卸载外部存储广播Action
     */
    ECoreReceiverSub_MediaEject,
    /**
     * 挂载SD卡广播Action
     */
    ECoreReceiverSub_MediaMounted,
    /**
     * "CloseSystemDialogs"广播Action的“菜单”值
     */
    ECoreReceiverSub_CloseSystemDialogs_Menu,
    /**
     * "CloseSystemDialogs"广播Action的“Home”值
     */
    ECoreReceiverSub_CloseSystemDialogs_Home_Key,
    /**
     * "CloseSystemDialogs"广播Action的“Lock”值
     */
    ECoreReceiverSub_CloseSystemDialogs_Lock,
    /**
     * 系统启动广播Action
     */
    ECoreReceiverSub_BootCompleted,
    /**
     * 屏幕开启广播Action
     */
    ECoreReceiverSub_Screen_On,
    /**
     * 屏幕关闭广播Action
     */
    ECoreReceiverSub_Screen_Off,
    /**
     * 添加包广播Action
     */
    ECoreReceiverSub_Package_Added,
    /**
     * 移除包广播Action
     */
    ECoreReceiverSub_Package_Removed,
    /**
     * 完全删除广播Action
     */
    ECoreReceiverSub_Package_Fully_Removed,
    /**
     * 包变化广播Action
     */
    ECoreReceiverSub_Package_Changed,
    /**
     * 包替换广播Action
     */
    ECoreReceiverSub_Package_Replaced,
    /**
     * 外部应用广播Action（可显示）
     */
    ECoreReceiverSub_ExternalApplications_Available,
    /**
     * 外部应用广播Action（不可显示）
     */
    ECoreReceiverSub_ExternalApplications_Unavailable,
    /**
     * 电池信息广播Action
     */
    ECoreReceiverSub_Battery_Changed,
    /**
     * 蓝牙状态变化广播Action
     */
    ECoreReceiverSub_BluetoothState_Changed,
    /**
     * 媒体扫描广播Action
     */
    ECoreReceiverSub_MediaScanner_Finished,
    /**
     * 飞行模式变化广播Action
     */
    ECoreReceiverSub_AirplaneMode_Changed,
    /**
     * 当前用户状态广播Action
     */
    ECoreReceiverSub_UserPresent,
    /**
     * 当前电话状态广播Action
     */
    ECoreReceiverSub_PhoneState_Changed,
    /**
     * 当前呼叫广播Action
     */
    ECoreReceiverSub_Call_NewOutgoing,
    /**
     * 铃声模式变化广播Action
     */
    ECoreReceiverSub_Audio_RingerModeChanged,
    /**
     * WiFi状态变化广播Action
     */
    ECoreReceiverSub_WifiState_Changed,
    /**
     * Sim卡状态变化广播Action
     */
    ECoreReceiverSub_SimState_Changed,
    /**
     * 输入法变化广播Action
     */
    ECoreReceiverSub_InputMethod_Changed,
    /**
     * 时间变动广播Action
     */
    ECoreReceiverSub_Time_Changed,
    /**
     * 日期变化广播Action
     */
    ECoreReceiverSub_Date_Changed,
    /**
     * 时区变化广播Action
     */
    ECoreReceiverSub_TimeZone_Changed,
    /**
     * Emm网络WiFi广播Action
     */
    ECoreReceiverSub_EmmNetwork_Wifi,
    /**
     * Emm网络Mobile广播Action
     */
    ECoreReceiverSub_EmmNetwork_Mobile,
    /**
     * Emm闹钟呼叫事件广播Action
     */
    ECoreReceiverSub_EmmAlarm_Call_Event,
    /**
     * Emm下载完成广播Action
     */
    ECoreReceiverSub_EmmDownload_Succeed,
    /**
     * Emm下载失败广播Action
     */
    ECoreReceiverSub_EmmDownload_Failure,
    /**
     * Emm下载状态变化广播Action
     */
    ECoreReceiverSub_EmmDownload_Status_Change,
    /**
     * Emm违规App变化广播Action
     */
    ECoreReceiverSub_EmmViolation_AppChanged,
    /**
     * Emm设备变化广播Action
     */
    ECoreReceiverSub_EmmViolation_DeviceChanged,
    /**
     * Emm单一检查广播
     */
    ECoreReceiverSub_EmmViolation_SingleCheck,
    /**
     * Emm静默安装App广播Action
     */
    ECoreReceiverSub_EmmApp_SilentInstall,
    /**
     * Emm静默卸载App广播Action
     */
    ECoreReceiverSub_EmmApp_SilentUninstall,
    /**
     * Emm处理App完成广播Action
     */
    ECoreReceiverSub_EmmApp_ActionDone,
    /**
     * Emm关闭密码Activity的广播Action
     */
    ECoreReceiverSub_EmmActivity_ClosePasswordView,
    /**
     * Emm修改监视器广播Action
     */
    ECoreReceiverSub_EmmActivity_ChangeMonitor,
    /**
     * Emm MDM隐藏应用对话框完成的广播Action
     */
    ecorereceiversub_EmmDialog_MdmhideappFinish,
    /**
     * Emm设置中激活管理者Activity对话框的广播Action
     */
    ECoreReceiverSub_EmmDialog_SettingActiveAdmins,
    /**
     * Emm正常的卸载按键的点击广播Action
     */
    ECoreReceiverSub_EmmNormal_Uninstall,
    /**
     * Emm点击卸载某个Emm管理的应用的广播Action
     */
    ECoreReceiverSub_EmmNormal_AppsRemoved,
    /**
     * Emm打开设置的广播Action
     */
    ECoreReceiverSub_EmmNormal_OpenSetting,
    /**
     * Emm华为Launcher的广播Action
     */
    ECoreReceiverSub_EmmNormal_HuaweiLauncher,
    /**
     * Emm清除默认设置广播Action
     */
    ECoreReceiverSub_EmmNormal_ClearDefaultSettings,
    /**
     * Emm弹出Launcher的广播Action
     */
    ECoreReceiverSub_EmmNormal_PopLauncher,
    /**
     * Emm Home设置正常的广播Action
     */
    ECoreReceiverSub_EmmNormal_HomeSettingsNormal,
    /**
     * Emm华为畅享Launcher的广播Action
     */
    ECoreReceiverSub_EmmNormal_HuaweiLauncherChangxiang,
    /**
     * Emm更新时间间隔广播Action
     */
    ECoreReceiverSub_EmmNormal_UpdateInterval,
    /**
     * Emm辅助功能/无障碍服务设置的广播Action（有）
     */
    ECoreReceiverSub_EmmNormal_AuxiliaryFunctionSettings,
    /**
     * Emm辅助功能/无障碍服务设置的广播Action（无）
     */
    ECoreReceiverSub_EmmNormal_AuxiliaryNoSettings,
    /**
     * Emm获取Emm配置广播Action
     */
    ECoreReceiverSub_EmmNormal_ConfigRetrieved,
    /**
     * Emm点击HOME键的广播Action
     */
    ECoreReceiverSub_EmmNormal_ClickHome,
    /**
     * Emm显示应用更新Toast的广播Action
     */
    ECoreReceiverSub_EmmNormal_ShowUpdateToast,
    /**
     * Emm MCM策略更新的广播
     */
    ECoreReceiverSub_EmmMcm_PoliciesUpdate,
    /**
     * Emm MCM有效期的广播
     */
    ECoreReceiverSub_EmmMcm_TermOfValidity,
    /**
     * Emm MDM电子围栏推送的广播
     */
    ECoreReceiverSub_EmmMdm_ElectronicFencePush,
    /**
     * Emm MDM标记删除应用的广播
     */
    ECoreReceiverSub_EmmMdm_FlagAsDelete,
    /**
     * Emm Socketio连接的广播
     */
    ECoreReceiverSub_EmmSocketio_Connected,
    /**
     * Emm Socketio断开的广播
     */
    ECoreReceiverSub_EmmSocketio_Diconnected,
    /**
     * Emm本地广播 Policy 更新
     */
    ECoreReceiverSub_EmmLocal_PolicyUpdated,
    /**
     * 电源连接广播
     */
    ECoreReceiverSub_Power_Connected,
    /**
     * 电源断开广播
     */
    ECoreReceiverSub_Power_Disconnected,
}
