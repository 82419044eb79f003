/*
 * Runs TalcSrvTrackerFilter and TrafficFilter in an embedded Jetty on a free loopback port, in
 * front of TraceServlet, and checks tracing and rate limiting with plain HttpURLConnection
 * requests. startServer sets runPath to an instance with connectMrb=true before the server starts.
 * All tests share one server, and so one traffic filter. The other tests send only POST, which the
 * filter does not limit, so they do not use up its one-per-second budget. send returns the body on
 * 200 and the status number as text otherwise.
 */
package com.zenrozo.restcbb.impl.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.util.talc.exinfo.MrbTrackerExt;
import com.huawei.talc.impl.TalcMgr;
import com.huawei.talc.impl.TalcThreadCtxExchange;
import com.zenrozo.restcbb.MainProcess;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TalcSrvTrackerFilter and TrafficFilter in front of a servlet that tells what trace it runs in.
 */
class FilterRulesTest {
    private static Server server;

    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty("runPath", MainProcess.instance("filters", "connectMrb=true").toString());
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        // The tracker is added first, so it runs before the traffic filter and the servlet.
        context.addFilter(TalcSrvTrackerFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        FilterHolder traffic = new FilterHolder(TrafficFilter.class);
        // The limit is one request per second. The padded, lowercase method list still matches
        // GET, as the last test shows.
        traffic.setInitParameter("maxRequestsPerSec", "1");
        traffic.setInitParameter("delayMs", "-1");
        traffic.setInitParameter("httpMethods", " get , ");
        // Excluded from limiting: anything under /free/ and any path ending in .css.
        traffic.setInitParameter("excludePatterns", "/free/*,*.css");
        context.addFilter(traffic, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(TraceServlet.class, "/*");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Answers the trace and parent ids of its thread's tracker and the trace id handed to the
     * bus, or "untraced"; fails under /fail.
     */
    public static class TraceServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (request.getRequestURI().startsWith("/fail")) {
                throw new IllegalStateException("failed on purpose");
            }
            // The thread-local context is null when the tracker did not track this request, which
            // gives the answer untraced.
            TalcThreadCtxExchange ctx = TalcMgr.getInstance().getThreadLocal().get();
            response.getWriter().write(ctx == null ? "untraced" : ctx.getTraceID() + "," + ctx.getParentID() + ","
                    + MrbTrackerExt.getInstance().getCurrentContext().get("x-trace-id"));
        }
    }

    private static String send(String method, String path, String traceId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        // Only traced requests also carry x-span-id, which the tracker reports as the parent id.
        if (traceId != null) {
            connection.setRequestProperty("x-trace-id", traceId);
            connection.setRequestProperty("x-span-id", "span-1");
        }
        int status = connection.getResponseCode();
        // Error statuses come back as their number, so tests compare against strings such as 429
        // or 500.
        return status == 200 ? IOUtils.toString(connection.getInputStream(), "UTF-8") : String.valueOf(status);
    }

    @Test
    void trackerContinuesIncomingTraceAndHandsItToTheBus() throws Exception {
        // The trace id and parent come from the incoming headers, and the same trace id appears in
        // the bus context.
        assertEquals("trace-1,span-1,trace-1", send("POST", "/api/items", "trace-1"));
    }

    @Test
    void failureBehindTheTrackerReachesTheContainer() throws Exception {
        // The servlet's exception passes through the tracker to Jetty, which answers 500.
        assertEquals("500", send("POST", "/fail", "trace-3"));
    }

    @Test
    void healthcheckAndMrbPathsAreNotTracked() throws Exception {
        // These paths stay untraced even though the request carries trace headers.
        assertEquals("untraced", send("POST", "/rest/v1/healthcheck", "trace-2"));
        assertEquals("untraced", send("POST", "/rest/mrb/v1/status", "trace-2"));
    }

    @Test
    void onlyListedMethodsOutsideExcludedPathsAreLimited() throws Exception {
        List<String> answers = new ArrayList<>();
        // Nine requests, none limited: POST is not in the method list, and the GETs go to excluded
        // paths.
        for (int i = 0; i < 3; i++) {
            answers.add(send("POST", "/api/a", null));
            answers.add(send("GET", "/free/a", null));
            answers.add(send("GET", "/style.css", null));
        }
        assertTrue(answers.stream().allMatch(answer -> !answer.equals("429")), answers.toString());

        answers.clear();
        // Three back-to-back GETs to a limited path exceed one per second, so at least one answer
        // must be 429.
        for (int i = 0; i < 3; i++) {
            answers.add(send("GET", "/api/a", null));
        }
        assertTrue(answers.contains("429"), answers.toString());
    }
}
