package com.torrodor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrodor.lib.PreferenceStore;
import com.torrodor.settings.ManualControl;
import com.torrodor.settings.ManualPrefs;
import com.torrodor.settings.SettingItem;
import com.torrodor.settings.SettingsCallback;
import com.torrodor.settings.SettingsItemFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera screens' jobs on Robolectric's camera: the photo of the capture button (CameraView),
 * the remote countdown and face modes (CameraControl) and a settings popup row (SettingsItemFactory).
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
        tracker.start3();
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
}
