/*
 * Stand-in for the platform's request tracing library (com.huawei.talc), which is not to be had
 * outside the platform. Tracing is on unless the system property or environment variable
 * TALC_ENABLE is "false".
 */
package com.huawei.talc.api;

public class TrackerManager {
    public boolean enableTracker() {
        String value = System.getProperty("TALC_ENABLE", System.getenv("TALC_ENABLE"));
        return !"false".equalsIgnoreCase(value);
    }

    public Tracker createTracker(boolean client) {
        return new Tracker(client);
    }
}
