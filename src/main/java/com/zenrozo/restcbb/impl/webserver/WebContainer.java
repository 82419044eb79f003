/*
 * Builds, starts and stops an embedded Jetty server that serves one web application from a
 * configured web root. Tuning values are read once from ConfigInfo in the static initializer, with
 * -1 marking a missing or unparsable entry. The helper methods turn that sentinel, or a zero, into
 * defaults derived from the processor count. start() wires together a thread pool, one shared
 * HttpConfiguration, the connectors chosen by createConnector, the web app context and a fallback
 * handler, then blocks in join() until the server stops. Each connector method registers a
 * low-resource monitor, and possibly a connection limit, as server beans. stop() does nothing if
 * start() never created a server.
 */
package com.zenrozo.restcbb.impl.webserver;

import com.huawei.communicate.core.ssl.Configurator;
import com.huawei.communicate.core.ssl.Context;
import com.huawei.wrap.WrapUtil;
import com.zenrozo.restcbb.config.ConfigInfo;
import com.zenrozo.restcbb.impl.log.ProcessLogger;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionLimit;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.LowResourceMonitor;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * webcontainer class
 */
public class WebContainer {
    /**
     * log
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WebContainer.class);

    /**
     * Milliseconds Jetty may spend stopping gracefully, passed to setStopTimeout.
     */
    private static final int STOP_TIME_OUT = 10000;

    /**
     * Sentinel returned by the converters for a missing or unparsable setting; the sizing methods
     * treat any negative value as not configured.
     */
    private static final int INVALID_VALUE = -1;

    /**
     * Idle timeout for pool threads; used only when threadBlockRate is valid and this value is
     * zero or more.
     */
    private static final int THREAD_POOL_IDLE_TIME;

    /**
     * Share of time a worker thread is expected to be blocked; only values from 0 up to but not
     * including 1 size the pool.
     */
    private static final float BLOCK_RATE;

    /**
     * Connections allowed per acceptor when the connection limit is derived; zero or less means 2.
     */
    private static final int MAX_CONNECTIONS_PER_CORE;

    /**
     * Connection idle timeout in milliseconds; zero or less falls back to DEFAULT_MAX_IDLE_TIME.
     */
    private static final int MAX_IDLE_TIME;

    private static final int DEFAULT_MAX_IDLE_TIME = 5000;

    /**
     * Idle timeout used while resources are low, capped by the normal idle timeout.
     */
    private static final int LOW_RESOURCE_MAX_IDLE_TIME;

    /**
     * A positive value is a fixed connection limit, zero derives one from acceptors and cores, and
     * a negative value sets no limit.
     */
    private static final int LOW_RESOURCE_CONNECTIONS;

    /**
     * Acceptor threads per SSL connector: a positive value is taken as is, zero means cores + 1,
     * and a negative value lets Jetty choose.
     */
    private static final int ACCEPTORS;

    /**
     * Connector accept backlog: a positive value is taken as is, zero means 2 * (cores + 1), and a
     * negative value keeps Jetty's default.
     */
    private static final int ACCEPT_QUEUE_SIZE;

    /**
     * Assigned by start() before any connector is built; the SSL connectors and
     * setLowResourceConnections read it directly, and it stays null until then.
     */
    private Server server;

    static {
        // Read once when the class loads, so later changes in ConfigInfo do not affect these
        // constants.
        THREAD_POOL_IDLE_TIME = convertInt(ConfigInfo.INSTANCE.getProperty("threadPoolIdleTime"), "threadPoolIdleTime");
        BLOCK_RATE = convertFloat(ConfigInfo.INSTANCE.getProperty("threadBlockRate"), "threadBlockRate");
        MAX_CONNECTIONS_PER_CORE = convertInt(ConfigInfo.INSTANCE.getProperty("maxConnectionsPerCore"),
                "maxConnectionsPerCore");
        MAX_IDLE_TIME = convertInt(ConfigInfo.INSTANCE.getProperty("maxIdleTime"), "maxIdleTime");
        LOW_RESOURCE_MAX_IDLE_TIME = convertInt(ConfigInfo.INSTANCE.getProperty("lowResourceMaxIdleTime"),
                "lowResourceMaxIdleTime");
        LOW_RESOURCE_CONNECTIONS = convertInt(ConfigInfo.INSTANCE.getProperty("lowResourcesConnections"),
                "lowResourcesConnections");
        ACCEPTORS = convertInt(ConfigInfo.INSTANCE.getProperty("acceptors"), "acceptors");
        ACCEPT_QUEUE_SIZE = convertInt(ConfigInfo.INSTANCE.getProperty("acceptQueueSize"), "acceptQueueSize");
    }

