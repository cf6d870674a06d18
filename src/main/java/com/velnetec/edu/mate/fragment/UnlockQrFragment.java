package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.platform.log.ZLog;

/**
 * Shows a QR code for unlocking and listens for unlock pushes. A push carrying a matching code
 * finishes the activity.
 */
public class UnlockQrFragment extends BaseFragment {

    private String unlockTarget;
    private CancelToken unlockToken;

    @Override
    public void show(FragmentManager fragmentManager, Object... parameter) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(android.R.id.content, this, getClass().getName());
        transaction.commit();
        // Only the first parameter is used. Without one, unlockTarget stays null for both the push
        // check and the password screen.
        if (parameter.length > 0) {
            unlockTarget = (String) parameter[0];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitFullscreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unlock_qr, container, false);
        view.setClickable(true);
        bindViews(view);
        // Registered on every view creation, and cancelled with the view.
        registerUnlockListener();
        return view;
    }

    private void registerUnlockListener() {
        unlockToken = Flux.handleForCallback(PushStore.class, new BinderCallback() {

            @Override
            public void onSuccess(Object result) {
                ZLog.debug("Unlock_UnlockQRFragment", "onSuccess");
                // Results that are not an UnlockBean are ignored, and errors are only logged.
                if (result instanceof UnlockBean) {
                    UnlockBean bean = (UnlockBean) result;
                    // A matching pushed code unlocks unlockTarget for the pushed time.
                    if (UnlockUtils.checkUnlockCode(bean.code, bean.time, unlockTarget)) {
                        finishActivity();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                ZLog.debug("Unlock_UnlockQRFragment", e.toString());
            }

        }, 100);
    }

    /**
     * The page's view is gone, so its listener stops: a later push is for another page.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unlockToken.cancel();
    }

    private void bindViews(View view) {
        EduToolbar toolbar = view.findViewById(R.id.qr_toolbar);
        toolbar.setBackOnClick(this::onBackClick);
        view.findViewById(R.id.go_password_unlock).setOnClickListener(this::onPasswordUnlockClick);
        ImageView unlockQrView = view.findViewById(R.id.qr_unlock);
        unlockQrView.setImageBitmap(UnlockUtils.buildUnlockQrCode());
        TextView devicesName = view.findViewById(R.id.unlock_devices_name);
        devicesName.setText(AppEnvUtils.getDeviceName());
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onPasswordUnlockClick(View view) {
        // Hands the same unlockTarget to the password screen.
        new UnlockFragment().show(getFragmentManager(), unlockTarget);
    }


    @Override
    public boolean onBackPressed() {
        remove(getFragmentManager());
        // Undoes exitFullscreen from onCreate() and restores the lock. Returning true consumes the back
        // press.
        setFullscreen();
        AccountInfo.resetUnlockPwd();
        return true;
    }

}
