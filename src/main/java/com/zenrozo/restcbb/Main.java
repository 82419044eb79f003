/*
 * Process entry point that brings up a service in a fixed order: the process environment, a
 * default handler that turns ProcessExitException into process exit, a shutdown hook, the log4j2
 * configuration, the dynamic key directory, an optional MRB connection, the configured business
 * module and an optional web container. A static block sets TRACE_DIR before main runs. Each
 * failing init step logs and throws ProcessExitException on the main thread, which reaches the
 * earlier handler and ends the process.
 */
package com.zenrozo.restcbb;

import com.huawei.solar.exception.ProcessExitException;
import com.huawei.wrap.WrapUtil;
import com.zenrozo.restcbb.config.ConfigInfo;
import com.zenrozo.restcbb.impl.common.WriteErrorFile;
import com.zenrozo.restcbb.impl.log.ProcessLogger;
import com.zenrozo.restcbb.impl.mrb.MRBConnect;
import com.zenrozo.restcbb.impl.util.ProExitErrorCode;
import com.zenrozo.restcbb.impl.webserver.WebContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.util.StringUtils;

/**
 * Java进程入口，负责初始化日志、MRB连接、业务模块和Web容器
 */
public class Main
{
    
    private static final String PATHARG = "runPath";

    private static final String USER_DIR = "user.dir";
    
    private static final String PROC_NAME = "procname";
    
    private static final String COMMON_LOG4J2_XML;

    /**
     * Set only by startNormalApp when the configured class yields an INormalModule; null otherwise
     * and after the shutdown hook runs.
     */
    private static INormalModule normalAppModule;

    private static final String INIT_FAILED_REASON = "frame init failed";
    
    private static final WebContainer WEB_CONTAINER;

    /**
     * Runs at class load, before main, so TRACE_DIR exists before initLogConfig applies any
     * configuration; otherwise the path comes from tracedir in setting.cfg, with placeholders
     * expanded.
     */
    static
    {
        if (WrapUtil.isCloudSOPEnv())
        {
            System.setProperty("TRACE_DIR", WrapUtil.getAppLogDir());
            System.setProperty("TalcLogPath", WrapUtil.getAppLogDir());
        }
        else
        {
            String defaultdir = makePropertiesVariable("${IMAP_ROOT}/var/logs");

            Properties settingPro = getIMapProperties();
            String dir = settingPro.getProperty("tracedir");
            // The absolute test runs on the raw value, so "${LOG_ROOT}/trace" counts as relative
            // and falls back to the default, while "/var/trace" is used as is.
            if (null != dir && new File(dir).isAbsolute())
            {
                String tracedir = makePropertiesVariable(dir);

                System.setProperty("TRACE_DIR", tracedir);
            }
            else
            {
                System.setProperty("TRACE_DIR", defaultdir);
            }
        }

        COMMON_LOG4J2_XML ="conf" + File.separator + "log4j2.xml";
        WEB_CONTAINER = new WebContainer();
    }

    public static void main(String[] args)
    {
        // setEnv must run first because it may point user.dir at runPath, and initLogConfig looks
        // for conf/log4j2.xml under user.dir.
        setEnv();

        // Installed before any step that can throw ProcessExitException, since those exceptions
        // end the process only through this handler.
        initExceptionHandler();

        initShutdownHandler();

        initLogConfig();

        setDynKeyDir();

        initMRBConnector();

        initHttpConnector();
    }

    private static void initLogConfig()
    {
        try
        {
            // When the file is absent, the current log4j2 configuration is kept and no error is
            // raised.
            String fileName = System.getProperty(USER_DIR) + File.separator + COMMON_LOG4J2_XML;
            File log4j2XMLFile = new File(fileName);
            if (log4j2XMLFile.exists())
            {
                LoggerContext context = LoggerContext.getContext(false);
                context.setConfigLocation(log4j2XMLFile.toURI());
            }

        }
        catch (Exception ex)
        {
            ProcessLogger.error("Error in configure log4j2.xml", ex);
            throw new ProcessExitException(ProExitErrorCode.INIT_LOG_FAILED, INIT_FAILED_REASON);
        }
    }
    
    private static void setDynKeyDir()
    {
        try
        {
            WrapUtil.setDynKeyDir();
        }
        catch (IOException e)
        {
            ProcessLogger.error("setDynKeyDir fail");
            // No code is given, so the handler sees -1 and writes no start error file.
            throw new ProcessExitException(INIT_FAILED_REASON);
        }
    }

    private static void initHttpConnector()
    {

        // 启动正常业务app
        startNormalApp();

        // The module has already started, so it runs even without a web server; any value other
        // than false (ignoring case), including a missing key, goes on to start the container.
        if (Boolean.FALSE.toString().equalsIgnoreCase(ConfigInfo.INSTANCE.getProperty("needWebServer")))
        {
            ProcessLogger.info("needWebServer is configured to false, web container will not start.");
            return;
        }

        if (WrapUtil.isIMAPEnv())
        {
            // IMAP环境下端口号为负时不启动web容器
            int port = ConfigInfo.INSTANCE.getPort();
            if (port < 0)
            {
                return;
            }
        }

        try
        {
            WEB_CONTAINER.start();
        }
        catch (Exception e)
        {
            ProcessLogger.info("web container start failed.", e);
            throw new ProcessExitException(ProExitErrorCode.INIT_HTTPCONNECTOR_FAILED, INIT_FAILED_REASON);
        }
    }

