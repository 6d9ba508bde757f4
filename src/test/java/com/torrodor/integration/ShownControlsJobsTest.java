package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.audiofx.AudioEffect;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.torrodor.application.BluetoothManager2;
import com.torrodor.camera.face.RectPair;
import com.torrodor.config.AppConfig;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.device.StandInBleDevice;
import stubs.device.StandInBleHost;
import stubs.server.GatewayServer;

/**
 * The controls the shipped config.ini turns on ([Gw]): the Setting screen's face mode, tracking speed, face frame,
 * face-frame size ratio and version rows, the preview's tap focus and EV drag, the two-finger hide, and (in a build
 * with isSettingPop) the settings popup's tracking speed and noise suppressor rows; each reached as MainJobsTest reaches the
 * camera screen, through Connect with the stand-in dock, on a camera that finds faces itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {com.torrodor.camera.CameraJobsTest.ShadowCameraWithFaceDetection.class, StartApp.HostYuvImage.class,
        com.torrodor.camera.CameraJobsTest.ShadowSurfaceViewWithCanvas.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShownControlsJobsTest {

    private Main main;
    private ActivityController<Main> controller;
    private StandInBleDevice dock;

    @Before
    public void setUp() throws Exception {
        Field links = BluetoothManager2.class.getDeclaredField("instance");
        links.setAccessible(true);
        links.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        DeviceSettings.setKnownDevices(app, null);
        DeviceSettings.setExtraDevices(app, null);
        StartApp.provideHostStorage();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppConfig.getInstance().applyConfig(app);
        ShadowStatFs.registerStats(FileStorage.getCameraDir(), 1000000, 1000000, 1000000);
    }

    /** A key a test turns on is taken off again: the next test sees the shipped config.ini. */
    @After
    public void shippedConfig() {
        ConfigManager.getInstance().getSection("Gw").remove("isSettingPop");
    }

    /** As MainJobsTest reaches it: the product's card, Connect with the stand-in dock, then the camera screen. */
    private void connectThenOpenMain(String product, String dockName) throws InterruptedException {
        dock = StandInBleHost.register("00:11:22:33:44:55", dockName, false);
        controller = MainJobsTest.openThroughConnect(product);
        main = controller.get();
    }

    /** The Setting button opens the Setting screen (for a result), as the camera screen goes behind it. */
    private Setting openSetting() {
        View button = main.findViewById(R.id.iv_setting);
        assertTrue(button.isShown());
        button.performClick();
        forResult = shadowOf(main).getNextStartedActivityForResult();
        // Behind the Setting screen the camera screen's window is hidden: its preview surface goes, and the camera with it.
        controller.pause().stop();
        main.cameraView.surfaceDestroyed(main.cameraView.getHolder());
        return Robolectric.buildActivity(Setting.class, forResult.intent).setup().get();
    }

    private ShadowActivity.IntentForResult forResult;

    /** A Setting row opens its list, where the user taps the choice with that label. */
    private void choose(Setting setting, int row, String label) {
        View shown = setting.findViewById(row);
        assertEquals(View.VISIBLE, shown.getVisibility());
        shown.performClick();
        SettingDetail detail = Robolectric.buildActivity(SettingDetail.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        ListView list = detail.findViewById(R.id.listV);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((com.torrodor.settings.Choice) list.getAdapter().getItem(i)).getLabel())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                detail.findViewById(R.id.btn_done).performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /** Done on the Setting screen: the camera screen comes back with its result, and its preview surface. */
    private void backToMain(Setting setting) {
        setting.findViewById(R.id.btn_done).performClick();
        controller.restart();
        shadowOf(main).receiveResult(forResult.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        controller.resume();
        main.cameraView.surfaceCreated(main.cameraView.getHolder());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The face button, then single face: the face follow starts. */
    private void startFaceFollow() {
        main.findViewById(R.id.iv_camera).performClick();
        main.findViewById(R.id.iv_single).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The camera finds one face (its -1000..1000 space) frame after frame, the display drawing each: the dock's moves. */
    private java.util.List<int[]> faceAt(Rect rect) throws InterruptedException {
        int before = dock.getMoves().size();
        for (int i = 0; i < 3 && dock.getMoves().size() == before; i++) {
            Camera.Face face = new Camera.Face();
            face.rect = rect;
            face.score = 100;
            com.torrodor.camera.CameraJobsTest.ShadowCameraWithFaceDetection.faceListener.onFaceDetection(new Camera.Face[]{face}, main.cameraView.getCamera());
            StartApp.drawn(main.getWindow().getDecorView());
            ShadowLooper.idleMainLooper();
            // The screen sends the dock at most one command each 60 ms (wall clock); a dropped one goes again after 500 ms.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        }
        return dock.getMoves().subList(before, dock.getMoves().size());
    }

    @Test
    public void faceModeRowTurnsTheFollowToSoftwareFaces() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        assertEquals(View.VISIBLE, main.findViewById(R.id.faceview).getVisibility());
        Setting setting = openSetting();
        choose(setting, R.id.faceModeLinLay, main.getString(R.string.gw_face_mode_software));
        setting.onResume();
        assertEquals(main.getString(R.string.gw_face_mode_software), ((TextView) setting.findViewById(R.id.faceModeValueTxt)).getText().toString());
        backToMain(setting);

        // The face follow now runs on the software tracker: a face it reports at the edge of its 640x480 frame turns the dock.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sfv_face).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.faceview).getVisibility());
        startFaceFollow();
        Field detector = com.torrodor.camera.CameraView.class.getDeclaredField("swFaceListener");
        detector.setAccessible(true);
        RectPair face = new RectPair();
        face.first.set(540, 20, 630, 110);
        face.second.set(face.first);
        for (int i = 0; i < 3 && dock.getMoves().isEmpty(); i++) {
            ((com.torrodor.camera.CameraView.SwFaceListener) detector.get(main.cameraView)).onSwFacesDetected(new RectPair[]{face}, main.cameraView.getCamera());
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        }
        assertFalse(dock.getMoves().isEmpty());
    }

    @Test
    public void faceFrameRowHidesTheFrameDrawnRoundTheFace() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        startFaceFollow();
        faceAt(new Rect(-100, -100, 100, 100));
        int frame = 0xFF4CAF50;
        assertTrue(StartApp.pixelsNear(StartApp.drawn(main.findViewById(R.id.faceview)), frame) > 0);

        Setting setting = openSetting();
        setting.findViewById(R.id.iv_face_frame).performClick();
        backToMain(setting);
        startFaceFollow();
        faceAt(new Rect(-100, -100, 100, 100));
        assertEquals(0, StartApp.pixelsNear(StartApp.drawn(main.findViewById(R.id.faceview)), frame));
    }

    /** A user's tap on a view of that screen, first dragging the screen until the view is whole in the window. */
    private void scrollToAndTap(android.app.Activity screen, View target) {
        View window = screen.getWindow().getDecorView();
        Rect seen = new Rect();
        int[] at = new int[2];
        for (int i = 0; i < 20 && !(target.getGlobalVisibleRect(seen) && seen.height() == target.getHeight()); i++) {
            target.getLocationInWindow(at);
            float x = window.getWidth() / 2f, from = window.getHeight() / 2f, step = (at[1] < 0 ? 1 : -1) * window.getHeight() / 16f;
            long now = android.os.SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
            for (int move = 1; move <= 4; move++) {
                window.dispatchTouchEvent(MotionEvent.obtain(now, now + move * 100, MotionEvent.ACTION_MOVE, x, from + move * step, 0));
            }
            // The finger rests before it lifts, so the screen stops where it was dragged to.
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, x, from + 4 * step, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, from + 4 * step, 0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        StartApp.tap(target);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void frameSizeRowShrinksTheTargetSoAFaceAtItsEdgeIsFollowed() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        startFaceFollow();
        // A face within the target frame (ratio 0.20) near its edge: the dock holds.
        Rect nearEdge = new Rect(-700, -700, -500, -500);
        assertTrue(faceAt(nearEdge).isEmpty());

        // Frame size, then 0.05 of its 20 choices (0.20 down to 0.01) below the screen's fold, then OK back at its top.
        Setting setting = openSetting();
        scrollToAndTap(setting, setting.findViewById(R.id.viewFaceTrackingFameSizeRatio));
        SettingDetail detail = Robolectric.buildActivity(SettingDetail.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        ListView list = detail.findViewById(R.id.listV);
        View choice = list.getChildAt(15);
        assertEquals("0.05", ((TextView) choice).getText().toString());
        scrollToAndTap(detail, choice);
        scrollToAndTap(detail, detail.findViewById(R.id.btn_done));
        assertTrue(detail.isFinishing());
        setting.onResume();
        assertEquals("0.05", ((TextView) setting.findViewById(R.id.tvFaceTrackingFrameSizeRatio)).getText().toString());
        // The list opened again marks 0.05, the choice just made.
        scrollToAndTap(setting, setting.findViewById(R.id.viewFaceTrackingFameSizeRatio));
        list = Robolectric.buildActivity(SettingDetail.class, shadowOf(setting).getNextStartedActivity()).setup().get().findViewById(R.id.listV);
        assertTrue(((android.widget.CheckedTextView) list.getChildAt(15)).isChecked());
        backToMain(setting);
        startFaceFollow();
        assertFalse(faceAt(nearEdge).isEmpty());
    }

    @Test
    public void trackingSpeedRowSetsTheStepsOfTheGimbalsFollow() throws Exception {
        // The Gimbal's follow (FieBot's keeps its own speed): the same face off to the side, followed at low speed, then
        // at high speed by more steps.
        connectThenOpenMain("gimbal", "Gimbal-Dock");
        Rect offside = new Rect(500, -100, 700, 100);
        Setting setting = openSetting();
        choose(setting, R.id.ll_tracking_speed, main.getString(R.string.gw_tracking_speed_low));
        setting.onResume();
        assertEquals(main.getString(R.string.gw_tracking_speed_low), ((TextView) setting.findViewById(R.id.tvSpeedTracking)).getText().toString());
        backToMain(setting);
        startFaceFollow();
        int[] low = faceAt(offside).get(0);
        setting = openSetting();
        choose(setting, R.id.ll_tracking_speed, main.getString(R.string.gw_tracking_speed_high));
        backToMain(setting);
        startFaceFollow();
        int[] high = faceAt(offside).get(0);
        assertTrue(high[1] > low[1]);
    }

    @Test
    public void versionRowOffersTheNewerVersion() throws Exception {
        File files = Files.createTempDirectory("version-files").toFile();
        String newer = String.valueOf(WFApp.getInstance().getVersionCode() + 1);
        Files.write(new File(files, "version.properties").toPath(), ("version=" + newer).getBytes(StandardCharsets.UTF_8));
        StartApp.startGateway(files);
        try {
            connectThenOpenMain("fiebot", "FieBot-Dock");
            Setting setting = openSetting();
            View row = setting.findViewById(R.id.versionLinLay);
            assertEquals(View.VISIBLE, row.getVisibility());
            row.performClick();
            for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ButtonDialog); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof ButtonDialog);
            String title = ((TextView) dialog.findViewById(com.galnovio.wonderfiebasic.R.id.tv_title)).getText().toString();
            assertTrue(title, title.endsWith(newer));
        } finally {
            GatewayServer.stop();
        }
    }

    /** A gesture of one or two fingers (side by side) on the window: down at the first point, moved to the second, up. */
    private void gesture(int fingers, float fromX, float fromY, float toX, float toY) {
        View window = main.getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        float[][] path = {{fromX, fromY}, {fromX, fromY}, {(fromX + toX) / 2, (fromY + toY) / 2}, {toX, toY}, {toX, toY}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int step = 0; step < path.length; step++) {
            if (fingers == 1 && (step == 1 || step == 2)) {
                continue;
            }
            int count = step == 0 || step == 4 || fingers == 1 ? 1 : 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int p = 0; p < count; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = path[step][0] + p * 100;
                coords[p].y = path[step][1];
            }
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 50, actions[step], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void afterACameraSwitchATapOnThePreviewFocusesThereWithTheRingAndADragChangesTheEv() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        int before = main.cameraView.getCameraId();
        StartApp.tap(main.findViewById(R.id.iv_switch_camera));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.cameraView.getCameraId() != before);
        Camera camera = main.cameraView.getCamera();
        Camera.Parameters params = camera.getParameters();
        params.set("max-num-focus-areas", 1);
        params.set("min-exposure-compensation", -4);
        params.set("max-exposure-compensation", 4);
        params.set("exposure-compensation-step", "0.5");
        camera.setParameters(params);
        // A tap on the preview between the side columns.
        View window = main.getWindow().getDecorView();
        float x = window.getWidth() * 0.5f;
        float y = window.getHeight() * 0.25f;
        gesture(1, x, y, x, y);
        int[] at = new int[2];
        main.cameraView.getLocationOnScreen(at);
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        assertEquals((x - at[0]) / main.cameraView.getWidth() * 2000 - 1000, area.centerX(), 5);
        assertEquals((y - at[1]) / main.cameraView.getHeight() * 2000 - 1000, area.centerY(), 5);
        assertTrue(main.findViewById(R.id.viewFocus).isShown());
        assertTrue(main.findViewById(R.id.llExposure).isShown());

        gesture(1, x, y + 300, x, y + 50);
        assertTrue(camera.getParameters().getExposureCompensation() > 0);
        // A second tap puts the ring away and the stored EV back.
        gesture(1, x, y, x, y);
        assertFalse(main.findViewById(R.id.viewFocus).isShown());
        assertEquals(PreferenceStore.getExposureValue(main), camera.getParameters().getExposureCompensation());

        // A long press still opens the face-target editor, with no ring.
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.faceTrackingCustomLay).getVisibility());
        assertFalse(main.findViewById(R.id.viewFocus).isShown());
    }

    @Test
    public void twoFingersDownHideTheControlsAndUpShowThem() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        View window = main.getWindow().getDecorView();
        float x = window.getWidth() * 0.4f;
        gesture(2, x, window.getHeight() * 0.3f, x, window.getHeight() * 0.6f);
        assertFalse(main.findViewById(R.id.iv_camera_capture).isShown());
        assertFalse(main.findViewById(R.id.iv_switch_camera).isShown());

        gesture(2, x, window.getHeight() * 0.6f, x, window.getHeight() * 0.3f);
        assertTrue(main.findViewById(R.id.iv_camera_capture).isShown());
        assertTrue(main.findViewById(R.id.iv_switch_camera).isShown());
    }

    /** The shown text with that label, the topmost if several. */
    private View shownText(String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        java.util.Collections.reverse(found);
        for (View text : found) {
            if (text.isShown() && label.contentEquals(((TextView) text).getText())) {
                return text;
            }
        }
        throw new AssertionError("not shown: " + label);
    }

    /** The user's tap on the shown text with that label (on the row or option that holds it). */
    private void tapText(String label) {
        View tapped = shownText(label);
        while (!tapped.isClickable()) {
            tapped = (View) tapped.getParent();
        }
        tapped.performClick();
    }

    @Test
    public void settingsPopupRowsSetTheFollowSpeedAndStoreTheNoiseSuppressorChoice() throws Exception {
        // A build with the settings popup ([Gw] isSettingPop), on a phone whose platform has a noise suppressor.
        ConfigManager.getInstance().getSection("Gw").setProperty("isSettingPop", "true");
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
                java.util.UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "Noise Suppressor", "host"));
        connectThenOpenMain("gimbal", "Gimbal-Dock");
        Rect offside = new Rect(500, -100, 700, 100);
        startFaceFollow();
        int[] medium = faceAt(offside).get(0);

        // Tracking speed: high. The popup ended the face follow; started again, it takes the same face by more steps.
        main.findViewById(R.id.iv_setting).performClick();
        tapText(main.getString(R.string.gw_tracking_speed));
        tapText(main.getString(R.string.gw_tracking_speed_high));
        assertEquals(0, PreferenceStore.getTrackingSpeed(main));
        // The noise suppressor's switch: off.
        View row = shownText("录音降噪");
        while (row.findViewById(android.R.id.checkbox) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(android.R.id.checkbox).performClick();
        // The next recording's suppressor follows the stored choice (Robolectric's audio effects keep no state to check).
        assertFalse(PreferenceStore.isAudioRecordNS(main));
        main.findViewById(R.id.iv_close).performClick();
        // The face panel the popup emptied is still up: the face button closes it first.
        main.findViewById(R.id.iv_camera).performClick();
        startFaceFollow();
        int[] high = faceAt(offside).get(0);
        assertTrue(high[1] > medium[1]);
    }
}
