package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.integration.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.StandInBleHost;

/**
 * With [WonderfieDock] connectClass naming it, the ad-device connect screen is the docks' connect screen: it scans, links
 * to the stand-in dock, waits for its start reply and opens the camera screen with the task it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDeviceConnectTest {

    @Test
    public void connectScreenLinksToTheDockAndOpensTheCamera() throws Exception {
        ConfigManager.getInstance().getSection("WonderfieDock").setProperty("connectClass", AdDeviceConnectActivity.class.getName());
        assertEquals(AdDeviceConnectActivity.class, DockManager.getInstance().getConnectClass());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StandInBleHost.register("00:11:22:33:44:66", "FieBot-Dock", false);
        DeviceSettings.setKnownDevices(app, DockManager.getInstance().getDockItem("fiebot").getSupportDocks());
        DeviceSettings.setChoiceProduct(app, "Fiebot");

        Intent intent = new Intent(app, DockManager.getInstance().getConnectClass()).putExtra("Task", "LiveYouTube");
        AdDeviceConnectActivity connect = Robolectric.buildActivity(AdDeviceConnectActivity.class, intent).setup().get();
        // The scan window lasts 5 s of real time.
        Intent started = StandInBleHost.awaitStarted(connect, 150);

        assertNotNull(started);
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertEquals("LiveYouTube", started.getStringExtra("Task"));
    }
}
