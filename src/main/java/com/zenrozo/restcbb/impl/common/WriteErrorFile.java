/*
 * Records a start or stop failure code in a per-process file under the application root's
 * var/tmp/errcode directory. Both public methods delegate to one private writer. It creates the
 * directory and file if needed, then overwrites the file with the text errorCode,runMode. All I/O
 * failures are logged and never thrown.
 */
package com.zenrozo.restcbb.impl.common;

import com.huawei.wrap.WrapUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteErrorFile {
    /**
     * Ends with a separator and is built once, when the class loads.
     */
    protected static final String ERROR_FILE_PATH = (WrapUtil.getAppRoot() + File.separator + "var" + File.separator + "tmp"
            + File.separator + "errcode" + File.separator);

    private static final Logger log = LoggerFactory.getLogger(WriteErrorFile.class);

    // RUN mode
    private static final int START = 1;

    private static final int STOP = 2;

    /**
     * 写错误码文件
     *
     * @param errorCode
     *            错误码文件
     * @param runMode
     *            运行模式 {2: STOP; 1: Start}
     */
    private static void writeErrorFile(int errorCode, int runMode) {
        FileWriter fw = null;
        boolean successful;
        // The name comes from the procname system property. For example, procname app1 gives
        // app1.err.
        File errorFile = new File(ERROR_FILE_PATH, System.getProperty("procname") + ".err");
        if (null != errorFile.getParentFile() && !errorFile.getParentFile().exists()) {
            // A failed mkdirs is only logged, and the later write then fails and is logged too.
            successful = errorFile.getParentFile().mkdirs();
            if (!successful) {
                log.warn("Mkdirs failed. {} ", errorFile.getParentFile());
            }
        }
        try {
            log.debug("create new file");
            // createNewFile returns false when the file already exists. That case is harmless
            // because the writer below truncates the file anyway.
            successful = errorFile.createNewFile();
            log.debug("newFile={}", successful);
        } catch (IOException e) {
            log.error("create error file error!");
        }
        try {
            log.debug("write new file");
            // append is false, so the file holds only the latest code. For example,
            // writeStopErrorFile(3) leaves the text 3,2.
            fw = new FileWriter(errorFile, false);
            fw.write(errorCode + "," + runMode);
        } catch (IOException e) {
            log.error("Write error code file fail.", e);
        } finally {
            if (null != fw) {
                try {
                    fw.close();
                } catch (IOException e) {
                    log.error("Close error code file fail.", e);
                }
            }
        }
    }

    /**
     * 写启动错误码文件
     *
     * @param errorCode
     */
    public static void writeStartErrorFile(int errorCode) {
        writeErrorFile(errorCode, START);
    }

    /**
     * 写停止错误码文件
     *
     * @param errorCode
     */
    public static void writeStopErrorFile(int errorCode) {
        writeErrorFile(errorCode, STOP);
    }

}
