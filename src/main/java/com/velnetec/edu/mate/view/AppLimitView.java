/*
 * Blocks a package with a full-screen overlay: setData stores the rule bean and shows the package,
 * onData fills the layout from both, and hiding this overlay also hides the unlock overlay.
 */
package com.velnetec.edu.mate.view;

import android.view.View;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.fragment.AppLimitFragment;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.store.bean.AppAllowsBean;
import com.velnetec.edu.mate.util.ViewUtils;

/**
 * Full-screen block overlay for a banned or used-up app, the overlay twin of AppLimitFragment. Its
 * data is the package name; "OK" goes home, "unlock" opens the unlock overlay.
 */
public class AppLimitView extends FloatingViewBase<String> {

    /**
     * Given this overlay's hide, so the unlock overlay can close it.
     */
    private final UnlockView unlockView = new UnlockView(this::hide);
    private AppAllowsBean bean;
    private View contentView;

    /**
     * The bean is stored before show, because onData reads this field rather than taking the bean
     * as an argument.
     */
    public synchronized void setData(AppAllowsBean bean, String pkg) {
        this.bean = bean;
        show(pkg);
    }

    @Override
    protected View createView() {
        return View.inflate(AppEnvUtils.getAppContext(), R.layout.activity_app_limit, null);
    }

    @Override
    protected void bindViews(View view) {
        contentView = view;
        ((TextView) view.findViewById(R.id.app_limit_user_name)).setText(AccountInfo.getKidName());
        view.findViewById(R.id.app_determine).setOnClickListener(v -> {
            hide();
            ViewUtils.goHomeAsync();
        });
    }

    @Override
    protected void onData(String pkg) {
        AppLimitFragment.bindData(contentView, pkg, bean);
        // The listener is set again on each onData, so unlock opens for the package now shown and
        // not for an earlier one.
        contentView.findViewById(R.id.unlock).setOnClickListener(v -> unlockView.show(pkg));
    }

    @Override
    protected void onHidden() {
        unlockView.hide();
        super.onHidden();
    }
}
