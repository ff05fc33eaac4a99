package com.obnovan.danmeng.util;

/**
 * The network classes' name for Logger.
 */
public class LogUtil {

    public static void logError(String tag, String message) {
        Logger.logError(tag, message);
    }
}
