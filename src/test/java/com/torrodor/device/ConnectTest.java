package com.torrodor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.config.AppConfig;
import com.torrodor.device3.DeviceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.device.StandInBleHost;

/** Connect finds the stand-in dock by its advertised name, links to it and opens the product's camera screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectWithStandInDockOpensTheCameraScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppConfig.getInstance().applyConfig(app);
        StandInBleHost.register("00:11:22:33:44:55", "FieBot-Dock", false);
        // What DockManager.openDockItem does for the catalog's FieBot before it starts Connect.
        DockItem fiebot = DockManager.getInstance().getDockItem("fiebot");
        DeviceSettings.setKnownDevices(app, fiebot.getSupportDocks());
        DeviceSettings.setExtraDevices(app, fiebot.getSupportRemotes());
        DeviceSettings.setChoiceProduct(app, fiebot.getSdkRef());

        // The screen blinks its device pictures forever: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        Intent started = null;
        // The scanner reports from its own thread once a second; the link and the dock's answers run on the main looper.
        for (int i = 0; i < 60 && started == null; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            started = shadowOf(connect).getNextStartedActivity();
        }

        assertNotNull(started);
        assertEquals(AppConfig.getInstance().getMainActivityClass(connect).getName(), started.getComponent().getClassName());
    }
}
