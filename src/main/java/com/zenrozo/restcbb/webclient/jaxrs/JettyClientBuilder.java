/*
 * Builds JAX-RS clients that run on RESTEasy over a Jetty HttpClient, with an SSL context loaded
 * from a certificate directory. The static newClient and newIRClient factories create a builder,
 * optionally with a connect timeout. They hand it to buildClientWithSSL, which loads Configurator
 * and Context from the directory, installs the resulting SSLContext and then calls build. build
 * adds the engine from initDefaultEngine, which copies the timeout, pool limits, SSL context and
 * hostname verifier into the Jetty client. If SSL setup throws one of the caught exceptions, it is
 * only logged, and the client is still built without that context.
 */
package com.zenrozo.restcbb.webclient.jaxrs;

import com.huawei.communicate.core.ssl.NoSuchProtocolVersionException;
import com.huawei.communicate.core.ssl.SSLIntializtionException;
import com.huawei.communicate.core.ssl.TrustStoreException;
import com.huawei.solar.exception.BussinessException;
import com.huawei.wrap.WrapUtil;
import com.zenrozo.restcbb.impl.webclient.jaxrs.JettyHttpClientEngine;
import com.zenrozo.restcbb.webclient.ssl.Configurator;
import com.zenrozo.restcbb.webclient.ssl.Context;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jboss.resteasy.client.jaxrs.ClientHttpEngine;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Description: 基于Jetty的Client生成器
 * </p>
 */
public class JettyClientBuilder extends ResteasyClientBuilderImpl {
    /**
     * Lower bound for the per-destination request queue: any smaller connectionPoolSize is raised
     * to this value.
     */
    private static final int MIN_POOL_SIZE = 3;

    private static final Logger logger = LoggerFactory.getLogger(JettyClientBuilder.class);

    private static final String DEFAULT_CERTPATH =
            WrapUtil.getSSLRoot() + "/internal";

    /**
     * Resolves to the same directory as DEFAULT_CERTPATH; newIRClient uses it only when
     * isCloudSOPEnv is true.
     */
    private static final String DEFAULT_IR_CERTPATH =
            WrapUtil.getSSLRoot() + "/internal";

    /**
     * Connect timeout in milliseconds, applied to the Jetty client in initDefaultEngine; the
     * default is 320000, which is 320 seconds.
     */
    private long timeout = 320000L;

    public JettyClientBuilder() {
        super();
    }

    public JettyClientBuilder(long timeout, TimeUnit unit) {
        super();
        // The timeout is stored in milliseconds, so (30, TimeUnit.SECONDS) stores 30000.
        this.timeout = unit.toMillis(timeout);
    }

    public static Client newClient() {
        ClientBuilder builder = new JettyClientBuilder();
        return buildClientWithSSL(builder, DEFAULT_CERTPATH);
    }

    public static Client newClient(long timeout, TimeUnit unit) {
        ClientBuilder builder = new JettyClientBuilder(timeout, unit);
        return buildClientWithSSL(builder, DEFAULT_CERTPATH);
    }

    public static Client newClient(String certificatesDirPath) {
        ClientBuilder builder = new JettyClientBuilder();
        return buildClientWithSSL(builder, certificatesDirPath);
    }

    public static Client newClient(long timeout, TimeUnit unit, String certificatesDirPath) {
        ClientBuilder builder = new JettyClientBuilder(timeout, unit);
        return buildClientWithSSL(builder, certificatesDirPath);
    }

    public static Client newIRClient() {
        //当部署在Cloud上时使用DEFAULT_IR_CERTPATH，否则使用newClient()
        if (WrapUtil.isCloudSOPEnv()) {
            ClientBuilder builder = new JettyClientBuilder();
            return buildClientWithSSL(builder, DEFAULT_IR_CERTPATH);
        } else {
            return newClient();
        }
    }

