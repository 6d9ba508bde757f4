/*
 * Builds one shared instance on the first getInstance call, without locking, and keeps one
 * BleClient for the dock and one for the remote; each getter rebinds that client to the Activity
 * passed in.
 */
package com.torrodor.application;

import android.app.Activity;
import com.torrodor.dock.BleClient;

/**
 * Singleton holding the dock and remote BLE clients.
 */
public class BluetoothManager2 {

	static BluetoothManager2 instance;

	private BleClient dockClient;
	private BleClient remoteClient;
	
	public static BluetoothManager2 getInstance() {
		if (instance == null) {
			instance = new BluetoothManager2();
		}

		return instance;
	}
	public BluetoothManager2()
	{
		dockClient = new BleClient();
		remoteClient = new BleClient();
	}
	
	public BleClient getDockClient(Activity act)
	{
		dockClient.setActivity(act);
		return dockClient;
	}
	
	public BleClient getRemoteClient(Activity act)
	{
		remoteClient.setActivity(act);
		return remoteClient;
	}
	public String getDockName()
	{
		// Returns the dock name only while the dock client's connected flag is true; otherwise
		// null.
		if(dockClient!=null)
		{
			if(dockClient.connected)
			{
				return dockClient.getName();
			}
		}
		
		return null;
	}
	

	
}
