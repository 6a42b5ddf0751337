/*
 * Stand-in for Xiaomi MIMC's MIMCLog: keeps the logger and the print level and logs through them.
 * Levels are android.util.Log's (3 DEBUG, 4 INFO, 5 WARN); a message below the level is dropped.
 */
package com.xiaomi.msg.logger;

import android.util.Log;

public class MIMCLog {
    private static Logger logger;
    private static int level = Log.INFO;

    public static void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    public static void setLogPrintLevel(int newLevel) {
        level = newLevel;
    }

    public static void i(String tag, String message) {
        if (logger != null && level <= Log.INFO) {
            logger.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (logger != null && level <= Log.WARN) {
            logger.w(tag, message);
        }
    }
}
