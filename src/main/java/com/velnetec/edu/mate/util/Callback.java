package com.velnetec.edu.mate.util;

/**
 * @ClassName Callback
 * @Description 接口回调
 */
public interface Callback<T extends Object, F extends Object> {

    /**
     * T is the type handed over on success and F the type handed over on failure.
     */
    void onSucceed(T data);

    void onFail(F data);
}
