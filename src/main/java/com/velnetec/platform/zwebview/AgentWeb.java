/*
 * The constructor builds the whole view: a FrameLayout stacking the WebView, a top progress bar
 * and a hidden error view, wired to the UI controller and a WebChromeClient. createAgentWeb
 * constructs it at once, while PreAgentWeb waits until ready, get or go to apply the settings and
 * attach the frame, and does that once. On a main-frame error the controller calls showErrorView,
 * which keeps the URL; tapping the error view reloads it, and every load hides the error view
 * first.
 */
package com.velnetec.platform.zwebview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The platform's web-page holder: puts a WebView into a page's container, loads URLs into it,
 * shows the error view when the main frame fails, and loads that URL again on retry.
 */
public class AgentWeb {

    /**
     * setSecurityType accepts this value and does not store it.
     */
    public enum SecurityType {
        STRICT_CHECK
    }

    private final Builder builder;
    private final FrameLayout frame;
    private final WebView webView;
    private final ProgressBar indicator;
    private final View errorView;
    private final WebLifeCycle webLifeCycle;
    /**
     * The URL of the last main-frame failure; it stays null until an error is shown.
     */
    private String failedUrl;

    public static Builder with(Fragment fragment) {
        // getActivity returns null for a detached fragment, so call with while the fragment is
        // attached.
        return new Builder(fragment.getActivity());
    }

