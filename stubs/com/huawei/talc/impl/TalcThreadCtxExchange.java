/*
 * Stand-in for the platform's request tracing library (com.huawei.talc), which is not to be had
 * outside the platform. The trace, span and parent ids of the span that runs on a thread.
 */
package com.huawei.talc.impl;

public class TalcThreadCtxExchange {
    private final String traceID;
    private final String spanID;
    private final String parentID;

    public TalcThreadCtxExchange(String traceID, String spanID, String parentID) {
        this.traceID = traceID;
        this.spanID = spanID;
        this.parentID = parentID;
    }

    public String getTraceID() {
        return traceID;
    }

    public String getSpanID() {
        return spanID;
    }

    public String getParentID() {
        return parentID;
    }
}
