package com.velnetec.platform.zpush.internal.listener;

import com.velnetec.platform.zpush.internal.util.ErrorCode;

/**
 * Reported by a long link to LinkSwitcher, which decides from the status whether to stop or switch
 * links.
 */
public interface StatusListener {

    /**
     * 当状态变化时触发
     *
     * @param status 状态码
     * @param code   传入参数
     */
    void onStatus(ErrorCode status, int code);
}
