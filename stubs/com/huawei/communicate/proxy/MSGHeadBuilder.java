/*
 * Stand-in for the message bus and its process monitor (sysmonitor), a server that commands the
 * platform's processes and is not to be had outside the platform. Everything runs in this process.
 * Turns a request head into the head of its response.
 */
package com.huawei.communicate.proxy;

import com.huawei.communicate.core.MSGHead;

public final class MSGHeadBuilder {
    private MSGHeadBuilder() {
    }

    public static MSGHead convertToResoponseMSGHead(MSGHead request) {
        return new MSGHead(request.cmdCode, request.msgId, true);
    }
}
