/*
 * Shared parsing for update-check responses. parseCheckUpdateResponse reads the body as JSON into
 * a CheckUpdateResult. When the result has a data section, it records the bind state and the raw
 * config in AccountInfo and posts event 2 to ClientConfigStore.
 */
package com.velnetec.edu.mate.request;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.store.ClientConfigStore;
import com.velnetec.edu.mate.util.JsonUtils;
import com.velnetec.platform.log.ZLog;

import okhttp3.ResponseBody;

import retrofit.CheckUpdateResult;

/**
 * 网络请求基类
 */
abstract class BaseRequest {

    /**
     * Any error, including a null body or a reply that cannot be parsed, is logged and returned as
     * null instead of being thrown. Only an unbound reply is written to AccountInfo; a bound reply
     * leaves the stored flag as it is.
     */
    CheckUpdateResult parseCheckUpdateResponse(ResponseBody response) {
        try {
            String res = new String(response.bytes());
            CheckUpdateResult checkUpdateResult = JsonUtils.fromJson(res, CheckUpdateResult.class);
            if (checkUpdateResult.data != null) {
                boolean isBind = checkUpdateResult.data.isBind();
                if (!isBind) {
                    AccountInfo.setServerBind(isBind);
                }
                ZLog.info("Request_BaseRequest", res);
                AccountInfo.setServerConfig(res);
                Flux.post(ClientConfigStore.class, 2);
            }

            return checkUpdateResult;
        } catch (Throwable e) {
            ZLog.d("Request_BaseRequest", e.toString());
            e.printStackTrace();
            return null;
        }
    }
}
