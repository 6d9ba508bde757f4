/*
 * Checks whether the microphone can really record by opening an AudioRecord at 44100 Hz, stereo,
 * 16-bit PCM, starting it, reading its recording state, then stopping and releasing it.
 */
package com.galnovio.wonderfie.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecordChecker {

	public static boolean canRecordAudio(){
		int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	    AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
	                                                    bufferSize);
	    try {
			audioRecorder.startRecording();
		} catch (IllegalStateException e1) {
			// Ignored. If there is anything wrong during startRecording.... At least the app won't crash;
			e1.printStackTrace();
		}
		int recordingState = audioRecorder.getRecordingState();
	    // Only RECORDSTATE_RECORDING counts as success, so any other state gives false, including
	    // after startRecording threw.
	    boolean canRecordAudio = (recordingState == AudioRecord.RECORDSTATE_RECORDING);
	    // The state is read before stop, because stopping the recorder changes it.
	    try {
	    	audioRecorder.stop();
	    	audioRecorder.release(); // free the recorder's native resources;
	    } catch (IllegalStateException e) {
	    	e.printStackTrace();
	    }

		return canRecordAudio;
	}
}
