/*
 * One shared Gson instance behind small wrappers; fromJson turns empty text or any parse failure
 * into null instead of throwing.
 */
package com.velnetec.edu.mate.util;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * @ClassName JsonUtils
 * @Description 共用的Gson实例
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }

    /**
     * Empty or malformed text gives null.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Unlike fromJson, this has no guard; Gson writes a null object as the text null.
     */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
