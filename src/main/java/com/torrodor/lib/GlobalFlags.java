/*
 * Holds three process-wide static switches, each false until code sets it.
 */
package com.torrodor.lib;

public class GlobalFlags {

    public static boolean verboseEnabled;
    public static boolean traceEnabled;
    public static boolean loggingEnabled;

    public GlobalFlags() {
        super();
    }
}
