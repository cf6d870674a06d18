package com.velnetec.platform.common.util;

/**
 * Lazily created, thread-safe single instance: create runs once, on the first get.
 */
public abstract class Singleton2<T> {

    private volatile T instance;

    protected abstract T create();

    public final T get() {
        T value = instance;
        if (value == null) {
            synchronized (this) {
                value = instance;
                if (value == null) {
                    instance = value = create();
                }
            }
        }
        return value;
    }
}
