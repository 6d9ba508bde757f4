/*
 * Tests the camera screens reached from a product connection, each built through Robolectric on
 * top of shared per-test setup: host storage, a back camera at id 0 rotated 90 degrees, camera and
 * audio permissions, and an accelerometer. Photo tests count matching files in the camera
 * directory before and after the action and wait on the wall clock, since saving runs off the main
 * looper. The recording-clock tests share one helper that switches the default time zone and
 * restores it. The plug-in camera tests stand up a one-shot RTSP listener on a loopback socket, or
 * a registered Bluetooth dock, and wait for the player or a dialog through polling loops.
 */
package com.torrodor.stick;

import com.galnovio.fiedora_cn.StartApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.View;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.galnovio.wonderfie.util.FileStorage;
import com.torrodor.camera.CameraView;
import com.torrodor.device.Connect;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.rtsp.RtspActivity;
import com.ywl5320.wlmedia.WlMedia;
import com.ywl5320.wlmedia.surface.WlTextureView;

import com.torrodor.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stubs.device.StandInBleDevice;
import stubs.device.StandInBleHost;

/**
 * The camera screens a product connection opens: the selfie-stick camera (driven by its wand keys), the
 * Bluetooth-shutter camera, and the plug-in camera screen (its stream, and the dock firmware update it offers).
 */
@RunWith(RobolectricTestRunner.class)
public class StickScreensJobsTest {

    @Before
    public void setUp() {
        StartApp.provideHostStorage();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // The listed camera info has orientation 90 and faces backward.
        ShadowCamera.addCameraInfo(0, back);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** The dock link is process-wide: drop it, as deselecting a device does, before the next test. */
    @After
    public void dropTheLinks() {
        // Clearing the links after each test keeps a dock linked by one test from leaking into the
        // next.
        stubs.device.StandInBleHost.dropLinks();
    }

    @Test
    public void wandFaceKeyOpensAndClosesTheFaceModeMenu() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The listener is bound to this screen, so the commands below act on it directly, with no
        // device link.
        ControlCommandListener wand = new ControlCommandListener(main);

        // The same command with an all-zero six-byte payload, sent twice, toggles the
        // face-tracking icon on and then off.
        wand.onCommand(812, new byte[6]);
        assertTrue(main.faceTrackingIcon.isSelected());
        // The first press also brings up the face-mode menu, whose single-face option must then
        // exist.
        assertNotNull(main.findViewById(R.id.iv_single));

        wand.onCommand(812, new byte[6]);
        assertFalse(main.faceTrackingIcon.isSelected());
    }

    @Test
    public void stickTimerCountsDownThenSavesThePhoto() throws Exception {
        Main stick = Robolectric.buildActivity(Main.class).setup().get();
        CameraView cameraView = stick.findViewById(R.id.cameraSurfaceView);
        // The surface callback is driven by hand so the camera view goes through its surface setup
        // before any capture.
        cameraView.surfaceCreated(cameraView.getHolder());
        File dir = new File(FileStorage.getCameraDir());
        // Only the difference from this count is checked, so photos already in the directory do
        // not matter.
        int before = countPhotos(dir);
        // The timer starts at 1 s; a tap moves it to 2 s.
        stick.findViewById(R.id.iv_timer).performClick();
        ShadowLooper.idleMainLooper();

        stick.findViewById(R.id.iv_camera_capture).performClick();
        View countdown = stick.findViewById(R.id.remoteCaptureTxt);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // One second into a 2 s timer the countdown is still running and nothing is saved.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, countPhotos(dir) - before);

        // Two more seconds (3 s in total) pass the 2 s mark; the file is then written off the main
        // looper, so the loop waits up to 5 s (50 × 100 ms) of real time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && countPhotos(dir) == before; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, countPhotos(dir) - before);
        // The countdown label hides once the shot is taken.
        assertEquals(View.GONE, countdown.getVisibility());
    }

