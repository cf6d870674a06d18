package com.velnetec.platform.zwebview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps http(s) pages in the WebView, stops other schemes when asked to, and reports main-frame
 * errors to the UI controller.
 */
public class DefaultWebClient extends WebViewClient {

    /**
     * How a page may open another app.
     */
    public enum OpenOtherPageWays {
        ASK
    }

    private final AgentWebUIControllerImplBase uiController;
    private final boolean interceptUnknownUrl;

    DefaultWebClient(AgentWebUIControllerImplBase uiController, boolean interceptUnknownUrl) {
        this.uiController = uiController;
        this.interceptUnknownUrl = interceptUnknownUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        return interceptUnknownUrl;
    }

    /**
     * The framework calls this form for main-frame errors only.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        uiController.onMainFrameError(view, errorCode, description, failingUrl);
    }
}
