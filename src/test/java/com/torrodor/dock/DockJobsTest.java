/*
 * Robolectric tests for dock features. Some need no peer: the tables AppConfig loads, the
 * IspCommands overrides from the Blecommand section, and the catalog, switch, add and manage
 * screens that update DockManager's my-models list and DeviceSettings' chosen product. Others
 * exchange BLE traffic with a dock registered through StandInBleHost. Those share one path:
 * connectStandInDock builds a DockRemoteManager, logs each command code into an events list,
 * starts ISP or advances a PositionSequencer on set codes, and returns once code 301 has arrived.
 * waitFor then polls that list while advancing the main looper; command callbacks add to it, and
 * contains reads it, under its lock.
 */
package com.torrodor.dock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.gui.CameraActivity;
import com.galnovio.wonderfie.teleprompter.gui.TeleprompterHomeActivity;
import com.galnovio.wonderfiedock.gui.DockAddActivity;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.galnovio.wonderfiedock.gui.DockManageActivity;
import com.galnovio.wonderfiedock.gui.DockSwitchActivity;
import com.galnovio.wonderfiedock.model.DockManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torrodor.camera.CameraParams;
import com.torrodor.config.AppConfig;
import com.torrodor.config.IntentFactory;
import com.torrodor.integration.Setting;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.device.Connect;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.gimbal.GimbalPose;
import com.torrodor.gimbal.PositionSequencer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.device.StandInBleHost;

/**
 * Dock jobs that need no Bluetooth peer: the capability and product tables the start loads, and
 * the [Blecommand] frames the connect screen applies.
 */
@RunWith(RobolectricTestRunner.class)
public class DockJobsTest {
    /** The stand-in dock connectStandInDock links to. */
    private static stubs.device.StandInBleDevice dockPeer;

    /** The dock and remote links are process-wide: drop them, as deselecting a device does, before the next test. */
    @After
    public void dropTheLinks() {
        // Runs whether or not the test passed, so links never carry over to the next test.
        stubs.device.StandInBleHost.dropLinks();
    }

    @Test
    public void applyConfigLoadsDeviceAndProductTables() throws Exception {
        // The asserts read the loaded tables by model name and key; property values come back as
        // strings.
        AppConfig.getInstance().applyConfig(RuntimeEnvironment.getApplication());

        assertEquals("true", DeviceCapabilities.getProperty("Stick-Robot", "isStick"));
        assertEquals("true", DeviceSettings.getDeviceProperty("Gimbal", "isGimbalFull"));
        assertFalse(DeviceCapabilities.isGimbalDockModel("FieBot-Dock"));
    }

    @Test
    public void blecommandSectionSplitsTheVerticalLimitFrames() {
        // getSection hands the Blecommand properties to applyOverrides, which writes the frames
        // into IspCommands' static arrays.
        IspCommands.applyOverrides(ConfigManager.getInstance().getSection("Blecommand"));

        // The two frames differ only in their last byte.
        assertArrayEquals(new byte[]{5, -81, 49, 1}, IspCommands.cmdOp49);
        assertArrayEquals(new byte[]{5, -81, 49, 2}, IspCommands.cmdOp49Alt);
    }

