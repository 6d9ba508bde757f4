/*
 * Default answers AppConfig uses when no configured delegate class loads: starting is always
 * allowed, and fixed activity classes are returned for the main, stick and RTSP screens.
 */
package com.torrodor.config;

import android.content.Context;

import com.torrodor.integration.Main;
import com.torrodor.rtsp.RtspActivity;

public class ConfigDelegate {
    public boolean canStart(Context context) {
        return true;
    }

    public Class getMainActivityClass(Context context) {
        return Main.class;
    }

    public Class getStickActivityClass(Context context) {
        return com.torrodor.stick.Main.class;
    }

    public Class getRtspActivityClass(Context context) {
        return RtspActivity.class;
    }
}
