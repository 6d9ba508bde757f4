/*
 * Shows a single settings list, chosen by the integer "Type" extra, and saves the user's pick.
 * onCreate reads the CameraParams extra, sets the title and calls one loader. Each loader reads
 * the stored value, builds Choice items and hands them to setupList together with a listener.
 * setupList attaches an ItemAdapter, highlights the current value and sizes the list to fit all
 * its rows. When an enabled row is tapped, the listener writes the value to PreferenceStore, for
 * most settings also logs it through GaTracker, and the adapter then moves the highlight.
 */
package com.torrodor.integration;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrodor.adapter.ItemAdapter;
import com.torrodor.application.BluetoothManager2;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.GaTracker;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.settings.Choice;
import com.torrodor.ui.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SettingDetail extends Activity {

	/**
	 * Set in onCreate before any loader runs; the photo and video quality loaders dereference it.
	 */
	private CameraParams cameraParams;

	public interface ValueSelectListener {
		/**
		 * Executed when the value is selected. 
		 * If you return true, the selection in the list won't be updated.
		 * @return true will stop execution of default action.
		 */
		public boolean onValueSelected(int value);
	}

	/**
	 * 選択された値が有効であればそのまま返す。利用不可であれば、利用可能な値を返す。
	 */
	private int resolveSelection(List<Choice> choices, int selectedValue) {
		// The probe Choice exists only for List.contains, which compares through Choice.equals. If
		// no equal item exists, the first enabled item's id is used instead. If no item is
		// enabled, the stored value comes back unchanged. Example: ids 0, 1, 2 with only 2 enabled
		// and stored value 5 gives 2.
		Choice choice = new Choice(selectedValue, "", true);
		if (!choices.contains(choice)) {
			for (Choice c : choices) {
				if (c.isEnabled()) {
					selectedValue = c.getId();
					break;
				}
			}
		}
		return selectedValue;
	}

	/**
	 * 解析度をフォーマットする。AppConfig#isShowResolutionがtrueの場合に利用される。
	 */
	private String formatSize(com.android.camera.util.Size size) {
		// Example: a 1920 by 1080 size gives "1920×1080".
		return "" + size.getWidth() + "×" + size.getHeight();
	}

	/**
	 * Loads photo quality items and inits list view.
	 */
	private void loadPhotoQuality() {

		ListView listView = (ListView) findViewById(R.id.listV);
		// current value
		int selectedQuality = (cameraParams.isVideoMode()) ? PreferenceStore.getPictureQualityFront(SettingDetail.this)
				: PreferenceStore.getPictureQuality(SettingDetail.this);

		List<Choice> items = new ArrayList<Choice>();
		List<com.android.camera.util.Size> languages = cameraParams.getDefaultSizes();
		// Index to id: 0 gives 0, 1 gives 1, 2 gives 2, and any index of 3 or more also gives 0.
		for (int i = 0; i < languages.size(); i++) {
			// 0: high, 1: medium, 2: low
			int value = 2;
			if (i == 1) {
				value = 1;
			} else if (i != 2) {
				value = 0;
			}
			// The label is the resolution text when AppConfig shows resolutions; otherwise it is
			// the High, Medium or Low string for the id.
			items.add((AppConfig.getInstance().isShowResolution()) ? new Choice(value, formatSize(languages.get(i)))
					: ((value == 0) ? new Choice(value, this.getString(R.string.High))
							: ((value == 1) ? new Choice(value, this
									.getString(R.string.Medium)) : new Choice(value, this.getString(R.string.Low)))));
		}
		// Runs before setupList, so a stored id that is not among the items falls back to an
		// enabled one.
		selectedQuality = resolveSelection(items, selectedQuality);
		setupList(items, listView, selectedQuality, new ValueSelectListener() {
			@Override
			public boolean onValueSelected(int value) {
				if (cameraParams.isVideoMode()) {
					PreferenceStore.setPictureQualityFront(SettingDetail.this, value);
				} else {
					PreferenceStore.setPictureQuality(SettingDetail.this, value);
				}
				// The dock client from BluetoothManager2 is passed along with the chosen value.
				GaTracker.getInstance().logPicQuality(
						BluetoothManager2.getInstance().getDockClient(SettingDetail.this), value);
				// Returning false lets setupList move the highlight to the new value.
				return false;
			}
		});
	}

	/**
	 * Loads video quality items and inits list view.
	 */
	private void loadVideoQuality() {
		ListView listView = (ListView) findViewById(R.id.listV);
		// current value
		int selectedQuality = (cameraParams.isVideoMode()) ? PreferenceStore.getVideoQualityFront(SettingDetail.this)
				: PreferenceStore.getVideoQuality(SettingDetail.this);

		List<Choice> items = new ArrayList<Choice>();

		if (AppConfig.getInstance().isShowResolution()) {
			// sizes is the unfiltered list used for fallback labels. sizes2 is filtered by the
			// face-tracking flags, and a null entry in it marks a size that cannot be chosen.
			List<com.android.camera.util.Size> sizes = cameraParams.getSizes(false, false);
			List<com.android.camera.util.Size> sizes2 = cameraParams.getSizes(
					(AppConfig.getInstance().isVideoFaceTrackingChoice() == false || PreferenceStore
							.isChoiceVideoFaceTracking(SettingDetail.this)), CameraView.isSwFaceTrackingChoice(SettingDetail.this));
			for (int i = 0; i < sizes2.size(); i++) {
				com.android.camera.util.Size size = sizes2.get(i);
				// -1: highest, 0: high, 1: medium, 2: low
				int value = 2;
				// With exactly four sizes the ids are -1, 0, 1, 2. With any other count, index 0
				// gives 0, index 1 gives 1, and every later index gives 2.
				if (sizes2.size() == 4) {
					if (i == 0) {
						value = -1;
					} else if (i == 1) {
						value = 0;
					} else if (i == 2) {
						value = 1;
					} else {
						value = 2;
					}
				} else {
					if (i == 0) {
						value = 0;
					} else if (i == 1) {
						value = 1;
					} else {
						value = 2;
					}
				}
				boolean supported = true;
				if (size == null) {
					// Use default resolution.
					supported = false;
					// The fallback index is clamped to the last entry of sizes. For example, i = 3
					// with three default sizes shows sizes.get(2), greyed out.
					size = sizes.get(((i < sizes.size() ? i : sizes.size() - 1)));
				}
				items.add(new Choice(value, formatSize(size), supported));
			}
		} else {
			// Without resolution labels, face tracking limits the choices: in software mode only
			// Low is enabled, while in hardware mode Medium and Low are enabled and Highest is
			// listed.
			if (AppConfig.getInstance().isVideoFaceTrackingChoice()
					&& PreferenceStore.isChoiceVideoFaceTracking(SettingDetail.this)) {
				if (CameraView.isSwFaceTrackingChoice(SettingDetail.this)) {
					items.add(new Choice(0, this.getString(R.string.High), false));
					items.add(new Choice(1, this.getString(R.string.Medium), false));
					items.add(new Choice(2, this.getString(R.string.Low)));
				} else {
					items.add(new Choice(-1, this.getString(R.string.Highest), false));
					items.add(new Choice(0, this.getString(R.string.High), false));
					items.add(new Choice(1, this.getString(R.string.Medium)));
					items.add(new Choice(2, this.getString(R.string.Low)));
				}
			} else {
				items.add(new Choice(0, this.getString(R.string.High)));
				items.add(new Choice(1, this.getString(R.string.Medium)));
				items.add(new Choice(2, this.getString(R.string.Low)));
			}
		}
		// Resolved so that a stored quality that is now disabled falls back to the first enabled
		// one.
		selectedQuality = resolveSelection(items, selectedQuality);
		setupList(items, listView, selectedQuality, new ValueSelectListener() {
			@Override
			public boolean onValueSelected(int value) {
				if (cameraParams.isVideoMode()) {
					PreferenceStore.setVideoQualityFront(SettingDetail.this, value);
				} else {
					PreferenceStore.setVideoQuality(SettingDetail.this, value);
				}
				GaTracker.getInstance().logVideoQuality(
						BluetoothManager2.getInstance().getDockClient(SettingDetail.this), value);
				return false;
			}
		});
	}

	/**
	 * Loads countdown speed items and inits list view.
	 */
	private void loadCountdownSpeed() {
		ListView listView = (ListView) findViewById(R.id.listV);
		// current value
		int selectedSpeed = PreferenceStore.getCountDownSecFace(SettingDetail.this);

		List<Choice> items = new ArrayList<Choice>();

		items.add(new Choice(2, this.getString(R.string.Fast)));
		items.add(new Choice(3, this.getString(R.string.Normal)));
		items.add(new Choice(5, this.getString(R.string.Slow)));

		// The stored value goes straight to setupList without resolveSelection; the ids 2, 3 and 5
		// are what is stored.
		setupList(items, listView, selectedSpeed, new ValueSelectListener() {
			@Override
			public boolean onValueSelected(int value) {
				PreferenceStore.setCountDownSecFace(SettingDetail.this, value);
				GaTracker.getInstance().logFaceCountdown(
						BluetoothManager2.getInstance().getDockClient(SettingDetail.this), value);
				return false;
			}
		});
	}

	/**
	 * Loads remote delay items and inits list view.
	 */
	private void loadRemoteDelay() {
		ListView listView = (ListView) findViewById(R.id.listV);
		// current value
		int selectedDelay = PreferenceStore.getCountDownSecRemote(SettingDetail.this);

		List<Choice> items = new ArrayList<Choice>();

		// Each id equals the number of seconds in its label, and 0 means immediately.
		items.add(new Choice(0, this.getString(R.string.Immediately)));
		items.add(new Choice(1, "1 " + this.getString(R.string.Second)));
		items.add(new Choice(2, "2 " + this.getString(R.string.Second)));
		items.add(new Choice(3, "3 " + this.getString(R.string.Second)));
		items.add(new Choice(4, "4 " + this.getString(R.string.Second)));
		items.add(new Choice(5, "5 " + this.getString(R.string.Second)));

		setupList(items, listView, selectedDelay, new ValueSelectListener() {
			@Override
			public boolean onValueSelected(int value) {
				PreferenceStore.setCountDownSecRemote(SettingDetail.this, value);
				GaTracker.getInstance().logRemoteCountdown(
						BluetoothManager2.getInstance().getDockClient(SettingDetail.this), value);
				return false;
			}
		});
	}

	/**
	 * Loads Exposure value items and inits list view.
	 */
	private void loadExposure() {
		ListView listView = (ListView) findViewById(R.id.listV);
		// current value
		int selectedExposure = PreferenceStore.getExposureValue(SettingDetail.this);

		List<Choice> items = new ArrayList<Choice>();

		// Ids run from -2 to 2 and match the EV step shown in each label.
		items.add(new Choice(-2, "EV -2"));
		items.add(new Choice(-1, "EV -1"));
		items.add(new Choice(0, "EV 0"));
		items.add(new Choice(1, "EV +1"));
		items.add(new Choice(2, "EV +2"));

		setupList(items, listView, selectedExposure, new ValueSelectListener() {
			@Override
			public boolean onValueSelected(int value) {
				PreferenceStore.setExposureValue(SettingDetail.this, value);
				GaTracker.getInstance().logExposure(
						BluetoothManager2.getInstance().getDockClient(SettingDetail.this), value);
				return false;
			}
		});
	}

	/**
	 * トラッキングスピードを変更する。
	 */
	private void loadTrackingSpeed() {
		ListView listView = (ListView) findViewById(R.id.listV);
		// current value
		int selectedExposure = PreferenceStore.getTrackingSpeed(SettingDetail.this);
		List<Choice> items = new ArrayList<Choice>();
		// The list comes from AppConfig, and its order sets the row order.
		ArrayList<Integer> trackingSpeeds = AppConfig.getInstance().getTrackingSpeedList();
		int size = trackingSpeeds.size();
		for (int i : trackingSpeeds) {
			int speedTitleId;
			// 0 is high and every value other than 0 and 1 is low. 1 is medium unless the list has
			// exactly two entries: then it is low if 0 is present and high if not. Examples: [0,
			// 1] gives high and low, [1, 2] gives high and low, and [0, 1, 2] gives high, medium
			// and low.
			switch (i) {
			case 1:
				if (size == 2) {
					if (!trackingSpeeds.contains(0)) {
						speedTitleId = R.string.gw_tracking_speed_high;
					}
					else {
						speedTitleId = R.string.gw_tracking_speed_low;
					}
				}
				else {
					speedTitleId = R.string.gw_tracking_speed_medium;
				}
				break;
			case 0:
				speedTitleId = R.string.gw_tracking_speed_high;
				break;
			default:
				speedTitleId = R.string.gw_tracking_speed_low;
				break;
			}
			String speedTitle = this.getString(speedTitleId);
			items.add(new Choice(i, speedTitle));
		}

		// Tracking speed is saved but not logged.
		setupList(items, listView, selectedExposure, new ValueSelectListener() {
			@Override
			public boolean onValueSelected(int value) {
				PreferenceStore.setTrackingSpeed(SettingDetail.this, value);
				return false;
			}
		});
	}

	/**
	 * トラッキング枠サイズを変更する。
	 */
	private void loadFrameSize() {
		ListView listView = (ListView) findViewById(R.id.listV);
		// current value
		int selectedExposure = Math.round(100 * PreferenceStore.getFaceTrackingFrameSizeRatio(SettingDetail.this));

		List<Choice> items = new ArrayList<Choice>();
		{
			// Ids run from 20 down to 1, labelled "0.20" down to "0.01".
			for (int i = 20; i > 0; i--) {
				items.add(new Choice(i, new DecimalFormat("0.00").format((float) i * 0.01F)));
			}
		}
		setupList(items, listView, selectedExposure, new ValueSelectListener() {
			@Override
			public boolean onValueSelected(int value) {
				// Converts the id back to a ratio; for example, 15 gives 0.15.
				PreferenceStore.setFaceTrackingFrameSizeRatio(SettingDetail.this, (float) value * 0.01F);
				return false;
			}
		});
	}

	/**
	 * Loads face mode items and inits list view.
	 */
	private void loadFaceMode() {
		ListView listView = (ListView) findViewById(R.id.listV);
		// current value
		int isHaibridMode = (CameraView.isSwFaceTrackingChoice(SettingDetail.this)) ? 1 : 0;

		List<Choice> items = new ArrayList<Choice>();

		items.add(new Choice(0, this.getString(R.string.gw_face_mode_hardware)));
		items.add(new Choice(1, this.getString(R.string.gw_face_mode_software)));

		setupList(items, listView, isHaibridMode, new ValueSelectListener() {
			@Override
			public boolean onValueSelected(int value) {
				// Both software face-tracking flags are set together from the one choice.
				CameraView.setSwFaceTrackingChoice(SettingDetail.this, (value == 1));
				CameraView.setSwStickFaceTrackingChoice(SettingDetail.this, (value == 1));
				return false;
			}
		});
	}

	/**
	 * Resizes the list view so that all of its items are shown.
	 */
	public void fitListViewHeight(ListView lv) {
		// With no adapter yet, there is nothing to measure and the height is left alone.
		ListAdapter listAdapter = lv.getAdapter();

		if (null == listAdapter)
			return;

		int height = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, lv);
			// Passing 0 for both sizes is MeasureSpec.UNSPECIFIED, so each row reports its natural
			// height.
			listItem.measure(0, 0);
			height += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams layoutParameter = lv.getLayoutParams();
		// Adds one divider between each pair of rows. Example: three 100 px rows with a 2 px
		// divider give 304.
		layoutParameter.height = height + (lv.getDividerHeight() * (listAdapter.getCount() - 1));
		lv.setLayoutParams(layoutParameter);
	}

	/**
	 * Sets up the given list view and sets adapter.
	 */
	protected void setupList(List<Choice> items, ListView listView, int selectedValue,
			final ValueSelectListener listener) {
		// A new adapter is made on every call; it is final so the click listener can update its
		// highlight.
		final ItemAdapter itemAdapter = new ItemAdapter(this, items);
		itemAdapter.setSelectedValue(selectedValue);

		listView.setAdapter(itemAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Choice device = (Choice) parent.getAdapter().getItem(position);
				// Taps on disabled items do nothing: the listener is not called and the highlight
				// stays where it is.
				if (device.isEnabled()) {
					if (listener != null) {
						// listener handles event.
						if (listener.onValueSelected(device.getId()) == true) {
							return;
						}
					}
					itemAdapter.setSelectedValue(device.getId());
					// Redraws the rows so the highlight follows the new value.
					itemAdapter.notifyDataSetChanged();
				}
			}
		});
		// Must follow setAdapter, because the height is measured from lv.getAdapter().
		this.fitListViewHeight(listView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.allproj_fiebot_setting_detail);

		// Defaults to -1 when the extra is absent; a type not handled below leaves the layout's
		// list empty.
		int type = getIntent().getIntExtra("Type", -1);

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The key is the canonical class name of CameraParams, and the value must be read before
		// any loader uses cameraParams.
		cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());
		TextView title = (TextView) findViewById(R.id.titleTxt);
		if (type == 0) {
			title.setText(this.getString(R.string.Photo_Quality));
			loadPhotoQuality();
		} else if (type == 1) {
			title.setText(this.getString(R.string.Video_Quality));
			loadVideoQuality();
		} else if (type == 2) {
			title.setText(this.getString(R.string.Camera_Countdown_Speed));
			loadCountdownSpeed();
		} else if (type == 3) {
			title.setText(this.getString(R.string.Camera_Countdown_Speed_Remote));
			loadRemoteDelay();
		} else if (type == 6) {
			title.setText(this.getString(R.string.ExposureValue));
			loadExposure();
		} else if (type == 7) {
			title.setText(R.string.gw_face_mode);
			loadFaceMode();
		} else if (type == 8) {
			title.setText(R.string.gw_tracking_speed);
			loadTrackingSpeed();
		} else if (type == 9) {
			title.setText(R.string.gw_facetracking_frame_size_custom_setting);
			loadFrameSize();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, the window's content is only an empty View, so the inflated list and its
		// adapter are no longer attached to it.
		this.setContentView(new View(this));
	}
}
