package com.gardatia.sandbox.guard.b;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;

public class RomDetector {
    public enum RomType {
        EROM_NONE,
        EROM_NORMAL,
        EROM_LG,
        EROM_ZTE,
        EROM_MI,
        EROM_SAMSUNG,
        EROM_VIVO,
        EROM_OPPO,
        EROM_MEIZU,
        EROM_GIONEE,
        EROM_HUAWEI,
        EROM_HUAWEI_EMUI_3,
        EROM_COOLPAD,
        EROM_TCL,
        EROM_SMARTISAN,
        EROM_HTC
    }

    /**
     * EROM_NONE means not yet detected; getRom caches the first detected value.
     */
    private static RomType rom = RomType.EROM_NONE;

    public static RomType getRom() {
        if (RomType.EROM_NONE == rom) {
            rom = detectRom();
        }
        return rom;
    }

    /**
     * Reads a hidden system property through reflection. Returns "unknown" when the property is
     * absent or reflection fails.
     */
    private static Object getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", new Class<?>[]{String.class, String.class});
            return getMethod.invoke(clazz, new Object[]{key, "unknown"});
        } catch (Throwable e) {
        }

        return "unknown";
    }

    /**
     * Joins the lowercased build fingerprint and manufacturer, plus vendor values that differ from
     * them, into one comma string, for example "xiaomi/foo:11/user,xiaomi". Values that are empty
     * or "unknown" are left out.
     */
    private static RomType detectRom() {
        StringBuilder builder = new StringBuilder();

        String fingerPrint = Build.FINGERPRINT;
        String manufaturer = Build.MANUFACTURER;

        if (!TextUtils.isEmpty(fingerPrint) && !TextUtils.equals(fingerPrint, "unknown")) {
            builder.append(fingerPrint.toLowerCase(Locale.US));
        }

        if (!TextUtils.isEmpty(manufaturer) && !TextUtils.equals(manufaturer, "unknown")) {
            builder.append(",").append(manufaturer.toLowerCase(Locale.US));
        }

        final String keyFpv = "ro.vendor.build.fingerprint";
        final String keyManu = "ro.vendor.product.manufacturer";

        final String entryFpv = (String) getSystemProperty(keyFpv);
        if (!TextUtils.isEmpty(entryFpv) && !TextUtils.equals(entryFpv, "unknown")) {
            if (!TextUtils.equals(fingerPrint, entryFpv)) {
                builder.append(",").append(entryFpv.toLowerCase(Locale.US));
            }
        }

        final String entryManu = (String) getSystemProperty(keyManu);
        if (!TextUtils.isEmpty(entryManu) && !TextUtils.equals(entryManu, "unknown")) {
            if (!TextUtils.equals(manufaturer, entryManu)) {
                builder.append(",").append(entryManu.toLowerCase(Locale.US));
            }
        }

        String manuStr = builder.toString();

        // Order matters. Each check is a plain substring match on the whole string, so the first
        // brand found wins. A fingerprint with "lg" inside another word gives EROM_LG before any
        // later brand is tested.
        if (manuStr.contains("htc")) {
            return RomType.EROM_HTC;
        }

        if (manuStr.contains("lg")) {
            return RomType.EROM_LG;
        }

        if (manuStr.contains("zte")) {
            return RomType.EROM_ZTE;
        }

        if (manuStr.contains("xiaomi")) {
            return RomType.EROM_MI;
        }

        if (manuStr.contains("samsung")) {
            return RomType.EROM_SAMSUNG;
        }

        if (manuStr.contains("vivo")) {
            return RomType.EROM_VIVO;
        }

        if (manuStr.contains("oppo")) {
            return RomType.EROM_OPPO;
        }

        if (manuStr.contains("meizu")) {
            return RomType.EROM_MEIZU;
        }

        if (manuStr.contains("gionee")) {
            return RomType.EROM_GIONEE;
        }

        if (manuStr.contains("tcl")) {
            return RomType.EROM_TCL;
        }

        if (manuStr.contains("coolpad") || manuStr.contains("yulong")) {
            return RomType.EROM_COOLPAD;
        }

        if (manuStr.contains("huawei") || manuStr.contains("honor")) {

            // Case-sensitive test on the raw property, unlike the lowercased brand string above.
            String emui = (String) getSystemProperty("ro.build.version.emui");
            if (emui.contains("EmotionUI 3")) {
                return RomType.EROM_HUAWEI_EMUI_3;
            }
            return RomType.EROM_HUAWEI;
        }

        if (manuStr.contains("smartisan")) {
            return RomType.EROM_SMARTISAN;
        }

        return RomType.EROM_NORMAL;
    }
}
