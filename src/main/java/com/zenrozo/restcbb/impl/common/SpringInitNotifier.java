/*
 * Listens to every Spring application event and writes process-log lines when the root web
 * application context finishes refreshing and when any context closes.
 */
package com.zenrozo.restcbb.impl.common;

import com.zenrozo.restcbb.impl.log.ProcessLogger;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * spring初始化完成事件通知
 *
 */
public class SpringInitNotifier implements ApplicationListener<ApplicationEvent> {

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            ContextRefreshedEvent refreshedEvent = (ContextRefreshedEvent) event;
            // Refresh events from other contexts have different display names and are ignored, so
            // the start line refers only to the root context.
            if (refreshedEvent.getApplicationContext().getDisplayName().equals("Root WebApplicationContext")) {
                ProcessLogger.info("[end start] spring init finished, process start!");
            }
        } else if (event instanceof ContextClosedEvent) {
            ProcessLogger.info("[end] spring closed");
        }
    }

}
