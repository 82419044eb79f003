/*
 * Stand-in for the message bus and its process monitor (sysmonitor), a server that commands the
 * platform's processes and is not to be had outside the platform. Everything runs in this process.
 * A bus message as a listener receives it.
 */
package com.huawei.communicate.core;

public class MSGPacketExt {
    public final MSGHead mheader;

    public MSGPacketExt(MSGHead mheader) {
        this.mheader = mheader;
    }

    public int getCmdCode() {
        return mheader.cmdCode;
    }
}
