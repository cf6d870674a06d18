/*
 * Shows a full-screen page telling the child that an app is limited or banned. A confirm button
 * finishes the activity and goes home, and an unlock button opens UnlockQrFragment for the same
 * package. The caller passes a Bundle as the first show() argument. onCreateView reads the package
 * name from key "k_p_n" and an AppAllowsBean from key "limit", then hands both to the static
 * bindData. Any view inflated from the same layout can reuse bindData.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.usage.AppInfoLoader;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.store.bean.AppAllowsBean;
import com.velnetec.edu.mate.util.TimeUtils;
import com.velnetec.edu.mate.util.ViewUtils;

public class AppLimitFragment extends BaseFragment {

    /**
     * Holds the Bundle given to show(). It stays null unless show() receives at least one param.
     */
    private Bundle arguments;

    @Override
    public void show(FragmentManager fragmentManager, Object... params) {
        super.show(fragmentManager, params);
        if (params.length > 0) {
            // A first param that is not a Bundle makes this cast throw ClassCastException.
            arguments = (Bundle) params[0];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_app_limit, container, false);

        // 点击其它区域不消失
        view.setClickable(true);

        view.findViewById(R.id.app_determine).setOnClickListener(this::onDetermineClick);
        ((TextView) view.findViewById(R.id.app_limit_user_name)).setText(AccountInfo.getKidName());
        // Without arguments only the kid name and the confirm button are set; the app name, limit
        // texts and unlock button keep their layout defaults.
        if (arguments != null) {
            final String packageName = arguments.getString("k_p_n");
            // getParcelable returns null when "limit" is absent, and bindData treats a null bean
            // as a banned app.
            bindData(view, packageName, arguments.getParcelable("limit"));

            view.findViewById(R.id.unlock).setOnClickListener(v -> showUnlockDialog(packageName, v));
        }
        return view;
    }

    /**
     * Fills the app name and the limit texts of an activity_app_limit view; a null bean means the
     * app is banned. AppLimitView shows the same page as an overlay.
     */
    public static void bindData(View view, String packageName, AppAllowsBean bean) {
        TextView maxTimeView = view.findViewById(R.id.max_time);
        TextView rangeView = view.findViewById(R.id.range);
        TextView hintHeadView = view.findViewById(R.id.app_limit_hint_head);
        TextView hintView = view.findViewById(R.id.app_limit_hint);
        ((TextView) view.findViewById(R.id.app_limit_app_name)).setText(AppInfoLoader.getAppName(packageName));

        if (bean != null) {
            maxTimeView.setText(bean.describeDuration());
            rangeView.setText(bean.describeRanges());
            // Outside the allowed ranges: range hints are shown and the range text is highlighted.
            // Otherwise the duration text is highlighted and the hint is formatted with bean.hours.
            if (bean.isBlockedByRange(TimeUtils.now())) {
                hintHeadView.setText(R.string.app_range_limit_head);
                hintView.setText(R.string.app_range_limit_end);
                rangeView.setTextColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color1));

            } else {
                hintHeadView.setText(R.string.app_use_limit_head);
                // bean.hours fills the placeholder in the app_use_limit_end format string.
                hintView.setText(String.format(AppEnvUtils.getAppContext().getString(R.string.app_use_limit_end), bean.hours));
                maxTimeView.setTextColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color1));
            }

        } else {
            // In the banned case both texts are highlighted. The duration reads use_duration
            // formatted with the "no" string. The range text is allows_range joined directly to
            // "no". Only the hint body is set here, so the hint head keeps its layout text.
            rangeView.setTextColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color1));
            maxTimeView.setTextColor(AppEnvUtils.getAppContext().getResources().getColor(R.color.color1));
            maxTimeView.setText(String.format(ViewUtils.getStringRes(R.string.use_duration),
                    ViewUtils.getStringRes(R.string.no)));
            rangeView.setText(ViewUtils.getStringRes(R.string.allows_range) + ViewUtils.getStringRes(R.string.no));
            hintView.setText(R.string.app_limit_bans);
        }
    }

    /**
     * The clicked view is unused; only the package name is passed, as the first param of
     * UnlockQrFragment.show.
     */
    private void showUnlockDialog(String packageName, View view) {
        new UnlockQrFragment().show(getFragmentManager(), packageName);
    }

    /**
     * Runs the same two steps as AppAudioFragment's confirm button, in the reverse order.
     */
    private void onDetermineClick(View view) {
        finishActivity();
        ViewUtils.goHomeAsync();
    }
}
