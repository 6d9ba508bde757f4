package com.torrodor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.torrodor.camera.CameraView;

/**
 * Waits for the SCO audio link after startBluetoothSco, retrying every 500 ms, then turns SCO
 * routing on and unregisters itself.
 */
public class BlueScoOpenReceiver extends BroadcastReceiver {

	private AudioManager mAudioManager;
	private int retryCount = 0;
	private CameraView cameraView = null;

	public BlueScoOpenReceiver(AudioManager audioManager, CameraView view) {
		this.mAudioManager = audioManager;
		cameraView = view;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
			// Gives up waiting after five retries: the sixth update that is neither connected nor
			// connecting still turns SCO on and unregisters, so no later broadcast reaches this receiver.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
				return;
			}
			if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state || retryCount == 5) {
				mAudioManager.setBluetoothScoOn(true);
				retryCount = 0;
				context.unregisterReceiver(this);
				return;
			} else {
				//retry after 500ms
				cameraView.postDelayed(new Runnable() {
					@Override public void run() {
						try {
							mAudioManager.startBluetoothSco();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}, 500);
				// Counts posted retries; reset only on the path that unregisters.
				retryCount++;
				return;
			}
		}
	}
}
