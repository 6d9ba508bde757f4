/*
 * Implements the session contract for a restream that does no remote work. Most getters return
 * fixed values. Four of the callback setters invoke their callback at once on the calling thread,
 * with no background task, while connect and setListCallback do nothing. Only the five base-class
 * fields travel through a Parcel, written and read in the same order so CREATOR can rebuild the
 * object. The failure and complete setters also log an open and a close to the tracker, the close
 * carrying startTime.
 */
package com.torrodor.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrodor.config.GaTracker;

import java.util.List;

public class LiveActionRestream extends LiveSession implements android.os.Parcelable {
	public LiveActionRestream() {
		
	}

	/**
	 * Reads the five inherited fields in exactly the order writeToParcel writes them (string,
	 * string, long, string, string). Changing one side without the other misaligns every later
	 * read.
	 */
	protected LiveActionRestream(Parcel in) {
		super.streamUrl = in.readString();
		super.title = in.readString();
		super.startTime = in.readLong();
		super.streamName = in.readString();
		super.thumbnailPath = in.readString();
	}

	@Override
	public int getPrivacyCode() {
		return 0;
	}

	@Override
	public void setState(int privacyCode) {}

	@Override
	public void setStatusCallback(StatusCallback callback) {
		if (callback != null) {
			// Reports false synchronously, so a caller waiting on a status result has its answer
			// before this method returns.
			callback.onResult(false);
		}
	}

	@Override
	public void setActionCallback(ActionCallback callback) {
		if (callback != null) {
			callback.onDone();
		}
	}

	@Override
	public void connect(int privacyCode, ConnectCallback callback) {
	}

	@Override
	public void setListCallback(ListCallback callback) {
	}

	@Override
	public void setItems(List<LiveComment> items) {
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public void setFailureCallback(FailureCallback callback) {
		if (callback != null) {
			callback.onAbort();
		}
		// The open event is logged after the callback, and it is logged even when callback is
		// null.
		GaTracker.getInstance().logRestreamLiveOpen();
	}

	@Override
	public void setCompleteCallback(CompleteCallback callback) {
		if (callback != null) {
			callback.onComplete();
		}
		// The close event carries the inherited startTime and, like the open event, is logged
		// whether or not a callback was given.
		GaTracker.getInstance().logRestreamLiveClose(super.startTime);
	}

	@Override
	public int getPrivacyLayoutId() {
		return 0;
	}

	@Override
	public String getOwnerName() {
		return null;
	}

	@Override
	public String getOwnerImageUrl() {
		return null;
	}

	@Override public boolean isSeekable() { return false; }
	@Override public boolean isFinished() { return false; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(super.streamUrl);
		dest.writeString(super.title);
		dest.writeLong(super.startTime);
		dest.writeString(super.streamName);
		dest.writeString(super.thumbnailPath);
	}
	
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<LiveActionRestream> CREATOR = new Parcelable.Creator<LiveActionRestream>() {
		@Override
		public LiveActionRestream createFromParcel(Parcel in) {
			return new LiveActionRestream(in);
		}

		@Override
		public LiveActionRestream[] newArray(int size) {
			return new LiveActionRestream[size];
		}
	};

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public int getMode() {
		// Returns a different mode value from LiveActionYt, which returns 1.
		return 3;
	}
}
