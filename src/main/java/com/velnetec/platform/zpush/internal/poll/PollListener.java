/*
 * Receives a short-link poll's result; the shown links pass code 0.
 */
package com.velnetec.platform.zpush.internal.poll;

import com.velnetec.platform.zpush.internal.util.ErrorCode;

/**
 * 短连接轮询结果
 */
public interface PollListener {

    void onResult(ErrorCode status, int code);
}
