/*
 * Captures 16-bit PCM microphone audio on a background thread and hands each chunk to a listener.
 * The constructor builds the AudioRecord. start() launches RecordSound, which begins capture,
 * attaches echo cancellation, gain control and noise suppression as stored preferences ask, then
 * reads until the volatile flag clears. pause() clears that flag, stops capture and waits for the
 * thread; stop() also releases the recorder.
 */
package com.galnovio.media.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import com.torrodor.lib.PreferenceStore;

public class HvAudioRecord {

    private Context mContext;
    private int mAudioBufferSize;
	/**
	 * Reused by every read on the record thread; its length is the minimum buffer size, so each
	 * read asks for at most that many bytes.
	 */
	private byte[] mAudioBuffer;

	private Thread mRecordThread;
	private AudioRecord mAudioRecord;
	/**
	 * Written by the caller's thread in start() and pause() and polled by the record thread;
	 * volatile makes the change visible so the read loop can end.
	 */
	private volatile boolean mRecording = false;

	private OnAudioRecordListener mOnRecordListener;

	public HvAudioRecord(Context context, int audioSampleRate, int channels) {
		mContext = context;

		int audioSource;
		int channelConfig;
		// Fewer than two channels, including zero or negative values, selects the
		// voice-communication source in mono; two or more selects the plain microphone in stereo.
		if (channels < 2) {
			audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
			channelConfig = AudioFormat.CHANNEL_IN_MONO;
		} else {
			audioSource = MediaRecorder.AudioSource.MIC;
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}

		mAudioBufferSize = AudioRecord.getMinBufferSize(audioSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		mAudioBuffer = new byte[mAudioBufferSize];

		// The recorder's internal buffer is ten read chunks long, so it can hold that much audio
		// while the listener is slow; e.g. a 3,584-byte minimum gives 35,840 bytes.
		mAudioRecord = new AudioRecord(audioSource, audioSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, mAudioBufferSize * 10);
    }
	
	private class RecordSound implements Runnable {

		@Override
		public void run() {
			AcousticEchoCanceler echoCanceler = null;
			AutomaticGainControl gainControl = null;
			NoiseSuppressor suppressor = null;
			try {
				if (mAudioRecord != null) {
					// Each effect is created on the running session's id, enabled or left off by
					// its preference, and logged as available or not.
					mAudioRecord.startRecording();

                    String message;
                    if (AcousticEchoCanceler.isAvailable()) {
                        echoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
                        if (echoCanceler != null) {
                            echoCanceler.setEnabled(PreferenceStore.isAudioRecordAE(mContext));
                        }
                        message = "leonAcousticEchoCanceler:available:" + PreferenceStore.isAudioRecordAE(mContext);
                    } else {
                        message = "leonAcousticEchoCanceler:invalid";
                    }
                    Log.i("leon", message);

                    if (AutomaticGainControl.isAvailable()) {
                        gainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
                        if (gainControl != null) {
                            gainControl.setEnabled(PreferenceStore.isAudioRecordAG(mContext));
                        }
                        message = "leonAutomaticGainControl:available:" + PreferenceStore.isAudioRecordAG(mContext);
                    } else {
                        message = "leonAutomaticGainControl:invalid";
                    }
                    Log.i("leon", message);

                    if (NoiseSuppressor.isAvailable()) {
                        suppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
                        if (suppressor != null) {
                            suppressor.setEnabled(PreferenceStore.isAudioRecordNS(mContext));
                        }
                        message = "leonNoiseSuppressor:available:" + PreferenceStore.isAudioRecordNS(mContext);
                    } else {
                        message = "leonNoiseSuppressor:invalid";
                    }
                    Log.i("leon", message);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			// pause() also stops the recorder, so a blocked read returns and the loop sees the
			// cleared flag.
			while (mRecording) {
				if (mAudioRecord != null) {
					try {
						int bufferReadResult = mAudioRecord.read(mAudioBuffer, 0, mAudioBufferSize);
						
						// The listener gets a copy, so it may keep the array while the next read
						// overwrites the shared buffer; readResult gives the valid byte count, or
						// the read's negative error code unchanged.
						byte[] orgBuffer = mAudioBuffer.clone();
						
						if (mOnRecordListener != null) {
							mOnRecordListener.onRecord(orgBuffer, bufferReadResult);
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
			if (echoCanceler != null) {
				echoCanceler.release();
			}
			if (gainControl != null) {
				gainControl.release();
			}
			if (suppressor != null) {
				suppressor.release();
			}
		}
	}

	public interface OnAudioRecordListener {
		public void onRecord(byte[] data, int readResult);
	}

	public boolean isRecording() {
		return mRecording;
	}

	/**
	 * The thread reference is cleared before waiting, so a later start() can launch a new reader
	 * on the same, still usable AudioRecord.
	 */
	public void pause() {
		if (mRecordThread != null) {
			Thread recordThread = mRecordThread;
			mRecording = false;
			mRecordThread = null;
			try {
				mAudioRecord.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// The listener runs on the record thread, so a pause() from inside onRecord would
			// otherwise join itself and never return.
			if (recordThread != Thread.currentThread()) {
				try {
					recordThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public void setOnRecordListener(OnAudioRecordListener listener) {
		mOnRecordListener = listener;
	}

	/**
	 * Does nothing while a reader thread exists, so repeated calls start only one.
	 */
	public void start() {
		if (mRecordThread == null) {
			mRecording = true;

			mRecordThread = new Thread(new RecordSound());
			mRecordThread.start();
		}
	}

	/**
	 * After pause(), the recorder is released and the reference dropped, so no further audio is
	 * delivered.
	 */
	public void stop() {
		pause();

		if (mAudioRecord != null) {
			try {
				mAudioRecord.stop();
				mAudioRecord.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			mAudioRecord = null;
		}
	}
}
