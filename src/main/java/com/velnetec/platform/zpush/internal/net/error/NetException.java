/*
 * Signals a network failure as an IOException, optionally carrying a message.
 */
package com.velnetec.platform.zpush.internal.net.error;

import java.io.IOException;

/**
 * 网络异常
 *
 */
public class NetException extends IOException {
    public NetException(){}
    public NetException(String message){
        super(message);
    }
}
