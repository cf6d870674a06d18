/*
 * Tells a listener when a web view's main frame fails to load, after the base controller's own
 * handling.
 */
package com.velnetec.edu.mate.web;

import android.webkit.WebView;

import com.velnetec.platform.zwebview.AgentWebUIControllerImplBase;

public class MainFrameErrorController extends AgentWebUIControllerImplBase {

    /**
     * Called without a null check on each main-frame error, so it must not be null.
     */
    private ErrorListener listener;

    public interface ErrorListener {
        void onMainFrameFailed();
    }

    public MainFrameErrorController(ErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
        super.onMainFrameError(view, errorCode, description, failingUrl);
        listener.onMainFrameFailed();
    }
}
