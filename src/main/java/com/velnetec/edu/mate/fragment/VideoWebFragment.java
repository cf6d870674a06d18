/*
 * Plays a tip video by loading a web page into an AgentWeb view laid over the current screen in
 * fullscreen. show builds the page address from its first parameter and the device brand, and
 * setupWebView loads it when the view is created. Fragment resume, pause and destroy are forwarded
 * to the web view's lifecycle. Back removes the fragment and leaves fullscreen.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.platform.zwebview.AbsAgentWebSettings;
import com.velnetec.platform.zwebview.AgentWeb;
import com.velnetec.platform.zwebview.DefaultWebClient;
import com.velnetec.platform.zwebview.IAgentWebSettings;

public class VideoWebFragment extends BaseFragment {

    private AgentWeb agentWeb;
    private String videoUrl;

    @Override
    public void show(FragmentManager fragmentManager, Object... parameter) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // add rather than replace keeps the opening screen beneath this one, so it is still there
        // after back removes this fragment.
        transaction.add(android.R.id.content, this, getClass().getName());
        transaction.commit();
        // With no parameter, videoUrl stays null, and that is the value setupWebView passes to
        // go(). For an argument of 3, the address ends in 3, a slash and the device brand.
        if (parameter.length > 0) {
            videoUrl = "http://kid.example/halo/vtip/" + parameter[0] + "/" + AppEnvUtils.getDeviceBrand();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_web, container, false);
        LinearLayout webContainer = root.findViewById(R.id.container);
        setupWebView(webContainer);
        return root;
    }

    private void setupWebView(LinearLayout parent) {
        // The web view fills its parent, since -1 is MATCH_PARENT for both sizes. A failed
        // main-frame load shows net_error_page, with net_error_retry as its retry control.
        AgentWeb.PreAgentWeb preAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(parent, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(-1, 1)
                .setAgentWebWebSettings(buildWebSettings())
                .setMainFrameErrorView(R.layout.net_error_page, R.id.net_error_retry)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready();
        // onResume(), onPause() and onDestroy() use agentWeb without a check, so they depend on
        // this having run.
        agentWeb = preAgentWeb.get();
        // show assigns videoUrl after commit(). commit() only schedules the transaction, so the
        // field is set before this view is created.
        preAgentWeb.go(videoUrl);
    }

    private IAgentWebSettings buildWebSettings() {
        return new AbsAgentWebSettings() {
            @Override
            protected void bindAgentWebSupport(AgentWeb agentWeb) {
            }

            @Override
            public IAgentWebSettings toSetting(WebView webView) {
                super.toSetting(webView);
                // Applied after super.toSetting so it overrides the base settings and makes every
                // load skip the cache.
                getWebSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                return this;
            }
        };
    }

    @Override
    public void onResume() {
        // Each fragment lifecycle step is forwarded to the web view, so playback pauses and
        // resumes with the fragment.
        agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        agentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // The fragment is removed first, and then fullscreen is left for the screen underneath.
        remove(getFragmentManager());
        // Undoes setFullscreen from onCreate(). Returning true consumes the back press.
        exitFullscreen();
        return true;
    }
}
