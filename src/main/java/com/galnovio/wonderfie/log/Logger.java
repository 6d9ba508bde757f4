/*
 * Logs under the tag "hv" only when WFApp reports debug mode, and prefixes each message with the
 * caller's class and method.
 */
package com.galnovio.wonderfie.log;

import android.util.Log;

import com.galnovio.wonderfie.WFApp;

public class Logger {
    private static LogWriter writer = new DefaultLogWriter();
    private static String tag = "hv";

    public static void debug(Class<? extends Object> cls, String message) {
        if (WFApp.getInstance().isDebug())
            Log.d(tag, formatMessage(cls, message));
    }

    public static void error(Class<? extends Object> cls, String message) {
        if (WFApp.getInstance().isDebug())
            Log.e(tag, formatMessage(cls, message));
    }

    public static void info(Class<? extends Object> cls, String message) {
        if (WFApp.getInstance().isDebug())
            Log.i(tag, formatMessage(cls, message));
    }

    public static void verbose(Class<? extends Object> cls, String message) {
        if (WFApp.getInstance().isDebug())
            Log.v(tag, formatMessage(cls, message));
    }

    public static void warning(Class<? extends Object> cls, String message) {
        if (WFApp.getInstance().isDebug())
            Log.w(tag, formatMessage(cls, message));
    }

    private static String formatMessage(Class<? extends Object> cls,
            String message) {
        // Stack index 2 skips formatMessage and the level method to reach the caller, so
        // formatMessage only works when called straight from a level method. For example,
        // PluginLoader.isPluginReady logging "stat:1" gives "[PluginLoader:isPluginReady] :
        // stat:1". Only the part after the last dot of the class name is kept.
        String location = "["
                + cls.getName().substring(cls.getName().lastIndexOf('.') + 1)
                + ":" + new Exception().getStackTrace()[2].getMethodName()
                + "] : ";
        return location + message;
    }
}
