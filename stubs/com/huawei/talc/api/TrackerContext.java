/*
 * Stand-in for the platform's request tracing library (com.huawei.talc), which is not to be had
 * outside the platform. The trace context that a request brings in its x-* headers.
 */
package com.huawei.talc.api;

import java.util.List;

public class TrackerContext {
    private String traceID;
    private String spanID;
    private String parentID;
    boolean sampling;
    String traceBusiness;
    private String solutionVersion;
    private String solutionOrg;
    String traceBizID;
    List<String> refTraceId;

    public String getTraceID() {
        return traceID;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }

    public String getSpanID() {
        return spanID;
    }

    public void setSpanID(String spanID) {
        this.spanID = spanID;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public void setSampling(boolean sampling) {
        this.sampling = sampling;
    }

    public void setTraceBusiness(String traceBusiness) {
        this.traceBusiness = traceBusiness;
    }

    public String getSolutionVersion() {
        return solutionVersion;
    }

    public void setSolutionVersion(String solutionVersion) {
        this.solutionVersion = solutionVersion;
    }

    public String getSolutionOrg() {
        return solutionOrg;
    }

    public void setSolutionOrg(String solutionOrg) {
        this.solutionOrg = solutionOrg;
    }

    public void setTraceBizID(String traceBizID) {
        this.traceBizID = traceBizID;
    }

    public void setRefTraceId(List<String> refTraceId) {
        this.refTraceId = refTraceId;
    }
}
