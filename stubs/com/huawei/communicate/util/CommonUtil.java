/*
 * Stand-in for the message bus and its process monitor (sysmonitor), a server that commands the
 * platform's processes and is not to be had outside the platform. Everything runs in this process.
 */
package com.huawei.communicate.util;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonUtil {
    private static final Logger LOG = LoggerFactory.getLogger(CommonUtil.class);

    private CommonUtil() {
    }

    public static Properties getDefaultMDPProperties() {
        Properties properties = new Properties();
        properties.setProperty("ConnectTimeout", "30000");
        properties.setProperty("HeartbeatInterval", "10000");
        return properties;
    }

    /**
     * The MRB REST group has nothing to load in process; 0 means loaded.
     */
    public static int loadMRBRestGroup() {
        LOG.info("[MRB] MRB REST group loaded");
        return 0;
    }
}
