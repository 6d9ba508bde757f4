package com.torrodor.dock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.config.AppConfig;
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

    /** The dock and remote links are process-wide: drop them, as deselecting a device does, before the next test. */
    @After
    public void dropTheLinks() {
        DockRemoteManager manager = new DockRemoteManager(Robolectric.buildActivity(android.app.Activity.class).get());
        for (BleClient client : new BleClient[]{manager.getDockConnection(), manager.getRemoteConnection()}) {
            client.disconnect();
            client.close();
        }
    }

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

    @Test
    public void tappingACatalogDockRemembersItAndOpensTheConnectScreen() {
        DockListActivity list = Robolectric.buildActivity(DockListActivity.class).setup().get();
        // The first category's first picture: the catalog's FieBot.
        ViewGroup category = (ViewGroup) list.findViewById(com.galnovio.wonderfiedock.R.id.ll_dock);
        ViewGroup images = (ViewGroup) category.getChildAt(0).findViewById(com.galnovio.wonderfiedock.R.id.ll_images);

        images.getChildAt(0).performClick();

        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Connect.class.getName(), started.getComponent().getClassName());
        assertEquals("Fiebot", DeviceSettings.getChoiceProduct(list));
        assertEquals("fiebot", DockManager.getInstance().getMyModels().get(0));
    }

    @Test
    public void dockReportsItsVersionThenTakesTheFirmwareOverBle() throws Exception {
        final List<String> events = new ArrayList<>();
        final DockRemoteManager manager = connectStandInDock(events, null);
        // As the camera screens ask once the dock is ready (301).
        manager.getDockConnection().sendOp6();
        waitFor(events, "260");
        assertEquals(0xB0, manager.getDockVersion());

        manager.getDockConnection().sendOp10();
        waitFor(events, "complete");

        assertTrue(events.toString(), events.contains("start200"));
        assertFalse(events.contains("error"));
    }

    @Test
    public void gimbalGoesToEachPoseOfTheSequence() throws Exception {
        final List<String> events = new ArrayList<>();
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
            pose.setTime(poses.isEmpty() ? 0 : 1);
            poses.add(pose);
        }

        sequencer[0].startSequence(poses, 1);
        waitFor(events, "reached1:120");

        assertTrue(events.toString(), events.indexOf("reached0:90") < events.indexOf("reached1:120"));
    }

    /** Links a new manager to a stand-in dock as the camera screens do; codes go to events (pan/tilt arrivals to sequencer[0]). */
    private static DockRemoteManager connectStandInDock(final List<String> events, final PositionSequencer[] sequencer) throws Exception {
        StandInBleHost.register("00:11:22:33:44:66", "FieBot-Dock", false);
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DockRemoteManager manager = new DockRemoteManager(activity);
        manager.initBluetooth();
        final IspTransfer.Listener update = new IspTransfer.Listener() {
            @Override
            public void onStart(int count) {
                events.add("start" + count);
            }

            @Override
            public void onProgress(int sent) {
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onError() {
                events.add("error");
            }
        };
        manager.setDockCommandListener(new DockRemoteManager.CommandListener() {
            @Override
            public void onCommand(int command, byte[] packet) {
                synchronized (events) {
                    events.add(String.valueOf(command));
                }
                // The screens start the transfer once the dock acks the ISP start (code 240).
                if (command == 240) manager.startDockIsp(update);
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
        manager.connectDock(dock, null);
        waitFor(events, "301");
        return manager;
    }

    private static void waitFor(List<String> events, String event) throws InterruptedException {
        for (int i = 0; i < 100 && !contains(events, event); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(events.toString(), contains(events, event));
    }

    private static boolean contains(List<String> events, String event) {
        synchronized (events) {
            return events.contains(event);
        }
    }
}
