package com.velnetec.platform.zwebview;

import android.webkit.WebView;

/**
 * What the page shows for web events. By default a main-frame error shows the error view.
 */
public class AgentWebUIControllerImplBase {

    private AgentWeb agentWeb;

    void bindAgentWeb(AgentWeb agentWeb) {
        this.agentWeb = agentWeb;
    }

    public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
        agentWeb.showErrorView(failingUrl);
    }
}