    private static void initMRBConnector()
    {
        // parseBoolean gives false for a missing key or for anything but true (ignoring case), so
        // the connection happens only when it is configured.
        boolean ismrb = Boolean.parseBoolean(ConfigInfo.INSTANCE.getProperty("connectMrb"));
        if (!ismrb)
        {
            ProcessLogger.info("connect to mrb = false");
            return;
        }

        try
        {
            MRBConnect con = MRBConnect.getInstance();
            con.connect();
        }
        catch (Exception e)
        {
            ProcessLogger.error("Init MRBConnector failed,", e);
            throw new ProcessExitException(ProExitErrorCode.INIT_MRB_FAILED, INIT_FAILED_REASON);
        }

    }

    private static void initExceptionHandler()
    {
        // Every uncaught throwable is logged, but only ProcessExitException and OutOfMemoryError
        // end the process, both with exit status 0.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            ProcessLogger.warn("UncaughtException:", e);
            if (e instanceof ProcessExitException)
            {
                ProcessLogger.warn("process exit, error code is {}, reason is {}", ((ProcessExitException)e).getErrorCode(),
                    ((ProcessExitException)e).getExitReason());

                int errorCode = ((ProcessExitException)e).getErrorCode();
                // -1 marks an exception created without a code, as in setDynKeyDir.
                if (errorCode != -1)
                {
                    WriteErrorFile.writeStartErrorFile(errorCode);
                }
                
                System.exit(0);
            }
            
            if (e instanceof OutOfMemoryError)
            {
                ProcessLogger.warn("Out of memory error detected, the programme will exit ");
                System.exit(0);
            }
        });
    }

    public static INormalModule getNormalModule()
    {
        return normalAppModule;
    }

    private static void startNormalApp()
    {
        String moduleClassName = ConfigInfo.INSTANCE.getProperty("ModuleClass");
        if (moduleClassName == null)
        {
            ProcessLogger.info("module class is not config");
            return;
        }

        try
        {
            // Any failure below, including an exception from startup(), ends the process with code
            // INIT_MODULE_FAILED.
            Class<?> moduleClass = Class.forName(moduleClassName);

            Object moduleObj = null;

            try
            {
                // newInstance needs an accessible no-argument constructor; an
                // IllegalAccessException, as from a private one, switches to a public static
                // getInstance, invoked with a null target.
                moduleObj = moduleClass.newInstance();
            }
            catch (IllegalAccessException e1)
            {
                ProcessLogger.info("get IllegalAccessException " + e1 + ", try getInstance");
                Method method = moduleClass.getMethod("getInstance");
                moduleObj = method.invoke(null);
            }

            // An object that is not an INormalModule is neither stored nor started, and no error
            // is raised.
            if (moduleObj instanceof INormalModule)
            {
                normalAppModule = (INormalModule)moduleObj;

                normalAppModule.startup();
            }
        }
        catch (Exception e)
        {
            ProcessLogger.error("class load failed. module class name = " + moduleClassName, e);
            throw new ProcessExitException(ProExitErrorCode.INIT_MODULE_FAILED, INIT_FAILED_REASON);
        }
    }

    private static void setEnv()
    {
        String runPath = System.getProperty(PATHARG);
        if (null != runPath)
        {
            System.setProperty(USER_DIR, runPath);
        }

        String processName = System.getProperty(PROC_NAME);
        // A procname system property takes precedence; otherwise the ConfigInfo value is copied
        // into the system property, and a missing one only logs a warning.
        if (StringUtils.isEmpty(processName))
        {
            processName = ConfigInfo.INSTANCE.getProperty(PROC_NAME);
            if (StringUtils.isEmpty(processName))
            {
                ProcessLogger.warn("Process name not configured!");
            }
            else
            {
                System.setProperty(PROC_NAME, processName);
            }
        }
    }

    private static void initShutdownHandler()
    {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {

            ProcessLogger.warn("in shutdowHook, process will exit");

            normalAppModule = null;
        }));
    }

    public static String makePropertiesVariable(String value)
    {
        // Expands ${NAME} placeholders from environment variables, and the lazy .*? ends each
        // match at the first closing brace. With IMAP_ROOT=/opt/app, "${IMAP_ROOT}/var/logs"
        // becomes "/opt/app/var/logs". An unset variable is skipped, so the next appendReplacement
        // or appendTail copies its placeholder through unchanged.
        Pattern pattern = Pattern.compile("\\$\\{.*?}");
        Matcher matcher = pattern.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (matcher.find())
        {
            String result = value.substring(matcher.start() + 2, matcher.end() - 1);
            String env = System.getenv(result);
            if (env == null)
            {
                continue;
            }

            // Quoted because appendReplacement treats "\" and "$" as special, so Windows paths
            // and values with a dollar sign stay as they are.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(env));
        }

        matcher.appendTail(sb);

        return sb.toString();

    }
    

    private static Properties getIMapProperties()
    {
        // Any failure, including a missing file, yields empty properties, so every lookup returns
        // null.
        String imapPath = WrapUtil.getImapConfigPath("setting.cfg");
        Properties cfgPro = new Properties();

        try (FileInputStream stream = new FileInputStream(imapPath))
        {
            cfgPro.load(stream);
        }
        catch (Exception e)
        {
            // ignore
        }
        return cfgPro;
    }
}
