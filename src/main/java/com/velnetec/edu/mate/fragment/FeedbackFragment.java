/*
 * Feedback form page that places itself directly over the activity content and uploads the typed
 * text in the background. Submit rejects empty text with a toast. Otherwise it starts the upload,
 * shows a spinning loading overlay, hides the keyboard and disables the button. The request
 * callback shows a success or failure toast, and both outcomes call resetSubmitState to undo those
 * UI changes. Back removes the fragment.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.request.FeedbackRequest;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.edu.mate.util.ToastUtils;
import com.velnetec.edu.mate.util.ViewUtils;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.platform.common.scheduler.Scheduler;

import retrofit.FeedbackApi;

public class FeedbackFragment extends BaseFragment {
    private Button submitButton;
    private ImageView loadingImage;
    private LinearLayout loadingLayout;

    @Override
    public void show(FragmentManager fm, Object... args) {
        // Replaces the base show: it adds this fragment to android.R.id.content tagged with its
        // class name and commits, ignoring args and never calling super.show.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(android.R.id.content, this, getClass().getName());
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        //防止穿透
        view.setClickable(true);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        //toolbar
        EduToolbar toolbar = view.findViewById(R.id.feedback_toolbar);
        toolbar.setTitleText(R.string.feedback);
        toolbar.setBackOnClick(this::onBackClick);

        loadingImage = view.findViewById(R.id.loading);
        loadingLayout = view.findViewById(R.id.loading_bg);

        EditText content = view.findViewById(R.id.feedback_content);
        submitButton = view.findViewById(R.id.feedback_submission);
        // The EditText is captured by the lambda, so the text is read at click time, not at bind
        // time.
        submitButton.setOnClickListener(v -> onSubmitClick(content, v));
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * 提交反馈
     *
     * @param editText editText
     */
    private void onSubmitClick(EditText editText, View view) {
        String feedback = editText.getText().toString();
        // Only zero-length input is rejected; text made of spaces passes and is uploaded.
        if (TextUtils.isEmpty(feedback)) {
            ToastUtils.showResMessage(AppEnvUtils.getAppContext(), R.string.feedback_content_null);
            return;
        }
        //上传
        submitFeedback(feedback);
        // UI
        showLoading();
        ViewUtils.hideKeyboard(submitButton);
        submitButton.setEnabled(false);
    }

    private void submitFeedback(String feedback) {
        // The callback casts the tag by outcome: a String on failure, a FeedbackApi.FeedbackResult
        // on success; any other type throws ClassCastException.
        FeedbackRequest request = new FeedbackRequest(new Callback() {
            @Override
            public void onFail(Object tag) {
                handleFailure((String) tag);
            }

            @Override
            public void onSucceed(Object tag) {
                handleSuccess((FeedbackApi.FeedbackResult) tag);
            }

            public void handleSuccess(FeedbackApi.FeedbackResult result) {
                ToastUtils.showResMessage(AppEnvUtils.getAppContext(), R.string.feedback_submission_success);
                // Both outcomes re-enable the button, and neither clears the typed text, so the
                // user can resubmit.
                resetSubmitState();
            }

            public void handleFailure(String tag) {
                ToastUtils.showResMessage(AppEnvUtils.getAppContext(), R.string.feedback_submission_fail);
                resetSubmitState();
            }
        });
        // uploadFeedback runs as an async Scheduler task, so the network call stays off the
        // caller's thread.
        Scheduler.getInstance().submitAsync(() -> sendFeedback(request, feedback));
    }

    private static void sendFeedback(FeedbackRequest request, String feedback) {
        request.uploadFeedback(feedback);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true reports the back press as handled once the fragment is removed.
        remove(getFragmentManager());
        return true;
    }

    private void resetSubmitState() {
        // Each view is null-checked, so the reset still runs if the callback fires when views are
        // not bound.
        if (null != submitButton)
            submitButton.setEnabled(true);

        if (null != loadingImage) {
            loadingImage.clearAnimation();
            loadingImage.setVisibility(View.GONE);
        }

        if (null != loadingLayout) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        //loading
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.VISIBLE);

        Animation loadingAnimation = AnimationUtils.loadAnimation(AppEnvUtils.getAppContext(), R.anim.loading);
        // A linear interpolator makes the loading animation run at a constant rate instead of
        // easing in and out.
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(loadingAnimation);
    }
}
