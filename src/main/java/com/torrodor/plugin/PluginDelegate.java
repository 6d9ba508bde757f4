/*
 * Contract for the reflectively loaded plugin that PluginHost forwards attach, open, write and
 * command calls to.
 */
package com.torrodor.plugin;

import android.content.Context;

import com.torrodor.dock.BleClient;

public interface PluginDelegate {

    void attach(Context context);

    void open(BleClient client, PluginHost.PluginDoneCallback callback);

    void write(byte[] data);

    void sendCommand(int command);

}