    public static Client newIRClient(long timeout, TimeUnit unit) {
        //当部署在Cloud上时使用DEFAULT_IR_CERTPATH，否则使用newClient()
        if (WrapUtil.isCloudSOPEnv()) {
            ClientBuilder builder = new JettyClientBuilder(timeout, unit);
            return buildClientWithSSL(builder, DEFAULT_IR_CERTPATH);
        } else {
            return newClient(timeout, unit);
        }
    }

    private static Client buildClientWithSSL(ClientBuilder builder, String certificateFilePath) {
        try {
            // A null directory falls back to DEFAULT_CERTPATH.
            String cerPath =
                    certificateFilePath == null ? DEFAULT_CERTPATH : certificateFilePath;
            Context context = new Context();
            Configurator config = new Configurator(cerPath);
            // init runs before createSSLContext so that the context is built from the
            // configuration loaded from cerPath.
            context.init(config);
            builder.sslContext(context.createSSLContext());
        } catch (BussinessException e) {
            logger.error("[REST CBB] BUILD CLIENT: An exception happens when initializing SSL context!", e);
        } catch (SSLIntializtionException e) {
            logger.error("[REST CBB] BUILD CLIENT: An exception happens when SSL initialization!", e);
        } catch (KeyManagementException e) {
            logger.error("[REST CBB] BUILD CLIENT: An exception happens when key management!", e);
        } catch (UnrecoverableKeyException e) {
            logger.error("[REST CBB] BUILD CLIENT: An key exception happens when SSL initialization!", e);
        } catch (KeyStoreException e) {
            logger.error("[REST CBB] BUILD CLIENT: An key store exception happens when SSL initialization!", e);
        } catch (NoSuchProtocolVersionException e) {
            logger.error("[REST CBB] BUILD CLIENT: An protocol exception happens when SSL initialization!", e);
        } catch (TrustStoreException e) {
            logger.error("[REST CBB] BUILD CLIENT: An trust store exception happens when SSL initialization!", e);
        }
        // This runs whether or not SSL setup succeeded; after a failure, no sslContext is set on
        // the builder.
        return builder.build();
    }

    /**
     * Installs the engine from initDefaultEngine when none was set.
     */
    @Override
    public ResteasyClient build() {
        // An engine the caller already set is kept as it is, so the timeout and pool settings
        // below don't apply to it.
        if (httpEngine == null) {
            httpEngine(initDefaultEngine());
        }
        return super.build();
    }

    /**
     * 使用自定义的JettyHttpClientEngine。
     */
    @SuppressWarnings("restriction")
    protected ClientHttpEngine initDefaultEngine() {
        HttpClient httpClient = new HttpClient(new SslContextFactory.Client());
        httpClient.setConnectTimeout(this.timeout);
        httpClient.setConnectBlocking(false);
        // A maxPooledPerRoute of zero or less leaves Jetty's own per-destination connection limit
        // unchanged.
        if (maxPooledPerRoute > 0) {
            httpClient.setMaxConnectionsPerDestination(maxPooledPerRoute);
        }
        // For example, a pool size of 0 or 3 becomes 3, while 10 stays 10. The result is written
        // back to the field and used as the queue limit for requests.
        connectionPoolSize = (connectionPoolSize > MIN_POOL_SIZE) ? connectionPoolSize : MIN_POOL_SIZE;
        httpClient.setMaxRequestsQueuedPerDestination(connectionPoolSize);

        // When buildClientWithSSL failed, sslContext is null and the factory keeps the defaults of
        // SslContextFactory.Client.
        if (null != sslContext) {
            SslContextFactory factory = httpClient.getSslContextFactory();
            factory.setSslContext(sslContext);
            factory.addExcludeProtocols("SSLv2Hello");
        }
        try {
            JettyHttpClientEngine engine = new JettyHttpClientEngine(httpClient);
            // The engine also gets the verifier and the SSL context directly, in addition to what
            // was set on the Jetty factory.
            engine.setHostnameVerifier(this.verifier);
            engine.setSslContext(this.sslContext);
            return engine;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
