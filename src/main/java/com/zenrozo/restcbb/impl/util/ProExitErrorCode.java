/*
 * Consecutive integer constants, one per start-up step that can fail, for callers to report; the
 * class holds no logic.
 */
package com.zenrozo.restcbb.impl.util;

public class ProExitErrorCode {
    public static final int INIT_LOG_FAILED = 1160850693;
    public static final int SET_DYN_KEY_FAILED = 1160850694;
    public static final int INIT_MRB_FAILED = 1160850695;
    public static final int INIT_MODULE_FAILED = 1160850696;
    public static final int INIT_HTTPCONNECTOR_FAILED = 1160850697;
}