    /**
     * 将string转float
     *
     * @param value 配置值
     * @return float -1 如果不符合要求，打印warn，
     */
    private static float convertFloat(String value, String configInfo) {
        // Null, empty or whitespace-only input returns -1 without a warning. Float.parseFloat also
        // accepts surrounding spaces and values such as "NaN", which createThreadPool then
        // rejects.
        if (null != value && !StringUtils.isEmpty(value.trim())) {
            float ret = INVALID_VALUE;
            try {
                ret = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                // Only the key is named in the warning; the -1 kept in ret makes callers fall back
                // to defaults.
                ProcessLogger.warn("Invalid config:{}; {}", configInfo, e.getMessage());
            }
            return ret;
        } else {
            return INVALID_VALUE;
        }
    }

    /**
     * 将string转int
     *
     * @param value 配置值
     * @return int
     */
    private static int convertInt(String value, String configInfo) {
        // isBlank covers null, empty and whitespace-only values. Integer.parseInt rejects
        // surrounding spaces and values outside the int range, so " 8" or "9999999999" also ends
        // as -1 with a warning.
        if (StringUtils.isBlank(value)) {
            // 如果配置项未配，返回-1
            return INVALID_VALUE;
        } else {
            // 如果配置项配置错误，返回-1
            int ret = INVALID_VALUE;
            try {
                ret = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                ProcessLogger.warn("Invalid config: {}; {}", configInfo, e.getMessage());
            }
            return ret;
        }
    }

    /**
     * start web container
     *
     * @throws Exception 处理异常
     */
    public void start() throws Exception {
        // 创建jetty线程池
        server = new Server(createThreadPool());

        // This single configuration is shared by every connector built below, so the secure
        // scheme, customizers and idle timeout set by any connector method apply to all of them.
        HttpConfiguration httpConfig = new HttpConfiguration();
        // 屏蔽服务器返回头信息Server
        httpConfig.setSendServerVersion(false);
        // Must follow the server assignment, because the SSL connector methods pass the server
        // field, not their parameter, to ServerConnector.
        createConnector(server, httpConfig);

        // 未配置webroot时使用相对路径webapp
        String webroot = ConfigInfo.INSTANCE.getProperty("webroot");
        // Only null selects the default, and relative paths resolve against the process working
        // directory.
        webroot = webroot == null ? "webapp" : webroot;

        // 创建web应用上下文
        WebAppContext context = new WebAppContext();

        // 读取包含web应用程序部署描述符的文件（web.xml）
        context.setDescriptor(webroot + "/WEB-INF/web.xml");

        // 资源根目录
        context.setResourceBase(webroot);
        // 上下文路径
        context.setContextPath("/");
        // 优先使用父类加载器
        context.setParentLoaderPriority(true);
        // 自定义错误处理方式
        context.setErrorHandler(new CustomErrorHandler());
        // 默认Servlet不允许列出目录
        context.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        // 临时目录
        context.setTempDirectory(new File(webroot + "/jetty_tmp"));

        // DefaultHandler answers requests the web app leaves unhandled; with
        // setShowContexts(false), its 404 page does not list the deployed contexts.
        DefaultHandler dft = new DefaultHandler();
        dft.setShowContexts(false);

        // 请求处理
        HandlerCollection handlers = new HandlerCollection();
        // The web app context comes first, so DefaultHandler only acts on what the context did not
        // handle.
        handlers.setHandlers(new Handler[] {context, dft});

        server.setHandler(handlers);
        // 设置在JVM退出时Jetty是否也要一同停掉
        server.setStopAtShutdown(true);

        // stop服务等待时间，毫秒
        server.setStopTimeout(STOP_TIME_OUT);

        // 启动服务，程序阻塞在这里
        ProcessLogger.info("Start HttpServer, port : {}", ConfigInfo.INSTANCE.getPort());
        // The IR port is logged whenever it is positive, although createConnector also needs a
        // cloud environment before it opens that port.
        if (WrapUtil.getProcessLocalPort() > 0) {
            ProcessLogger.info("Start IR HttpServer, port : {}", WrapUtil.getProcessLocalPort());
        }
        // start() binds the connectors; join() then blocks this thread until the server stops, for
        // example through stop() or the shutdown hook.
        server.start();
        server.join();
    }

