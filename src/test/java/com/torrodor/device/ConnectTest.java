/*
 * Robolectric tests that drive the device-connection screens against Bluetooth peers registered
 * through StandInBleHost, then check which activity was started or which view changed. Each test
 * seeds shared state first: location permission, an enabled GPS provider, the applied AppConfig,
 * and the known docks and chosen product in DeviceSettings. Only then does it build Connect,
 * ScanList, Setting and Guide, or a DeviceListPanel. DockManager, DeviceSettings and the BLE links
 * outlive a single test, so dropTheLinks runs after each one. The Choreographer is paused before
 * any screen that animates, so that idling the looper can end.
 */
package com.torrodor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.gui.HomeTabActivity;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.camera.CameraParams;
import com.torrodor.config.AppConfig;
import com.torrodor.config.IntentFactory;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.integration.Setting;
import com.torrodor.rtsp.RtspActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.device.StandInBleDevice;
import stubs.device.StandInBleHost;

/**
 * Connect finds the stand-in dock by its advertised name, links to it and opens the product's camera screen (the
 * plug-in camera's from the Devices tab); Setting's guide button opens the guide.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /** The dock and remote links are process-wide: drop them, as deselecting a device does, before the next test. */
    @After
    public void dropTheLinks() {
        // JUnit runs @After methods whether the test passed or failed, so a failed test still
        // leaves no link behind for the next one.
        stubs.device.StandInBleHost.dropLinks();
    }

    /**
     * Follows the catalog path end to end: config applied, a dock registered, DeviceSettings
     * seeded, then Connect built. awaitStarted waits, bounded by its second argument, for the
     * intent Connect starts next.
     */
    @Test
    public void connectWithStandInDockOpensTheCameraScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants fine location and turns on the GPS provider in the shadow LocationManager, so any
        // permission or location-service check on Connect's way to scanning passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppConfig.getInstance().applyConfig(app);
        // Each test in the file registers its peer under a different address with the same
        // advertised name.
        StandInBleHost.register("00:11:22:33:44:55", "FieBot-Dock", false);
        // What DockManager.openDockItem does for the catalog's FieBot before it starts Connect.
        DockItem fiebot = DockManager.getInstance().getDockItem("fiebot");
        // Known devices take the item's dock names and extra devices its remote names; the chosen
        // product is the item's SDK reference.
        DeviceSettings.setKnownDevices(app, fiebot.getSupportDocks());
        DeviceSettings.setExtraDevices(app, fiebot.getSupportRemotes());
        DeviceSettings.setChoiceProduct(app, fiebot.getSdkRef());

        // The screen blinks its device pictures forever: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // setup() drives the activity through create, start and resume, so Connect's scan is
        // already under way when it returns.
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        Intent started = StandInBleHost.awaitStarted(connect, 60);

        // A null intent would mean Connect started nothing within the wait.
        assertNotNull(started);
        // Compares class names, because the started intent only carries the component's name.
        assertEquals(AppConfig.getInstance().getMainActivityClass(connect).getName(), started.getComponent().getClassName());
    }

    /**
     * Same seeding without extra devices. After Connect has opened the camera screen and been
     * destroyed, the dock drops its link, and the test checks that nothing fails and the shared
     * dock connection reports down.
     */
    @Test
    public void dockDroppingAfterConnectClosedLeavesTheAppRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppConfig.getInstance().applyConfig(app);
        // The returned device is kept so the test can drop the link itself later.
        StandInBleDevice dock = StandInBleHost.register("00:11:22:33:44:56", "FieBot-Dock", false);
        DockItem fiebot = DockManager.getInstance().getDockItem("fiebot");
        DeviceSettings.setKnownDevices(app, fiebot.getSupportDocks());
        DeviceSettings.setChoiceProduct(app, fiebot.getSdkRef());
        ShadowChoreographer.setPaused(true);
        ActivityController<Connect> controller = Robolectric.buildActivity(Connect.class).setup();
        assertNotNull(StandInBleHost.awaitStarted(controller.get(), 60));
        // Connect finishes once it has opened the camera screen; later the dock goes out of reach.
        controller.pause().stop().destroy();

        dock.dropLink();
        // Advances 500 ms of main-looper time so that disconnect work posted to the main thread
        // runs after Connect is already destroyed.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // A fresh DockRemoteManager still sees the process-wide dock connection, so its connected
        // flag shows the dropped link.
        assertFalse(new DockRemoteManager(controller.get()).getDockConnection().connected);
    }

    /**
     * Starts from HomeTabActivity rather than Connect: the plug-in camera item is moved to the
     * front of the user's docks, its tile is tapped, and the intent that tap starts is handed to
     * Connect, which must then open RtspActivity.
     */
    @Test
    public void plugInCameraFromTheDevicesTabOpensTheRtspScreen() throws Exception {
        com.galnovio.fiedora_cn.StartApp.provideHostStorage();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StandInBleHost.register("00:11:22:33:44:66", "FieBot-Dock", false);
        // As the Devices tab's add screen keeps the catalog's plug-in camera among the user's docks.
        DockManager.getInstance().moveToFront("plugincamera");
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        // Lets work posted during setup fill the dock row before it is read.
        ShadowLooper.idleMainLooper();
        // The row's first child is the item just moved to the front.
        ViewGroup docks = home.findViewById(com.galnovio.wonderfiehome.R.id.ll_dock);
        // Drops intents started while the home screen was set up, so the next read returns the one
        // from the tap.
        shadowOf(home).clearNextStartedActivities();
        docks.getChildAt(0).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Connect.class.getName(), next.getComponent().getClassName());

        // Connect links the dock, then opens the plug-in camera's screen.
        ShadowChoreographer.setPaused(true);
        // Builds Connect from the tile's intent so its extras reach Connect as the app would pass
        // them.
        Connect connect = Robolectric.buildActivity(Connect.class, next).setup().get();
        Intent started = StandInBleHost.awaitStarted(connect, 60);
        assertEquals(RtspActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Waits for ScanList to show the registered dock and then taps it. It then waits for the row's
     * connected marker and checks that the enter button finishes with RESULT_OK.
     */
    @Test
    public void scanListShowsTheStandInDockAndLinksItOnTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInBleHost.register("00:11:22:33:44:77", "FieBot-Dock", false);
        DockItem fiebot = DockManager.getInstance().getDockItem("fiebot");
        DeviceSettings.setKnownDevices(app, fiebot.getSupportDocks());
        DeviceSettings.setChoiceProduct(app, fiebot.getSdkRef());
        ShadowChoreographer.setPaused(true);
        // Connect's "more" button starts the list for a result.
        ScanList scanList = Robolectric.buildActivity(ScanList.class).setup().get();
        ListView docks = scanList.findViewById(com.galnovio.wonderfiedock.R.id.dockListV);
        // The manager rebuilds the list on its own thread every 250 ms.
        for (int i = 0; i < 30 && (docks.getAdapter() == null || docks.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // getView with no convertView inflates a new row that is not one the ListView itself
        // shows, so later steps pass and rebind this row explicitly.
        View row = docks.getAdapter().getView(0, null, docks);
        assertEquals("FieBot-Dock", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        // Taps in the list's first second are ignored.
        Thread.sleep(1100);
        // Position 0 and id 0 go to the list's item-click listener together with the row built
        // above.
        docks.performItemClick(row, 0, 0);
        // Each round rebinds the same row through getView, because the adapter's data changes but
        // this detached row is not refreshed on its own.
        for (int i = 0; i < 30 && row.findViewById(com.galnovio.wonderfiedock.R.id.viewConnected).getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            row = docks.getAdapter().getView(0, row, docks);
        }
        assertEquals(View.VISIBLE, row.findViewById(com.galnovio.wonderfiedock.R.id.viewConnected).getVisibility());

        // The enter button sets the result and finishes; the shadow records the result code it
        // set.
        scanList.findViewById(com.galnovio.wonderfiedock.R.id.enterTxt).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(scanList).getResultCode());
        assertTrue(scanList.isFinishing());
    }

    /**
     * Setting's navigation button must start Guide. Guide must show three pages with a picture on
     * the first, and skip must finish it without starting anything.
     */
    @Test
    public void guideFromSettingShowsThreePagesAndSkipReturns() {
        // As the catalog's Gimbal leaves it; the camera screen's settings button opens Setting.
        DeviceSettings.setChoiceProduct(RuntimeEnvironment.getApplication(), "Gimbal");
        // createSettingIntent builds the same intent the camera screen uses, with default
        // CameraParams.
        Setting setting = Robolectric.buildActivity(Setting.class, IntentFactory.createSettingIntent(
                RuntimeEnvironment.getApplication(), new CameraParams.Builder(false).build())).setup().get();
        setting.findViewById(com.torrodor.ui.R.id.navigation).performClick();
        Intent fromSetting = shadowOf(setting).getNextStartedActivity();
        assertEquals(Guide.class.getName(), fromSetting.getComponent().getClassName());
        // Guide is built from the intent Setting started, so any extras it carries arrive as in
        // the app.
        Guide guide = Robolectric.buildActivity(Guide.class, fromSetting).setup().get();
        androidx.viewpager.widget.ViewPager pages = guide.findViewById(com.galnovio.wonderfiedock.R.id.container);
        // Lets the ViewPager attach its adapter and create its first pages.
        ShadowLooper.idleMainLooper();

        assertEquals(3, pages.getAdapter().getCount());
        // findViewById on the pager returns the first imageV among the pages created so far, which
        // is the first page's picture.
        android.widget.ImageView first = pages.findViewById(com.galnovio.wonderfiedock.R.id.imageV);
        assertNotNull(first.getDrawable());

        guide.findViewById(com.galnovio.wonderfiedock.R.id.skipTxt).performClick();
        assertTrue(guide.isFinishing());
        // A null next intent shows that skip only finished Guide and opened no other screen.
        assertEquals(null, shadowOf(guide).getNextStartedActivity());
    }

    /**
     * DeviceListPanel is given two docks. It must list them with one extra row, put the lower
     * address at position 1, and pass a tapped row's address to onDockSelected.
     */
    @Test
    public void devicePanelListsDocksByAddressAndHandsOnTheTappedOne() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The panel layout is inflated into the overlay and attached, and the overlay becomes the
        // host's content, so the panel can find its views inside it.
        android.widget.FrameLayout overlay = new android.widget.FrameLayout(host);
        android.view.LayoutInflater.from(host).inflate(com.galnovio.wonderfiedock.R.layout.gw_device_list_panel, overlay, true);
        host.setContentView(overlay);
        // HashMap keeps no insertion order, so the row order checked below comes from the panel
        // itself.
        java.util.Map<String, android.bluetooth.BluetoothDevice> docks = new java.util.HashMap<>();
        for (String address : new String[]{"00:11:22:33:44:99", "00:11:22:33:44:88"}) {
            StandInBleHost.register(address, "FieBot-Dock", false);
            // getRemoteDevice gives a BluetoothDevice for the address just registered.
            docks.put(address, android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }
        DeviceListPanel panel = new DeviceListPanel(host, overlay, new DockRemoteManager(host));
        final java.util.List<String> picked = new java.util.ArrayList<>();
        // Only onDockSelected records anything; the other callbacks stay empty, so any call to
        // them is ignored.
        panel.setListener(new DeviceListPanel.DeviceListener() {
            @Override
            public void onDockSelected(com.torrodor.dock.UpdateMessage item) {
                // The UpdateMessage's message holds the chosen device's address.
                picked.add(item.getMessage());
            }

            @Override
            public void onRemoteSelected(com.torrodor.dock.UpdateMessage item) {
            }

            @Override
            public void onRefresh() {
            }

            @Override
            public void onDismiss() {
            }
        });
        panel.show();
        // Null is passed for the remotes, so only docks appear.
        panel.updateDevices(docks, null);

        ListView rows = overlay.findViewById(android.R.id.list);
        // Three rows for two docks: one row besides the docks.
        assertEquals(3, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(1, null, rows);
        assertEquals("FieBot-Dock", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        // Clicks the row view itself, so the row's own click handler must forward the choice to
        // the listener.
        first.performClick();
        // Exactly one callback, with the address shown in that row.
        assertEquals(java.util.Arrays.asList("00:11:22:33:44:88"), picked);
    }
}
