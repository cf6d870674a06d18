/*
 * Offers null-tolerant equality and string helpers, mainly for comparing Bundles and printing
 * values for logs. bundleEquals relies on equal for ordinary values and on networkInfoEquals for
 * NetworkInfo values. abbreviate builds on safeToString.
 */
package com.velnetec.platform.common.util;

import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Set;

final public class ObjectUtils {

    public static boolean equal(Object a, Object b) {
        // null equals only null; otherwise a's equals decides.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Converts an object to a string, or "null" if it is null. Arrays are
     * printed with their elements.
     */
    public static String safeToString(Object o) {
        if (o == null) return "null";
        if (o.getClass().isArray()) {
            if (o instanceof Object[]) {
                return Arrays.toString((Object[]) o);
            }
            // Primitive arrays cannot be cast to Object[]
            String s = Arrays.deepToString(new Object[]{o});
            return s.substring(1, s.length() - 1);
        }
        return o.toString();
    }

    /**
     * Compares two bundles key by key; NetworkInfo values are compared field
     * by field.
     */
    public static boolean bundleEquals(Bundle src, Bundle dst) {
        if (src == null || dst == null) return src == dst;

        Set<String> srcKeys = src.keySet();
        // The key sets must match exactly before any value is compared.
        if (!srcKeys.equals(dst.keySet())) {
            return false;
        }

        for (String key : srcKeys) {
            Object srcVal = src.get(key);
            Object dstVal = dst.get(key);
            // A null value matches only another null.
            if (srcVal == null || dstVal == null) {
                if (srcVal != dstVal) return false;
                continue;
            }
            // Values of different runtime classes never match, for example Integer 1 against Long
            // 1.
            if (srcVal.getClass() != dstVal.getClass()) {
                return false;
            }
            // NetworkInfo is compared by its state fields rather than by equals.
            if (srcVal instanceof NetworkInfo) {
                if (!networkInfoEquals((NetworkInfo) srcVal, (NetworkInfo) dstVal)) {
                    return false;
                }
            } else if (!ObjectUtils.equal(srcVal, dstVal)) {
                return false;
            }
        }

        return true;
    }

    public static boolean networkInfoEquals(NetworkInfo a, NetworkInfo b) {
        // null equals only null; otherwise flags, type, subtype, reason, both states and extra
        // info must all agree.
        if (a == null || b == null) return a == b;
        return
                a.isAvailable() == b.isAvailable() &&
                        a.isFailover() == b.isFailover() &&
                        a.isRoaming() == b.isRoaming() &&
                        a.getType() == b.getType() &&
                        a.getSubtype() == b.getSubtype() &&
                        equal(a.getReason(), b.getReason()) &&
                        equal(a.getDetailedState(), b.getDetailedState()) &&
                        equal(a.getState(), b.getState()) &&
                        equal(a.getExtraInfo(), b.getExtraInfo());
    }

    /**
     * Shortens strings longer than 200 characters to their first and last
     * 100 characters.
     */
    public static String abbreviate(Object obj) {
        String s = safeToString(obj);
        // A 250-character string becomes its first 100 characters, "..", and its last 100, 202
        // characters in all.
        if (s.length() > 200) {
            return s.substring(0, 100) + ".." + s.substring(s.length() - 100, s.length());
        }
        return s;
    }
}
