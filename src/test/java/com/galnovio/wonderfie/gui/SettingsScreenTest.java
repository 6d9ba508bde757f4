package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.galnovio.wonderfie.activity.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen shows each stored switch under its own row.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void newsAlertAndSoundSwitchesShowTheirOwnSettings() {
        Settings.setSystemBeep(true);
        Settings.setNewsAlert(false);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(((CompoundButton) activity.findViewById(com.galnovio.wonderfiehome.R.id.sb_system)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(com.galnovio.wonderfiehome.R.id.sb_notifyalert)).isChecked());
    }
}
