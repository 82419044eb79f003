/*
 * Stand-in for the platform's request tracing library (com.huawei.talc), which is not to be had
 * outside the platform. One span: begin continues the incoming trace and puts its ids in the
 * thread's TalcThreadCtxExchange; end writes the finished span to the log and clears them.
 */
package com.huawei.talc.api;

import com.huawei.talc.impl.TalcMgr;
import com.huawei.talc.impl.TalcThreadCtxExchange;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracker {
    private static final Logger LOG = LoggerFactory.getLogger(Tracker.class);

    private final boolean client;

    private boolean fromBrowser;

    private TalcThreadCtxExchange span;

    private AppPoint appPoint;

    private String method;

    private String url;

    Tracker(boolean client) {
        this.client = client;
    }

    public void setFromBrowser() {
        fromBrowser = true;
    }

    public void begin(TrackerContext context, AppPoint point, String protocol, String path, String url,
            String method) {
        String traceID = isEmpty(context.getTraceID()) ? newID() : context.getTraceID();
        span = new TalcThreadCtxExchange(traceID, newID(), context.getSpanID());
        this.appPoint = point;
        this.method = method;
        this.url = protocol + ":" + url;
        TalcMgr.getInstance().getThreadLocal().set(span);
    }

    public void end(boolean result, int status) {
        LOG.info("span trace={} span={} parent={} client={} app={} process={} {} {} result={} status={} browser={}",
                span.getTraceID(), span.getSpanID(), span.getParentID(), client, appPoint.appName,
                appPoint.processName, method, url, result, status, fromBrowser);
        TalcMgr.getInstance().getThreadLocal().remove();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String newID() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
