/*
 * Wraps each servlet request in a tracker span unless its path is a health check or lies under
 * /rest/mrb/v1/. Before the chain runs, it builds a trace context from x-* request headers and
 * starts a tracker with this process's app point. When connectMrb is true, it also publishes the
 * incoming IDs to MrbTrackerExt. After the chain it ends the tracker with the response status.
 * Exceptions from the chain force status 500 and still propagate, while tracker failures are only
 * logged.
 */
package com.zenrozo.restcbb.impl.filter;

import com.huawei.communicate.util.talc.exinfo.MrbTrackerExt;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.api.TrackerManager;
import com.huawei.talc.impl.TalcMgr;
import com.huawei.talc.impl.TalcThreadCtxExchange;
import com.huawei.wrap.WrapUtil;
import com.zenrozo.restcbb.config.ConfigInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalcSrvTrackerFilter implements Filter {
    private static Logger log = LoggerFactory.getLogger(TalcSrvTrackerFilter.class.getName());

    private static final int ERROR_STATUS = 500;

    private static final int MIN_FAILED_STATUS = 400;

    private static final int MAX_FAILED_STATUS = 600;

    private static final int CONTEXT_MAP_CAPACITY = 3;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {
    }

    /**
     * 实现doFilter接口
     *
     * @param request
     *            ServletRequest
     * @param response
     *            ServletResponse
     * @param chain
     *            FilterChain
     * @throws IOException
     *             IOException
     * @throws ServletException
     *             ServletException
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        HttpServletResponse servletResponse = (HttpServletResponse) response;
        Tracker tracker = null;
        // Zero means the chain has not thrown, so the real response status is read later.
        int status = 0;
        // Computed once and reused in finally, so the begin and end decisions always agree.
        boolean isNeed = isNeedTalc(servletRequest);
        if (isNeed) {
            // May be null when tracking is disabled or starting failed. endTracker then does
            // nothing.
            tracker = beginTracker(servletRequest);
        }
        try {
            chain.doFilter(request, response);
        } catch (IOException | ServletException ex) {
            status = ERROR_STATUS;
            throw ex;
        } catch (Exception e) {
            status = ERROR_STATUS;
            log.error("doFilter/service failed:", e);
            throw e;
        } finally {
            if (isNeed) {
                // An exception overrides whatever status the response holds. For example, a thrown
                // error after setStatus(200) is reported as 500.
                status = (status == 0 ? servletResponse.getStatus() : status);

                // Success is any status below 400 or above 600. For example, 200 succeeds, while
                // 404 and 600 fail, because both ends are inclusive.
                boolean result = status < MIN_FAILED_STATUS || status > MAX_FAILED_STATUS;
                endTracker(servletRequest, tracker, result, status);
            }
        }
    }

    private String getRequestURI(HttpServletRequest request) {
        // Built from the context path, servlet path and path info, so it never includes the query
        // string.
        String uri = request.getContextPath() + request.getServletPath();
        String pathInfo = request.getPathInfo();
        if (pathInfo != null) {
            uri = uri + pathInfo;
        }
        return uri;
    }

    private boolean isNeedTalc(HttpServletRequest request) {
        String uri = getRequestURI(request);
        // Matches anywhere in the path, for example /app/rest/v1/healthcheck.
        if (uri.contains("v1/healthcheck")) {
            return false;
        }
        return !uri.contains("/rest/mrb/v1/");
    }

    private Tracker beginTracker(HttpServletRequest request) {
        TrackerManager manager = TrackerFactory.getTrackerManager();
        // With tracking disabled, nothing is created and no thread-local context is touched.
        if (manager.enableTracker()) {
            Tracker tracker = manager.createTracker(false);
            try {
                AppPoint apppoint = new AppPoint();
                apppoint.setAppName(System.getenv("APP_NAME"));
                apppoint.setProcessName(System.getenv("PROCESS_INSTANCE_ID"));
                apppoint.setMessageIP(WrapUtil.getIRAddress());
                apppoint.setMessagePort(WrapUtil.getIRPort());
                String protocol = request.getScheme();
                String url = getRequestURI(request);
                String httpMethod = request.getMethod();
                String path = getRequestURI(request);
                String userAgent = request.getHeader("User-Agent");
                // Any User-Agent containing Windows NT or Linux marks the trace as coming from a
                // browser.
                if (userAgent != null && (userAgent.contains("Windows NT") || userAgent.contains("Linux"))) {
                    tracker.setFromBrowser();
                }
                // Both path and url passed below are the same rebuilt URI.
                TrackerContext context = getTrackerContext(request);
                tracker.begin(context, apppoint, protocol, path, url, httpMethod);
                // The log line pairs the header-derived IDs with the IDs in the thread-local
                // context after begin.
                TalcThreadCtxExchange ctx = (TalcThreadCtxExchange) TalcMgr.getInstance().getThreadLocal().get();
                log.info("{} {} begin SR: {},{},{} -> {},{},{}", new Object[] {httpMethod, url, context.getTraceID(),
                        context.getSpanID(), context.getParentID(), ctx.getTraceID(), ctx.getSpanID(), ctx.getParentID() });
                // A missing key gives Boolean.valueOf(null), which is false. So publishing happens
                // only when connectMrb is "true", in any case.
                if (Boolean.valueOf(ConfigInfo.INSTANCE.getProperty("connectMrb"))) {
                    Map<String, String> contexts = new HashMap<>(CONTEXT_MAP_CAPACITY);
                    contexts.put("x-trace-id", context.getTraceID());
                    contexts.put("x-span-id", context.getSpanID());
                    contexts.put("x-parent-id", context.getParentID());
                    contexts.put("x-solution-version", context.getSolutionVersion());
                    contexts.put("x-solution-org", context.getSolutionOrg());
                    MrbTrackerExt.getInstance().setCurrentContext(contexts);
                }

                return tracker;
            } catch (Exception e) {
                // Any failure leaves the request untracked, but it still proceeds through the
                // chain.
                log.info("{} {} begin SR fail with {}", new Object[] {request.getMethod(), getRequestURI(request), e });
                return null;
            }
        } else {
            return null;
        }
    }

    private TrackerContext getTrackerContext(HttpServletRequest request) {
        TrackerContext context = new TrackerContext();
        context.setTraceID(request.getHeader("x-trace-id"));
        context.setSpanID(request.getHeader("x-span-id"));
        context.setParentID(request.getHeader("x-parent-id"));
        // An absent header, or any value other than "true", gives no sampling.
        context.setSampling(Boolean.parseBoolean(request.getHeader("x-sampling")));
        context.setTraceBusiness(request.getHeader("x-trace-business"));
        context.setSolutionVersion(request.getHeader("x-solution-version"));
        context.setSolutionOrg(request.getHeader("x-solution-org"));
        context.setTraceBizID(request.getHeader("x-trace-bizid"));
        String refTraceId = request.getHeader("x-ref-trace-id");
        // The list is split on commas without trimming. For example, "a, b" yields "a" and " b".
        if (null != refTraceId && !refTraceId.isEmpty()) {
            context.setRefTraceId(new ArrayList<>(Arrays.asList(refTraceId.split(","))));
        }
        return context;
    }

    private void endTracker(HttpServletRequest request, Tracker tracker, boolean result, int status) {
        if (tracker != null) {
            try {
                // Failures here are logged at info and swallowed, so ending a span never alters
                // the response.
                tracker.end(result, status);
                log.info("{} {} end SS: {},{}", new Object[] {request.getMethod(), getRequestURI(request), result, status });
            } catch (Exception e) {
                log.info("{} {} end SS fail: {},{} with {}", new Object[] {request.getMethod(), getRequestURI(request), result,
                        status, e });
            }
        }
    }
}
