package com.velnetec.edu.mate.util;

import android.graphics.Bitmap;

import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.qrcode.QrCodeUtil;
import com.velnetec.edu.mate.request.ReportActRequest;
import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.network.util.DigestUtils;

import java.util.concurrent.TimeUnit;

/**
 * @ClassName UnlockUtils
 * @Description 解锁控制
 */
public class UnlockUtils {
    /**
     * 1440.
     */
    public static final long MINUTES_PER_DAY = TimeUnit.DAYS.toMinutes(1);
    /**
     * 刷新动态解锁码
     */
    private static void refreshUnlockCode(long ts) {
        String line = AccountInfo.getUeid() + "##XYZ##" + ts;

        // the hashed line is not logged: with it the code can be worked out
        ZLog.info("UnlockUtils", "refresh " + ts);

        // Integer.parseInt with radix 16 throws NumberFormatException unless these five characters
        // are hex digits. Five hex digits give 0 to 1048575.
        String code = DigestUtils.digest(line).substring(0, 5);
        int value = Integer.parseInt(code, 16) % 1000000;
        if (value < 100000) {
            value += 100000;
        }
        AccountInfo.setUnlockPwd(value);
    }

    /**
     * 生成刷新码的二维码
     *
     * @return
     */
    public static Bitmap buildUnlockQrCode() {
        // ts stays below 10000. The code must be refreshed before the QR content is built, so the
        // stored code matches the same ts as the QR.
        long ts = TimeUtils.now() % 10000;
        refreshUnlockCode(ts);
        String content = "http://unlock.example/halo/mandev/" + AccountInfo.getUeid() + "/" + ts;
        return QrCodeUtil.createQrBitmap(content, 400);
    }

    /**
     * 动态解锁码验证
     *
     * @param code
     * @param duration
     * @param category
     * @return
     */
    public static boolean checkUnlockCode(int code, int duration, String category) {
        // Compares against the code stored by the most recent buildUnlockQrCode; each new QR
        // replaces it. Lock fields are written only on a match.
        boolean check = code == AccountInfo.getUnlockPwd();
        if (check) {
            ReportActRequest.report("unlock", category, null);
            AccountInfo.setValue(category, TimeUtils.now());
            AccountInfo.setUnlockDuration(category, duration);
        }
        return check;
    }

    /**
     * 判断 锁是否过期
     *
     * @param category
     * @return
     */
    public static boolean isUnlocked(String category) {
        long start = AccountInfo.getValue(category);
        long duration = AccountInfo.getUnlockDuration(category);
        // A positive duration uses the window from start to start + duration. Zero or negative
        // falls back to TimeUtils.isWithinDayOf(start).
        if (0 < duration) {
            // 分钟锁
            return TimeUtils.now() < start + duration;
        }
        // 天数锁
        return TimeUtils.isWithinDayOf(start);
    }

    /**
     * 生成审核二维码
     *
     * @param category
     * @return
     */
    public static Bitmap buildAuditQrCode(String category) {
        String content = "http://unlock.example/halo/audit/" + AccountInfo.getUeid() + "/" + category;
        return QrCodeUtil.createQrBitmap(content, 400);
    }

}
