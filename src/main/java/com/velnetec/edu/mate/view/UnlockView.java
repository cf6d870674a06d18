/*
 * Shows a floating overlay that stands between the user and launching one app, whose package name
 * comes in through onData. bindViews wires two panes: a QR pane and a password pane. Each pane's
 * toolbar back button either switches to the other pane or closes the overlay. onData then opens
 * two routes to the same check, UnlockUtils.checkUnlockCode: a code typed into verifyCodeView, and
 * codes pushed through PushStore. A passing check from either route goes through onUnlocked. The
 * push subscription is held in unlockToken until onHidden cancels it.
 */
package com.velnetec.edu.mate.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.BinderCallback;
import com.gardatia.emm.framework.flux.CancelToken;
import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.store.bean.UnlockBean;
import com.velnetec.edu.mate.util.UnlockUtils;
import com.velnetec.edu.mate.util.ViewUtils;
import com.velnetec.platform.common.scheduler.Scheduler;
import com.velnetec.platform.log.ZLog;

public class UnlockView extends FloatingViewBase<String> {
    private View qrUnlockView;
    private View pwdUnlockView;
    private TextView passwordErrorHint;
    private LinearLayout pwdUnlockHint;
    /**
     * Told of each successful unlock, before the overlay hides and the app is launched.
     */
    private final UnlockCallback unlockCallback;
    private VerifyCodeView verifyCodeView;
    /**
     * Handle for the PushStore subscription made in onData, kept so onHidden can cancel it.
     */
    private CancelToken unlockToken;

    public UnlockView(UnlockCallback unlockCallback) {
        this.unlockCallback = unlockCallback;
    }

    @Override
    protected void onData(final String appPkgName) {
        verifyCodeView.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void onInputComplete() {
                String code = verifyCodeView.getEditText().getText().toString();
                // A typed code is checked with 0 as its time argument, unlike pushed codes.
                if (UnlockUtils.checkUnlockCode(Integer.parseInt(code), 0, appPkgName)) {
                    onUnlocked(appPkgName);
                } else {
                    // A wrong code only reveals the error text and leaves the input as it is;
                    // onInputIncomplete hides the error again once the input is no longer
                    // complete.
                    passwordErrorHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onInputIncomplete() {
                if (passwordErrorHint.getVisibility() == View.VISIBLE) {
                    passwordErrorHint.setVisibility(View.INVISIBLE);
                }

            }
        });

        // Push path. Codes arriving through PushStore are checked with the minutes they carry.
        // Values that are not an UnlockBean, and errors, are ignored.
        unlockToken = Flux.handleForCallback(PushStore.class, new BinderCallback() {
            @Override
            public void onSuccess(Object o) {
                ZLog.d("Unlock_UnlockView", "onSuccess: ");
                if (o instanceof UnlockBean) {
                    UnlockBean unlock = (UnlockBean) o;
                    if (UnlockUtils.checkUnlockCode(unlock.code, unlock.time, appPkgName)) {
                        onUnlocked(appPkgName);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
            }
        }, 100);
    }

    /**
     * Order matters: the callback is told first, then the overlay hides, then the app is started
     * by its package name.
     */
    private void onUnlocked(String appPkgName) {
        unlockCallback.unlock();
        hide();
        ViewUtils.launchApp(appPkgName);
    }

    /**
     * The overlay is gone, so its push listener stops.
     */
    @Override
    protected void onHidden() {
        unlockToken.cancel();
    }

    @Override
    protected View createView() {
        // Inflated with the application context and no parent view.
        return View.inflate(AppEnvUtils.getAppContext(), R.layout.unlock_view, null);
    }

    /**
     * onData dereferences verifyCodeView and passwordErrorHint, which bindPasswordView sets, so
     * they must be bound before data arrives.
     */
    @Override
    protected void bindViews(View contentView) {
        qrUnlockView = contentView.findViewById(R.id.qr_unlock_view);
        pwdUnlockView = contentView.findViewById(R.id.pwd_unlock_view);
        bindQrView(contentView);
        bindPasswordView(contentView);
    }

    private void bindPasswordView(View view) {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitleText(R.string.unlock_title);
        // Back on the password pane returns to the QR pane rather than closing the overlay.
        toolbar.setBackOnClick(this::showQrUnlock);
        passwordErrorHint = view.findViewById(R.id.password_error_hint);
        verifyCodeView = view.findViewById(R.id.pwd_unlock);
        pwdUnlockHint = view.findViewById(R.id.pwd_unlock_hint);
    }

    /**
     * Hides the keyboard, which the password pane may have opened for its input field.
     */
    private void showQrUnlock(View view) {
        pwdUnlockView.setVisibility(View.GONE);
        qrUnlockView.setVisibility(View.VISIBLE);
        ViewUtils.hideKeyboard(verifyCodeView.getEditText());
    }

    private void bindQrView(View contentView) {
        EduToolbar toolbar = contentView.findViewById(R.id.qr_toolbar);
        // Back on the QR pane closes the whole overlay without unlocking.
        toolbar.setBackOnClick(this::closeUnlock);
        contentView.findViewById(R.id.go_password_unlock).setOnClickListener(this::showPasswordUnlock);
        ImageView view = contentView.findViewById(R.id.qr_unlock);
        // The QR bitmap is built once, when the views are bound, and this class never refreshes
        // it.
        view.setImageBitmap(UnlockUtils.buildUnlockQrCode());
        ((TextView) contentView.findViewById(R.id.unlock_devices_name)).setText(AppEnvUtils.getDeviceName());
    }

    /**
     * Closes without calling unlockCallback and clears the stored unlock password through
     * AccountInfo.
     */
    private void closeUnlock(View view) {
        hide();
        AccountInfo.resetUnlockPwd();
    }

    private void showPasswordUnlock(View view) {
        qrUnlockView.setVisibility(View.GONE);
        pwdUnlockView.setVisibility(View.VISIBLE);
        // The hint flag is set only in hidePasswordHint. Until that delayed call has run, each
        // visit shows the hint and posts another delayed hide.
        if (!AccountInfo.isPwdHint()) {
            // Show the hint once, then hide it after a second and open the keyboard.
            pwdUnlockHint.setVisibility(View.VISIBLE);
            Scheduler.getInstance().postDelayed(() -> hidePasswordHint(), 1000L);
        } else {
            // Once the hint has been seen, the keyboard opens at once.
            ViewUtils.showKeyboard(verifyCodeView.getEditText());
        }
    }

    /**
     * Runs on the Scheduler 1000 ms after the pane is shown. It marks the hint as seen so later
     * visits go straight to the keyboard.
     */
    private void hidePasswordHint() {
        pwdUnlockHint.setVisibility(View.GONE);
        ViewUtils.showKeyboard(verifyCodeView.getEditText());
        AccountInfo.setPwdHint(true);
    }

    public interface UnlockCallback {
        void unlock();
    }
}
