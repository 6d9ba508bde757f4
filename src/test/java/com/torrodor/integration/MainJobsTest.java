package com.torrodor.integration;

import com.galnovio.fiedora_cn.StartApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovio.wonderfie.util.FileStorage;
import com.torrodor.application.BluetoothManager2;
import com.torrodor.config.AppConfig;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.gui.PanoramaActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stubs.device.StandInBleHost;

/**
 * The gimbal camera screen (integration.Main) opened as Connect opens it for the FieBot model, on
 * Robolectric's camera, with an orientation sensor (without one the screen finishes itself) and,
 * where a job needs the dock, the stand-in dock found by the screen's background scan.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    private Main main;

    @Before
    public void setUp() throws Exception {
        // The dock and remote links live in a process-wide singleton: each test starts as a new process would.
        Field links = BluetoothManager2.class.getDeclaredField("instance");
        links.setAccessible(true);
        links.set(null, null);
        StartApp.provideHostStorage();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // As the home screen (config) and the dock catalog (the FieBot model) leave it before Connect opens Main.
        AppConfig.getInstance().applyConfig(app);
        DeviceSettings.setChoiceProduct(app, "Fiebot");
        // A phone has free storage for the recording (Robolectric's file system reports none).
        ShadowStatFs.registerStats(FileStorage.getCameraDir(), 1000000, 1000000, 1000000);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void openMain() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // The preview surface coming up opens the camera, as on a device.
        main.cameraView.surfaceCreated(main.cameraView.getHolder());
    }

    private void openMainWithDock() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        StandInBleHost.register("00:11:22:33:44:55", "FieBot-Dock", false);
        openMain();
        // The background scan finds the dock and connects it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(main.bleDevice.isDockConnected());
    }

    private static int countFiles(String dir, String suffix) {
        File[] files = new File(dir).listFiles((parent, name) -> name.startsWith("fiebot_") && name.endsWith(suffix));
        return files == null ? 0 : files.length;
    }

    /** Runs the main looper for the given seconds, then waits for the saving thread's new photo. */
    private static int newPhotosAfter(int before, int seconds) throws InterruptedException {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && countFiles(FileStorage.getCameraDir(), ".jpg") == before; i++) {
            Thread.sleep(100);
        }
        return countFiles(FileStorage.getCameraDir(), ".jpg") - before;
    }

    @Test
    public void captureButtonCountsDownThenSavesThePhoto() throws Exception {
        openMain();
        PreferenceStore.setCountDownSecRemote(main, 2);
        View countdown = main.findViewById(R.id.remoteCaptureTxt);
        int before = countFiles(FileStorage.getCameraDir(), ".jpg");

        main.findViewById(R.id.iv_camera_capture).performClick();
        assertEquals(View.VISIBLE, countdown.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, countFiles(FileStorage.getCameraDir(), ".jpg") - before);

        assertEquals(1, newPhotosAfter(before, 2));
        assertEquals(View.GONE, countdown.getVisibility());
    }

    @Test
    public void dockCaptureKeyTakesThePhoto() throws Exception {
        openMainWithDock();
        PreferenceStore.setCountDownSecRemote(main, 0);
        int before = countFiles(FileStorage.getCameraDir(), ".jpg");

        new DockCommandHandler(main).onCommand(400, new byte[0]);

        assertEquals(1, newPhotosAfter(before, 1));
    }

    @Test
    public void normalVideoStartsAndStopsIntoAFile() throws Exception {
        openMain();
        int before = countFiles(FileStorage.getVideoDirForBrand(), ".mp4");
        // The default config offers normal video only, so the button starts it at once.
        main.findViewById(R.id.iv_video).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, main.currentMode2);
        assertTrue(main.cameraView.recording);

        // The camera's preview frames go to the encoder.
        Camera camera = main.cameraView.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 30; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // A stop within 2 s of the start (by the wall clock) is ignored.
        Thread.sleep(2100);
        main.findViewById(R.id.iv_videoStop).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse(main.cameraView.recording);
        assertEquals(1, countFiles(FileStorage.getVideoDirForBrand(), ".mp4") - before);
    }

    @Test
    public void faceModeWithoutTheDockMarksTheModeAndOffersToConnect() {
        openMain();
        main.findViewById(R.id.iv_camera).performClick();
        main.findViewById(R.id.iv_double).performClick();

        assertTrue(main.findViewById(R.id.iv_double).isSelected());
        assertFalse(main.findViewById(R.id.iv_single).isSelected());
        assertEquals(502, main.lastRequestCode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.Non_connected), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());

        // Its Connect button opens the connect screen for this camera screen.
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals("Main", shadowOf(main).getNextStartedActivity().getStringExtra("From"));
    }

    @Test
    public void faceModeWithTheDockRunsAndTellsTheMode() {
        openMainWithDock();

        main.findViewById(R.id.iv_camera).performClick();
        main.findViewById(R.id.iv_single).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(main.cameraController2.isActive());
        assertTrue(main.findViewById(R.id.iv_single).isSelected());
        assertTrue(DialogHelper2.isShowing());
        TextView message = DialogHelper2.getDialog().findViewById(R.id.dialog_message);
        assertEquals(main.getString(R.string.Auto_tracking_single_face), message.getText().toString());
    }

    @Test
    public void settingScreenChooserStoresTheRemoteCountdown() {
        openMain();
        main.findViewById(R.id.iv_setting).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, forResult.requestCode);
        assertEquals(Setting.class.getName(), forResult.intent.getComponent().getClassName());

        Setting setting = Robolectric.buildActivity(Setting.class, forResult.intent).setup().get();
        setting.findViewById(R.id.speedRemoteLinLay).performClick();
        Intent detailIntent = shadowOf(setting).getNextStartedActivity();
        assertEquals(3, detailIntent.getIntExtra("Type", -1));

        SettingDetail detail = Robolectric.buildActivity(SettingDetail.class, detailIntent).setup().get();
        ListView list = detail.findViewById(R.id.listV);
        list.performItemClick(null, 4, list.getItemIdAtPosition(4));

        assertEquals(4, PreferenceStore.getCountDownSecRemote(main));
    }

    @Test
    public void flashZoomAndSwitchCameraControls() {
        openMain();
        main.findViewById(R.id.iv_flashLight).performClick();
        main.findViewById(R.id.iv_flash_on).performClick();

        assertEquals(Camera.Parameters.FLASH_MODE_ON, main.cameraView.getCamera().getParameters().getFlashMode());
        assertEquals(View.GONE, main.findViewById(R.id.alertBarLinLay).getVisibility());

        SeekBar zoom = main.findViewById(R.id.sb_zoom);
        zoom.setProgress(zoom.getMax());
        assertEquals(main.cameraView.getMaxZoom(), main.cameraView.getCamera().getParameters().getZoom());

        int cameraId = main.cameraView.getCameraId();
        main.findViewById(R.id.iv_switch_camera).performClick();
        assertEquals(1 - cameraId, main.cameraView.getCameraId());
    }

    /** Robolectric's camera parameters lack the view angles every device camera reports. */
    @Implements(Camera.class)
    public static class ShadowCameraWithViewAngles extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("horizontal-view-angle", "60");
            parameters.set("vertical-view-angle", "45");
            return parameters;
        }
    }

    @Test
    @Config(shadows = ShadowCameraWithViewAngles.class)
    public void panoramaScreenTurnsTheDockAndSavesTheStitchedPhoto() throws Exception {
        openMainWithDock();
        int before = countFiles(FileStorage.getCameraDir(), "_pano.jpg");
        PanoramaActivity panorama = Robolectric.buildActivity(PanoramaActivity.class,
                new Intent(main, PanoramaActivity.class).putExtra("mode", 10)).setup().get();
        // The mosaic preview's GL surface comes up, then camera frames arrive while the dock turns.
        panorama.onMosaicSurfaceCreated(1);
        // A camera frame comes between any two steps of the main thread (the dock answers each move at once).
        for (int i = 0; i < 3000 && !panorama.isFinishing(); i++) {
            panorama.onFrameAvailable(null);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(2);
        }
        assertTrue(panorama.isFinishing());
        assertEquals(1, countFiles(FileStorage.getCameraDir(), "_pano.jpg") - before);
    }
}
