/*
 * Stand-in for the platform's request tracing library (com.huawei.talc), which is not to be had
 * outside the platform. Gives the process's one tracker manager.
 */
package com.huawei.talc.api;

public final class TrackerFactory {
    private static final TrackerManager MANAGER = new TrackerManager();

    private TrackerFactory() {
    }

    public static TrackerManager getTrackerManager() {
        return MANAGER;
    }
}
