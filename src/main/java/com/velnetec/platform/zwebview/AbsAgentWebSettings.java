package com.velnetec.platform.zwebview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The default settings: JavaScript and DOM storage on. Pages subclass it to change more.
 */
public abstract class AbsAgentWebSettings implements IAgentWebSettings {

    private WebSettings webSettings;

    @Override
    public IAgentWebSettings toSetting(WebView webView) {
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        return this;
    }

    @Override
    public WebSettings getWebSettings() {
        return webSettings;
    }

    /**
     * Called once the AgentWeb that uses these settings is built.
     */
    protected abstract void bindAgentWebSupport(AgentWeb agentWeb);
}
