/*
 * Non-instantiable holder that hands out one shared SLF4J logger named after this class.
 */
package com.zenrozo.restcbb.impl.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogUtil.class);

    private LogUtil() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
