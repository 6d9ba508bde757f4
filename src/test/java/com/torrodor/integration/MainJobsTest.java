package com.torrodor.integration;

import com.galnovio.fiedora_cn.StartApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.application.BluetoothManager2;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.TrackerManager;
import com.torrodor.config.AppConfig;
import com.torrodor.device.Connect;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CreateCustomLiveActivity;
import com.torrodor.gui.PanoramaActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.settings.ManualPrefs;
import com.torrodor.live.LiveActionFb;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.device.StandInBleDevice;
import stubs.device.StandInBleHost;
import stubs.server.GatewayServer;

/**
 * The gimbal camera screen (integration.Main) opened as Connect opens it for the FieBot model (the Gimbal model for
 * the jobs only its dock has), on
 * the host's camera and graphics (StartApp, native drawing), with an orientation sensor (without one the screen finishes itself) and,
 * where a job needs the dock, the stand-in dock found by the screen's background scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.HostCamera.class, StartApp.HostYuvImage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainJobsTest {

    private Main main;
    private ActivityController<Main> controller;

    @Before
    public void setUp() throws Exception {
        // The dock and remote links live in a process-wide singleton: each test starts as a new process would.
        Field links = BluetoothManager2.class.getDeclaredField("instance");
        links.setAccessible(true);
        links.set(null, null);
        // So are the device lists the dock catalog gives the scan.
        DeviceSettings.setKnownDevices(RuntimeEnvironment.getApplication(), null);
        DeviceSettings.setExtraDevices(RuntimeEnvironment.getApplication(), null);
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
        // The dock catalog keeps the chosen dock among the user's docks.
        DockManager.getInstance().moveToFront("fiebot");
    }

    /** The config keys a test turns on are taken off again: the next test sees the shipped config.ini. */
    @After
    public void shippedConfig() {
        ConfigManager.getInstance().getSection("Gw").remove("isNewPanorama");
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void openMain() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // The preview surface coming up opens the camera, as on a device.
        main.cameraView.surfaceCreated(main.cameraView.getHolder());
    }

    private void openMainWithDock() {
        openMainWithDock("FieBot-Dock");
    }

    private StandInBleDevice openMainWithDock(String dockName) {
        return openMainWithDock(StandInBleHost.register("00:11:22:33:44:55", dockName, false));
    }

    private StandInBleDevice openMainWithDock(StandInBleDevice dock) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        openMain();
        // The background scan finds the dock and connects it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(main.bleDevice.isDockConnected());
        return dock;
    }

    /**
     * As a user reaches the camera screen: the dock catalog's product (its key) is chosen, Connect links the stand-in
     * dock and opens the screen, whose preview surface then comes up.
     */
    private StandInBleDevice connectThenOpenMain(String product, String dockName) throws InterruptedException {
        return connectThenOpenMain(product, StandInBleHost.register("00:11:22:33:44:55", dockName, false));
    }

    private static StandInBleDevice dockAt(int firmwareVersion) {
        StandInBleDevice dock = StandInBleHost.register("00:11:22:33:44:55", "FieBot-Dock", false);
        dock.setFirmwareVersion(firmwareVersion);
        return dock;
    }

    private StandInBleDevice connectThenOpenMain(String product, StandInBleDevice dock) throws InterruptedException {
        controller = openThroughConnect(product);
        main = controller.get();
        return dock;
    }

    /** The product's card, Connect with the registered stand-in dock, then the camera screen with its preview surface up. */
    static ActivityController<Main> openThroughConnect(String product) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // What the dock catalog does for the product before it starts Connect.
        DockItem item = DockManager.getInstance().getDockItem(product);
        DockManager.getInstance().moveToFront(product);
        DeviceSettings.setKnownDevices(app, item.getSupportDocks());
        DeviceSettings.setExtraDevices(app, item.getSupportRemotes());
        DeviceSettings.setChoiceProduct(app, item.getSdkRef());
        // Connect blinks its device pictures forever: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        Intent started = StandInBleHost.awaitStarted(Robolectric.buildActivity(Connect.class).setup().get(), 60);
        ShadowChoreographer.setPaused(false);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, started).setup();
        Main main = controller.get();
        main.cameraView.surfaceCreated(main.cameraView.getHolder());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.bleDevice.isDockConnected());
        return controller;
    }

    /** A user's tap on a control the screen shows. */
    private void tap(int id) {
        View control = main.findViewById(id);
        assertTrue(control.isShown());
        control.performClick();
    }

    /** The scene before the camera (an NV21 frame) when the dock points at that pan: a dark box on a light wall. */
    private static byte[] sceneWithBox(Camera.Size size, int pan) {
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 200);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int side = size.height / 4;
        int left = Math.round(boxCentre(size, pan)) - side / 2;
        for (int row = size.height / 2 - side / 2; row < size.height / 2 + side / 2; row++) {
            for (int x = Math.max(0, left); x < Math.min(size.width, left + side); x++) {
                frame[row * size.width + x] = 30;
            }
        }
        return frame;
    }

    /** Where the box's centre lies across the camera's frame at that pan: the box is at pan 20, the frame 60 degrees wide. */
    private static float boxCentre(Camera.Size size, int pan) {
        return size.width / 2f + (20 - ((pan + 180) % 360 - 180)) * size.width / 60f;
    }

    /** A user's drag from one point of the window to another. */
    private static void drag(View window, float fromX, float fromY, float toX, float toY) {
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, toX, toY, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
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

    /** The scene before the camera: light in its top half, dark in its bottom half (an NV21 preview frame, grey). */
    private void showScene() {
        Camera camera = main.cameraView.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height / 2, (byte) 220);
        Arrays.fill(frame, size.width * size.height / 2, size.width * size.height, (byte) 30);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The picture shows the scene of showScene(): light above, dark below. */
    private static void assertShowsTheScene(Bitmap picture) {
        assertTrue(Color.red(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 4)) > 190);
        assertTrue(Color.red(picture.getPixel(picture.getWidth() / 2, picture.getHeight() * 3 / 4)) < 60);
    }

    /** The newest file of that kind the camera screen saved in that folder. */
    private static File newest(String dir, String suffix) {
        File[] files = new File(dir).listFiles((parent, name) -> name.startsWith("fiebot_") && name.endsWith(suffix));
        File newest = files[0];
        for (File file : files) {
            if (file.lastModified() > newest.lastModified() || file.lastModified() == newest.lastModified() && file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        return newest;
    }

    /** The newest photo the camera screen saved, decoded. */
    private static Bitmap newestPhoto() {
        return BitmapFactory.decodeFile(newest(FileStorage.getCameraDir(), ".jpg").getPath());
    }

    /**
     * The frames of the newest video saved, each as its grey picture: the stand-in encoder writes YUV4MPEG2 (a
     * header line with the size, then "FRAME" and the frame's Y, U and V planes for each).
     */
    private static List<Bitmap> newestVideoFrames() throws java.io.IOException {
        byte[] video = java.nio.file.Files.readAllBytes(newest(FileStorage.getVideoDirForBrand(), ".mp4").toPath());
        int at = 0;
        while (video[at] != '\n') {
            at++;
        }
        java.util.regex.Matcher size = java.util.regex.Pattern.compile(" W(\\d+) H(\\d+)").matcher(new String(video, 0, at));
        assertTrue(size.find());
        int width = Integer.parseInt(size.group(1));
        int height = Integer.parseInt(size.group(2));
        List<Bitmap> frames = new ArrayList<>();
        for (at += "\nFRAME\n".length(); at + width * height <= video.length; at += width * height * 3 / 2 + "FRAME\n".length()) {
            int[] grey = new int[width * height];
            for (int i = 0; i < grey.length; i++) {
                grey[i] = Color.rgb(video[at + i] & 0xff, video[at + i] & 0xff, video[at + i] & 0xff);
            }
            frames.add(Bitmap.createBitmap(grey, width, height, Bitmap.Config.ARGB_8888));
        }
        return frames;
    }

    @Test
    public void captureButtonCountsDownThenSavesThePhoto() throws Exception {
        openMain();
        PreferenceStore.setCountDownSecRemote(main, 2);
        View countdown = main.findViewById(R.id.remoteCaptureTxt);
        int before = countFiles(FileStorage.getCameraDir(), ".jpg");

        ImageView thumbnail = main.findViewById(R.id.iv_photo_thumb);
        android.graphics.drawable.Drawable gallery = thumbnail.getDrawable();
        showScene();
        main.findViewById(R.id.iv_camera_capture).performClick();
        assertEquals(View.VISIBLE, countdown.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, countFiles(FileStorage.getCameraDir(), ".jpg") - before);

        assertEquals(1, newPhotosAfter(before, 2));
        assertEquals(View.GONE, countdown.getVisibility());
        // The thumbnail shows once the photo is written; the photo is the scene at the camera's picture size.
        for (int i = 0; i < 50 && thumbnail.getDrawable() == gallery; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertShowsTheScene(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        Bitmap photo = newestPhoto();
        Camera.Size picture = main.cameraView.getCamera().getParameters().getPictureSize();
        assertEquals(picture.width, photo.getWidth());
        assertEquals(picture.height, photo.getHeight());
        assertShowsTheScene(photo);
    }

    @Test
    public void dockAndRemoteShutterKeysEachTakeThePhoto() throws Exception {
        StandInBleDevice remote = StandInBleHost.register("00:11:22:33:44:66", "FieBot-Rmt", true);
        StandInBleDevice dock = openMainWithDock("FieBot-Dock");
        // Once the dock is linked, the scan goes on and links the remote too.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(main.bleDevice.isRemoteConnected());
        PreferenceStore.setCountDownSecRemote(main, 0);
        int before = countFiles(FileStorage.getCameraDir(), ".jpg");

        dock.pressShutterKey();
        assertEquals(1, newPhotosAfter(before, 1));
        remote.pressShutterKey();
        assertEquals(1, newPhotosAfter(before + 1, 1));
    }

    /** Runs the main looper until an alert dialog other than {@code previous} shows the message. */
    private static AlertDialog waitForDialog(AlertDialog previous, String message) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            TextView shown = dialog == null ? null : dialog.findViewById(android.R.id.message);
            if (dialog != previous && shown != null && dialog.isShowing() && message.equals(shown.getText().toString())) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog saying: " + message);
    }

    @Test
    public void oldRemoteFirmwareIsOfferedAndUpdated() throws Exception {
        StandInBleDevice remote = StandInBleHost.register("00:11:22:33:44:66", "FieBot-Rmt", true);
        remote.setFirmwareVersion(0x0A);
        StandInBleDevice dock = openMainWithDock("FieBot-Dock");
        remote.setPairedDock(dock);

        // The scan links the remote too, which reports version 10: the update is offered.
        AlertDialog offer = waitForDialog(null, main.getString(R.string.ispMsgBarDialog));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The remote takes the update file packet by packet; the dock relays the end.
        waitForDialog(offer, main.getString(R.string.ispUpdateSuccess));
    }

    @Test
    public void oldDockFirmwareLinkedByConnectIsOfferedAndUpdatedOnlyOnUpdate() throws Exception {
        connectThenOpenMain("fiebot", dockAt(15));

        // Asked its version as the screen opens, the dock reports 15: the update is offered, and nothing starts it meanwhile.
        AlertDialog offer = waitForDialog(null, main.getString(R.string.ispMsgBarDialog));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog);
        }
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog(offer, main.getString(R.string.ispUpdateSuccess));
    }

    @Test
    public void dockPresetKeySavesTheZoomAndRecallsIt() throws Exception {
        // Presets need a dock of version 34 or later, which it reports when asked as the screen opens.
        StandInBleDevice dock = connectThenOpenMain("fiebot", dockAt(40));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SeekBar zoom = main.findViewById(R.id.sb_zoom);
        zoom.setProgress(40);
        dock.pressPresetKey(2, false);
        ShadowLooper.idleMainLooper();
        zoom.setProgress(0);

        dock.pressPresetKey(2, true);
        ShadowLooper.idleMainLooper();
        assertEquals(12, main.cameraView.getCamera().getParameters().getZoom());
    }

    /** The seconds a time label (HH:mm:ss) shows. */
    private static int seconds(TextView label) {
        String[] time = label.getText().toString().split(":");
        return Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Integer.parseInt(time[2]);
    }

    @Test
    public void normalVideoStartsAndStopsIntoAFile() throws Exception {
        openMain();
        int before = countFiles(FileStorage.getVideoDirForBrand(), ".mp4");
        // The video button opens the video types; normal starts at once.
        main.findViewById(R.id.iv_video).performClick();
        main.findViewById(R.id.iv_smart_video_normal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, main.uiState);
        assertTrue(main.cameraView.recording);
        int free = seconds(main.findViewById(R.id.tv_videoFreeTime));

        // The camera's preview frames go to the encoder.
        for (int i = 0; i < 30; i++) {
            showScene();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // A stop within 2 s of the start (by the wall clock) is ignored.
        Thread.sleep(2100);
        // Meanwhile the timer counts the recording's time and the free time counts down.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int recorded = seconds(main.findViewById(R.id.tv_videoTxt));
        assertTrue(recorded >= 2 && recorded < 60);
        int left = seconds(main.findViewById(R.id.tv_videoFreeTime));
        assertTrue(left > 0 && left < free);
        main.findViewById(R.id.iv_videoStop).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse(main.cameraView.recording);
        assertEquals(1, countFiles(FileStorage.getVideoDirForBrand(), ".mp4") - before);
        // Its first frame is the thumbnail.
        assertShowsTheScene(((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_photo_thumb)).getDrawable()).getBitmap());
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

        assertTrue(main.cameraControl.isActive());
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
    public void settingsPopupOpensOverThePreviewWhenTheBrandAsksForIt() {
        java.util.Properties brand = ConfigManager.getInstance().getSection("Gw");
        brand.setProperty("isSettingPop", "true");
        try {
            openMain();
            main.findViewById(R.id.iv_setting).performClick();

            assertEquals(null, shadowOf(main).getNextStartedActivity());
            View popup = main.findViewById(R.id.settingLay);
            assertEquals(View.VISIBLE, popup.getVisibility());
            assertTrue(((ViewGroup) popup.findViewById(R.id.ll_content)).getChildCount() > 0);
            popup.findViewById(R.id.iv_close).performClick();
            assertEquals(View.GONE, popup.getVisibility());
        } finally {
            brand.remove("isSettingPop");
        }
    }

    @Test
    public void headsetConnectionStartsAndStopsTheHeadsetMicrophone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The user's headset is paired and the setting is on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:99");
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset)));
        PreferenceStore.setBluetoothHeadset(app, true);
        connectThenOpenMain("fiebot", "FieBot-Dock");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(audio.isBluetoothScoOn());
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void flashZoomAndSwitchCameraControls() {
        openMain();
        main.findViewById(R.id.iv_flashLight).performClick();
        main.findViewById(R.id.iv_flash_on).performClick();

        assertEquals(Camera.Parameters.FLASH_MODE_ON, main.cameraView.getCamera().getParameters().getFlashMode());
        assertEquals(View.GONE, main.findViewById(R.id.alertBarLinLay).getVisibility());

        // Once the camera is open the zoom bar zooms it over its range (0 to 30 on the host's camera).
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        SeekBar zoom = main.findViewById(R.id.sb_zoom);
        zoom.setProgress(33);
        assertEquals(9, main.cameraView.getCamera().getParameters().getZoom());
        zoom.setProgress(zoom.getMax());
        assertEquals(30, main.cameraView.getCamera().getParameters().getZoom());

        int cameraId = main.cameraView.getCameraId();
        main.findViewById(R.id.iv_switch_camera).performClick();
        assertEquals(1 - cameraId, main.cameraView.getCameraId());
    }

    @Test
    public void newPanoramaFromTheFunMenuOpensItsScreenWhichTurnsTheDockAndSavesThePhoto() throws Exception {
        // A config.ini that has the new panorama screen on ([Gw] isNewPanorama).
        ConfigManager.getInstance().getSection("Gw").setProperty("isNewPanorama", "true");
        StandInBleDevice dock = connectThenOpenMain("gimbal", "Gimbal-Dock");
        tap(R.id.iv_fun);
        tap(R.id.iv_smart_pano360);
        // The mode's title and hint show, and 1.6 s later the panorama screen opens with the mode.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PanoramaActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(20, opened.getIntExtra("mode", 0));

        // The camera screen goes behind the panorama screen, which starts from that intent.
        controller.pause().stop();
        int before = countFiles(FileStorage.getCameraDir(), "_pano.jpg");
        int pan = dock.getHeading()[0];
        PanoramaActivity panorama = Robolectric.buildActivity(PanoramaActivity.class, opened).setup().get();
        // The mosaic preview's GL surface comes up, then camera frames arrive while the dock turns.
        panorama.onMosaicSurfaceCreated(1);
        framesUntilItCloses(panorama);
        assertTrue(panorama.isFinishing());
        assertTrue(dock.getHeading()[0] != pan);
        assertEquals(1, countFiles(FileStorage.getCameraDir(), "_pano.jpg") - before);
    }

    /**
     * Camera frames arrive while the dock turns until the panorama screen closes: a frame comes between any two steps of
     * the main thread (the dock answers each move at once).
     */
    private static void framesUntilItCloses(PanoramaActivity panorama) throws InterruptedException {
        for (int i = 0; i < 3000 && !panorama.isFinishing(); i++) {
            panorama.onFrameAvailable(null);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(2);
        }
    }

    @Test
    public void newCentredPanoramaOnTheGimbal22TurnsBackFirstAndEndsWhereItStarted() throws Exception {
        ConfigManager.getInstance().getSection("Gw").setProperty("isNewPanorama", "true");
        StandInBleDevice dock = connectThenOpenMain("gimbal", "GIMBAL_22");
        tap(R.id.iv_fun);
        tap(R.id.iv_smart_pano180_center);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(40, opened.getIntExtra("mode", 0));

        controller.pause().stop();
        int pan = dock.getHeading()[0];
        PanoramaActivity panorama = Robolectric.buildActivity(PanoramaActivity.class, opened).setup().get();
        panorama.onMosaicSurfaceCreated(1);
        // The dock turns back a quarter turn, sweeps the half turn while the frames are taken, then turns back to the
        // middle it started from.
        framesUntilItCloses(panorama);
        assertTrue(panorama.isFinishing());
        assertEquals(pan, dock.getHeading()[0]);
    }

    @Test
    public void videoStoppedBeforeItsFirstFrameIsStillSaved() throws Exception {
        openMain();
        int before = countFiles(FileStorage.getVideoDirForBrand(), ".mp4");
        main.findViewById(R.id.iv_video).performClick();
        main.findViewById(R.id.iv_smart_video_normal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.cameraView.recording);

        // Stopped once the 2 s minimum has passed but before a frame reached the encoder (as at a high
        // time-lapse speed): the file has no first-frame thumbnail.
        Thread.sleep(2100);
        main.findViewById(R.id.iv_videoStop).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse(main.cameraView.recording);
        assertEquals(1, countFiles(FileStorage.getVideoDirForBrand(), ".mp4") - before);
    }

    private static void startGateway() throws Exception {
        StartApp.startGateway(java.nio.file.Files.createTempDirectory("main-files").toFile());
    }

    /** A viewer of the live video comments or reacts on the (stand-in) Facebook Graph API. */
    private static void viewerPosts(String video, String edge, String query) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(ConfigManager.getInstance().getConfig("Live", "graphUrl")
                + video + "/" + edge + "?access_token=viewer&name=Ann&" + query).openConnection();
        post.setRequestMethod("POST");
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void facebookLiveShowsCommentsAndReactionsThenTheEndPanel() throws Exception {
        startGateway();
        try {
            openMainWithDock();
            main.findViewById(R.id.ivBroadcastLive).performClick();
            main.findViewById(R.id.iv_live_fb).performClick();
            ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(101, setup.requestCode);

            // The Facebook setup screen creates the live video and returns it.
            controller.pause().stop();
            BroadcastLiveActivity screen = Robolectric.buildActivity(BroadcastLiveActivity.class, setup.intent).setup().get();
            ShadowLooper.idleMainLooper();
            com.torrodor.live.FacebookLiveLogin.logIn(screen);
            ((EditText) screen.findViewById(R.id.etDescript)).setText("Hello Facebook");
            screen.findViewById(R.id.btnStartLive).performClick();
            for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            Intent result = shadowOf(screen).getResultIntent();
            String stream = ((LiveActionFb) result.getParcelableExtra(LiveActionFb.class.getCanonicalName())).getStreamName();
            String video = stream.substring(stream.lastIndexOf('/') + 1);
            viewerPosts(video, "comments", "message=Hi");
            viewerPosts(video, "reactions", "type=LOVE");

            controller.restart();
            shadowOf(main).receiveResult(setup.intent, shadowOf(screen).getResultCode(), result);
            controller.resume();
            main.cameraView.surfaceCreated(main.cameraView.getHolder());
            // The stream starts, the video goes live and the live bar lists the comment.
            ListView comments = main.findViewById(R.id.lvComment);
            for (int i = 0; i < 200 && (comments.getAdapter().getCount() == 0); i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(4, main.uiState);
            assertTrue(main.cameraView.isLiveSessionActive());
            assertEquals(View.VISIBLE, main.findViewById(R.id.rlytBroadcastLiving).getVisibility());
            assertEquals(1, comments.getAdapter().getCount());
            // The reaction floats up (and fades away) with the next poll, 20 s on.
            ViewGroup moods = main.findViewById(R.id.rlytMoodComment);
            AtomicReference<View> floated = new AtomicReference<>();
            moods.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override public void onChildViewAdded(View parent, View child) { floated.set(child); }
                @Override public void onChildViewRemoved(View parent, View child) { }
            });
            for (int i = 0; i < 250 && floated.get() == null; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertTrue(((ImageView) floated.get()).getDrawable() != null);

            // Stop: the end panel offers to publish or delete; delete removes the video and closes it.
            main.findViewById(R.id.ivVideoStop).performClick();
            assertEquals(View.VISIBLE, main.findViewById(R.id.rlytBroadcastEnd).getVisibility());
            main.findViewById(R.id.btnDelete).performClick();
            for (int i = 0; i < 200 && main.uiState != 0; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(0, main.uiState);
            assertEquals(View.GONE, main.findViewById(R.id.rlytBroadcastLiving).getVisibility());
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void objectTrackingTurnsTheDockUntilTheBoxIsInPlaceThenTheGestureShotTakesThePhoto() throws Exception {
        StandInBleDevice dock = connectThenOpenMain("fiebot", "FieBot-Dock");
        // Object tracking from the face panel: the tracking view comes up.
        main.findViewById(R.id.iv_camera).performClick();
        tap(R.id.iv_obj_track);
        ObjectTrackView track = main.findViewById(R.id.objectview);
        assertEquals(View.VISIBLE, track.getVisibility());
        assertTrue(track.isTracking());

        // Each frame the camera sees the scene where the dock points and the display draws the screen. The front
        // camera's preview is mirrored: the box, 20 degrees off, shows near the screen's left edge, where the user
        // drags a box round it.
        Camera camera = main.cameraView.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        View screen = main.getWindow().getDecorView();
        int[] preview = new int[2];
        main.cameraView.getLocationInWindow(preview);
        float scale = main.cameraView.getWidth() / (float) size.width;
        int[] heading = new int[2];
        for (int i = 0; i < 55; i++) {
            shadowOf(camera).invokePreviewCallback(sceneWithBox(size, dock.getHeading()[0]));
            Thread.sleep(100);
            StartApp.drawn(screen);
            ShadowLooper.idleMainLooper();
            float shownAt = preview[0] + (size.width - boxCentre(size, dock.getHeading()[0])) * scale;
            if (i == 2) {
                assertTrue(shownAt < screen.getWidth() / 4f);
                float middle = preview[1] + main.cameraView.getHeight() / 2f;
                float halfWidth = size.height / 8f * scale;
                float halfHeight = main.cameraView.getHeight() / 8f;
                drag(screen, shownAt - halfWidth, middle - halfHeight, shownAt + halfWidth, middle + halfHeight);
            } else if (i == 40) {
                heading = dock.getHeading();
            }
        }
        // The dock turned until the box came into the target area round the screen's middle, and then stopped.
        float shownAt = preview[0] + (size.width - boxCentre(size, dock.getHeading()[0])) * scale;
        assertEquals(screen.getWidth() / 2f, shownAt, screen.getWidth() / 5f);
        assertTrue(heading[0] > 0);
        assertEquals(Arrays.toString(heading), Arrays.toString(dock.getHeading()));

        // The beta gesture shot ends it; a hand shown to the camera counts down and takes the photo.
        tap(R.id.ivBetaOption);
        tap(R.id.ivBetaGesture);
        assertFalse(track.isTracking());
        // A skin-coloured frame (NV21: Y plane, then V/U pairs).
        byte[] hand = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(hand, 0, size.width * size.height, (byte) 160);
        for (int at = size.width * size.height; at < hand.length; at += 2) {
            hand[at] = (byte) 150;
            hand[at + 1] = (byte) 110;
        }
        int before = countFiles(FileStorage.getCameraDir(), ".jpg");
        try {
            for (int i = 0; i < 80 && countFiles(FileStorage.getCameraDir(), ".jpg") == before; i++) {
                shadowOf(camera).invokePreviewCallback(hand);
                Thread.sleep(30);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
        } finally {
            TrackerManager.getInstance().stop();
        }
        assertEquals(1, countFiles(FileStorage.getCameraDir(), ".jpg") - before);
    }

    @Test
    public void leavingTheGuideBoxStopsItsCountdown() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        tap(R.id.ivBetaOption);
        tap(R.id.ivBetaObjTrackMode2);
        // The first draw shows the guide box and starts its 5 s countdown.
        StartApp.drawn(main.getWindow().getDecorView());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        TextView count = main.findViewById(R.id.all_tv_capture);
        assertEquals("3", count.getText().toString());
        // The face button leaves object tracking: no further second is counted.
        main.findViewById(R.id.iv_camera).performClick();
        assertFalse(main.<ObjectTrackView>findViewById(R.id.objectview).isTracking());
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals("3", count.getText().toString());
    }

    @Test
    public void fiebotAndPanoramaInitDocksTurnThroughThePanoramaAndSaveTheStitchedPhoto() throws Exception {
        // Each dock first gets ready for the panorama (the biaxial FieBot dock levels the phone, the Gimbal card's
        // GIMBAL_22 takes the panorama command); its answer starts the panorama, the manual switch left as it was.
        for (String[] card : new String[][]{{"fiebot", "FieBot-Dock"}, {"gimbal", "GIMBAL_22"}}) {
            if (main != null) {
                controller.pause().stop().destroy();
                setUp();
            }
            StandInBleDevice dock = connectThenOpenMain(card[0], card[1]);
            boolean manual = ManualPrefs.isSwitchEnabled(main);
            int pan = dock.getHeading()[0];
            int before = countFiles(FileStorage.getCameraDir(), ".jpg");
            tap(R.id.iv_fun);
            tap(R.id.iv_smart_pano180);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertTrue(main.panoramaController.isRunning());
            for (int i = 0; i < 400 && main.panoramaController.isRunning(); i++) {
                showScene();
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(5);
            }
            assertEquals(1, newPhotosAfter(before, 1));
            assertTrue(dock.getHeading()[0] != pan);
            assertEquals(manual, ManualPrefs.isSwitchEnabled(main));
        }
    }

    @Test
    public void gimbalPanoramaTurnsTheDockThroughItsShotsForTheStitcher() throws Exception {
        // The Gimbal dock is not a biaxial one, so its panorama runs here through the recorder and the stitcher.
        DeviceSettings.setChoiceProduct(RuntimeEnvironment.getApplication(), "Gimbal");
        openMainWithDock("Gimbal-Dock");
        main.findViewById(R.id.iv_fun).performClick();
        main.findViewById(R.id.iv_smart_pano180).performClick();
        assertTrue(main.panoramaController.isRunning());

        // Each photo is a preview frame, the scene lighter at each turn; the dock answers each turn at once. After the
        // last, the photos are stitched.
        File shots = new File(main.getExternalCacheDir(), "pano");
        for (int i = 0; i < 400 && main.panoramaController.isRunning(); i++) {
            Camera camera = main.cameraView.getCamera();
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, 0, size.width * size.height, (byte) (40 + 30 * (shots.exists() ? shots.list().length : 0)));
            Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
            shadowOf(camera).invokePreviewCallback(frame);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertFalse(main.panoramaController.isRunning());
        assertEquals(main.panoramaController.targetShots, shots.list().length);

        // The stitched photo goes to the gallery (DCIM/Camera): the shots side by side, dark to light. The "Stitching"
        // dialog is gone.
        ShadowLooper.idleMainLooper();
        Bitmap panorama = newestPhoto();
        assertEquals(main.panoramaController.targetShots * panorama.getHeight() * 4 / 3, panorama.getWidth());
        assertTrue(Color.red(panorama.getPixel(10, panorama.getHeight() / 2)) < 60);
        assertTrue(Color.red(panorama.getPixel(panorama.getWidth() - 10, panorama.getHeight() / 2)) > 140);
        int stitching = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.ProgressDialog) {
                stitching++;
                assertFalse(dialog.isShowing());
            }
        }
        assertEquals(1, stitching);
    }

    @Test
    public void geniePanoramaSavesTheStitchedPhotoAndTheCameraScreenStays() throws Exception {
        // As Android's runtime does, an uncaught exception on any thread would end the app: each is kept here.
        List<Throwable> uncaught = java.util.Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            connectThenOpenMain("genie", "Genie-Dock");
            int cameraId = main.cameraView.getCameraId();
            int before = countFiles(FileStorage.getCameraDir(), ".jpg");
            tap(R.id.iv_fun);
            tap(R.id.iv_smart_pano180_center);
            // The scene before the camera, the dock answering each turn; after the shots the frames are stitched.
            for (int i = 0; i < 400 && main.panoramaController.isRunning(); i++) {
                showScene();
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(5);
            }
            assertEquals(new ArrayList<Throwable>(), uncaught);
            assertFalse(main.panoramaController.isRunning());
            // One picture saved: the shots side by side.
            assertEquals(1, newPhotosAfter(before, 1));
            Bitmap panorama = newestPhoto();
            assertEquals(main.panoramaController.targetShots * panorama.getHeight() * 4 / 3, panorama.getWidth());
            // The camera screen stays, back on the camera it had, open.
            assertFalse(main.isFinishing());
            assertEquals(cameraId, main.cameraView.getCameraId());
            assertTrue(main.cameraView.getCamera() != null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }
    }

    /** Taps the prepare list's add button: the dock reports where it points and the next preview frame is the snapshot. */
    private void addMovePoint(View prepare) {
        ListView points = prepare.findViewById(R.id.lv_prepare);
        int before = points.getAdapter().getCount();
        points.getAdapter().getView(before - 1, null, points).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Camera camera = main.cameraView.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, points.getAdapter().getCount());
    }

    @Test
    public void moveFastVideoRecordsTheSceneFromTheFirstPointTheDockReaches() throws Exception {
        StandInBleDevice dock = connectThenOpenMain("gimbal", "Gimbal-Dock");
        int before = countFiles(FileStorage.getVideoDirForBrand(), ".mp4");
        main.findViewById(R.id.iv_video).performClick();
        tap(R.id.iv_smart_video_move);

        // Two points: where the dock points now, then turned by hand.
        View prepare = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        addMovePoint(prepare);
        dock.turnTo(90, 10);
        addMovePoint(prepare);
        prepare.findViewById(R.id.tv_next).performClick();
        View confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        confirm.findViewById(R.id.tv_confirm).performClick();

        // The dock goes back to the first point; the recording starts there.
        for (int i = 0; i < 200 && !main.cameraView.recording; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(main.cameraView.recording);

        // The camera shows the scene on the way (the video keeps one frame in 60, the default speed); the user stops
        // on the way to the last point (after the 2 s minimum).
        for (int i = 0; i < 140; i++) {
            showScene();
            Thread.sleep(15);
        }
        main.findViewById(R.id.iv_videoStop).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(main.cameraView.recording);
        assertEquals(null, main.moveFastAnalyzer);
        assertEquals(1, countFiles(FileStorage.getVideoDirForBrand(), ".mp4") - before);
        List<Bitmap> frames = newestVideoFrames();
        assertTrue(frames.size() >= 2);
        for (Bitmap frame : frames) {
            assertShowsTheScene(frame);
        }
    }

    /** Waits (at most 25 s) while the dock has received fewer than that many timed moves, running the main looper. */
    private static void awaitTimedMoves(StandInBleDevice dock, int count) throws InterruptedException {
        for (int i = 0; i < 500 && dock.getMoves().size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, dock.getMoves().size());
    }

    @Test
    public void moveFastThroughThreePointsTurnsTheDockToEachInTurn() throws Exception {
        StandInBleDevice dock = connectThenOpenMain("gimbal", "Gimbal-Dock");
        main.findViewById(R.id.iv_video).performClick();
        tap(R.id.iv_smart_video_move);
        View prepare = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int[][] points = {{20, 0}, {80, 10}, {140, 20}};
        for (int[] point : points) {
            dock.turnTo(point[0], point[1]);
            addMovePoint(prepare);
        }
        prepare.findViewById(R.id.tv_next).performClick();
        // The whole move in 30 s: 15 s from point to point.
        View confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.GridView times = confirm.findViewById(R.id.gv_time);
        times.performItemClick(times.getAdapter().getView(0, null, times), 0, 0);
        confirm.findViewById(R.id.tv_confirm).performClick();

        // The dock goes to the first point and the recording starts there.
        for (int i = 0; i < 200 && !main.cameraView.recording; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(main.cameraView.recording);
        assertEquals(Arrays.asList(20, 0), Arrays.asList(dock.getHeading()[0], dock.getHeading()[1]));
        // It turns on to the second point, then (the app's pan and tilt moves for the last stretch) on to the last.
        awaitTimedMoves(dock, 3);
        assertEquals(80, dock.getHeading()[0], 1);
        assertEquals(10, dock.getHeading()[1], 1);
        for (int i = 0; i < 500 && main.cameraView.recording; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // At the last point the recording ends.
        assertFalse(main.cameraView.recording);
        assertEquals(140, dock.getHeading()[0], 1);
        assertEquals(20, dock.getHeading()[1], 1);
    }

    @Test
    public void timeLapseVideoKeepsOneFrameInTheChosenSpeed() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        int before = countFiles(FileStorage.getVideoDirForBrand(), ".mp4");
        main.findViewById(R.id.iv_video).performClick();
        tap(R.id.iv_smart_video_fast);
        // The speed chooser: 5x.
        String fiveTimes = main.getString(R.string.gw_video_fast_speed, 5);
        ArrayList<View> choices = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(choices, fiveTimes, View.FIND_VIEWS_WITH_TEXT);
        for (View choice : choices) {
            if (fiveTimes.contentEquals(((TextView) choice).getText())) {
                choice.performClick();
            }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.cameraView.recording);

        // 30 frames of the scene, then a stop after the 2 s minimum: 6 frames are kept.
        for (int i = 0; i < 30; i++) {
            showScene();
            Thread.sleep(70);
        }
        main.findViewById(R.id.iv_videoStop).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(main.cameraView.recording);
        assertEquals(1, countFiles(FileStorage.getVideoDirForBrand(), ".mp4") - before);
        List<Bitmap> frames = newestVideoFrames();
        assertEquals(6, frames.size());
        assertShowsTheScene(frames.get(5));
    }

    @Test
    public void mirrorButtonFlipsThePreviewOfEachCamera() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        tap(R.id.ivMirror);
        // Held upright, the preview is flipped left to right.
        assertEquals(-1f, main.cameraView.getScaleX(), 0f);
        assertEquals(1f, main.cameraView.getScaleY(), 0f);

        // The other camera keeps its own setting: unflipped until its mirror is tapped, then flipped too.
        main.findViewById(R.id.iv_switch_camera).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1f, main.cameraView.getScaleX(), 0f);
        tap(R.id.ivMirror);
        assertEquals(-1f, main.cameraView.getScaleX(), 0f);
        tap(R.id.ivMirror);
        assertEquals(1f, main.cameraView.getScaleX(), 0f);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void ratioChoicesAllShowAtAPhonesSizeAndOneToOneMakesThePhotoSquare() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        showScene();
        int before = countFiles(FileStorage.getCameraDir(), ".jpg");
        StartApp.tap(main.findViewById(R.id.iv_photoRatio));
        // Each of the five choices is wholly on the screen, between the screen's side controls.
        for (int id : new int[] {R.id.tvRatioDefault, R.id.tvRatio1, R.id.tvRatio3, R.id.tvRatio4, R.id.tvRatio16}) {
            View choice = main.findViewById(id);
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(choice.getGlobalVisibleRect(shown) && shown.width() == choice.getWidth() && shown.height() == choice.getHeight());
        }
        StartApp.tap(main.findViewById(R.id.tvRatio1));
        StartApp.tap(main.findViewById(R.id.iv_camera_capture));
        // The camera's picture is 4:3; the photo saved is cut to 1:1.
        assertEquals(1, newPhotosAfter(before, 3));
        Bitmap photo = newestPhoto();
        assertEquals(photo.getWidth(), photo.getHeight());
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp")
    public void ratioWiderThanTheScreenLeavesNoSideBars() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        StartApp.tap(main.findViewById(R.id.iv_photoRatio));
        // On a 4:3 screen a 3:2 preview is wider than the screen: the side bars end at no width at all.
        StartApp.tap(main.findViewById(R.id.tvRatio3));
        assertEquals(0, main.findViewById(R.id.ratio_leftbar).getLayoutParams().width);
        assertEquals(0, main.findViewById(R.id.ratio_rightbar).getLayoutParams().width);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void customLiveFromTheLiveMenuStreamsToTheAddressGivenAndTheLiveBarsControlsAnswer() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        StartApp.tap(main.findViewById(R.id.ivBroadcastLive));
        StartApp.tap(main.findViewById(R.id.iv_live_custom));
        ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CreateCustomLiveActivity.class.getName(), setup.intent.getComponent().getClassName());

        // The setup screen takes the RTMP address and returns it.
        controller.pause().stop();
        CreateCustomLiveActivity screen = Robolectric.buildActivity(CreateCustomLiveActivity.class, setup.intent).setup().get();
        ((EditText) screen.findViewById(android.R.id.edit)).setText("rtmp://127.0.0.1/live/key");
        StartApp.tap(screen.findViewById(android.R.id.button1));
        controller.restart();
        shadowOf(main).receiveResult(setup.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.resume();
        main.cameraView.surfaceCreated(main.cameraView.getHolder());

        // The stream starts and the screen goes live.
        for (int i = 0; i < 100 && !main.cameraView.isLiveSessionActive(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(4, main.uiState);
        assertTrue(main.cameraView.isLiveSessionActive());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlytBroadcastLiving).getVisibility());

        // The live bar's own Face turns face tracking on and off, its Switch changes the camera.
        View face = main.findViewById(R.id.ivLiveFaceTrack);
        StartApp.tap(face);
        assertTrue(face.isSelected());
        StartApp.tap(face);
        assertFalse(face.isSelected());
        int camera = main.cameraView.getCameraId();
        StartApp.tap(main.findViewById(R.id.ivLiveSwitchCamera));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.cameraView.getCameraId() != camera);
        // The other camera's frames go on to the stream, to the address given.
        Camera other = main.cameraView.getCamera();
        Camera.Size size = other.getParameters().getPreviewSize();
        shadowOf(other).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        Object encoder = ReflectionHelpers.getField(main.cameraView, "encoder");
        assertTrue(main.cameraView.isLiveSessionActive() && (Boolean) ReflectionHelpers.getField(encoder, "frameReceived"));
        assertEquals("rtmp://127.0.0.1/live/key", ReflectionHelpers.getField(encoder, "outputPath"));
        // The bar's Start restarts the running live: connected again, streaming to the same address.
        StartApp.tap(main.findViewById(R.id.ivVideoStart));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(main.getString(R.string.gw_live_custom_connected), ((TextView) main.findViewById(R.id.tvBroadcastState)).getText().toString());
        shadowOf(other).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        encoder = ReflectionHelpers.getField(main.cameraView, "encoder");
        assertTrue(main.cameraView.isLiveSessionActive() && (Boolean) ReflectionHelpers.getField(encoder, "frameReceived"));
        assertEquals("rtmp://127.0.0.1/live/key", ReflectionHelpers.getField(encoder, "outputPath"));
    }

    @Test
    public void otherAppButtonViewsTheCompanionAppsPageWhenTheAppIsMissing() throws Exception {
        connectThenOpenMain("fiebot", "FieBot-Dock");
        shadowOf(main).clearNextStartedActivities();
        tap(R.id.iv_app);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8087/files/pages/other-app.html", view.getDataString());
    }
}
