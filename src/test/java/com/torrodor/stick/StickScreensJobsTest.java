package com.torrodor.stick;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.torrodor.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * The camera screens a product connection opens: the selfie-stick camera (driven by its wand keys) and the
 * Bluetooth-shutter camera.
 */
@RunWith(RobolectricTestRunner.class)
public class StickScreensJobsTest {

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void wandFaceKeyOpensAndClosesTheFaceModeMenu() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ControlCommandListener wand = new ControlCommandListener(main);

        wand.onCommand(812, new byte[6]);
        assertTrue(main.faceTrackingIcon.isSelected());
        assertNotNull(main.findViewById(R.id.iv_single));

        wand.onCommand(812, new byte[6]);
        assertFalse(main.faceTrackingIcon.isSelected());
    }

    @Test
    public void shutterCameraScreenOpens() {
        Activity shutter = Robolectric.buildActivity(com.torrodor.shutter.Main.class).setup().get();
        assertFalse(shutter.isFinishing());
    }
}
