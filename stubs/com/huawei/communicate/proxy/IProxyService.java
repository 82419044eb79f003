/*
 * Stand-in for the message bus and its process monitor (sysmonitor), a server that commands the
 * platform's processes and is not to be had outside the platform. Everything runs in this process.
 * One process's link to the bus.
 */
package com.huawei.communicate.proxy;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.util.receive.ILiteReceiver;

public interface IProxyService {
    void addMessageListener(int cmdCode, ILiteReceiver receiver);

    void sendResponseMessage(MSGHead head, Object body);
}