    /**
     * In a cloud environment with a positive process-local port, the IR SSL connector is always
     * opened. The main HTTP or HTTPS connector joins it only when the configured port is positive.
     * Otherwise only the main connector is opened, using HTTPS when the configuration asks for it.
     */
    private void createConnector(Server jettyServer, HttpConfiguration configuration) {
        if (WrapUtil.isCloudSOPEnv() && WrapUtil.getProcessLocalPort() > 0) {
            if (ConfigInfo.INSTANCE.getPort() > 0) {
                if (ConfigInfo.INSTANCE.isUseHttpsProtocol()) {
                    jettyServer.setConnectors(new Connector[] {createSSLConnector(configuration),
                            createIRSSLConnector(configuration)});
                } else {
                    jettyServer.setConnectors(new Connector[] {createServerConnector(jettyServer, configuration),
                            createIRSSLConnector(configuration)});
                }
            } else {
                // No main connector is opened, so the server listens only on the process-local
                // port.
                jettyServer.setConnectors(new Connector[] {createIRSSLConnector(configuration)});
            }
        } else {
            if (ConfigInfo.INSTANCE.isUseHttpsProtocol()) {
                jettyServer.setConnectors(new ServerConnector[] {createSSLConnector(configuration)});
            } else {
                jettyServer.setConnectors(new Connector[] {createServerConnector(jettyServer, configuration)});
            }
        }
    }

    /**
     * 创建jetty线程池
     *
     * @return org.eclipse.jetty.util.thread.QueuedThreadPool
     */
    private QueuedThreadPool createThreadPool() {
        // The pool is sized from BLOCK_RATE so that enough threads stay runnable while others wait
        // on blocking calls.
        QueuedThreadPool threadPool = null;
        // The negated range test also sends NaN (which Float.parseFloat accepts), a rate of 1 and
        // the -1 sentinel to Jetty's default pool.
        if (!(BLOCK_RATE >= 0 && BLOCK_RATE < 1)) {
            ProcessLogger.warn("threadBlockRate not config");
            threadPool = new QueuedThreadPool();
        } else {
            // A rate of 0 gives exactly one thread per core, for example 4 threads on 4 cores.
            int cores = Runtime.getRuntime().availableProcessors();
            // Threads are sized so the non-blocked share covers all cores: 8 cores at rate 0.5
            // gives 16, and at 0.75 gives 32.
            int maxThrdSize = (int) (cores / (1 - BLOCK_RATE));
            if (THREAD_POOL_IDLE_TIME >= 0) {
                // 最小线程数取8与最大线程数的较小值
                int minDefault = 8;
                // Minimum threads are min(8, max): 16 max threads gives 8, while 4 max threads
                // gives 4, so the minimum never exceeds the maximum.
                threadPool = new QueuedThreadPool(maxThrdSize, Math.min(minDefault, maxThrdSize), THREAD_POOL_IDLE_TIME);
            } else {
                // With a negative idle time, only the maximum is set, and Jetty's defaults apply
                // to the minimum and idle timeout.
                threadPool = new QueuedThreadPool(maxThrdSize);
            }
        }

        return threadPool;
    }

    /**
     * Called by every connector method with the shared configuration, so the idle timeout is
     * rewritten each time and each call adds its own LowResourceMonitor bean.
     */
    private void setHttpConfiguration(HttpConfiguration httpConfiguration, int cores, int acceptors) {
        setMaxIdleTime(httpConfiguration);
        setLowResourceConnections(cores, acceptors);
    }

