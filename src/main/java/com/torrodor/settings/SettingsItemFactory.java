/*
 * Builds the ordered list of rows for the camera settings panel. Each row reads its starting value
 * from stored preferences or camera state. On change it writes the new value back and reports it
 * to SettingsCallback, and the switch rows also log the change through GaTracker. buildItems picks
 * which rows to include from AppConfig flags; only the mute row is always present.
 */
package com.torrodor.settings;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.torrodor.application.BluetoothManager2;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.GaTracker;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsItemFactory {

    public SettingsItemFactory(CameraParams cameraParams) {
    }

    /**
     * The switch starts from the stored shutter-sound preference. Each toggle stores the new
     * value, logs it together with the current dock client, then calls onMuteChanged on the
     * callback.
     */
    private SettingItem createMuteItem(final Activity activity, final SettingsCallback callback) {
        return new SwitchSettingItem(activity, activity.getString(R.string.Mute_Sound), PreferenceStore.getShutterSound(activity), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.setShutterSound(activity, isChecked);
                // Log ga
                GaTracker.getInstance().logShutter(BluetoothManager2.getInstance().getDockClient(activity), isChecked);

                callback.onMuteChanged();
            }
        });
    }

    private SettingItem createFaceModeItem(final Activity activity, RelativeLayout parentLayout, final SettingsCallback callback) {
        // Maps the stored software face-tracking choice to the popup's option ids: 1 for software,
        // 0 for hardware.
        final int selectedValue = CameraView.isSwStickFaceTrackingChoice(activity) ? 1 : 0;
        List<Choice> choiceList = new ArrayList<Choice>();
        choiceList.add(new Choice(0, activity.getString(R.string.gw_face_mode_hardware)));
        choiceList.add(new Choice(1, activity.getString(R.string.gw_face_mode_software)));
        PopupMenuSettingItem options = new PopupMenuSettingItem(activity, activity.getString(R.string.gw_face_mode), choiceList, selectedValue, parentLayout);
        options.showOptions(new PopupMenuSettingItem.OptionSelectListener() {
            @Override
            public boolean onSelect(int id) {
                // Both stored flags are written, and the callback is told, only when the picked
                // mode differs from the stored one. Returning true in every case still lets the
                // popup update its subtitle and close.
                boolean newValue = id == 1;
                boolean oldValue = CameraView.isSwStickFaceTrackingChoice(activity);
                if (newValue != oldValue) {
                    CameraView.setSwFaceTrackingChoice(activity, newValue);
                    CameraView.setSwStickFaceTrackingChoice(activity, newValue);
                    if (callback != null) {
                        callback.onFaceModeChanged();
                    }
                }
                return true;
            }
        });
        return options;
    }

    private SettingItem createFaceFrameItem(final Activity activity, final SettingsCallback callback) {
        // Same pattern as the mute row, using the face-frame preference and its own log call and
        // callback method.
        return new SwitchSettingItem(activity, activity.getString(R.string.gw_settings_face_frame), PreferenceStore.isFaceFrame(activity), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.setFaceFrame(activity, isChecked);
                // Log statistics
                GaTracker.getInstance().logFaceFrame(BluetoothManager2.getInstance().getDockClient(activity), isChecked);

                callback.onFaceFrameChanged();
            }
        });
    }

    /**
     * A text row with no subtitle that only forwards taps to onCustomFaceSettingClick. Setting the
     * click listener here, before any view is created, is what makes createView wire the tap and
     * show the arrow.
     */
    private SettingItem createCustomItem(final Activity activity, final SettingsCallback callback) {
        TextSettingItem customItem = new TextSettingItem(activity, activity.getString(R.string.gw_facetracking_custom_setting), "");
        customItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCustomFaceSettingClick();
                }
            }
        });
        return customItem;
    }

    /**
     * Row order is fixed: face mode (if enabled in config), mute, face frame (if enabled), custom
     * face settings (if enabled). The panel shows the rows in this list order.
     */
    public List<SettingItem> buildItems(final Activity activity, RelativeLayout parentLayout, final SettingsCallback callback) {
        List<SettingItem> result = new ArrayList<>();

        if (AppConfig.getInstance().isFaceModeChoice()) {
            result.add(createFaceModeItem(activity, parentLayout, callback));
        }

        result.add(createMuteItem(activity, callback));
        if (AppConfig.getInstance().isSettingFaceFrame()) {
            result.add(createFaceFrameItem(activity, callback));
        }
        if (AppConfig.getInstance().isStickFaceTrackingCustom()) {
            result.add(createCustomItem(activity, callback));
        }

        return result;
    }

}
