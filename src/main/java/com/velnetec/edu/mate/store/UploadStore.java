package com.velnetec.edu.mate.store;

import com.gardatia.emm.framework.flux.CallbackWrapper;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.request.ReportActRequest;
import com.velnetec.edu.mate.util.Callback;

/**
 * The device's first upload after activation: a callback registered with 1 makes it report the
 * "init" act (upact) unless AppInfo's init-upload flag says it is done, and answers 1 once the
 * device is uploaded, 0 when the upload failed.
 */
public class UploadStore extends FluxStore {

    public UploadStore(Flux flux) {
        super(flux);
    }

    @Override
    public void handleRequest(CallbackWrapper cw, Object data, int flags) {
        if (!(data instanceof Integer) || (Integer) data != 1) {
            return;
        }
        if (AppInfo.isInitUpload()) {
            sendBackResult(cw, 1);
            return;
        }
        ReportActRequest.report("init", AppEnvUtils.getPackageName(), new Callback<Void, Void>() {
            @Override
            public void onSucceed(Void nothing) {
                AppInfo.setInitUpload();
                postOnFluxThread(() -> sendBackResult(cw, 1));
            }

            @Override
            public void onFail(Void nothing) {
                postOnFluxThread(() -> sendBackResult(cw, 0));
            }
        });
    }
}
