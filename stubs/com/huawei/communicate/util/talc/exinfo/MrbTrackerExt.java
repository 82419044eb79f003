/*
 * Stand-in for the message bus and its process monitor (sysmonitor), a server that commands the
 * platform's processes and is not to be had outside the platform. Everything runs in this process.
 * Keeps the trace context of the current thread's request for the bus messages it sends.
 */
package com.huawei.communicate.util.talc.exinfo;

import java.util.Map;

public final class MrbTrackerExt {
    private static final MrbTrackerExt INSTANCE = new MrbTrackerExt();

    private final ThreadLocal<Map<String, String>> currentContext = new ThreadLocal<>();

    public static MrbTrackerExt getInstance() {
        return INSTANCE;
    }

    public void setCurrentContext(Map<String, String> context) {
        currentContext.set(context);
    }

    public Map<String, String> getCurrentContext() {
        return currentContext.get();
    }
}
