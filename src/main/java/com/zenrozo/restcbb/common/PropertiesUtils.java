/*
 * Loads a properties file from a filesystem path into a Properties object, and turns a file path
 * into a URL; both log failures instead of throwing them.
 */
package com.zenrozo.restcbb.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Properties配置文件工具类
 *
 */
public class PropertiesUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesUtils.class);

    /**
     * 根据配置文件配置来的配置项
     *
     */
    public static Properties getProperties(String cfgFileName) {
        // Returned even when loading fails. A missing file gives an empty Properties, so callers
        // get null lookups instead of an exception.
        Properties cfgPro = new Properties();
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(cfgFileName);
            cfgPro.load(stream);
        } catch (FileNotFoundException e) {
            LOGGER.error("File not found.");
        } catch (IOException e) {
            LOGGER.error("Load stream fail.", e);
        } finally {
            try {
                if (null != stream) {
                    stream.close();
                }
            } catch (IOException e) {
                LOGGER.error("Close Stream Fail!", e);
            }
        }
        return cfgPro;
    }

    public static URL getURL(String configFilename) {
        File file = new File(configFilename);
        try {
            // A relative name resolves against the working directory. If the URL cannot be formed,
            // the caller gets null after the error is logged.
            return file.toURI().toURL();
        } catch (MalformedURLException ex) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("config failed, configFilename = " + configFilename, ex);
            }
            return null;
        }

    }

}
