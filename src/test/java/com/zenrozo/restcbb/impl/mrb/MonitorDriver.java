package com.zenrozo.restcbb.impl.mrb;

import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.proxy.MsgProxy;
import com.zenrozo.restcbb.Main;

/**
 * Starts Main on a thread of its own (with a web container it does not return), waits for the
 * module, then plays the monitor's side of the bus: delivers each command code given as an
 * argument and prints the response that the process sent.
 */
public final class MonitorDriver {
    private MonitorDriver() {
    }

    public static void main(String[] args) throws InterruptedException {
        new Thread(() -> Main.main(args), "main-process").start();
        while (Main.getNormalModule() == null) {
            Thread.sleep(100);
        }
        System.out.println("module " + Main.getNormalModule().getClass().getSimpleName());
        for (String code : args) {
            System.out.println("cmd " + code + " answered "
                    + MsgProxy.deliver(Configuration.getInstance().getDefaultProcessInfo(), Integer.parseInt(code)));
        }
    }
}
