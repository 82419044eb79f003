/*
 * Stand-in for the platform's request tracing library (com.huawei.talc), which is not to be had
 * outside the platform. The application point that a tracker runs in.
 */
package com.huawei.talc.api;

public class AppPoint {
    String appName;
    String processName;
    String messageIP;
    int messagePort;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public void setMessageIP(String messageIP) {
        this.messageIP = messageIP;
    }

    public void setMessagePort(int messagePort) {
        this.messagePort = messagePort;
    }
}
