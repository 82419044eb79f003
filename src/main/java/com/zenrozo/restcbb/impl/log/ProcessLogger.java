/*
 * Gives the rest of the process one static logging entry point. Each of the five SLF4J levels has
 * a format-plus-arguments overload and a message-plus-throwable overload. Every call goes
 * unchanged to a single logger named after this class, so level filtering and output for all such
 * calls are set in one place.
 */
package com.zenrozo.restcbb.impl.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessLogger {

    private static final Logger processLogger = LoggerFactory.getLogger(ProcessLogger.class);

    public static void error(String format, Object... arguments) {
        processLogger.error(format, arguments);
    }

    public static void error(String msg, Throwable t) {
        processLogger.error(msg, t);
    }

    public static void warn(String format, Object... arguments) {
        processLogger.warn(format, arguments);
    }

    public static void warn(String msg, Throwable t) {
        processLogger.warn(msg, t);
    }

    public static void info(String format, Object... arguments) {
        processLogger.info(format, arguments);
    }

    public static void info(String msg, Throwable t) {
        processLogger.info(msg, t);
    }

    public static void debug(String format, Object... arguments) {
        processLogger.debug(format, arguments);
    }

    public static void debug(String msg, Throwable t) {
        processLogger.debug(msg, t);
    }

    public static void trace(String format, Object... arguments) {
        processLogger.trace(format, arguments);
    }

    public static void trace(String msg, Throwable t) {
        processLogger.trace(msg, t);
    }
}
