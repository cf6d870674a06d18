/*
 * Status of a push link. PollingLink reports kEctOK, kEctLocalInvalid or kEctSocket.
 */
package com.velnetec.platform.zpush.internal.util;

/**
 * 连接状态码
 */
public enum ErrorCode {
    kEctOK,
    kEctLocalInvalid,
    kEctRegisterFail,
    kEctSwitchShortLink,
    kEctCheckTimeout,
    kEctServerClose,
    kEctSocket
}
