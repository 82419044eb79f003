/*
 * Stand-in for the platform's TLS set-up library (com.huawei.communicate.core.ssl), which is not
 * to be had outside the platform. Thrown when the trust store cannot initialise a trust manager.
 */
package com.huawei.communicate.core.ssl;

public class TrustStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public TrustStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
