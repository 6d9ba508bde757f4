package com.galnovio.wonderfie.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture frame of a template: its size and its offset on the page, in template pixels.
 * Stored in JSON as w/h/l/t (TemplateObject.parse2JsonArray).
 */
public class ImagePosition implements Parcelable {

	public int width;
	public int height;
	public int left;
	public int top;

	public ImagePosition() {
	}

	protected ImagePosition(Parcel in) {
		width = in.readInt();
		height = in.readInt();
		left = in.readInt();
		top = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(left);
		dest.writeInt(top);
	}

	public static final Parcelable.Creator<ImagePosition> CREATOR = new Parcelable.Creator<ImagePosition>() {
		@Override
		public ImagePosition createFromParcel(Parcel in) {
			return new ImagePosition(in);
		}

		@Override
		public ImagePosition[] newArray(int size) {
			return new ImagePosition[size];
		}
	};
}
