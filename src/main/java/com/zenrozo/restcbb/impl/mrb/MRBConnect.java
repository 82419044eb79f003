/*
 * Joins the process to the platform's messaging layer and lets a supervising monitor start or stop
 * it. connect first configures the communication Configuration from getMDPProperties and loads the
 * REST group. It then registers one receiver for both command codes on the default process's proxy
 * service. That receiver acknowledges a start, exits the JVM on a stop and logs any other code.
 */
package com.zenrozo.restcbb.impl.mrb;

import com.huawei.commextend.eventmgr.EventUtil;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.util.CommonUtil;
import com.huawei.communicate.util.receive.ILiteReceiver;
import com.zenrozo.restcbb.config.ConfigInfo;
import com.zenrozo.restcbb.impl.log.ProcessLogger;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MRBConnect {

    private static final Logger LOGGER = LoggerFactory.getLogger(MRBConnect.class);

    private static final String IMAP_PATH = System.getenv("IMAP_ROOT");
    public static final int START_PROCESS_CMD = 2;
    public static final int STOP_PROCESS_CMD = 1;
    /**
     * Created eagerly at class load; getInstance returns this same object.
     */
    public static final MRBConnect instance = new MRBConnect();

    private ILiteReceiver receiver;

    public static MRBConnect getInstance() {
        return instance;
    }
    public void connect() {
        Configuration.getInstance().configure(getMDPProperties(), true);
        Configuration.getInstance().setEnableMrbIRService(ConfigInfo.INSTANCE.isEnableMrbIRService());
        int ret = CommonUtil.loadMRBRestGroup();
        // A non-zero result is only logged, and connection setup continues regardless.
        if (ret != 0) {
            LOGGER.error("[MRBConnect] connect: load MRBRestGroup failed.");
        }
        EventUtil.getEventUtil(Configuration.getInstance().getDefaultProcessInfo());
        IProxyService service = MsgProxy.getProxyService(Configuration.getInstance().getDefaultProcessInfo());
        receiver = new ILiteReceiver() {
            @Override
            public boolean receiveMessage(MSGPacketExt packet) {
                ProcessLogger.info("receive message from sysmonitor");
                int cmdCode = packet.getCmdCode();
                // A start is acknowledged by sending a response built from the incoming header,
                // with no body.
                if (START_PROCESS_CMD == cmdCode) {
                    MsgProxy.getProxyService(Configuration.getInstance().getDefaultProcessInfo())
                            .sendResponseMessage(MSGHeadBuilder.convertToResoponseMSGHead(packet.mheader), null);
                } else if (STOP_PROCESS_CMD == cmdCode) {
                    ProcessLogger.info("Stop process from sysmonitor!");
                    // Exits the whole JVM with status 0 and sends no response.
                    System.exit(0);
                } else {
                    ProcessLogger.error("The Cmd not found, cmdCode=" + cmdCode);
                }
                // Returns true for every command code, including unknown ones.
                return true;
            }

            @Override
            public void timeout(int timeOutCount, Character msgId) {
            }
        };
        // 监听sysmonitor的start_process和stop_process消息
        service.addMessageListener(START_PROCESS_CMD, receiver);
        service.addMessageListener(STOP_PROCESS_CMD, receiver);
    }

    public static Properties getMDPProperties() {
        Properties mdpProperties = CommonUtil.getDefaultMDPProperties();
        // Properties is a Hashtable and rejects null values, so if getProperty returns null for
        // procID or procHandle this put throws NullPointerException; otherwise both entries
        // override the defaults.
        mdpProperties.put("ProcID", ConfigInfo.INSTANCE.getProperty("procID"));
        mdpProperties.put("ProcHandle", ConfigInfo.INSTANCE.getProperty("procHandle"));
        return mdpProperties;
    }
}
