package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.integration.Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.device.StandInBleHost;

/**
 * With [WonderfieDock] connectClass naming it, the ad-device connect screen is the docks' connect screen: it scans, links
 * to the stand-in dock, waits for its start reply and opens the camera screen with the task it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDeviceConnectTest {

    /** The dock link is process-wide: drop it before the next test. */
    @After
    public void dropTheLinks() {
        // JUnit runs this after each test, pass or fail. Both tests register the same dock
        // address, so anything left from one test would otherwise carry into the next.
        StandInBleHost.dropLinks();
    }

    @Test
    public void connectScreenLinksToTheDockAndOpensTheCamera() throws Exception {
        // This must be set before anything asks DockManager for the connect class. The next line
        // checks that the configured name resolves to this activity.
        ConfigManager.getInstance().getSection("WonderfieDock").setProperty("connectClass", AdDeviceConnectActivity.class.getName());
        assertEquals(AdDeviceConnectActivity.class, DockManager.getInstance().getConnectClass());
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted before the screen is created, so this test never reaches the
        // permission request that the second test answers by hand.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both tests enable the GPS provider on Robolectric's shadow location manager before
        // building the screen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This is the dock the scan is expected to find; the same address and name are used in
        // both tests.
        StandInBleHost.register("00:11:22:33:44:66", "FieBot-Dock", false);
        // The known devices are the supported docks of the "fiebot" dock item, and the chosen
        // product is "Fiebot". Both are stored before the activity exists.
        DeviceSettings.setKnownDevices(app, DockManager.getInstance().getDockItem("fiebot").getSupportDocks());
        DeviceSettings.setChoiceProduct(app, "Fiebot");

        // The intent's target comes from DockManager, not the literal class, so the test follows
        // the configured connect class. The "Task" extra is the value checked on the camera intent
        // below.
        Intent intent = new Intent(app, DockManager.getInstance().getConnectClass()).putExtra("Task", "LiveYouTube");
        // setup() takes the activity through create, start and resume in one call.
        AdDeviceConnectActivity connect = Robolectric.buildActivity(AdDeviceConnectActivity.class, intent).setup().get();
        // The scan window lasts 5 s of real time.
        Intent started = StandInBleHost.awaitStarted(connect, 150);

        // The intent started after linking must name Main and carry the same "Task" value the
        // connect screen received.
        assertNotNull(started);
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertEquals("LiveYouTube", started.getStringExtra("Task"));
    }

    @Test
    public void scanStartsAgainWhenThePageComesBackAfterLocationWasGrantedInTheDialog() throws Exception {
        // No location grant happens before setup here, so the screen starts without the
        // permission.
        ConfigManager.getInstance().getSection("WonderfieDock").setProperty("connectClass", AdDeviceConnectActivity.class.getName());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StandInBleHost.register("00:11:22:33:44:66", "FieBot-Dock", false);
        DeviceSettings.setKnownDevices(app, DockManager.getInstance().getDockItem("fiebot").getSupportDocks());
        DeviceSettings.setChoiceProduct(app, "Fiebot");
        // The controller is kept so the test can later drive pause, stop and resume on the same
        // activity instance.
        ActivityController<AdDeviceConnectActivity> controller = Robolectric.buildActivity(AdDeviceConnectActivity.class,
                new Intent(app, AdDeviceConnectActivity.class).putExtra("Task", "LiveYouTube")).setup();
        AdDeviceConnectActivity connect = controller.get();
        // The user allows location in the system dialog, then sends the app to the background and reopens it.
        assertNotNull(shadowOf(connect).getNextStartedActivity());
        // The permission is granted in the shadow app before the callback runs, so any check made
        // afterwards sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 1000 and a single granted result are passed straight to the activity's
        // callback.
        connect.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // These steps mimic sending the app to the background and reopening it. The test needs the
        // scan to run again on this return, not only from the permission callback.
        controller.pause().stop().restart().start().resume();

        // The second test passes as soon as the connect screen starts Main; the task value is not
        // checked again here.
        Intent started = StandInBleHost.awaitStarted(connect, 150);
        assertNotNull(started);
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
    }
}
