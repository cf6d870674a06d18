package com.velnetec.platform.zpush.internal.poll;

import com.velnetec.platform.zpush.PushSession;
import com.velnetec.platform.zpush.internal.util.ErrorCode;

/**
 * The short link of the WebSocket-only mode: there is nothing to poll, so opening it at once sends
 * the switcher back to the long link.
 */
public class NoopLink implements PushSession {

    private PollListener pollListener;

    @Override
    public void open() {
        if (pollListener != null) {
            pollListener.onResult(ErrorCode.kEctOK, 0);
        }
    }

    @Override
    public void setPollListener(PollListener pollListener) {
        this.pollListener = pollListener;
    }

    @Override
    public void setCallback(SessionCallback callback) {
    }

    @Override
    public void close() {
    }
}