    /**
     * 创建http连接器
     *
     * @param jettyServer   jetty服务
     * @param configuration 配置
     * @return org.eclipse.jetty.server.Connector
     */
    private Connector createServerConnector(Server jettyServer, HttpConfiguration configuration) {
        // The acceptor count here only feeds the connection limit; this connector is built with
        // Jetty's default acceptors and no accept-queue setting.
        int cores = Runtime.getRuntime().availableProcessors();
        int acceptors = getAcceptors(cores);

        // 设置http连接最大空闲时间及低资源监控
        setHttpConfiguration(configuration, cores, acceptors);
        // 配置连接工厂
        ServerConnector http = new ServerConnector(jettyServer, new HttpConnectionFactory(configuration));
        // 连接空闲时间
        http.setIdleTimeout(configuration.getIdleTimeout());
        // 设置端口，配置文件读取
        http.setPort(ConfigInfo.INSTANCE.getPort());

        // 绑定监听地址，未配置时监听所有地址
        String address = ConfigInfo.INSTANCE.getHttpAddress();
        // Without an address, the host stays unset and the connector listens on all interfaces.
        if (StringUtils.isNotBlank(address)) {
            http.setHost(address);
        }

        // 添加一个连接器
        jettyServer.addConnector(http);
        // The connector is also added to the server here; createConnector then sets the full
        // connector array, which contains this same connector.
        return http;
    }

