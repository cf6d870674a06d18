/*
 * Shows the home screen: a toolbar with a settings button above a web view that loads the
 * account's home page, with a spinning loading image until that page is loaded. onCreate registers
 * two Flux callbacks. An UploadStore answer, success or error, runs reloadHomePage on the UI
 * thread. A ClientConfigStore value of 0 runs showInBackground on the UI thread. An answer can
 * arrive before the view exists, so reloadHomePage records it in uploadAnswered and onCreateView
 * replays it once initAgentWeb has built the web view. The lifecycle overrides forward to the web
 * view through agentWeb.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardatia.emm.framework.flux.BinderCallback;
import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.web.MainFrameErrorController;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.store.ClientConfigStore;
import com.velnetec.edu.mate.store.UploadStore;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.platform.common.scheduler.Scheduler;
import com.velnetec.platform.zwebview.AbsAgentWebSettings;
import com.velnetec.platform.zwebview.AgentWeb;
import com.velnetec.platform.zwebview.DefaultWebClient;
import com.velnetec.platform.zwebview.IAgentWebSettings;

public class HomeFragment extends BaseFragment implements MainFrameErrorController.ErrorListener {

    private ImageView loadingView;

    private AgentWeb agentWeb;
    private AgentWeb.PreAgentWeb preAgentWeb;
    /**
     * Set by reloadHomePage and never cleared here; it lets onCreateView reload the page when the
     * upload answer came before the view.
     */
    private boolean uploadAnswered;

    @Override
    public void show(@NonNull final FragmentManager fragmentManager, @Nullable final Object... params) {
        // Uses replace, not add, so any fragment already in android.R.id.content is removed; the
        // tag is the literal "HomeFragment".
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.content, this, "HomeFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Registration runs before super.onCreate on every onCreate call; answers that arrive
        // before onCreateView are kept through uploadAnswered.
        registerStoreListeners();
        super.onCreate(savedInstanceState);
    }

    private void registerStoreListeners() {
        // A result and an error from UploadStore are handled the same way. Either one reloads the
        // page and stops the spinner, on the main thread.
        Flux.handleForCallback(UploadStore.class, new BinderCallback() {
            @Override
            public void onSuccess(final Object o) {
                Scheduler.getInstance().runOnUi(HomeFragment.this::reloadHomePage);
            }

            @Override
            public void onError(final Throwable throwable) {
                Scheduler.getInstance().runOnUi(HomeFragment.this::reloadHomePage);
            }
        }, 1);

        Flux.handleForCallback(ClientConfigStore.class, new BinderCallback() {
            @Override
            public void onSuccess(final Object o) {
                // Only an Integer equal to 0 acts; any other value, a non-Integer or an error does
                // nothing. The instanceof test comes first, so the cast cannot fail.
                if (o instanceof Integer && (int) o == 0) {
                    Scheduler.getInstance().runOnUi(HomeFragment.this::showInBackground);
                }
            }

            @Override
            public void onError(final Throwable throwable) {
            }
        }, 1);
    }

    /**
     * The page is reloaded only once initAgentWeb has set preAgentWeb; an answer that comes before
     * is kept, and onCreateView loads the page. The spinner is stopped and hidden even when it has
     * not.
     */
    private void reloadHomePage() {
        uploadAnswered = true;
        if (preAgentWeb != null) {
            preAgentWeb.go("https://kid.mate.example/halo/dev/" + AccountInfo.getUeid());
        }
        if (loadingView != null) {
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs loadingView, which onCreateView assigns. The linear interpolator makes the loading
     * animation run at an even rate, and reloadHomePage later clears and hides it.
     */
    public void showLoading() {
        // 显示loading
        loadingView.setVisibility(View.VISIBLE);
        final Animation loadAnimation = AnimationUtils.loadAnimation(AppEnvUtils.getAppContext(), R.anim.loading);
        loadAnimation.setInterpolator(new LinearInterpolator());
        loadingView.startAnimation(loadAnimation);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // 设置
        final EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setRightIcon(R.mipmap.settings);
        toolbar.setRight(this::onSettingsClick);
        // 触摸事件
        view.setClickable(true);

        final LinearLayout linearLayout = view.findViewById(R.id.container);
        loadingView = view.findViewById(R.id.loading);
        // 初始化 agent
        initAgentWeb(linearLayout);
        // Order matters: initAgentWeb sets preAgentWeb before the uploadAnswered check, so a
        // replayed reload can load the page, and showLoading runs first, so that reload then stops
        // and hides the spinner. Example: an upload answer before onCreateView sets
        // uploadAnswered, and here the spinner starts and is hidden at once while the page loads.
        showLoading();
        if (uploadAnswered) {
            reloadHomePage();
        }
        return view;
    }

    private void onSettingsClick(final View view) {
        new SettingsFragment().show(getFragmentManager());
    }

    private void initAgentWeb(final LinearLayout linearLayout) {
        // LayoutParams(-1, -1) is MATCH_PARENT in both directions, so the web view fills the
        // container; the error controller gets this fragment as its listener, and net_error_page
        // with net_error_retry is given as the main-frame error view.
        preAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(linearLayout, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(-1, 1)
                .setAgentWebUIController(new MainFrameErrorController(this))
                .setAgentWebWebSettings(createWebSettings())
                .setMainFrameErrorView(R.layout.net_error_page, R.id.net_error_retry)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready();
        // preAgentWeb loads URLs in reloadHomePage, while agentWeb drives the onResume, onPause
        // and onDestroy overrides.
        agentWeb = preAgentWeb.get();
    }

    private IAgentWebSettings createWebSettings() {
        return new AbsAgentWebSettings() {
            @Override
            protected void bindAgentWebSupport(AgentWeb agentWeb) {
            }

            @Override
            public IAgentWebSettings toSetting(WebView webView) {
                super.toSetting(webView);
                // Set after super.toSetting so it is the last cache setting applied; LOAD_NO_CACHE
                // makes each load go to the network instead of the cache.
                getWebSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                return this;
            }
        };
    }

    /**
     * Forwards to the web view lifecycle before the superclass call. agentWeb must be non-null
     * here, and so must it in onPause and onDestroy.
     */
    @Override
    public void onResume() {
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
    public void onMainFrameFailed() {
    }
}
