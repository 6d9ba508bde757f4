package com.torrodor.dock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galnovio.wonderfie.util.ConfigManager;
import com.torrodor.config.AppConfig;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Dock jobs that need no Bluetooth peer: the capability and product tables the start loads, and
 * the [Blecommand] frames the connect screen applies.
 */
@RunWith(RobolectricTestRunner.class)
public class DockJobsTest {

    @Test
    public void applyConfigLoadsDeviceAndProductTables() throws Exception {
        AppConfig.getInstance().applyConfig(RuntimeEnvironment.getApplication());

        assertEquals("true", DeviceCapabilities.getProperty("Stick-Robot", "isStick"));
        assertEquals("true", DeviceSettings.getDeviceProperty("Gimbal", "isGimbalFull"));
        assertFalse(DeviceCapabilities.isGimbalDockModel("FieBot-Dock"));
    }

    @Test
    public void blecommandSectionSplitsTheVerticalLimitFrames() {
        IspCommands.applyOverrides(ConfigManager.getInstance().getSection("Blecommand"));

        assertArrayEquals(new byte[]{5, -81, 49, 1}, IspCommands.cmdOp49);
        assertArrayEquals(new byte[]{5, -81, 49, 2}, IspCommands.cmdOp49Alt);
    }
}
