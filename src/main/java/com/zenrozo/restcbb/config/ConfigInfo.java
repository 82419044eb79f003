/*
 * Holds one process-wide configuration read from a config.properties file whose location depends
 * on the procname and runPath system properties. Port and listen-address lookups prefer a JVM
 * system property over the file value. The boolean switches read only the file, and each has its
 * own default when its key is blank. The loaded Properties object is shared and can be changed
 * through setProperty and getConfigProperties.
 */
package com.zenrozo.restcbb.config;

import com.huawei.wrap.WrapUtil;
import com.zenrozo.restcbb.common.PropertiesUtils;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ConfigInfo {

    private static final String U2ACFG_PROPERTIES = "config.properties";

    private static final String CONF = "conf";

    /**
     * sys property 注释
     */
    public static final String USER_DIR = "user.dir";
    /**
     * Names the directory whose conf subdirectory holds config.properties when procname is not
     * is_server.
     */
    public static final String PATHARG = "runPath";
    public static final String PORT_VALUE = "httpPort";
    public static final String LISTERNER_ADDRESS = "httpAddress";
    public static final String NEED_WEB_SERVER = "needWebServer";
    public static final String NEED_DATABASE = "needDatabase";
    public static final String MODULE_CLASS = "ModuleClass";
    public static final String PROC_ID = "procID";
    public static final String PROC_HANDLE = "procHandle";

    public static final String STOP_KEY = "stopkey";
    public static final String STOP_PORT = "stopport";
    public static final String MRBIRSERVICE = "mrbIRService";

    /**
     * Created eagerly, so the file is read once when the class is first used. procname and runPath
     * must already be set by then; later changes to them are never seen.
     */
    public static final ConfigInfo INSTANCE = new ConfigInfo();

    /**
     * Never null after construction, because getProperties always returns an object, even when it
     * is empty.
     */
    private Properties properties = null;

    private String cfgPath;

    private static final String USE_DIRECT_BUFFER = "useDirectBuffer";

    public static final String USE_AJP = "useAJP";

    public static final String USE_HTTPS = "useHttps";

    /**
     * Maxmum Request Header Size to use for Connector
     */
    private static final String MAX_REQ_HEADER_SIZE = "maxReqHeaderSize";
    private static final int DEFAULT_MAX_REQ_HEADER_SIZE = 2 * 1024;

    /**
     * 进程名称为is_server时使用该名称的配置目录
     */
    private static final String IS_SERVER = "is_server";

    private ConfigInfo() {
        String procName = System.getProperty("procname");

        // Only the exact name is_server selects the fixed application-root path
        // etc/oss_cfg/frame/is_server/conf/config.properties. Any other or missing name uses the
        // runPath directory.
        if (!StringUtils.isEmpty(procName) && procName.equals(IS_SERVER)) {
            cfgPath = WrapUtil.getAppRoot() + File.separator + "etc" + File.separator + "oss_cfg" + File.separator + "frame"
                    + File.separator + IS_SERVER + File.separator + CONF + File.separator + U2ACFG_PROPERTIES;
        } else {

            cfgPath = System.getProperty(PATHARG) + File.separator + CONF + File.separator + U2ACFG_PROPERTIES;
        }
        // Loading errors are only logged, so a wrong path leaves every file-based lookup returning
        // null.
        properties = PropertiesUtils.getProperties(cfgPath);
    }

    /**
     * getPort
     *
     * @return
     */
    public int getPort() {
        return getPort(PORT_VALUE);
    }

    /**
     * getPort
     *
     * @return
     */
    public int getPort(String portName) {
        // A non-empty system property with the same key overrides the file. For example,
        // -DhttpPort=8443 wins over httpPort=8080 in the file.
        String strPort = System.getProperty(portName);
        if (StringUtils.isEmpty(strPort)) {
            strPort = getProperty(portName);
        }
        // Digits with an optional leading minus pass; null, empty, a plus sign and spaces throw
        // here. Digits beyond int range make parseInt throw NumberFormatException.
        if (StringUtils.isNumeric(StringUtils.removeStart(strPort, "-"))) {
            return Integer.parseInt(strPort);
        } else {
            throw new RuntimeException("Can not find http port from config or cmdline");
        }

    }

    /**
     * getProperty
     *
     * @param key
     * @return
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * setProperty
     *
     * @param key
     * @param value
     */
    public void setProperty(String key, String value) {
        // Changes only the in-memory copy, which every user of INSTANCE sees. Nothing is written
        // back to config.properties.
        properties.setProperty(key, value);
    }

    /**
     * getConfigProperties
     *
     * @return properties
     */
    public Properties getConfigProperties() {
        // Returns the live shared object, not a copy, so changes made through it affect all later
        // lookups.
        return properties;
    }

    /**
     * getHttpAddress
     *
     * @return strAddr
     */
    public String getHttpAddress() {
        // A blank system property, including whitespace only, falls back to the file. The result
        // is null when neither source sets the key.
        String address = System.getProperty(LISTERNER_ADDRESS);
        if (StringUtils.isBlank(address)) {
            address = getProperty(LISTERNER_ADDRESS);
        }
        return address;
    }

    /**
     * 是否使用DirectBuffer，默认使用
     *
     * @return
     */
    public boolean isUserDirectBuffer() {
        // An absent or blank value defaults to true. Otherwise only "true", in any letter case,
        // gives true. For example, "yes" gives false.
        String useDirectBuffer = getProperty(USE_DIRECT_BUFFER);
        if (StringUtils.isBlank(useDirectBuffer)) {
            return true;
        } else {
            return Boolean.parseBoolean(useDirectBuffer);
        }
    }

    /**
     * 是否使用AJP协议进行监听，默认使用http协议
     *
     * @return
     */
    public boolean isUseAJPProtocol() {
        // An absent or blank value defaults to false. Only "true", in any case, enables AJP.
        String useAJP = getProperty(USE_AJP);
        if (StringUtils.isBlank(useAJP)) {
            return false;
        } else {
            return Boolean.parseBoolean(useAJP);
        }
    }

    /**
     * 是否使用https协议，默认不使用
     *
     * @return
     */
    public boolean isUseHttpsProtocol() {
        // Same rule as the AJP switch: the default is false, and only "true", in any case, enables
        // it.
        String useHttps = getProperty(USE_HTTPS);
        if (StringUtils.isBlank(useHttps)) {
            return false;
        } else {
            return Boolean.parseBoolean(useHttps);
        }
    }

    /**
     * Defaults to true like the direct-buffer switch. Any explicit value other than "true"
     * disables it.
     */
    public boolean isEnableMrbIRService() {
        String mrbIRService = getProperty(MRBIRSERVICE);
        if (StringUtils.isBlank(mrbIRService)) {
            return true;
        } else {
            return Boolean.parseBoolean(mrbIRService);
        }
    }
}
