package com.torrodor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.torrodor.application.BluetoothManager2;
import com.torrodor.config.AppConfig;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.integration.Main;
import com.torrodor.integration.Setting;
import com.torrodor.camera.face.RectPair;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.settings.ManualControl;
import com.torrodor.settings.ManualPrefs;
import com.torrodor.settings.SettingItem;
import com.torrodor.settings.SettingsCallback;
import com.torrodor.settings.SettingsItemFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.device.StandInBleDevice;
import stubs.device.StandInBleHost;

/**
 * The camera screens' jobs on Robolectric's camera: the photo of the capture button (CameraView),
 * the remote countdown and face modes (CameraControl) and a settings popup row (SettingsItemFactory);
 * on the dock camera screen (integration.Main) with the stand-in dock: software and hardware face
 * tracking with dock follow, IR mode, auto-shot, object tracking, the ratio picker, the face target
 * editor, the headset mic over SCO and tap focus / drag exposure; on the stick screen (stick.Main), face tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    private Activity activity;
    private CameraView cameraView;
    private final List<byte[]> photos = new ArrayList<>();
    private final List<String> videos = new ArrayList<>();

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cameraView = new CameraView(activity, null);
        cameraView.setCameraCallback(new CameraView.CameraListener() {
            @Override
            public void onCameraOpened(Camera camera) {
            }

            @Override
            public void onVideoSaved(String filePath, String thumbPath) {
                videos.add(filePath);
            }

            @Override
            public void onPhotoTaken(byte[] jpeg) {
                photos.add(jpeg);
            }

            @Override
            public void onPreviewEncoded(byte[] jpeg) {
            }
        });
        // The surface coming up opens the camera and starts the preview, as on the screen.
        cameraView.surfaceCreated(cameraView.getHolder());
    }

    /** The product config a test set stays in the app's config singleton: the next test starts from the shipped one. */
    @After
    public void restoreShippedConfig() {
        // The user leaves the camera screen: it stops its scans, links and timers before the next test.
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
    }

    @Test
    public void photoReachesTheScreenAndThePreviewRunsAgain() {
        cameraView.takePhoto();

        assertEquals(1, photos.size());
        assertTrue(shadowOf(cameraView.getCamera()).isPreviewing());
    }

    @Test
    public void remoteCountdownTicksDownThenTakesThePhoto() {
        PreferenceStore.setCountDownSecRemote(activity, 2);
        CameraControl control = new CameraControl(activity, null, cameraView, null, null);
        final List<String> events = new ArrayList<>();

        control.startCountdown(10, new CameraControl.CountdownListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onTick(int seconds) {
                events.add("tick" + seconds);
            }

            @Override
            public void onEnd() {
                events.add("end");
            }
        });
        assertTrue(control.isCountdownShowing());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals(Arrays.asList("start", "tick2", "tick1", "end"), events);
        assertFalse(control.isCountdownShowing());
        assertEquals(1, photos.size());
    }

    @Test
    public void pauseOrVideoEndsTheRemoteCountdownWithoutAPhoto() {
        PreferenceStore.setCountDownSecRemote(activity, 1);
        CameraControl control = new CameraControl(activity, null, cameraView, null, null);
        final List<String> events = new ArrayList<>();
        CameraControl.CountdownListener shown = new CameraControl.CountdownListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onTick(int seconds) {
            }

            @Override
            public void onEnd() {
                events.add("end");
            }
        };

        // The screen pauses mid-countdown: the countdown display is taken down.
        control.startCountdown(10, shown);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        control.pause();
        assertEquals(Arrays.asList("start", "end"), events);

        // Video is chosen just as the countdown ends: no photo follows.
        control.resume();
        control.startCountdown(10, shown);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        control.prepareVideo();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(photos.isEmpty());
    }

    @Test
    public void faceModeRunsOnTheFaceViewAndReselectingResumesIt() {
        FaceView faceView = new FaceView(activity, null);
        CameraControl control = new CameraControl(activity, null, cameraView, faceView, null);
        final List<Integer> results = new ArrayList<>();
        control.setListener(new CameraControl.ControlListener() {
            @Override
            public void onModeChanged(int oldMode) {
            }

            @Override
            public void onModeResult(int mode, int resultCode) {
                results.add(mode);
                results.add(resultCode);
            }

            @Override
            public void onManualMode() {
            }
        });

        control.startFaceMode(501);
        assertTrue(control.isActive());
        control.startFaceMode(501);
        control.stopTracking();

        assertEquals(Arrays.asList(501, Activity.RESULT_OK, 501, Activity.RESULT_CANCELED), results);
        assertFalse(control.isActive());
    }

    @Test
    public void muteRowStoresTheChoiceAndTellsTheScreen() {
        RelativeLayout parent = new RelativeLayout(activity);
        final List<String> calls = new ArrayList<>();
        List<SettingItem> items = new SettingsItemFactory(cameraView.getCameraParams()).buildItems(activity, parent,
                new SettingsCallback() {
                    @Override
                    public void onMuteChanged() {
                        calls.add("mute");
                    }
                });
        CompoundButton muteSwitch = null;
        for (SettingItem item : items) {
            View row = item.createView(parent);
            TextView title = row.findViewById(android.R.id.text1);
            if (title != null && activity.getString(com.torrodor.ui.R.string.Mute_Sound).contentEquals(title.getText())) {
                muteSwitch = row.findViewById(android.R.id.checkbox);
            }
        }
        boolean before = PreferenceStore.getShutterSound(activity);

        muteSwitch.performClick();

        assertEquals(!before, PreferenceStore.getShutterSound(activity));
        assertEquals(Arrays.asList("mute"), calls);
    }

    @Test
    public void manualExposureReachesTheCameraAndDisablingRestoresIt() {
        Camera camera = cameraView.getCamera();
        Camera.Parameters params = camera.getParameters();
        params.set("min-exposure-compensation", -2);
        params.set("max-exposure-compensation", 2);
        params.set("exposure-compensation-step", "0.5");
        camera.setParameters(params);
        ManualPrefs.setSwitchEnabled(activity, true);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        ManualControl manual = new ManualControl(activity, parent, cameraView);
        manual.refresh();

        parent.findViewById(com.torrodor.ui.R.id.iv_manual_open).performClick();
        parent.findViewById(com.torrodor.ui.R.id.llEv).performClick();
        ViewGroup options = parent.findViewById(com.torrodor.ui.R.id.llSub);
        options.getChildAt(options.getChildCount() - 1).performClick();

        assertEquals(2, camera.getParameters().getExposureCompensation());
        assertEquals(2, ManualPrefs.getExposure(activity, cameraView.getCameraId()));
        assertEquals("+1", ((TextView) parent.findViewById(com.torrodor.ui.R.id.tvEv)).getText().toString());

        parent.findViewById(com.torrodor.ui.R.id.viewDisable).performClick();

        assertEquals(0, camera.getParameters().getExposureCompensation());
        assertFalse(ManualPrefs.isSwitchEnabled(activity));
    }

    @Test
    public void recordingWritesThePreviewFramesToTheVideoFile() throws Exception {
        cameraView.startRecording();
        Camera camera = cameraView.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 3; i++) {
            cameraView.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
            Thread.sleep(50);
        }
        cameraView.stopRecording();

        assertEquals(1, videos.size());
        java.io.File video = new java.io.File(videos.get(0));
        for (int i = 0; i < 40 && video.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(video.length() > size.width * size.height);
    }

    @Test
    public void handShownToTheCameraCountsDownAndTakesThePhoto() throws Exception {
        // As the camera screen wires it: hint text, beep helper and gesture view, then the gesture shot starts.
        activity.setContentView(cameraView);
        com.torrodor.camare.TrackerManager tracker = com.torrodor.camare.TrackerManager.getInstance();
        tracker.init(activity, cameraView, new TextView(activity), new com.torrodor.acoustooptical.FocusController(activity, null, cameraView));
        tracker.setGestureView(new com.torrodor.camare.GestureRecognitionShowView(activity, null));
        tracker.start();
        Camera camera = cameraView.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A skin-coloured frame (NV21: Y plane, then V/U pairs).
        byte[] hand = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(hand, 0, size.width * size.height, (byte) 160);
        for (int at = size.width * size.height; at < hand.length; at += 2) {
            hand[at] = (byte) 150;
            hand[at + 1] = (byte) 110;
        }
        for (int i = 0; i < 80 && photos.isEmpty(); i++) {
            cameraView.onPreviewFrame(hand, camera);
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        tracker.stop();

        assertEquals(1, photos.size());
    }
    /**
     * The dock camera screen (integration.Main) as Connect opens it for the FieBot, on Robolectric's cameras (back and
     * front) with an orientation sensor, after its background scan has linked the stand-in dock.
     */
    private Main openMainWithDock() throws Exception {
        return openWithDock(Main.class, "Fiebot", "FieBot-Dock");
    }

    /** That camera screen, as Connect opens it for that product, once the stand-in dock is linked. */
    private <T extends Activity> T openWithDock(Class<T> screen, String product, String dockName) throws Exception {
        // The dock links and the face alert live in process-wide statics: each test starts as a new process would.
        java.lang.reflect.Field links = BluetoothManager2.class.getDeclaredField("instance");
        links.setAccessible(true);
        links.set(null, null);
        java.lang.reflect.Field alert = com.torrodor.dialog.DialogHelper2.class.getDeclaredField("dialog");
        alert.setAccessible(true);
        alert.set(null, null);
        StartApp.provideHostStorage();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AppConfig.getInstance().applyConfig(app);
        DeviceSettings.setChoiceProduct(app, product);
        ShadowStatFs.registerStats(FileStorage.getCameraDir(), 1000000, 1000000, 1000000);
        // A dock of its own for each test (Robolectric keeps a Bluetooth device per address for the whole class).
        String address = String.format("00:11:22:33:45:%02X", ++docks);
        dock = StandInBleHost.register(address, dockName, false);
        if (screen != Main.class) {
            // The stick screen scans for nothing itself: it opens on the link the connect screen made
            // (AdDeviceConnectActivity's selectDeviceTask).
            com.torrodor.dock.BleClient link = BluetoothManager2.getInstance().getDockClient(activity);
            link.connect(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), "1");
            link.setName(dockName);
        }
        ShadowChoreographer.setPaused(true);
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        mainController = controller;
        T main = controller.get();
        CameraView preview = main.findViewById(com.torrodor.ui.R.id.cameraSurfaceView);
        // The preview surface coming up opens the camera, as on a device.
        preview.surfaceCreated(preview.getHolder());
        for (int i = 0; i < 20 && !BluetoothManager2.getInstance().getDockClient(main).connected; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        assertTrue(BluetoothManager2.getInstance().getDockClient(main).connected);
        return main;
    }

    private StandInBleDevice dock;
    private static int docks;
    private org.robolectric.android.controller.ActivityController<? extends Activity> mainController;

    /** A device's surface gives its owner a canvas to draw on; Robolectric's surface holder gives none. */
    @Implements(SurfaceView.class)
    public static class ShadowSurfaceViewWithCanvas extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The software face detector's report goes to the listener the screen set on its camera view. */
    private static void detectSoftwareFace(CameraView preview, Rect face) throws Exception {
        java.lang.reflect.Field listener = CameraView.class.getDeclaredField("swFaceListener");
        listener.setAccessible(true);
        RectPair pair = new RectPair();
        pair.first.set(face);
        pair.second.set(face);
        ((CameraView.SwFaceListener) listener.get(preview)).onSwFacesDetected(new RectPair[]{pair}, preview.getCamera());
    }

    @Test
    @Config(shadows = ShadowSurfaceViewWithCanvas.class)
    public void softwareFaceModeFollowsTheFaceUntilTheRemoteTurnsOnIr() throws Exception {
        Main main = openMainWithDock();
        // Robolectric's camera has no hardware face detection: the screen offers software tracking and the user takes it.
        ShadowDialog.getLatestDialog().findViewById(com.torrodor.ui.R.id.dialog_positive).performClick();
        assertEquals(View.VISIBLE, main.findViewById(com.torrodor.ui.R.id.sfv_face).getVisibility());
        main.findViewById(com.torrodor.ui.R.id.iv_camera).performClick();
        main.findViewById(com.torrodor.ui.R.id.iv_single).performClick();
        CameraView preview = main.findViewById(com.torrodor.ui.R.id.cameraSurfaceView);

        // A face at the edge of the detector's 640x480 frame, frame after frame: the dock is told to turn towards it.
        for (int i = 0; i < 3 && dock.getMoves().isEmpty(); i++) {
            detectSoftwareFace(preview, new Rect(540, 20, 630, 110));
            ShadowLooper.idleMainLooper();
            // The screen sends the dock at most one command each 60 ms (by the wall clock); a dropped move is sent
            // again once the screen forgets it (500 ms).
            Thread.sleep(100);
            runFor(600);
        }
        List<int[]> moves = dock.getMoves();
        assertFalse(moves.isEmpty());
        assertTrue(moves.get(0)[0] >= 37 && moves.get(0)[0] <= 40 && moves.get(0)[1] + moves.get(0)[2] > 0);

        // The remote's IR key (600): the dock follows the remote, the face no longer moves it.
        java.lang.reflect.Field manager = Main.class.getDeclaredField("bleDevice");
        manager.setAccessible(true);
        java.lang.reflect.Field remote = DockRemoteManager.class.getDeclaredField("remoteCommandCallback");
        remote.setAccessible(true);
        ((DockRemoteManager.CommandListener) remote.get(manager.get(main))).onCommand(60, new byte[]{5, (byte) 0xAF, 87, 0, 0, 0});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(100);
        detectSoftwareFace(preview, new Rect(10, 370, 100, 460));
        ShadowLooper.idleMainLooper();

        assertEquals(moves.size(), dock.getMoves().size());
        assertFalse(main.findViewById(com.torrodor.ui.R.id.iv_single).isSelected());
    }
    /** The host camera as a device's that finds faces itself (Robolectric's reports none): it hands them to the listener the app set. */
    @Implements(Camera.class)
    public static class ShadowCameraWithFaceDetection extends StartApp.HostCamera {
        public static Camera.FaceDetectionListener faceListener;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("max-num-detected-faces-hw", "3");
            return parameters;
        }

        @Implementation
        protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
            faceListener = listener;
        }
    }

    /** The camera finds one face (in its -1000..1000 space), then the display draws the screen's next frame. */
    private static void detectHardwareFace(Activity main, Rect rect) throws InterruptedException {
        Camera.Face face = new Camera.Face();
        face.rect = rect;
        face.score = 100;
        CameraView preview = main.findViewById(com.torrodor.ui.R.id.cameraSurfaceView);
        ShadowCameraWithFaceDetection.faceListener.onFaceDetection(new Camera.Face[]{face}, preview.getCamera());
        View screen = main.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
        // The screen sends the dock at most one command each 60 ms (by the wall clock).
        Thread.sleep(100);
    }

    /** Lets the main looper run for that many milliseconds, a tenth of a second at a time. */
    private static void runFor(int millis) {
        for (int i = 0; i < millis / 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    @Config(shadows = ShadowCameraWithFaceDetection.class)
    public void hardwareSingleFaceModeTurnsTheDockToTheFace() throws Exception {
        Main main = openMainWithDock();
        main.findViewById(com.torrodor.ui.R.id.iv_camera).performClick();
        main.findViewById(com.torrodor.ui.R.id.iv_single).performClick();

        // A face near the right edge, frame after frame: the dock is told to turn towards it.
        for (int i = 0; i < 3 && dock.getMoves().isEmpty(); i++) {
            detectHardwareFace(main, new Rect(700, -100, 900, 100));
            // A move the 60 ms limit dropped is sent again once the screen forgets it (500 ms).
            runFor(600);
        }
        assertFalse(dock.getMoves().isEmpty());
        assertTrue(dock.getMoves().get(0)[1] > 0);
    }

    @Test
    @Config(shadows = ShadowCameraWithFaceDetection.class)
    public void hardwareSingleFaceModeFollowsAFaceBackWhenTheCommandLimitDroppedTheMove() throws Exception {
        Main main = openMainWithDock();
        main.findViewById(com.torrodor.ui.R.id.iv_camera).performClick();
        main.findViewById(com.torrodor.ui.R.id.iv_single).performClick();
        for (int i = 0; i < 3 && dock.getMoves().isEmpty(); i++) {
            detectHardwareFace(main, new Rect(700, -100, 900, 100));
            runFor(600);
        }
        int right = dock.getMoves().get(0)[0];

        // The face jumps to the left edge and, the very next frame, back right: that move falls within the 60 ms
        // command limit and is dropped. The next frame with the face still at the right sends it.
        Camera.Face face = new Camera.Face();
        face.score = 100;
        Camera camera = ((CameraView) main.findViewById(com.torrodor.ui.R.id.cameraSurfaceView)).getCamera();
        View faceView = main.findViewById(com.torrodor.ui.R.id.faceview);
        Canvas canvas = new Canvas(Bitmap.createBitmap(faceView.getWidth(), faceView.getHeight(), Bitmap.Config.ARGB_8888));
        for (Rect at : new Rect[]{new Rect(-900, -100, -700, 100), new Rect(700, -100, 900, 100)}) {
            face.rect = at;
            ShadowCameraWithFaceDetection.faceListener.onFaceDetection(new Camera.Face[]{face}, camera);
            faceView.draw(canvas);
        }
        Thread.sleep(100);
        detectHardwareFace(main, new Rect(700, -100, 900, 100));

        List<int[]> moves = dock.getMoves();
        assertTrue(moves.size() >= 2);
        assertEquals(right, moves.get(moves.size() - 1)[0]);
    }

    @Test
    @Config(shadows = ShadowCameraWithFaceDetection.class)
    public void stickSingleFaceModeMovesTheStickToAFaceOffCentre() throws Exception {
        com.torrodor.stick.Main main = openWithDock(com.torrodor.stick.Main.class, "Selfie-Stick", "Selfie-Stick");
        main.findViewById(com.torrodor.ui.R.id.iv_face_tracking).performClick();
        main.findViewById(com.torrodor.ui.R.id.iv_single).performClick();
        // The mode stack takes single-face mode (501) and hands it to the face view 700 ms later.
        runFor(1000);
        assertTrue(main.findViewById(com.torrodor.ui.R.id.iv_single).isSelected());
        assertTrue(dock.getMoves().isEmpty());

        // A face low at the side, frame after frame: the stick (it only moves up and down) is told to move.
        for (int i = 0; i < 3 && dock.getMoves().isEmpty(); i++) {
            detectHardwareFace(main, new Rect(500, 500, 800, 800));
            runFor(600);
        }
        assertFalse(dock.getMoves().isEmpty());
        assertEquals(0, dock.getMoves().get(0)[1]);
        assertTrue(dock.getMoves().get(0)[2] > 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void ratioPickerFramesThePreviewToTheChosenRatio() throws Exception {
        Main main = openMainWithDock();
        main.findViewById(com.torrodor.ui.R.id.iv_photoRatio).performClick();
        assertEquals(View.VISIBLE, main.findViewById(com.torrodor.ui.R.id.ratio_main).getVisibility());

        main.findViewById(com.torrodor.ui.R.id.tvRatio1).performClick();
        runFor(500);

        // The bars beside the preview leave a square of the screen's height.
        android.util.DisplayMetrics screen = main.getResources().getDisplayMetrics();
        int left = main.findViewById(com.torrodor.ui.R.id.ratio_leftbar).getWidth();
        int right = main.findViewById(com.torrodor.ui.R.id.ratio_rightbar).getWidth();
        assertTrue(left > 0);
        assertEquals(screen.heightPixels, screen.widthPixels - left - right, 1);
        assertTrue(main.findViewById(com.torrodor.ui.R.id.tvRatio1).isSelected());
    }

    @Test
    @Config(shadows = ShadowCameraWithFaceDetection.class)
    public void faceTargetEditorMovesWhereTheDockHoldsTheFace() throws Exception {
        Main main = openMainWithDock();
        main.findViewById(com.torrodor.ui.R.id.iv_setting).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        Setting setting = Robolectric.buildActivity(Setting.class, forResult.intent).setup().get();
        setting.findViewById(com.torrodor.ui.R.id.llFaceTrackingCustom).performClick();
        shadowOf(main).receiveResult(forResult.intent, shadowOf(setting).getResultCode(), null);
        View editor = main.findViewById(com.torrodor.ui.R.id.faceTrackingCustomLay);
        assertEquals(View.VISIBLE, editor.getVisibility());

        // The target square, nudged right four times, is kept with OK.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 4; i++) {
            editor.findViewById(com.torrodor.ui.R.id.right).performClick();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        editor.findViewById(com.torrodor.ui.R.id.ok).performClick();
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals(0.2f, PreferenceStore.getMidpointHX(main), 0.02f);

        // A face where the target used to be is now beside it: the dock turns.
        main.findViewById(com.torrodor.ui.R.id.iv_camera).performClick();
        main.findViewById(com.torrodor.ui.R.id.iv_single).performClick();
        for (int i = 0; i < 3 && dock.getMoves().isEmpty(); i++) {
            detectHardwareFace(main, new Rect(-570, -100, -370, 100));
            runFor(600);
        }
        assertFalse(dock.getMoves().isEmpty());
    }

    /** A hands-free headset paired. */
    private static void pairHandsfreeHeadset() {
        android.bluetooth.BluetoothDevice headset = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:AA");
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeInt(android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        parcel.setDataPosition(0);
        shadowOf(headset).setBluetoothClass(android.bluetooth.BluetoothClass.CREATOR.createFromParcel(parcel));
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(Arrays.asList(headset)));
    }

    @Test
    public void bluetoothHeadsetConnectingRoutesTheMicOverScoAndTheSwitchTurnsItOff() throws Exception {
        pairHandsfreeHeadset();
        Main main = openMainWithDock();
        android.media.AudioManager audio = (android.media.AudioManager) main.getSystemService(Context.AUDIO_SERVICE);

        // The headset connects while the camera screen is up: its mic is taken over SCO.
        main.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothProfile.EXTRA_STATE, android.bluetooth.BluetoothProfile.STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isBluetoothScoOn());

        // The Setting screen's headset switch turns it off, and on again.
        main.findViewById(com.torrodor.ui.R.id.iv_setting).performClick();
        Setting setting = Robolectric.buildActivity(Setting.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        setting.findViewById(com.torrodor.ui.R.id.ivBtHeadset).performClick();
        assertFalse(PreferenceStore.isBluetoothHeadset(main));
        assertFalse(audio.isBluetoothScoOn());
        setting.findViewById(com.torrodor.ui.R.id.ivBtHeadset).performClick();
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void headsetReconnectingKeepsOneScoWatcherAndTheSwitchStillTurnsItOff() throws Exception {
        pairHandsfreeHeadset();
        Main main = openMainWithDock();
        android.media.AudioManager audio = (android.media.AudioManager) main.getSystemService(Context.AUDIO_SERVICE);

        // The headset connects twice: one receiver waits for the SCO link.
        for (int i = 0; i < 2; i++) {
            main.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(android.bluetooth.BluetoothProfile.EXTRA_STATE, android.bluetooth.BluetoothProfile.STATE_CONNECTED));
            ShadowLooper.idleMainLooper();
        }
        int watchers = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof com.torrodor.receiver.BlueScoOpenReceiver) watchers++;
        }
        assertEquals(1, watchers);

        // The link comes up (that receiver leaves), then the Setting screen's switch turns SCO off.
        main.sendBroadcast(new android.content.Intent(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        main.findViewById(com.torrodor.ui.R.id.iv_setting).performClick();
        Setting setting = Robolectric.buildActivity(Setting.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        setting.findViewById(com.torrodor.ui.R.id.ivBtHeadset).performClick();
        assertFalse(audio.isBluetoothScoOn());
    }

    /** A camera frame (NV21) of a dark scene with a bright square of that side at x, y (frame pixels). */
    private static byte[] frameWithSquare(Camera.Size size, int x, int y, int side) {
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 16);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        for (int row = y; row < y + side; row++) {
            Arrays.fill(frame, row * size.width + x, row * size.width + x + side, (byte) 235);
        }
        return frame;
    }

    @Test
    public void objectTrackingTurnsTheDockAfterTheBoxedObject() throws Exception {
        Main main = openMainWithDock();
        main.findViewById(com.torrodor.ui.R.id.iv_camera).performClick();
        main.findViewById(com.torrodor.ui.R.id.iv_obj_track).performClick();
        runFor(200);
        View track = main.findViewById(com.torrodor.ui.R.id.objectview);
        CameraView preview = main.findViewById(com.torrodor.ui.R.id.cameraSurfaceView);
        Camera camera = preview.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();

        // The user boxes a square near the left of the scene, where the front camera's mirrored preview shows it.
        int side = size.width / 8;
        float scaleX = preview.getWidth() / (float) size.width;
        float scaleY = preview.getHeight() / (float) size.height;
        float left = (size.width - side * 2.25f) * scaleX;
        float top = (size.height / 2f - side * 0.75f) * scaleY;
        long now = android.os.SystemClock.uptimeMillis();
        track.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, left, top, 0));
        track.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, left + side * 1.5f * scaleX, top + side * 1.5f * scaleY, 0));
        track.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, left + side * 1.5f * scaleX, top + side * 1.5f * scaleY, 0));

        // The square drifts further left; the tracker keeps the box on it and the dock is told to turn.
        for (int i = 0; i < 20 && dock.getMoves().isEmpty(); i++) {
            shadowOf(camera).invokePreviewCallback(frameWithSquare(size, side + side * Math.min(i, 4) / 10, size.height / 2 - side / 2, side));
            Thread.sleep(100);
            View screen = main.getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            ShadowLooper.idleMainLooper();
        }

        assertFalse(dock.getMoves().isEmpty());
        int code = dock.getMoves().get(0)[0];
        assertTrue(code >= 37 && code <= 40);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void customTrackViewFramesTheTrackRectangleItIsGiven() {
        android.graphics.RectF target = new android.graphics.RectF(100, 100, 300, 300);
        // The track rectangle comes through the view's own setter, as its base class gives it.
        View track = new com.torrodor.camare.ObjectTrackView2(activity, Robolectric.buildAttributeSet().build()) {
            {
                setTrackRectf(target);
                assertEquals(target, getTrackRectf());
            }
        };
        track.layout(0, 0, 400, 500);
        Bitmap drawn = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
        track.draw(new Canvas(drawn));
        int shown = 0;
        for (int y = 100; y < 300; y++) {
            for (int x = 100; x < 300; x++) {
                shown += android.graphics.Color.alpha(drawn.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        assertTrue(shown > 0);
    }
}
