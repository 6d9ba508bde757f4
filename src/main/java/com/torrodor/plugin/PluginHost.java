/*
 * Forwards calls to a PluginDelegate created by reflection from the class name in AppConfig. When
 * that class cannot be loaded, cast or instantiated, plugin stays null and every call is ignored.
 * The one exception is open, which still reports onDone to a non-null callback so the caller's
 * flow continues.
 */
package com.torrodor.plugin;

import android.app.Activity;

import com.torrodor.config.AppConfig;
import com.torrodor.dock.BleClient;

public class  PluginHost {
    private PluginDelegate plugin;

    public interface PluginDoneCallback {
        void onDone();
    }

    public PluginHost() {
        String className = AppConfig.getInstance().getDeviceUpgradeClassName();
        try {
            // Needs a public no-argument constructor; any exception, including a null name or a
            // class that is not a PluginDelegate, leaves plugin null.
            plugin = (PluginDelegate) Class.forName(className).newInstance();
        } catch (Exception e) {
            plugin = null;
        }
    }

    public void attach(Activity activity) {
        if (plugin != null) {
            plugin.attach(activity);
        }
    }

    public void open(BleClient client, PluginDoneCallback callback) {
        if (plugin != null) {
            plugin.open(client, callback);
            return;
        }
        if (callback != null) {
            callback.onDone();
        }
    }

    public void write(byte[] data) {
        if (plugin != null) {
            plugin.write(data);
        }
    }

    public void sendCommand(int command) {
        if (plugin != null) {
            plugin.sendCommand(command);
        }
    }
}
