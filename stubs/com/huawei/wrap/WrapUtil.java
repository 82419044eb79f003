/*
 * Stand-in for the platform's environment library (com.huawei.wrap), which is not to be had
 * outside the platform. Every value comes from a system property or, when that is not set, from
 * the environment variable of the same name:
 *   CLOUDSOP_ENV        "true" in the cloud environment (default: not)
 *   IMAP_ROOT           set in the IMAP environment; its config dir is IMAP_ROOT/etc/conf
 *   APP_LOG_DIR         the app log dir (default: APP_ROOT/var/logs)
 *   APP_ROOT            the app root (default: the working dir)
 *   SSL_ROOT            the SSL root (default: APP_ROOT/etc/ssl)
 *   PROCESS_LOCAL_PORT  the process local port (default: -1)
 *   IR_ADDRESS, IR_PORT the IR address and port (default: none, -1)
 */
package com.huawei.wrap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class WrapUtil {
    private WrapUtil() {
    }

    private static String get(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            value = System.getenv(name);
        }
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    private static int getInt(String name) {
        return Integer.parseInt(get(name, "-1").trim());
    }

    public static boolean isCloudSOPEnv() {
        return Boolean.parseBoolean(get("CLOUDSOP_ENV", "false"));
    }

    public static boolean isIMAPEnv() {
        return get("IMAP_ROOT", null) != null;
    }

    public static String getImapConfigPath(String fileName) {
        return Paths.get(get("IMAP_ROOT", ""), "etc", "conf", fileName).toString();
    }

    public static String getAppRoot() {
        return get("APP_ROOT", System.getProperty("user.dir"));
    }

    public static String getAppLogDir() {
        return get("APP_LOG_DIR", getAppRoot() + File.separator + "var" + File.separator + "logs");
    }

    public static String getSSLRoot() {
        return get("SSL_ROOT", getAppRoot() + File.separator + "etc" + File.separator + "ssl");
    }

    public static int getProcessLocalPort() {
        return getInt("PROCESS_LOCAL_PORT");
    }

    public static String getIRAddress() {
        return get("IR_ADDRESS", null);
    }

    public static int getIRPort() {
        return getInt("IR_PORT");
    }

    /**
     * Makes the dynamic key directory, APP_ROOT/var/dynkey.
     */
    public static void setDynKeyDir() throws IOException {
        Files.createDirectories(Paths.get(getAppRoot(), "var", "dynkey"));
    }
}
