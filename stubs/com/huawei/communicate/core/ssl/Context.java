/*
 * Stand-in for the platform's TLS set-up library (com.huawei.communicate.core.ssl), which is not
 * to be had outside the platform. Loads the stores that a Configurator names and builds a JSSE
 * SSLContext from them.
 */
package com.huawei.communicate.core.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Context {
    private Configurator config;

    private KeyStore keyStore;

    private KeyStore trustStore;

    public void init(Configurator configurator) throws SSLIntializtionException {
        this.config = configurator;
        keyStore = load(configurator.keyStoreFile, configurator.keyStoreType, configurator.keyStorePassword);
        trustStore = load(configurator.trustStoreFile, configurator.trustStoreType, configurator.trustStorePassword);
    }

    private static KeyStore load(String file, String type, String password) throws SSLIntializtionException {
        if (file == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance(type.isEmpty() ? KeyStore.getDefaultType() : type);
            store.load(in, password.toCharArray());
            return store;
        } catch (Exception e) {
            throw new SSLIntializtionException("cannot load store " + file, e);
        }
    }

    public SSLContext createSSLContext() throws NoSuchProtocolVersionException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException, TrustStoreException {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance(config.protocol);
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchProtocolVersionException("unsupported protocol " + config.protocol, e);
        }
        KeyManager[] keyManagers = null;
        if (keyStore != null) {
            try {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, config.keyStorePassword.toCharArray());
                keyManagers = kmf.getKeyManagers();
            } catch (NoSuchAlgorithmException e) {
                throw new KeyStoreException(e);
            }
        }
        TrustManager[] trustManagers = null;
        if (trustStore != null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                trustManagers = tmf.getTrustManagers();
            } catch (GeneralSecurityException e) {
                throw new TrustStoreException("cannot use trust store " + config.trustStoreFile, e);
            }
        }
        sslContext.init(keyManagers, trustManagers, null);
        return sslContext;
    }

    public String[] getEnabledCipherSuites() {
        return config.cipherSuites;
    }

    public String getEnabledDHLen() {
        return config.dhKeySize;
    }
}
