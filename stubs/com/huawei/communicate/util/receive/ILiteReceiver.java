/*
 * Stand-in for the message bus and its process monitor (sysmonitor), a server that commands the
 * platform's processes and is not to be had outside the platform. Everything runs in this process.
 * A listener for the commands of one or more codes.
 */
package com.huawei.communicate.util.receive;

import com.huawei.communicate.core.MSGPacketExt;

public interface ILiteReceiver {
    boolean receiveMessage(MSGPacketExt packet);

    void timeout(int timeOutCount, Character msgId);
}
