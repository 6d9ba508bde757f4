/*
 * Listens for Bluetooth headset connection broadcasts and turns SCO audio on or off through the
 * BluetoothScoManager it was built with. The AudioManager serves only as a guard.
 */
package com.torrodor.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.torrodor.camera.BluetoothScoManager;

@SuppressWarnings("static-access")
public class BluetoothReceiver extends BroadcastReceiver {

	private AudioManager audioManager = null;
	private BluetoothScoManager headsetListener = null;

	public BluetoothReceiver(AudioManager audioManager, BluetoothScoManager headsetListener) {
		this.audioManager = audioManager;
		this.headsetListener = headsetListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// With no AudioManager, every broadcast is dropped, so a receiver built with null never
		// touches SCO.
		if (audioManager == null) {
			return;
		}

		// Only headset state changes act. Intermediate states such as connecting or disconnecting
		// match neither check below and leave SCO as it is.
		if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
		} else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
			// A missing EXTRA_STATE reads as disconnected and so stops SCO.
			int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
			// A connected headset starts SCO and a disconnected one stops it.
			if (state == BluetoothHeadset.STATE_DISCONNECTED) {
				headsetListener.stopSco();
			}else if(state == BluetoothHeadset.STATE_CONNECTED){
				headsetListener.startSco();
			}
		}
	}

}
