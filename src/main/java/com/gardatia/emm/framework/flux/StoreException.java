/*
 * Unchecked wrapper for a store's failure, kept in action extras.
 */
package com.gardatia.emm.framework.flux;

public class StoreException extends RuntimeException {

    public StoreException(Throwable throwable) {
        super(throwable);
    }
}
