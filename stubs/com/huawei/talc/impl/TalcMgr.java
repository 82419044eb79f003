/*
 * Stand-in for the platform's request tracing library (com.huawei.talc), which is not to be had
 * outside the platform. Holds the current thread's trace ids.
 */
package com.huawei.talc.impl;

public final class TalcMgr {
    private static final TalcMgr INSTANCE = new TalcMgr();

    private final ThreadLocal<TalcThreadCtxExchange> threadLocal = new ThreadLocal<>();

    public static TalcMgr getInstance() {
        return INSTANCE;
    }

    public ThreadLocal<TalcThreadCtxExchange> getThreadLocal() {
        return threadLocal;
    }
}
