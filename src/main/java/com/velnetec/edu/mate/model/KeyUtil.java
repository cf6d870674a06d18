package com.velnetec.edu.mate.model;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.velnetec.communication.communication.CallsBean;
import com.velnetec.edu.mate.storage.MmkvStores;
import com.velnetec.edu.mate.util.JsonUtils;
import com.velnetec.platform.log.ZLog;

import java.util.List;

public class KeyUtil {

    public static boolean saveCalls(List<CallsBean> list) {

        if (list == null || list.isEmpty()) {
            return true;
        }

        MMKV prefs = MmkvStores.getCallsStore();
        prefs.lock();

        for (CallsBean c : list) {
            String objectSer = JsonUtils.toJson(c);
            if (TextUtils.isEmpty(objectSer)) {
                continue;
            }
            ZLog.log("Upload_MMKVCalls", objectSer);
            prefs.encode(objectSer, c.getTimeMs());
        }

        boolean commit = prefs.commit();
        prefs.unlock();
        return commit;
    }

    public static long getCallTime(String number) {
        return MmkvStores.getCallsStore().decodeLong(number);
    }
}
