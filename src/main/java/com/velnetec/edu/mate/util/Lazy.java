/*
 * Holds one value that create() builds on the first get() call and returns to every later caller.
 * A null result is not kept, so create() runs again on the next call.
 */
package com.velnetec.edu.mate.util;

/**
 * @ClassName Lazy
 * @Description 实现延迟加载
 */
public abstract class Lazy<T> {
    private volatile T value;

    /**
     * 双重检查加锁，首次调用时创建对象
     */
    public final T get() {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = create();
                }
            }
        }
        return value;
    }

    protected abstract T create();
}
