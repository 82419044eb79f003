/*
 * Stand-in for the platform's TLS set-up library (com.huawei.communicate.core.ssl), which is not
 * to be had outside the platform. Thrown when the key or trust store named in option.xml cannot be loaded.
 */
package com.huawei.communicate.core.ssl;

public class SSLIntializtionException extends Exception {
    private static final long serialVersionUID = 1L;

    public SSLIntializtionException(String message, Throwable cause) {
        super(message, cause);
    }
}
