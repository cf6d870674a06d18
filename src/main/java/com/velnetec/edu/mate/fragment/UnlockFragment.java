/*
 * Shows an unlock screen with a toolbar, a code entry view and a first-use hint, added on top of
 * android.R.id.content. When the code entry is full, its text is parsed as an int and checked with
 * UnlockUtils.checkUnlockCode against unlockTarget. A match finishes the activity and hides the
 * keyboard; a miss shows the error hint until the input is incomplete again. The first-use hint
 * appears while AccountInfo.isPwdHint() is false and is hidden after one second, which sets that
 * flag.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.util.UnlockUtils;
import com.velnetec.edu.mate.util.ViewUtils;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.VerifyCodeView;
import com.velnetec.platform.common.scheduler.Scheduler;

/**
 * Unlock-code screen. The first show parameter is the target to unlock.
 */
public class UnlockFragment extends BaseFragment implements View.OnLayoutChangeListener {

    private VerifyCodeView verifyCodeView;

    private String unlockTarget;

    private View lockView;

    protected int keyHeight = 0;

    /**
     * unlockTarget is assigned after commit; commit runs the transaction later on the main thread,
     * and the field is first read only when a full code is entered.
     */
    @Override
    public void show(@NonNull final FragmentManager fragmentManager, @Nullable final Object... params) {
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(android.R.id.content, this, getClass().getName());
        fragmentTransaction.commit();
        // params[0] must be a String. When no params are passed, unlockTarget stays null and is
        // handed to checkUnlockCode as it is.
        if (params.length > 0) {
            unlockTarget = (String) params[0];
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitFullscreen();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // This local hides the lockView field; initViews sets the field to the view_unlock child,
        // not to this root.
        final View lockView = inflater.inflate(R.layout.activity_un_lock, container, false);
        // 触摸事件
        lockView.setClickable(true);
        initViews(lockView);
        return lockView;
    }

    private void initViews(final View lockView) {
        final View rootView = lockView.findViewById(R.id.root_view);
        rootView.addOnLayoutChangeListener(this);
        this.lockView = lockView.findViewById(R.id.view_unlock);

        final EduToolbar toolbar = lockView.findViewById(R.id.toolbar);
        toolbar.setTitleText(R.string.unlock_title);
        toolbar.setBackOnClick(this::onBackClick);

        // 密码错误提示
        final TextView hintView = lockView.findViewById(R.id.password_error_hint);

        verifyCodeView = lockView.findViewById(R.id.pwd_unlock);
        verifyCodeView.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void onInputComplete() {
                // Example: an entry of "0123" parses to 123, so checkUnlockCode never sees leading
                // zeros. On a match, finishActivity runs before the keyboard is hidden.
                if (UnlockUtils.checkUnlockCode(Integer.parseInt(verifyCodeView.getEditText().getText().toString()), 0, unlockTarget)) {
                    finishActivity();
                    ViewUtils.hideKeyboard(verifyCodeView.getEditText());
                } else {
                    hintView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onInputIncomplete() {
                // An error message therefore disappears as soon as the input is no longer
                // complete.
                hintView.setVisibility(View.INVISIBLE);
            }
        });

        final LinearLayout unlockHint = lockView.findViewById(R.id.pwd_unlock_hint);
        // First-use path: the hint shows for 1000 ms, then hideHint hides it, toggles the keyboard
        // and sets the flag, so later opens take the else branch and toggle the keyboard at once.
        // Either way the keyboard is toggled once.
        if (!AccountInfo.isPwdHint()) {
            unlockHint.setVisibility(View.VISIBLE);
            Scheduler.getInstance().postDelayed(() -> hideHint(unlockHint), 1000L);
        } else {
            ViewUtils.toggleKeyboard();
        }

        // Focus goes to the entry's EditText so typed digits land there.
        verifyCodeView.getEditText().setFocusable(true);
        verifyCodeView.getEditText().requestFocus();
    }

    private void onBackClick(final View view) {
        remove(getFragmentManager());
    }

    private static void hideHint(final LinearLayout unlockHint) {
        unlockHint.setVisibility(View.GONE);
        ViewUtils.toggleKeyboard();
        AccountInfo.setPwdHint(true);
    }

    @Override
    public boolean onBackPressed() {
        remove(getFragmentManager());
        return true;
    }

    @Override
    public void onLayoutChange(final View v,
                               final int left,
                               final int top,
                               final int right,
                               final int bottom,
                               final int oldLeft,
                               final int oldTop,
                               final int oldRight,
                               final int oldBottom) {
    }
}
