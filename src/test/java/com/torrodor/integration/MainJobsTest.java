package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovio.wonderfie.util.FileStorage;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The gimbal camera screen (integration.Main) opened as Connect opens it, on Robolectric's camera,
 * with an orientation sensor (without one the screen finishes itself).
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    private Main main;

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        main = Robolectric.buildActivity(Main.class).setup().get();
        // The preview surface coming up opens the camera, as on a device.
        main.cameraView.surfaceCreated(main.cameraView.getHolder());
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static File[] photos() {
        File[] files = new File(FileStorage.getCameraDir()).listFiles((dir, name) -> name.startsWith("fiebot_") && name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void captureButtonCountsDownThenSavesThePhoto() throws Exception {
        PreferenceStore.setCountDownSecRemote(main, 2);
        View countdown = main.findViewById(R.id.remoteCaptureTxt);

        main.findViewById(R.id.iv_camera_capture).performClick();
        assertEquals(View.VISIBLE, countdown.getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && photos().length == 0; i++) {
            Thread.sleep(100);
        }

        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(1, photos().length);
    }

    @Test
    public void faceModeSwitchMarksTheModeAndAsksForTheDock() {
        main.findViewById(R.id.iv_camera).performClick();
        main.findViewById(R.id.iv_double).performClick();

        assertTrue(main.findViewById(R.id.iv_double).isSelected());
        assertFalse(main.findViewById(R.id.iv_single).isSelected());
        assertEquals(502, main.lastRequestCode);
        // No dock is connected: the connect dialog is offered.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.Non_connected), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    public void settingScreenOpensTheRemoteCountdownChooserAndStoresTheChoice() {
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
    public void flashPanelSetsTheTorchAndZoomBarZoomsTheCamera() {
        main.findViewById(R.id.iv_flashLight).performClick();
        main.findViewById(R.id.iv_flash_on).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Camera.Parameters.FLASH_MODE_ON, main.cameraView.getCamera().getParameters().getFlashMode());
        assertEquals(View.GONE, main.findViewById(R.id.alertBarLinLay).getVisibility());

        SeekBar zoom = main.findViewById(R.id.sb_zoom);
        zoom.setProgress(zoom.getMax());
        assertEquals(main.cameraView.getMaxZoom(), main.cameraView.getCamera().getParameters().getZoom());
    }

    @Test
    public void normalVideoStartsFromTheVideoPanelAndStopsIntoAFile() throws Exception {
        main.findViewById(R.id.iv_video).performClick();
        main.findViewById(R.id.iv_smart_video_normal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.cameraView.recording);
        assertEquals(3, main.currentMode2);

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        main.findViewById(R.id.iv_videoStop).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse(main.cameraView.recording);
        File[] videos = new File(FileStorage.getVideoDirForBrand()).listFiles((dir, name) -> name.startsWith("fiebot_"));
        assertEquals(1, videos.length);
    }

    @Test
    public void dockCaptureKeyRunsTheCountdownPhoto() throws Exception {
        PreferenceStore.setCountDownSecRemote(main, 0);

        new DockCommandHandler(main).onCommand(400, new byte[0]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && photos().length == 0; i++) {
            Thread.sleep(100);
        }

        assertEquals(1, photos().length);
    }
}
