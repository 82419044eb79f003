/*
 * Stand-in for the platform's TLS set-up library (com.huawei.communicate.core.ssl), which is not
 * to be had outside the platform. Thrown when the protocol named in option.xml is not supported.
 */
package com.huawei.communicate.core.ssl;

public class NoSuchProtocolVersionException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoSuchProtocolVersionException(String message, Throwable cause) {
        super(message, cause);
    }
}
