/*
 * Stand-in for the message bus and its process monitor (sysmonitor), a server that commands the
 * platform's processes and is not to be had outside the platform. Everything runs in this process.
 * One service per process keeps its listeners by command code and records each response sent.
 * deliver() is the monitor's side: it sends a command to the listener registered for its code.
 */
package com.huawei.communicate.proxy;

import com.huawei.communicate.core.Configuration.ProcessInfo;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.util.receive.ILiteReceiver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MsgProxy {
    private static final Logger LOG = LoggerFactory.getLogger(MsgProxy.class);

    private static final Map<ProcessInfo, Service> SERVICES = new ConcurrentHashMap<>();

    private static final AtomicInteger MSG_ID = new AtomicInteger();

    private MsgProxy() {
    }

    public static IProxyService getProxyService(ProcessInfo info) {
        return SERVICES.computeIfAbsent(info, key -> new Service());
    }

    /**
     * Delivers a command with this code to the process's listener for it, and returns the response
     * that the process sent while handling it, or null when it sent none.
     */
    public static MSGHead deliver(ProcessInfo info, int cmdCode) {
        Service service = SERVICES.computeIfAbsent(info, key -> new Service());
        int sent = service.responses.size();
        ILiteReceiver receiver = service.listeners.get(cmdCode);
        if (receiver == null) {
            LOG.warn("[MRB] no listener for cmdCode {}", cmdCode);
        } else {
            receiver.receiveMessage(new MSGPacketExt(new MSGHead(cmdCode, (char) MSG_ID.incrementAndGet(), false)));
        }
        return service.responses.size() > sent ? service.responses.get(service.responses.size() - 1) : null;
    }

    private static final class Service implements IProxyService {
        private final Map<Integer, ILiteReceiver> listeners = new ConcurrentHashMap<>();

        private final List<MSGHead> responses = new CopyOnWriteArrayList<>();

        @Override
        public void addMessageListener(int cmdCode, ILiteReceiver receiver) {
            listeners.put(cmdCode, receiver);
            LOG.info("[MRB] listener registered for cmdCode {}", cmdCode);
        }

        @Override
        public void sendResponseMessage(MSGHead head, Object body) {
            responses.add(head);
            LOG.info("[MRB] response sent {} body={}", head, body);
        }
    }
}