    @Test
    public void tappingACatalogDockRemembersItAndOpensTheConnectScreen() {
        DockListActivity list = Robolectric.buildActivity(DockListActivity.class).setup().get();
        // The first category's first picture: the catalog's FieBot.
        ViewGroup category = (ViewGroup) list.findViewById(com.galnovio.wonderfiedock.R.id.ll_dock);
        ViewGroup images = (ViewGroup) category.getChildAt(0).findViewById(com.galnovio.wonderfiedock.R.id.ll_images);

        // One click must do three things checked below: start Connect, record the chosen product,
        // and put the item first in my models.
        images.getChildAt(0).performClick();

        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Connect.class.getName(), started.getComponent().getClassName());
        // The chosen product is capitalised while the model id is lower case; they are separate
        // keys.
        assertEquals("Fiebot", DeviceSettings.getChoiceProduct(list));
        assertEquals("fiebot", DockManager.getInstance().getMyModels().get(0));
    }

    @Test
    public void switchListFromTheCameraDockButtonOpensTheConfirmedDock() {
        // The section is a live Properties object that CameraActivity reads, so the test switches
        // listType and restores the old value in finally; otherwise later tests would still see
        // "switch".
        java.util.Properties dockConfig = ConfigManager.getInstance().getSection("WonderfieDock");
        String listType = dockConfig.getProperty("listType");
        dockConfig.setProperty("listType", "switch");
        try {
            // With listType "switch", the dock button opens DockSwitchActivity.
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
            camera.findViewById(com.galnovio.wonderfiedock.R.id.iv_dock).performClick();
            Intent next = shadowOf(camera).getNextStartedActivity();
            assertEquals(DockSwitchActivity.class.getName(), next.getComponent().getClassName());

            DockSwitchActivity switcher = Robolectric.buildActivity(DockSwitchActivity.class, next).setup().get();
            // Lets the switcher build its thumbnail strip before it is clicked.
            ShadowLooper.idleMainLooper();
            // The thumbnail strip: the second picture turns the pager to the catalog's Gimbal.
            ViewGroup strip = switcher.findViewById(com.galnovio.wonderfiedock.R.id.wf_dock_ll_dock);
            strip.getChildAt(1).performClick();
            // Confirm commits the pager's current item, the one the thumbnail click just turned
            // to.
            switcher.findViewById(com.galnovio.wonderfiedock.R.id.confirm).performClick();

            assertEquals(Connect.class.getName(), shadowOf(switcher).getNextStartedActivity().getComponent().getClassName());
            assertEquals("Gimbal", DeviceSettings.getChoiceProduct(switcher));
            assertEquals("gimbal", DockManager.getInstance().getMyModels().get(0));
        } finally {
            dockConfig.setProperty("listType", listType);
        }
    }

    @Test
    public void addedDockLeadsMyDocksAndManageDeletesIt() {
        // The home Devices tab's add button.
        DockAddActivity add = Robolectric.buildActivity(DockAddActivity.class).setup().get();
        android.widget.GridView grid = add.findViewById(com.galnovio.wonderfiedock.R.id.gv_dock);
        // The grid shows one cell per catalog id.
        assertEquals(DockManager.getInstance().getDockIds().size(), grid.getAdapter().getCount());
        // No view is passed; the listener acts on position 1, which the later assert shows is the
        // "gimbal" item.
        grid.performItemClick(null, 1, 1);
        // A single pick both closes the add screen and records the item.
        assertTrue(add.isFinishing());
        assertEquals(java.util.Arrays.asList("gimbal"), DockManager.getInstance().getMyModels());

        // The Mine tab's "my docks" entry.
        DockManageActivity manage = Robolectric.buildActivity(DockManageActivity.class).setup().get();
        ViewGroup rows = manage.findViewById(com.galnovio.wonderfiedock.R.id.ll_dock);
        // One row per model in my models.
        assertEquals(1, rows.getChildCount());
        // Deleting removes the row at once; the empty-list text then shows and my models is empty.
        rows.getChildAt(0).findViewById(com.galnovio.wonderfiedock.R.id.tv_del).performClick();
        assertEquals(0, rows.getChildCount());
        assertEquals(android.view.View.VISIBLE, manage.findViewById(com.galnovio.wonderfiedock.R.id.tv_nodata).getVisibility());
        assertTrue(DockManager.getInstance().getMyModels().isEmpty());
    }

    @Test
    public void teleprompterInTheCatalogOpensTheTeleprompter() {
        DockListActivity list = Robolectric.buildActivity(DockListActivity.class).setup().get();
        ViewGroup category = (ViewGroup) list.findViewById(com.galnovio.wonderfiedock.R.id.ll_dock);
        ViewGroup images = (ViewGroup) category.getChildAt(0).findViewById(com.galnovio.wonderfiedock.R.id.ll_images);

        // Relies on the pictures being in getDockIds order; a missing id gives -1, getChildAt
        // returns null and the click throws.
        images.getChildAt(DockManager.getInstance().getDockIds().indexOf("teleprompter")).performClick();

        assertEquals(TeleprompterHomeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shutterFromTheCatalogOpensItsCameraWhichWritesTheDiagnosticsFile() throws Exception {
        com.galnovio.fiedora_cn.StartApp.provideHostStorage();
        // A phone with a back (0) and a front (1) camera.
        for (int facing : new int[]{android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK, android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            // Each CameraInfo is registered with its facing value as its camera id, so id 0 faces
            // back and id 1 faces front.
            android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
            camera.facing = facing;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, camera);
        }
        // Camera and audio permissions are granted so the shutter screen's permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        DockListActivity list = Robolectric.buildActivity(DockListActivity.class).setup().get();
        ViewGroup category = (ViewGroup) list.findViewById(com.galnovio.wonderfiedock.R.id.ll_dock);
        ViewGroup images = (ViewGroup) category.getChildAt(0).findViewById(com.galnovio.wonderfiedock.R.id.ll_images);

        images.getChildAt(DockManager.getInstance().getDockIds().indexOf("shutter")).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(com.torrodor.shutter.Main.class.getName(), next.getComponent().getClassName());
        // Creating the shutter screen is what writes the diagnostics file; the controller itself
        // is not needed.
        Robolectric.buildActivity(com.torrodor.shutter.Main.class, next).setup();

        // Reads the private static file path by reflection, so the test reads the same file the
        // app writes.
        String path = org.robolectric.util.ReflectionHelpers.getStaticField(com.torrodor.device2.DeviceInfo.class, "DEVICE_FILE_PATH");
        String written = new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // The file must open with a Brand line and a Model line, each ended by a newline; the
        // whole text is the failure message.
        assertTrue(written, written.startsWith("Brand:" + android.os.Build.BRAND + "\nModel:" + android.os.Build.MODEL + "\n"));
        assertTrue(written, written.contains("Back Camera :"));
    }

    @Test
    public void nearbyDockOfMyDocksOpensByItselfFromTheList() {
        // Puts the item first in my models, so the registered dock belongs to my docks.
        DockManager.getInstance().moveToFront("fiebot");
        // As at the app's start: no dock opened yet, so every dock name of the app is known.
        DeviceSettings.setKnownDevices(RuntimeEnvironment.getApplication(), null);
        StandInBleHost.register("00:11:22:33:44:68", "FieBot-Dock", false);
        // The list's own scan hears the registered dock; no tap follows.
        DockListActivity list = Robolectric.buildActivity(DockListActivity.class).setup().get();
        // The list scans for half a second, then opens the one dock of my docks it heard.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);

        // Within 700 ms of looper time the list has started Connect and chosen the product.
        assertEquals(Connect.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Fiebot", DeviceSettings.getChoiceProduct(list));
    }

    @Test
    public void dockReportsItsVersionThenTakesTheFirmwareOverBle() throws Exception {
        final List<String> events = new ArrayList<>();
        // No sequencer is needed here.
        final DockRemoteManager manager = connectStandInDock(events, null);
        // Once started, the dock reports its start-up done and the manager asks its version.
        waitFor(events, "260");
        assertEquals(0xB0, manager.getDockVersion());
        // A dock of this version then reports its level (267) and, a second later, its status flag (269: clear).
        waitFor(events, "269");
        assertEquals(100, manager.getDockLevel());
        assertFalse(manager.isDockFlagSet());

        // The transfer begins when the command listener sees code 240 and calls startDockIsp; the
        // ISP listener then logs start200 and complete.
        manager.getDockConnection().sendOp10();
        waitFor(events, "complete");

        assertTrue(events.toString(), events.contains("start200"));
        assertFalse(events.contains("error"));
    }

    @Test
    public void remoteTakesTheFirmwareAndItsDockReportsTheEnd() throws Exception {
        final List<String> events = new ArrayList<>();
        final DockRemoteManager manager = connectStandInDock(events, null);
        // The remote is paired with the dock the helper just linked.
        StandInBleHost.register("00:11:22:33:44:67", "FieBot-Rmt", true).setPairedDock(dockPeer);
        manager.setRemoteCommandListener(new DockRemoteManager.CommandListener() {
            @Override
            public void onCommand(int command, byte[] packet) {
                synchronized (events) {
                    events.add("remote" + command);
                }
                // The screens start the transfer once the remote acks the ISP start (code 101).
                if (command == 101) manager.startRemoteIsp(updateListener(events, "remote "));
            }

            @Override
            public boolean acceptPacket(byte[] packet) {
                // Returning false leaves every packet to the manager's own handling.
                return false;
            }
        });
        UpdateMessage remote = new UpdateMessage();
        remote.setMessage("00:11:22:33:44:67");
        // Like connectDock, connectRemote takes the target's address as the UpdateMessage's
        // message.
        manager.connectRemote(remote, null);
        // The transfer is not started until the remote has sent code 92.
        waitFor(events, "remote92");

        // The user's "update" on the camera screen's prompt.
        manager.startRemoteStream();
        // startRemoteStream must lead to code 101, whose handler calls startRemoteIsp; completion
        // is logged with the prefix.
        waitFor(events, "remote complete");

        assertTrue(events.toString(), events.contains("remote start200"));
        assertFalse(events.contains("remote error"));
    }

    /**
     * The RecordingAnalytics shadow replaces FirebaseAnalytics.logEvent, so each event the app
     * logs lands in EVENTS as category/name/item.
     */
    @Test
    @Config(shadows = RecordingAnalytics.class)
    public void settingSwitchSendsItsEventUnderTheLinkedDocksName() throws Exception {
        // The linked dock's advertised name is what the event's category must carry.
        connectStandInDock(new ArrayList<String>(), null);
        // The camera screen's settings button.
        Intent settings = IntentFactory.createSettingIntent(RuntimeEnvironment.getApplication(), new CameraParams.Builder(false).build());
        Setting setting = Robolectric.buildActivity(Setting.class, settings).setup().get();

        // The sound button toggles the shutter-sound preference and logs an event for the new
        // state.
        setting.findViewById(com.torrodor.ui.R.id.iv_sound).performClick();

        // The label is picked from the preference after the tap, so it matches what the tap just
        // stored.
        String label = setting.getString(PreferenceStore.getShutterSound(setting) ? com.torrodor.ui.R.string.ga_gw_label_shutter_on : com.torrodor.ui.R.string.ga_gw_label_shutter_off);
        // Checked with contains, so other events logged while the screen was set up do not matter.
        assertTrue(RecordingAnalytics.EVENTS.toString(), RecordingAnalytics.EVENTS.contains(
                "FieBot-Dock/" + setting.getString(com.torrodor.ui.R.string.ga_gw_action_shutter) + "/" + label));
    }

    @Test
    public void gimbalGoesToEachPoseOfTheSequence() throws Exception {
        final List<String> events = new ArrayList<>();
        // A one-slot array lets the helper's listener reach a sequencer that can only be built
        // after the manager exists.
        final PositionSequencer[] sequencer = new PositionSequencer[1];
        DockRemoteManager manager = connectStandInDock(events, sequencer);
        sequencer[0] = new PositionSequencer(manager);
        sequencer[0].setListener(new PositionSequencer.PositionListener() {
            @Override
            public void onPositionReached(int currentIndex, GimbalPose currentPosition) {
                synchronized (events) {
                    events.add("reached" + currentIndex + ":" + currentPosition.getPan());
                }
            }
        });
        List<GimbalPose> poses = new ArrayList<>();
        for (int pan : new int[]{90, 120}) {
            GimbalPose pose = new GimbalPose();
            pose.setPan(pan);
            pose.setTilt(10);
            // The first pose has time 0, the second time 1.
            pose.setTime(poses.isEmpty() ? 0 : 1);
            poses.add(pose);
        }

        sequencer[0].startSequence(poses, 1);
        // Codes 263 and 264, forwarded by the helper as pan and tilt finished, carry the sequencer
        // from one pose to the next.
        waitFor(events, "reached1:120");

        // Pose 0 must be reached before pose 1.
        assertTrue(events.toString(), events.indexOf("reached0:90") < events.indexOf("reached1:120"));
    }

    @Test
    public void droppedDockLinkOnTheCameraScreenComesBackToTheSavedDock() throws Exception {
        // The gimbal camera screen as Connect opens it for the FieBot model: a phone with a camera and an orientation sensor.
        com.galnovio.fiedora_cn.StartApp.provideHostStorage();
        // One camera with id 0 and default info.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        // Adds an accelerometer so the screen finds an orientation sensor.
        shadowOf((android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE))
                .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        AppConfig.getInstance().applyConfig(RuntimeEnvironment.getApplication());
        DeviceSettings.setChoiceProduct(RuntimeEnvironment.getApplication(), "Fiebot");
        dockPeer = StandInBleHost.register("00:11:22:33:44:69", "FieBot-Dock", false);
        com.torrodor.integration.Main main = Robolectric.buildActivity(com.torrodor.integration.Main.class).setup().get();
        // The screen's background scan finds the dock and links to it, saving its address; that scan ends seconds later.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // A new manager sees the shared dock connection, and the same object is read again after
        // the drop and after the reconnect.
        BleClient dock = new DockRemoteManager(main).getDockConnection();
        assertTrue(dock.connected);

        // Drops the link from the dock's side; 100 ms of looper time is enough to mark it down.
        dockPeer.dropLink();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(dock.connected);
        // Nobody taps anything: the manager scans, finds the saved dock and links to it again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertTrue(dock.connected);
        // The relink goes to the address saved on the first link.
        assertEquals("00:11:22:33:44:69", dock.getAddress());
    }

    /** The analytics SDK's entry, seen from the test: each event the app logs, as category/name/item. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Static, so events from every test that uses this shadow collect in one list.
         */
        static final List<String> EVENTS = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, android.os.Bundle params) {
            // A missing parameter reads as null and shows as "null" in the entry.
            EVENTS.add(params.getString(FirebaseAnalytics.Param.ITEM_CATEGORY) + "/" + name + "/" + params.getString(FirebaseAnalytics.Param.ITEM_NAME));
        }
    }

    /** Links a new manager to a stand-in dock as the camera screens do; codes go to events (pan/tilt arrivals to sequencer[0]). */
    private static DockRemoteManager connectStandInDock(final List<String> events, final PositionSequencer[] sequencer) throws Exception {
        // Each call registers the same address and replaces dockPeer with the new device.
        dockPeer = StandInBleHost.register("00:11:22:33:44:66", "FieBot-Dock", false);
        ShadowChoreographer.setPaused(true);
        // A bare Activity is enough to host the manager; no camera screen is built.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DockRemoteManager manager = new DockRemoteManager(activity);
        // Bluetooth is initialised before the listener is set and the dock is connected.
        manager.initBluetooth();
        final IspTransfer.Listener update = updateListener(events, "");
        manager.setDockCommandListener(new DockRemoteManager.CommandListener() {
            @Override
            public void onCommand(int command, byte[] packet) {
                synchronized (events) {
                    events.add(String.valueOf(command));
                }
                // The screens start the transfer once the dock acks the ISP start (code 240).
                if (command == 240) manager.startDockIsp(update);
                // Pan and tilt arrivals reach the sequencer only once the test has created it.
                if (command == 263 && sequencer[0] != null) sequencer[0].onPanFinished();
                if (command == 264 && sequencer[0] != null) sequencer[0].onTiltFinished();
            }

            @Override
            public boolean acceptPacket(byte[] packet) {
                return false;
            }
        });
        UpdateMessage dock = new UpdateMessage();
        dock.setMessage("00:11:22:33:44:66");
        // The address travels as the UpdateMessage's message; no second argument is passed.
        manager.connectDock(dock, null);
        // The link is taken as ready only once code 301 has arrived.
        waitFor(events, "301");
        return manager;
    }

    /** The update's steps as the camera screens hear them, each named with the prefix. */
    private static IspTransfer.Listener updateListener(final List<String> events, final String prefix) {
        // Progress is ignored, so the list holds only the start, end and error steps.
        return new IspTransfer.Listener() {
            @Override
            public void onStart(int count) {
                // A transfer of 200 is logged as start200, with the prefix in front.
                events.add(prefix + "start" + count);
            }

            @Override
            public void onProgress(int sent) {
            }

            @Override
            public void onComplete() {
                events.add(prefix + "complete");
            }

            @Override
            public void onError() {
                events.add(prefix + "error");
            }
        };
    }

    /**
     * At most 100 rounds of 100 ms looper time plus 50 ms of real sleep: 10 s on the looper and
     * about 5 s real. The final assert fails with the whole list as its message.
     */
    private static void waitFor(List<String> events, String event) throws InterruptedException {
        for (int i = 0; i < 100 && !contains(events, event); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(events.toString(), contains(events, event));
    }

    /**
     * Reads under the same lock the command listeners take when they add.
     */
    private static boolean contains(List<String> events, String event) {
        synchronized (events) {
            return events.contains(event);
        }
    }
}
