/*
 * Holds encoder settings (frame size, rate, preset, sample rate, channels) and chooses which ones
 * the camera can serve. Rate and preset per height are kept in the "data" SharedPreferences under
 * keys such as "Rate_720" and "Preset_720", with built-in defaults. getSupportedMediaProfiles
 * builds the list from exact preview-size matches and, as a side effect, replaces the shared short
 * profile returned by getShortMediaProfile. The live profiles fix the rate at 20 and read only the
 * preset from storage.
 */
package com.galnovio.media.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class MediaProfile implements Cloneable {

	private String name;
	private int width;
	private int height;
	private int rate;
	private String preset;
	private int sampleRate;
	private int channels;

	/**
	 * Shared default, later replaced by getSupportedMediaProfiles when it finds one of its small
	 * preview sizes.
	 */
	private static MediaProfile mShortMediaProfile = new MediaProfile("320P", 480, 320, 17, "veryfast", 44100, 2);

	public MediaProfile(String name, int width, int height, int rate, String preset, int sampleRate, int channels) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.rate = rate;
		this.preset = preset;
		this.sampleRate = sampleRate;
		this.channels = channels;
	}

	public int getChannels() {
		return channels;
	}

	public int getHeight() {
		return height;
	}

	public String getName() {
		return name;
	}

	public String getPreset() {
		return preset;
	}

	public int getRate() {
		return rate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getWidth() {
		return width;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public void getHeight(int height) {
		this.height = height;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPreset(String preset) {
		this.preset = preset;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Matches Build.MODEL exactly and case-sensitively against two listed models.
	 */
	private static boolean isSpecialPhone() {
		if (Build.MODEL.equals("Redmi Note 2") || Build.MODEL.equals("HM NOTE 1LTE")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * pro is not used: the two listed models get 15 fps and every other device gets 30.
	 */
	private static int getDefaultRateByPro(int pro) {
		if (isSpecialPhone()) {
			return 15;
		}
		return 30;
	}

	/**
	 * Returns "ultrafast" for every pro.
	 */
	private static String getDefaultPresetByPro(int pro) {
		return "ultrafast";
	}

	/**
	 * The key is "Rate_" plus pro; e.g. pro 720 reads "Rate_720" and falls back to 15 or 30 if
	 * nothing is stored.
	 */
	public static int getRateByPro(Context context, int pro) {
		SharedPreferences share = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		return share.getInt("Rate_" + pro, getDefaultRateByPro(pro));
	}

	/**
	 * The preset setPresetByProNext stored for this height, else the default.
	 */
	public static String getPresetByPro(Context context, int pro) {
		SharedPreferences share = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		return share.getString("Preset_" + pro, getDefaultPresetByPro(pro));
	}

	/**
	 * Writes the key getRateByPro reads; commit() saves synchronously before returning.
	 */
	public static void setFpsByPro(Context context, int pro, int fps) {
		SharedPreferences share = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		share.edit().putInt("Rate_" + pro, fps).commit();
	}

	/**
	 * Moves the given preset one step faster before storing: faster to veryfast, veryfast to
	 * superfast, superfast to ultrafast. Any other value, ultrafast included, is stored unchanged.
	 * E.g. pro 480 with "veryfast" saves "superfast" under "Preset_480".
	 */
	public static void setPresetByProNext(Context context, int pro, String preset) {
		SharedPreferences share = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		if (preset.equals("faster")) {
			preset = "veryfast";
		} else if (preset.equals("veryfast")) {
			preset = "superfast";
		} else if (preset.equals("superfast")) {
			preset = "ultrafast";
		}
		share.edit().putString("Preset_" + pro, preset).commit();
	}

	public static MediaProfile getShortMediaProfile() {
		return mShortMediaProfile;
	}

	/**
	 * Only an exact width and height match counts; a null list is treated as no match.
	 */
	private static boolean checkPreview(int width, int height, List<Camera.Size> sizeList) {
		if (sizeList == null) {
			return false;
		}

		boolean sizeOk = false;
		for (Camera.Size size : sizeList) {
			if (size.width == width && size.height == height) {
				sizeOk = true;
				break;
			}
		}
		return sizeOk;
	}

	public static List<MediaProfile> getSupportedMediaProfiles(Context context, List<Camera.Size> sizeList) {
		List<MediaProfile> profileList = new ArrayList<MediaProfile>();

		MediaProfile profile;
		// 320P and 240P are alternatives; 240P is added only when 480x320 is missing.
		if (checkPreview(480, 320, sizeList)) {
			profile = new MediaProfile("320P", 480, 320, getRateByPro(context, 320), getPresetByPro(context, 320), 44100, 2);
			profileList.add(profile);
		} else if (checkPreview(320, 240, sizeList)) {
			profile = new MediaProfile("240P", 320, 240, getRateByPro(context, 240), getPresetByPro(context, 240), 44100, 2);
			profileList.add(profile);
		}
		if (checkPreview(640, 480, sizeList)) {
			profile = new MediaProfile("480P", 640, 480, getRateByPro(context, 480), getPresetByPro(context, 480), 44100, 2);
			profileList.add(profile);
		}
		if (checkPreview(1280, 720, sizeList)) {
			profile = new MediaProfile("720P", 1280, 720, getRateByPro(context, 720), getPresetByPro(context, 720), 44100, 2);
			profileList.add(profile);
		}
		if (checkPreview(1920, 1080, sizeList)) {
			profile = new MediaProfile("1080P", 1920, 1080, getRateByPro(context, 1080), getPresetByPro(context, 1080), 44100, 2);
			profileList.add(profile);
		}

		// Only when nothing else matched does a 720x480 preview still yield a 640x480 encode
		// profile.
		if (profileList.size() == 0) {
			if (checkPreview(720, 480, sizeList)) {
				profile = new MediaProfile("480P", 640, 480, getRateByPro(context, 480), getPresetByPro(context, 480), 44100, 2);
				profileList.add(profile);
			}
		}

		// Picks the short profile from the first available size in this order, using the stored
		// rate and preset instead of the default's 17 fps and veryfast. If none of these sizes
		// exist, the previous short profile stays.
		if (checkPreview(480, 320, sizeList)) {
			profile = new MediaProfile("320P", 480, 320, getRateByPro(context, 320), getPresetByPro(context, 320), 44100, 2);
		} else if (checkPreview(320, 240, sizeList)) {
			profile = new MediaProfile("240P", 320, 240, getRateByPro(context, 240), getPresetByPro(context, 240), 44100, 2);
		} else if (checkPreview(640, 480, sizeList)) {
			profile = new MediaProfile("480P", 640, 480, getRateByPro(context, 480), getPresetByPro(context, 480), 44100, 2);
		} else if (checkPreview(720, 480, sizeList)) {
			profile = new MediaProfile("480P", 640, 480, getRateByPro(context, 480), getPresetByPro(context, 480), 44100, 2);
		} else {
			return profileList;
		}

		mShortMediaProfile = profile;

		return profileList;
	}

	/**
	 * The rate is always 20, whatever is stored; only the preset is read, under the 1080 key.
	 */
	public static MediaProfile getLiveMediaHighProfile(Context context) {
		MediaProfile profile = new MediaProfile("1080P", 1920, 1080, 20, getPresetByPro(context, 1080), 44100, 2);
		return profile;
	}

	public static MediaProfile getLiveMediaNormalProfile(Context context) {
		MediaProfile profile = new MediaProfile("720P", 1280, 720, 20, getPresetByPro(context, 720), 44100, 2);
		return profile;
	}

	public static MediaProfile getLiveMediaProfile(Context context) {
		MediaProfile profile = new MediaProfile("480P", 640, 480, 20, getPresetByPro(context, 480), 44100, 2);
		return profile;
	}

	@Override
	public String toString() {
		return "Name:" + name + " Width:" + width + " Height:" + height + " Rate:" + rate + " Preset:" + preset + " SampleRate:" + sampleRate + " Channels:" + channels;
	}
}
