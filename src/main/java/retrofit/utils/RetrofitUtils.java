package retrofit.utils;

import com.velnetec.platform.log.ZLog;

/**
 * Debug log sink of the interceptors.
 */
public class RetrofitUtils {

    public static void log(String msg) {
        ZLog.d("Retrofit", msg);
    }
}
