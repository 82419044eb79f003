/*
 * Stand-in for the message bus and its process monitor (sysmonitor), a server that commands the
 * platform's processes and is not to be had outside the platform. Everything runs in this process.
 * The head of a bus message: its command code, message id and whether it is a response.
 */
package com.huawei.communicate.core;

public class MSGHead {
    public final int cmdCode;

    public final char msgId;

    public final boolean response;

    public MSGHead(int cmdCode, char msgId, boolean response) {
        this.cmdCode = cmdCode;
        this.msgId = msgId;
        this.response = response;
    }

    @Override
    public String toString() {
        return "[cmdCode=" + cmdCode + ", msgId=" + (int) msgId + ", response=" + response + "]";
    }
}