    @Test
    public void leavingTheStickCameraRightAfterAVideoStartsStopsTheRecording() {
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        Main stick = screen.get();
        CameraView cameraView = stick.findViewById(R.id.cameraSurfaceView);
        cameraView.surfaceCreated(cameraView.getHolder());
        // Switching to video mode first makes the capture button start a recording instead of
        // taking a photo.
        stick.findViewById(R.id.iv_video).performClick();
        stick.findViewById(R.id.iv_camera_capture).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(cameraView.recording);

        // Leaving within 2 s of the start (by the wall clock) still stops the recording.
        screen.pause();
        // Pausing the Activity, as leaving the screen does, must clear the recording flag even
        // this soon after the start.
        assertFalse(cameraView.recording);
    }

    @Test
    public void stickVideoClockShowsTheElapsedTimeInAnyZone() {
        Main stick = Robolectric.buildActivity(Main.class).setup().get();
        CameraView cameraView = stick.findViewById(R.id.cameraSurfaceView);
        cameraView.surfaceCreated(cameraView.getHolder());
        // The stick screen needs nothing stopped afterwards, so an empty Runnable is passed.
        assertRecordingClockStartsAtZeroInLondon(stick, () -> { });
    }

    @Test
    public void shutterHidKeyTakesAPhoto() throws Exception {
        com.torrodor.shutter.Main shutter = Robolectric.buildActivity(com.torrodor.shutter.Main.class).setup().get();
        CameraView cameraView = shutter.findViewById(R.id.cameraSurfaceView);
        cameraView.surfaceCreated(cameraView.getHolder());
        File dir = new File(FileStorage.getDefaultImageDir());
        int before = countPhotos(dir);

        // The Bluetooth shutter sends volume-down, which KeyHandler turns into the shutter key.
        shutter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && countPhotos(dir) == before; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, countPhotos(dir) - before);
    }

    /** Robolectric sizes a 16-bit stereo buffer as mono (22050 bytes at 44100 Hz), which AudioRecord rejects; a device gives whole frames. */
    @org.robolectric.annotation.Implements(android.media.AudioRecord.class)
    public static class ShadowStereoAudioRecord {
        @org.robolectric.annotation.Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Twice the channel count times a quarter of the rate: at 44100 Hz stereo, 44100 / 4 =
            // 11025 and 2 × 2 × 11025 = 44100 bytes, whole 4-byte frames; a mono request gives 2 ×
            // 1 × 11025 = 22050.
            return 2 * channelCount * (sampleRate / 4);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowStereoAudioRecord.class)
    public void shutterVideoClockShowsTheElapsedTimeInAnyZone() {
        // The shutter screen records audio as well, hence the AudioRecord shadow on this test.
        com.torrodor.shutter.Main shutter = Robolectric.buildActivity(com.torrodor.shutter.Main.class).setup().get();
        CameraView cameraView = shutter.findViewById(R.id.cameraSurfaceView);
        cameraView.surfaceCreated(cameraView.getHolder());
        // Stopping ends the audio thread, which must not outlive this test's shadow (no frame came, so nothing is saved).
        assertRecordingClockStartsAtZeroInLondon(shutter,
                () -> ReflectionHelpers.<com.torrodor.recorder.RecordEncoder>getField(cameraView, "encoder").stopRecord());
    }

    /** Starts a video on the screen and reads its clock 2 s on, in a zone whose offset at the epoch is not its raw one. */
    private static void assertRecordingClockStartsAtZeroInLondon(android.app.Activity screen, Runnable stop) {
        // The default zone is process-wide, so it is saved here and put back in finally.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // London kept summer time all through 1970.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/London"));
        try {
            screen.findViewById(R.id.iv_video).performClick();
            screen.findViewById(R.id.iv_camera_capture).performClick();
            // With the recording 2 s old, a clock that formatted the elapsed milliseconds as a
            // local time of day would show 01:00:02 in London (its 1970 offset was one hour), so
            // "00:00:0" means the clock counts elapsed time regardless of zone.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            String shown = ((TextView) screen.findViewById(R.id.tv_videoTxt)).getText().toString();
            assertTrue(shown, shown.startsWith("00:00:0"));
        } finally {
            // The screen-specific stop runs before the zone is restored, even when the assertion
            // fails.
            stop.run();
            java.util.TimeZone.setDefault(zone);
        }
    }

    private static int countPhotos(File dir) {
        // Only JPEG files named with the "fiebot_" prefix count; listFiles gives null for a
        // missing directory, which counts as 0.
        File[] files = dir.listFiles((parent, name) -> name.startsWith("fiebot_") && name.endsWith(".jpg"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void plugInCameraScreenPlaysTheConfiguredStream() throws Exception {
        // The plug-in camera: an RTSP server at the address config.ini [Rtsp] streamUrl names.
        try (ServerSocket plugInCamera = new ServerSocket(8554, 1, InetAddress.getByName("127.0.0.1"))) {
            AtomicReference<String> request = new AtomicReference<>();
            // Serves one connection: keeps the client's first request line and answers with a bare
            // 200 OK carrying CSeq 1; an IOException, such as the socket closing at the end of the
            // try, is ignored.
            Thread answer = new Thread(() -> {
                try (Socket client = plugInCamera.accept()) {
                    request.set(new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine());
                    client.getOutputStream().write("RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            });
            answer.start();
            RtspActivity rtsp = Robolectric.buildActivity(RtspActivity.class).setup().get();
            WlTextureView video = rtsp.findViewById(R.id.wlsurfaceview);
            // The texture-available callback is called by hand with an 800 × 600 size; that is
            // what starts the player connecting.
            video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 800, 600);
            // Waits up to 5 s for the listener to answer, then polls the player for up to about 2
            // s (100 × 20 ms).
            answer.join(5000);
            WlMedia player = ReflectionHelpers.getField(rtsp, "player");
            for (int i = 0; i < 100 && !player.isPlaying(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // The first request line must be an OPTIONS for the exact stream address on port 8554.
            assertEquals("OPTIONS rtsp://127.0.0.1:8554/mjpeg/1 RTSP/1.0", request.get());
            assertTrue(player.isPlaying());
        }
    }

    @Test
    public void plugInCameraScreenOffersAndRunsTheDockFirmwareUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location permission and an enabled GPS provider are set before Connect is built.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StandInBleDevice dock = StandInBleHost.register("00:11:22:33:44:77", "FieBot-Dock", false);
        // The dock reports 0x0F as its firmware version, the value the offer is expected for.
        dock.setFirmwareVersion(0x0F);
        // Naming the dock as a known device and the plug-in camera as the chosen product leads
        // Connect to link the dock and open RtspActivity.
        DeviceSettings.setKnownDevices(app, Arrays.asList("FieBot-Dock"));
        DeviceSettings.setChoiceProduct(app, "PlugInCamera");

        // Connect links the dock, then opens the plug-in camera screen.
        ShadowChoreographer.setPaused(true);
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        Intent started = StandInBleHost.awaitStarted(connect, 60);
        assertEquals(RtspActivity.class.getName(), started.getComponent().getClassName());
        RtspActivity rtsp = Robolectric.buildActivity(RtspActivity.class, started).setup().get();

        // The dock reports version 15: the update is offered.
        AlertDialog offer = waitForDialog(null, rtsp.getString(R.string.ispMsgBarDialog));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dock takes the update file packet by packet and reports the end.
        waitForDialog(offer, rtsp.getString(R.string.ispUpdateSuccess));
    }

    /** Runs the main looper until an alert dialog other than {@code previous} shows the message. */
    private static AlertDialog waitForDialog(AlertDialog previous, String message) throws InterruptedException {
        // Up to 500 rounds, each advancing the looper clock by 100 ms and sleeping 20 ms for
        // background work: about 50 s of looper time and 10 s of real time.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            TextView shown = dialog == null ? null : dialog.findViewById(android.R.id.message);
            // The dialog must differ from the previous one, be showing, and have a message view
            // whose text equals the expected string exactly.
            if (dialog != previous && shown != null && dialog.isShowing() && message.equals(shown.getText().toString())) {
                return dialog;
            }
            Thread.sleep(20);
        }
        // The message names the expected text, so a timeout shows which dialog never appeared.
        throw new AssertionError("no dialog saying: " + message);
    }
}
