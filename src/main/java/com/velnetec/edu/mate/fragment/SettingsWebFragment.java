/*
 * Shows one of two web pages inside an AgentWeb view placed over the current content.
 * PAGE_ABOUT_US loads the about page and sets the about title; any other pageType, including the
 * default 0, loads the welcome page with the follow-us title. show() records the page type, and
 * onCreateView builds the AgentWeb with no-cache settings. The fragment's resume, pause and
 * destroy callbacks are forwarded to the web lifecycle. Back, from the toolbar or from the
 * activity, removes the fragment.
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
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.platform.zwebview.AbsAgentWebSettings;
import com.velnetec.platform.zwebview.AgentWeb;
import com.velnetec.platform.zwebview.DefaultWebClient;
import com.velnetec.platform.zwebview.IAgentWebSettings;

public class SettingsWebFragment extends BaseFragment {
    public static final int PAGE_FOLLOW_US = 1;
    public static final int PAGE_ABOUT_US = 2;
    private AgentWeb agentWeb;
    private int pageType;

    @Override
    public void show(FragmentManager fragmentManager, Object... params) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(android.R.id.content, this, this.getClass().getName());
        transaction.commit();

        // pageType is set after commit, but commit only schedules the transaction, so onCreateView
        // sees the value. A first param that is not an Integer throws ClassCastException when
        // cast.
        if (params.length > 0) {
            pageType = (int) params[0];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_web, container, false);
        LinearLayout webContainer = view.findViewById(R.id.client_settings_container);
        EduToolbar toolbar = view.findViewById(R.id.client_settings_toolbar);
        // 点击其它区域不消失
        view.setClickable(true);
        toolbar.setBackOnClick(this::onBackClick);
        // Any value other than PAGE_ABOUT_US, including an unset 0, gets the follow-us title.
        if (pageType == PAGE_ABOUT_US) {
            toolbar.setTitleText(R.string.about_us);
        } else {
            toolbar.setTitleText(R.string.follow_us);
        }

        loadWeb(webContainer);
        return view;
    }

    /**
     * The toolbar back button goes through onBackPressed, so both back paths remove the fragment
     * the same way.
     */
    private void onBackClick(View view) {
        onBackPressed();
    }

    private void loadWeb(LinearLayout webContainer) {
        // The web view fills webContainer (-1 is MATCH_PARENT for both sides) and uses the default
        // progress indicator and the settings from createWebSettings. A main-frame load error
        // shows net_error_page with its retry button. Strict security is used, the user is asked
        // before another page is opened, and unknown URLs are intercepted.
        AgentWeb.PreAgentWeb preAgentWeb = AgentWeb.with(this).setAgentWebParent(webContainer,
                new LinearLayout.LayoutParams(-1, -1)).useDefaultIndicator(-1,
                1).setAgentWebWebSettings(createWebSettings())
                .setMainFrameErrorView(R.layout.net_error_page, R.id.net_error_retry)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .interceptUnkownUrl()
                .createAgentWeb().ready();
        // onResume(), onPause() and onDestroy() use agentWeb directly, so it must be assigned
        // before any of them runs.
        agentWeb = preAgentWeb.get();
        if (pageType == PAGE_ABOUT_US) {
            preAgentWeb.go("http://kid.example/halo/about/");
        } else {
            preAgentWeb.go("http://kid.example/halo/welcome/");
        }
    }

    private IAgentWebSettings createWebSettings() {
        return new AbsAgentWebSettings() {
            @Override
            public IAgentWebSettings toSetting(WebView webView) {
                // The base settings from super are applied first, and then only the cache mode is
                // overridden. LOAD_NO_CACHE makes each load fetch from the network.
                super.toSetting(webView);
                getWebSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                return this;
            }

            @Override
            protected void bindAgentWebSupport(AgentWeb agentWeb) {

            }
        };
    }

    @Override
    public void onResume() {
        // agentWeb is assigned in onCreateView, which runs before onResume, so it is set by this
        // point.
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
        // This passes the destroy call to AgentWeb so it can tear down the web view before the
        // fragment itself is destroyed.
        agentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        remove(getFragmentManager());
        return true;
    }
}
