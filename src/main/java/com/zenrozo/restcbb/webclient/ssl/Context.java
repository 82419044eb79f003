/*
 * Wraps the platform's SSL Context. init gives it the configuration held by a Configurator, and
 * createSSLContext then returns a javax SSLContext from it, so init is called first, as
 * buildClientWithSSL does. Exceptions from the wrapped methods are passed through unchanged.
 */
package com.zenrozo.restcbb.webclient.ssl;

import com.huawei.communicate.core.ssl.NoSuchProtocolVersionException;
import com.huawei.communicate.core.ssl.SSLIntializtionException;
import com.huawei.communicate.core.ssl.TrustStoreException;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

@Deprecated
public final class Context {
    /**
     * One wrapped context per instance, created when the instance is, and used by both init and
     * createSSLContext.
     */
    private final com.huawei.communicate.core.ssl.Context ctx =
        new com.huawei.communicate.core.ssl.Context();

    public void init(Configurator config) throws SSLIntializtionException {
        this.ctx.init(config.getConfig());
    }

    public SSLContext createSSLContext()
        throws NoSuchProtocolVersionException, KeyManagementException, KeyStoreException,
        UnrecoverableKeyException, TrustStoreException {
        return this.ctx.createSSLContext();
    }
}
