/*
 * Stand-in for the message bus and its process monitor (sysmonitor), a server that commands the
 * platform's processes and is not to be had outside the platform. Everything runs in this process.
 * Keeps the configured MDP properties and this process's info from ProcID and ProcHandle.
 */
package com.huawei.communicate.core;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configuration {
    private static final Logger LOG = LoggerFactory.getLogger(Configuration.class);

    private static final Configuration INSTANCE = new Configuration();

    private Properties properties = new Properties();

    private ProcessInfo defaultProcessInfo;

    private boolean enableMrbIRService;

    public static Configuration getInstance() {
        return INSTANCE;
    }

    public synchronized void configure(Properties mdpProperties, boolean connect) {
        properties = mdpProperties;
        defaultProcessInfo = new ProcessInfo(mdpProperties.getProperty("ProcID"),
                mdpProperties.getProperty("ProcHandle"));
        LOG.info("[MRB] configured {}, connect={}", defaultProcessInfo, connect);
    }

    public void setEnableMrbIRService(boolean enableMrbIRService) {
        this.enableMrbIRService = enableMrbIRService;
    }

    public synchronized ProcessInfo getDefaultProcessInfo() {
        return defaultProcessInfo;
    }

    /**
     * The bus address of one process.
     */
    public static final class ProcessInfo {
        private final String procID;

        private final String procHandle;

        ProcessInfo(String procID, String procHandle) {
            this.procID = procID;
            this.procHandle = procHandle;
        }

        @Override
        public String toString() {
            return "ProcID=" + procID + ", ProcHandle=" + procHandle;
        }
    }
}
