/*
 * Plays a notification sound and, when the back camera is active, also runs one of the camera
 * view's flash runnables, each on its own thread. Both notify methods first copy the shutter-sound
 * preference into skipNotify, and the runnables and the front-camera branch read it before playing
 * sound id 2. When skipNotify is true, no sound plays, but the flash runnables still start. On any
 * camera that is not the back one, no thread is started and the sound plays on the caller's
 * thread.
 */
package com.torrodor.acoustooptical;

import android.content.Context;
import android.hardware.Camera;

import com.torrodor.camera.CameraView;
import com.torrodor.device3.SoundPlayer;
import com.torrodor.lib.PreferenceStore;

public class FocusController {

	private Context context;
	private CameraView cameraView;
	private SoundPlayer soundPlayer;
	/**
	 * Written at the start of each notify call, before any thread is started, so the threads that
	 * call start() see the value just read; when true, every sound in this class is suppressed.
	 */
	private boolean skipNotify;

	public FocusController(Context context, SoundPlayer soundPlayer, CameraView cameraView) {
		this.context = context;
		this.soundPlayer = soundPlayer;
		this.cameraView = cameraView;
	}

	/**
	 * Plays the sound twice, 450 ms apart, and blocks its own thread for the whole gap.
	 */
	public volatile Runnable delayedRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (soundPlayer != null && !skipNotify) {
					soundPlayer.playSound(2);
				}
				// If the thread is interrupted during this sleep, the second sound is skipped and
				// only the stack trace is printed.
				Thread.sleep(450L);
				if (soundPlayer != null && !skipNotify) {
					soundPlayer.playSound(2);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Plays a single sound and returns at once, so the sound thread does not outlive the flash
	 * thread started next to it.
	 */
	public volatile Runnable immediateRunnable = new Runnable() {
		@Override
		public void run() {
			if (soundPlayer != null && !skipNotify) {
				soundPlayer.playSound(2);
			}
		}
	};

	public void startTimedNotify(int count) {
		// Refreshed on every call, so a change to the preference takes effect at the next
		// notification.
		skipNotify = PreferenceStore.getShutterSound(context);
		if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
			// Back camera only: count ≤ 1 uses flashModeRunnable, and every other count (2–3 or
			// above 3) uses flashPulseRunnable. Sound and flash run on separate threads, so
			// neither waits for the other.
			if (count > 3)// low
			{
				new Thread(this.immediateRunnable).start();
				new Thread(cameraView.flashPulseRunnable).start();
			} else if (count <= 1) // high
			{
				new Thread(this.immediateRunnable).start();
				new Thread(cameraView.flashModeRunnable).start();
			} else // middle
			{
				new Thread(this.immediateRunnable).start();
				new Thread(cameraView.flashPulseRunnable).start();
			}
		} else {
			// Front camera: no flash, and the sound plays synchronously on the caller's thread.
			if (soundPlayer != null && !skipNotify) {
				soundPlayer.playSound(2);
			}
		}
	}

	public void startNotify(int count) {
		// Read before the thread starts, so the runnable sees this call's value.
		skipNotify = PreferenceStore.getShutterSound(context);
		if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
			Thread thread;
			// All three branches start the same runnable, so the count has no effect here.
			if (count > 3)// low
			{
				thread = new Thread(immediateRunnable);
			} else if (count <= 1) // high
			{
				thread = new Thread(immediateRunnable);
			} else // middle
			{
				thread = new Thread(immediateRunnable);
			}
			thread.start();
		} else {
			// Same synchronous path as in startTimedNotify; the count is ignored here too.
			if (soundPlayer != null && !skipNotify) {
				soundPlayer.playSound(2);
			}
		}
	}

}