    /**
     * Builds the HTTPS connector on the configured port, with TLS settings taken from the Context
     * and no client certificate required.
     */
    private ServerConnector createSSLConnector(HttpConfiguration httpConfig) {
        SslContextFactory.Server sslFactory = new SslContextFactory.Server();

        // 确保从HTTP连接时的安全
        httpConfig.setSecureScheme("https");
        httpConfig.addCustomizer(new SecureRequestCustomizer());

        Context context = new Context();
        // Certificates and options are loaded from option.xml in the internal directory under
        // WrapUtil's SSL root.
        String cerPath = WrapUtil.getSSLRoot() + File.separator + "internal";
        // Any failure in this block is only logged; the connector is still built below with
        // whatever the factory holds at that point.
        try {
            Configurator config = new Configurator(cerPath, "option.xml");
            context.init(config);
            sslFactory.setSslContext(context.createSSLContext());

            // 将Context的cihersuite套件设置到jetty的SSLConnector中
            LOGGER.error("SSL Connector set CipherSuites:{}", Arrays.toString(context.getEnabledCipherSuites()));
            // Only the cipher suites enabled by the Context are offered to clients.
            sslFactory.setIncludeCipherSuites(context.getEnabledCipherSuites());
            // This JVM-wide JSSE property sets the ephemeral DH key size, so it applies to every
            // TLS endpoint in the process, not just this connector.
            System.setProperty("jdk.tls.ephemeralDHKeySize", context.getEnabledDHLen());
            // 服务端不校验客户端证书
            sslFactory.setNeedClientAuth(false);

        } catch (Exception e) {
            LOGGER.error("create ssl connector exception", e);
        }
        // Runs outside the try, so renegotiation is refused even if the Context setup failed.
        sslFactory.setRenegotiationAllowed(false);

        int cores = Runtime.getRuntime().availableProcessors();
        int acceptors = getAcceptors(cores);
        setHttpConfiguration(httpConfig, cores, acceptors);
        // Passing -1 as the selector count lets Jetty pick its default; acceptors from
        // getAcceptors may also be -1, with the same effect.
        ServerConnector sslSelectConnector = new ServerConnector(server, acceptors, -1,
                new SslConnectionFactory(sslFactory, HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(httpConfig));
        setAcceptQueueSize(sslSelectConnector, cores);
        sslSelectConnector.setPort(ConfigInfo.INSTANCE.getPort());
        String address = ConfigInfo.INSTANCE.getHttpAddress();
        if (StringUtils.isNotBlank(address)) {
            sslSelectConnector.setHost(address);
        }
        return sslSelectConnector;
    }

    /**
     * Same as createSSLConnector, except that clients must present a certificate and the connector
     * listens on WrapUtil's process-local port.
     */
    private ServerConnector createIRSSLConnector(HttpConfiguration httpConfig) {
        SslContextFactory.Server sslFactory = new SslContextFactory.Server();
        // 确保从HTTP连接时的安全
        httpConfig.setSecureScheme("https");
        httpConfig.addCustomizer(new SecureRequestCustomizer());

        Context context = new Context();
        String cerPath = WrapUtil.getSSLRoot() + File.separator + "internal";
        try {
            Configurator config = new Configurator(cerPath, "option.xml");
            context.init(config);
            LOGGER.error("IR SSL Connector set CipherSuites:{}", Arrays.toString(context.getEnabledCipherSuites()));
            sslFactory.setIncludeCipherSuites(context.getEnabledCipherSuites());
            sslFactory.setSslContext(context.createSSLContext());
            // The TLS handshake fails for clients without a certificate that the SSL context
            // accepts.
            sslFactory.setNeedClientAuth(true);
            System.setProperty("jdk.tls.ephemeralDHKeySize", context.getEnabledDHLen());
        } catch (Exception e) {
            LOGGER.error("create ir ssl connector exception", e);
        }
        sslFactory.setRenegotiationAllowed(false);

        int cores = Runtime.getRuntime().availableProcessors();
        int acceptors = getAcceptors(cores);
        setHttpConfiguration(httpConfig, cores, acceptors);
        ServerConnector sslSelectConnector = new ServerConnector(server, acceptors, -1,
                new SslConnectionFactory(sslFactory, HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(httpConfig));
        setAcceptQueueSize(sslSelectConnector, cores);
        sslSelectConnector.setPort(WrapUtil.getProcessLocalPort());
        String address = ConfigInfo.INSTANCE.getHttpAddress();
        if (StringUtils.isNotBlank(address)) {
            sslSelectConnector.setHost(address);
        }

        return sslSelectConnector;
    }

    /**
     * Applied only to the SSL connectors. The backlog bounds connections waiting to be accepted
     * once all threads are busy.
     */
    private void setAcceptQueueSize(ServerConnector connector, int cores) {
        if (ACCEPT_QUEUE_SIZE > 0) {
            // 设置request排队队列大小（到达最大线程数时，未被处理之前排队的request数量）
            connector.setAcceptQueueSize(ACCEPT_QUEUE_SIZE);
        } else if (ACCEPT_QUEUE_SIZE == 0) {
            // 配置为0时取2*(CPU核数+1)
            // For example, 4 cores give a queue of 10.
            connector.setAcceptQueueSize(2 * (cores + 1));
        } else {
            // 打印日志
            ProcessLogger.warn("ACCEPT_QUEUE_SIZE not config");
        }
    }

    /**
     * 设置低资源监控及连接数限制
     *
     * @param cores     CPU核数
     * @param acceptors acceptor线程数
     */
    private void setLowResourceConnections(int cores, int acceptors) {
        // 添加低资源监控
        LowResourceMonitor lowResourceMonitor = new LowResourceMonitor(server);
        // 1000ms
        int periodMS = 1000;
        // The monitor checks every second and switches to the shorter idle timeout below while
        // resources are low.
        lowResourceMonitor.setPeriod(periodMS);
        // 低资源时连接空闲超时时间: the smaller of the two, a missing one left out
        int maxIdleTime = MAX_IDLE_TIME > 0 ? MAX_IDLE_TIME : DEFAULT_MAX_IDLE_TIME;
        // For example, a normal timeout of 30000 with a low-resource value of 2000 gives 2000; if
        // the low-resource value is unset, 30000 is used.
        lowResourceMonitor.setLowResourcesIdleTimeout(
                LOW_RESOURCE_MAX_IDLE_TIME > 0 ? Math.min(LOW_RESOURCE_MAX_IDLE_TIME, maxIdleTime) : maxIdleTime);
        if (LOW_RESOURCE_CONNECTIONS > 0) {
            ProcessLogger.info("LOW_RESOURCE_CONNECTIONS : {}", LOW_RESOURCE_CONNECTIONS);
            // ConnectionLimit caps open connections across the server's connectors at the
            // configured count.
            server.addBean(new ConnectionLimit(LOW_RESOURCE_CONNECTIONS, server));
        } else if (LOW_RESOURCE_CONNECTIONS == 0 && acceptors > 0) {
            // 每CPU2个http连接
            int minConnectionsPerCore = 2;
            int maxConnectionsPerCore = MAX_CONNECTIONS_PER_CORE > 0 ? MAX_CONNECTIONS_PER_CORE : minConnectionsPerCore;
            // For example, 4 cores with acceptors configured as 0 give 5 acceptors, and the
            // default of 2 per core gives 2 * 5 - 4 = 6 connections.
            int lowResourceConnection = maxConnectionsPerCore * acceptors - cores;
            server.addBean(new ConnectionLimit(lowResourceConnection, server));
        } else {
            ProcessLogger.info("LOW_RESOURCE_CONNECTIONS not config");
        }
        // The monitor is registered in every case, even when no connection limit is set.
        server.addBean(lowResourceMonitor);
    }

    /**
     * For example, with ACCEPTORS configured as 0 on 8 cores, this returns 9. A negative result is
     * passed through to ServerConnector as Jetty's own default.
     */
    private int getAcceptors(int cores) {
        int acceptors;
        if (ACCEPTORS > 0) {
            // 使用配置的acceptor线程数
            acceptors = ACCEPTORS;
        } else if (ACCEPTORS == 0) {
            // 配置为0时取CPU核数+1
            acceptors = cores + 1;
        } else {
            // 负数表示不设置
            acceptors = INVALID_VALUE;
        }
        return acceptors;
    }

    private void setMaxIdleTime(HttpConfiguration httpConfiguration) {
        // Zero or negative falls back to 5000 ms here; the plain HTTP connector takes the same
        // value.
        if (MAX_IDLE_TIME > 0) {
            httpConfiguration.setIdleTimeout(MAX_IDLE_TIME);
        } else {
            httpConfiguration.setIdleTimeout(DEFAULT_MAX_IDLE_TIME);
        }
    }

    /**
     * 自定义错误页面处理
     */
    static class CustomErrorHandler extends ErrorHandler {
        /**
         * 输出错误页面内容
         *
         * @param request     HttpServletRequest
         * @param writer      Writer
         * @param code        int
         * @param message     String
         * @param showStacks  boolean
         */
        @Override
        protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message,
                boolean showStacks) throws IOException {
            // The request URI is passed along, so the page message can refer to the path that
            // failed.
            String uri = request.getRequestURI();
            writeErrorPageMessage(request, writer, code, message, uri);
            // Stack traces never reach the page, because the overridden writeErrorPageStacks only
            // logs them.
            if (showStacks) {
                writeErrorPageStacks(request, writer);
            }
            // 填充错误页面长度
            int size = 20;
            // Appends 20 lines, each holding a break tag and spaces, after the message.
            for (int i = 0; i < size; i++) {
                writer.write("<br/>                                                          " + System.lineSeparator());
            }
        }

        /**
         * Replaces Jetty's stack output: the exception stored in the servlet error attribute is
         * logged on the server side, and nothing is written to the writer.
         */
        protected void writeErrorPageStacks(HttpServletRequest request, Writer writer) throws IOException {
            Throwable th = (Throwable) request.getAttribute("javax.servlet.error.exception");
            if (null != th) {
                ProcessLogger.error("Server Inner Error,Caused by:", th);
            }
        }
    }

    /**
     * stop web container
     */
    public void stop() {
        // server is null when start() was never called, so stop() is then a no-op.
        if (null != server) {
            try {
                // Waits up to STOP_TIME_OUT for a graceful stop, which also releases a thread
                // blocked in join(); failures are logged and not rethrown.
                server.stop();
            } catch (Exception e) {
                ProcessLogger.error("Stop web server exception:", e);
            }
        }
    }
}