    private AgentWeb(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        frame = new FrameLayout(context);
        webView = new WebView(context);
        // -1 is MATCH_PARENT, so the page fills the frame.
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));

        indicator = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Converts dp to pixels; for example, 3 dp at density 2.0 gives 6 px. The cast truncates
        // fractions.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                builder.indicatorHeightDp, context.getResources().getDisplayMetrics());
        // -1 is the Builder's default and means no tint, so the theme's color stays.
        if (builder.indicatorColor != -1) {
            indicator.setProgressTintList(ColorStateList.valueOf(builder.indicatorColor));
        }
        // A height of 0, the default, hides the bar for good.
        indicator.setVisibility(builder.indicatorHeightDp > 0 ? View.VISIBLE : View.GONE);
        // Added after the WebView so it draws over the page, pinned to the top.
        frame.addView(indicator, new FrameLayout.LayoutParams(-1, height, Gravity.TOP));

        // Inflated against frame for its layout params but not attached yet, since it is added
        // below. setMainFrameErrorView must run before createAgentWeb: layout 0 makes inflate
        // throw, and a click id the layout lacks makes findViewById return null.
        errorView = LayoutInflater.from(context).inflate(builder.errorLayout, frame, false);
        errorView.setVisibility(View.GONE);
        errorView.findViewById(builder.errorClickId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        // Added last so that, once visible, it covers both the page and the bar.
        frame.addView(errorView);

        // Bound before the WebViewClient is set, so error reports reach this instance. A
        // controller shared with a second AgentWeb would be rebound to it.
        builder.uiController.bindAgentWeb(this);
        webView.setWebViewClient(new DefaultWebClient(builder.uiController, builder.interceptUnknownUrl));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                indicator.setProgress(newProgress);
                // The bar shows while loading and hides at completion: 40 shows it, 100 hides it.
                // A height of 0 keeps it hidden.
                indicator.setVisibility(newProgress < 100 && builder.indicatorHeightDp > 0 ? View.VISIBLE : View.GONE);
            }
        });
        webLifeCycle = new WebLifeCycle(webView);
    }

    /**
     * Applies the settings and puts the page into its container.
     */
    private void ready() {
        // setAgentWebWebSettings must have been called; null settings throw NullPointerException
        // here.
        builder.settings.toSetting(webView);
        // Called after toSetting, so a subclass's getWebSettings already returns the WebView's
        // settings.
        if (builder.settings instanceof AbsAgentWebSettings) {
            ((AbsAgentWebSettings) builder.settings).bindAgentWebSupport(this);
        }
        // Adding the frame a second time would throw because it already has a parent.
        // PreAgentWeb's isReady prevents that.
        builder.parent.addView(frame, builder.layoutParams);
    }

    private void loadUrl(String url) {
        // Each load starts with the error view hidden; a new failure shows it again.
        errorView.setVisibility(View.GONE);
        webView.loadUrl(url);
    }

    void showErrorView(String failingUrl) {
        failedUrl = failingUrl;
        errorView.setVisibility(View.VISIBLE);
    }

    private void retry() {
        // Reachable only by tapping the error view, which is visible only after showErrorView has
        // set failedUrl.
        loadUrl(failedUrl);
    }

    public WebLifeCycle getWebLifeCycle() {
        return webLifeCycle;
    }

    public static class Builder {
        private final Context context;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private int indicatorColor = -1;
        private int indicatorHeightDp;
        /**
         * Used unless setAgentWebUIController replaces it.
         */
        private AgentWebUIControllerImplBase uiController = new AgentWebUIControllerImplBase();
        private IAgentWebSettings settings;
        /**
         * Both stay 0 until setMainFrameErrorView sets them.
         */
        private int errorLayout;
        private int errorClickId;
        /**
         * When false, DefaultWebClient lets the WebView handle non-http(s) links itself.
         */
        private boolean interceptUnknownUrl;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        /**
         * A progress line of the given height (dp) over the page; color -1 keeps the theme's.
         */
        public Builder useDefaultIndicator(int color, int heightDp) {
            indicatorColor = color;
            indicatorHeightDp = heightDp;
            return this;
        }

        public Builder setAgentWebUIController(AgentWebUIControllerImplBase uiController) {
            this.uiController = uiController;
            return this;
        }

        public Builder setAgentWebWebSettings(IAgentWebSettings settings) {
            this.settings = settings;
            return this;
        }

        public Builder setMainFrameErrorView(int layoutRes, int clickId) {
            errorLayout = layoutRes;
            errorClickId = clickId;
            return this;
        }

        /**
         * The holder adds no JavaScript interface to a page, so there is nothing to check.
         */
        public Builder setSecurityType(SecurityType securityType) {
            return this;
        }

        /**
         * The holder opens no other app from a page, so ASK (the only way) needs nothing here.
         */
        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        /**
         * Links to schemes other than http(s) are not followed.
         */
        public Builder interceptUnkownUrl() {
            interceptUnknownUrl = true;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            // The views are built now, but the settings are not applied and nothing is attached
            // until ready.
            return new PreAgentWeb(new AgentWeb(this));
        }
    }

    /**
     * A built AgentWeb: ready() puts it into its container, go(url) loads a page.
     */
    public static class PreAgentWeb {
        private final AgentWeb agentWeb;
        /**
         * Guards AgentWeb.ready so the frame is added and the settings applied only once.
         */
        private boolean isReady;

        PreAgentWeb(AgentWeb agentWeb) {
            this.agentWeb = agentWeb;
        }

        public PreAgentWeb ready() {
            if (!isReady) {
                agentWeb.ready();
                isReady = true;
            }
            return this;
        }

        public AgentWeb get() {
            return ready().agentWeb;
        }

        public AgentWeb go(String url) {
            // go runs ready first, so a single go call both attaches the page and loads url.
            ready().agentWeb.loadUrl(url);
            return agentWeb;
        }
    }

    /**
     * Hands the page's lifecycle on to the WebView.
     */
    public static class WebLifeCycle {
        private final WebView webView;

        WebLifeCycle(WebView webView) {
            this.webView = webView;
        }

        public void onResume() {
            webView.onResume();
        }

        public void onPause() {
            webView.onPause();
        }

        public void onDestroy() {
            // The WebView must not be used after destroy; the frame stays in its parent.
            webView.destroy();
        }
    }
}
