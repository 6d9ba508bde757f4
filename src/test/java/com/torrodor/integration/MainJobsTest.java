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

import com.galnovio.wonderfie.gui.HomeTabActivity;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.application.BluetoothManager2;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.TrackerManager;
import com.torrodor.config.AppConfig;
import com.torrodor.device.Connect;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.PanoramaActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.settings.ManualPrefs;
import com.torrodor.live.LiveActionFb;
import com.torrodor.ui.R;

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
import java.util.Arrays;
import java.util.HashSet;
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
        // As a brand's config.ini opens Facebook live, the beta options, object tracking and move-fast video (read once a process).
        java.util.Properties brand = ConfigManager.getInstance().getSection("Gw");
        brand.setProperty("isEnableBroadcastLive", "true");
        brand.setProperty("liveTypes", "facebook");
        brand.setProperty("isBetaOptionOpen", "true");
        brand.setProperty("isObjectTrackingEnable", "true");
        brand.setProperty("videoTypes", "normal,custom");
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

    /** The newest photo the camera screen saved, decoded. */
    private static Bitmap newestPhoto() {
        File[] files = new File(FileStorage.getCameraDir()).listFiles((parent, name) -> name.startsWith("fiebot_") && name.endsWith(".jpg"));
        File newest = files[0];
        for (File file : files) {
            if (file.lastModified() > newest.lastModified() || file.lastModified() == newest.lastModified() && file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        return BitmapFactory.decodeFile(newest.getPath());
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

    /** As a user reaches it: the home's dock card opens Connect, which links the dock and then opens the camera screen. */
    private StandInBleDevice openMainThroughConnect(int dockVersion) throws Exception {
        StandInBleDevice dock = StandInBleHost.register("00:11:22:33:44:55", "FieBot-Dock", false);
        dock.setFirmwareVersion(dockVersion);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) home.findViewById(com.galnovio.wonderfiehome.R.id.ll_dock)).getChildAt(0).performClick();
        // Connect blinks its device pictures forever: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        Connect connect = Robolectric.buildActivity(Connect.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Intent started = StandInBleHost.awaitStarted(connect, 60);
        ShadowChoreographer.setPaused(false);
        controller = Robolectric.buildActivity(Main.class, started).setup();
        main = controller.get();
        main.cameraView.surfaceCreated(main.cameraView.getHolder());
        return dock;
    }

    @Test
    public void oldDockFirmwareLinkedByConnectIsOfferedAndUpdatedOnlyOnUpdate() throws Exception {
        openMainThroughConnect(15);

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
        StandInBleDevice dock = openMainThroughConnect(40);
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
        assertEquals(3, main.currentMode2);
        assertTrue(main.cameraView.recording);

        // The camera's preview frames go to the encoder.
        for (int i = 0; i < 30; i++) {
            showScene();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // A stop within 2 s of the start (by the wall clock) is ignored.
        Thread.sleep(2100);
        // Meanwhile the timer counts the recording's time; the free time counts down only in a live session.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int recorded = seconds(main.findViewById(R.id.tv_videoTxt));
        assertTrue(recorded >= 2 && recorded < 60);
        assertEquals(0, seconds(main.findViewById(R.id.tv_videoFreeTime)));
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
    public void headsetConnectionStartsAndStopsTheHeadsetMicrophone() {
        Context app = RuntimeEnvironment.getApplication();
        // A brand that records through a Bluetooth headset; the user's headset is paired and the setting is on.
        java.util.Properties brand = ConfigManager.getInstance().getSection("Gw");
        brand.setProperty("isSupportBlueHeadset", "true");
        try {
            AppConfig.getInstance().applyConfig(app);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:99");
            shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
            shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset)));
            PreferenceStore.setBluetoothHeadset(app, true);
            openMain();
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

            app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
            ShadowLooper.idleMainLooper();
            assertFalse(audio.isBluetoothScoOn());
            app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
            ShadowLooper.idleMainLooper();
            assertTrue(audio.isBluetoothScoOn());
        } finally {
            brand.remove("isSupportBlueHeadset");
            AppConfig.getInstance().applyConfig(app);
        }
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
        // The mosaic, encoded by the host's NV21 encoder, is a picture.
        assertTrue(newestPhoto().getWidth() > 0);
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
            assertEquals(4, main.currentMode2);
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
            for (int i = 0; i < 200 && main.currentMode2 != 0; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(0, main.currentMode2);
            assertEquals(View.GONE, main.findViewById(R.id.rlytBroadcastLiving).getVisibility());
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void objectTrackingThenTheGestureShotTakesThePhoto() throws Exception {
        openMainWithDock();
        // Object tracking from the face panel: the tracking view comes up and takes the user's box.
        main.findViewById(R.id.iv_camera).performClick();
        main.findViewById(R.id.iv_obj_track).performClick();
        ObjectTrackView track = main.findViewById(R.id.objectview);
        assertEquals(View.VISIBLE, track.getVisibility());
        assertTrue(track.isTracking());

        // The beta gesture shot ends it; a hand shown to the camera counts down and takes the photo.
        main.findViewById(R.id.ivBetaOption).performClick();
        main.findViewById(R.id.ivBetaGesture).performClick();
        assertFalse(track.isTracking());
        Camera camera = main.cameraView.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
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
    public void fiebotPanoramaButtonHasTheBiaxialDockCorrectItsTilt() {
        // A FieBot dock is biaxial: the panorama button has it level the phone, and its answer toggles the manual layout.
        openMainWithDock();
        boolean manual = ManualPrefs.isSwitchEnabled(main);
        main.findViewById(R.id.iv_fun).performClick();
        main.findViewById(R.id.iv_smart_pano180).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertFalse(main.panoramaController.isRunning());
        assertEquals(!manual, ManualPrefs.isSwitchEnabled(main));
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
    public void moveFastVideoRecordsFromTheFirstPointTheDockReaches() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceSettings.setChoiceProduct(app, "Gimbal");
        // The user's dock, as the dock catalog keeps it when chosen.
        DockManager.getInstance().moveToFront("gimbal");
        StandInBleDevice dock = openMainWithDock("Gimbal-Dock");
        int before = countFiles(FileStorage.getVideoDirForBrand(), ".mp4");
        main.findViewById(R.id.iv_video).performClick();
        main.findViewById(R.id.iv_smart_video_move).performClick();

        // Two points: where the dock points now, then turned by hand.
        View prepare = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        addMovePoint(prepare);
        dock.turnTo(90, 10);
        addMovePoint(prepare);
        prepare.findViewById(R.id.tv_next).performClick();
        View confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        confirm.findViewById(R.id.tv_confirm).performClick();

        // The dock goes back to the first point; the recording starts there.
        for (int i = 0; i < 100 && !main.cameraView.recording; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(main.cameraView.recording);

        // Stopped by the user on the way to the last point (after the 2 s minimum).
        Thread.sleep(2100);
        main.findViewById(R.id.iv_videoStop).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(main.cameraView.recording);
        assertEquals(null, main.moveFastAnalyzer);
        assertEquals(1, countFiles(FileStorage.getVideoDirForBrand(), ".mp4") - before);
    }
}
