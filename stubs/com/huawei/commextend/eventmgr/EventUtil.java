/*
 * Stand-in for the message bus and its process monitor (sysmonitor), a server that commands the
 * platform's processes and is not to be had outside the platform. Everything runs in this process.
 * One event manager per process.
 */
package com.huawei.commextend.eventmgr;

import com.huawei.communicate.core.Configuration.ProcessInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EventUtil {
    private static final Map<ProcessInfo, EventUtil> INSTANCES = new ConcurrentHashMap<>();

    private EventUtil() {
    }

    public static EventUtil getEventUtil(ProcessInfo info) {
        return INSTANCES.computeIfAbsent(info, key -> new EventUtil());
    }
}
