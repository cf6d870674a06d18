package com.velnetec.platform.zwebview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings that AgentWeb applies to its WebView before the first page loads.
 */
public interface IAgentWebSettings {

    IAgentWebSettings toSetting(WebView webView);

    WebSettings getWebSettings();
}
