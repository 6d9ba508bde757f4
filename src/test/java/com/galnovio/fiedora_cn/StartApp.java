package com.galnovio.fiedora_cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.GatewayServer;

/**
 * The start command: plays the host's part (Android, here Robolectric) and nothing more. With the gateway stand-in
 * server up, it resolves the launcher activity from the manifest's MAIN/LAUNCHER intent, starts it in the
 * Application Robolectric created from the manifest (WFApp), grants the permissions the app asks for as a user
 * would, lets time run, follows each activity the app starts, and saves a PNG of each screen it reaches under
 * <buildDir>/screens (target/screens by default).
 * Run: mvn -B test -Dtest=StartApp -Dstart=true -Dsurefire.failIfNoSpecifiedTests=false
 * The normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StartApp.HostCamera.class, StartApp.HostYuvImage.class})
public class StartApp {
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;
    /** The TextureViews the renderer has given a surface. */
    private static final Set<TextureView> SURFACED = Collections.newSetFromMap(new WeakHashMap<>());
    /** The permission requests the user has answered. */
    private static final Set<ShadowActivity.PermissionsRequest> ANSWERED = Collections.newSetFromMap(new WeakHashMap<>());

    @BeforeClass
    public static void startServer() throws IOException {
        Assume.assumeTrue(Boolean.getBoolean("start"));
        GatewayServer.start(8087, new File(buildDir(), "server-files"));
    }

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    /** Starts the gateway stand-in on the port config.ini names, waiting while another test JVM here holds that port. */
    public static GatewayServer startGateway(File files) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return GatewayServer.start(8087, files);
            } catch (java.net.BindException e) {
                if (i == 600) throw e;
                Thread.sleep(500);
            }
        }
    }

    @Test
    public void start() throws IOException {
        File screens = new File(buildDir(), "screens");
        screens.mkdirs();
        Activity activity = launch();
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            runFor(activity, 500);
            String name = String.format("%02d-%s.png", screen, activity.getClass().getSimpleName());
            savePicture(activity, new File(screens, name));
            System.out.println("start: screen " + name);
            answerPermissionRequest(activity, true);
            runFor(activity, 3000);
            activity = follow(activity);
        }
    }

    private static File buildDir() {
        return new File(System.getProperty("buildDir", "target"));
    }

    /** The launcher's tap: the activity the manifest's MAIN/LAUNCHER filter names, found through the PackageManager. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // As Android's runtime does, an uncaught exception is logged before the app's own handler ends the process.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            if (appHandler != null) {
                appHandler.uncaughtException(thread, e);
            }
        });
        provideHostStorage();
        provideHostRunningTask();
        // The host's media decoder: the intro clip plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PackageManager pm = app.getPackageManager();
        return start(pm.getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The host's shared storage, mounted as a phone's is, and its media store with the thumbnail tables a device has. */
    public static void provideHostStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's media store has no thumbnail tables; a device's has them (empty until made).
        ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI);
        MediaStoreWithThumbnails store = new MediaStoreWithThumbnails(media);
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        store.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
    }

    /** The host's activity manager: as a phone's, its running tasks give the app's own task, topped by its newest activity. */
    public static void provideHostRunningTask() {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                onActivityResumed(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.topActivity = activity.getComponentName();
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * The host's camera, as a phone's: its parameters report a zoom range and the view angles, and a picture it takes is
     * a real JPEG at the picture size of the scene its preview last showed (grey before any frame). Tests and the start
     * command take it with {@code @Config(shadows = {StartApp.HostCamera.class, StartApp.HostYuvImage.class})}.
     */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        private static final int MAX_ZOOM = 30;
        @RealObject
        private Camera camera;
        private byte[] scene;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (parameters.get("max-zoom") == null) {
                StringBuilder ratios = new StringBuilder("100");
                for (int zoom = 1; zoom <= MAX_ZOOM; zoom++) {
                    ratios.append(',').append(100 + zoom * 10);
                }
                parameters.set("zoom-supported", "true");
                parameters.set("max-zoom", MAX_ZOOM);
                parameters.set("zoom-ratios", ratios.toString());
                parameters.set("zoom", 0);
                parameters.set("horizontal-view-angle", "60");
                parameters.set("vertical-view-angle", "45");
            }
            return parameters;
        }

        /** The preview shows a frame of the scene (NV21 at the preview size). */
        @Override
        public void invokePreviewCallback(byte[] frame) {
            scene = frame;
            super.invokePreviewCallback(frame);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Camera.Size preview = getParameters().getPreviewSize();
            Camera.Size picture = getParameters().getPictureSize();
            byte[] frame = scene;
            if (frame == null || frame.length != preview.width * preview.height * 3 / 2) {
                frame = new byte[preview.width * preview.height * 3 / 2];
                Arrays.fill(frame, (byte) 128);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            nv21ToBitmap(frame, preview.width, preview.height, new Rect(0, 0, preview.width, preview.height), picture.width, picture.height)
                    .compress(Bitmap.CompressFormat.JPEG, 95, out);
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(out.toByteArray(), camera);
            }
        }
    }

    /** The host's NV21 to JPEG encoder behind YuvImage, as a phone has (Robolectric's writes nothing). */
    @Implements(YuvImage.class)
    public static class HostYuvImage {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect area, int quality, OutputStream stream) {
            return image.getYuvFormat() == ImageFormat.NV21
                    && nv21ToBitmap(image.getYuvData(), image.getWidth(), image.getHeight(), area, area.width(), area.height())
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /** An area of an NV21 frame as pixels (BT.601, as a camera's encoder reads it), scaled to the given size. */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height, Rect area, int outWidth, int outHeight) {
        int[] pixels = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            int row = area.top + y * area.height() / outHeight;
            for (int x = 0; x < outWidth; x++) {
                int column = area.left + x * area.width() / outWidth;
                int luma = nv21[row * width + column] & 0xff;
                int chroma = width * height + row / 2 * width + column / 2 * 2;
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                pixels[y * outWidth + x] = Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            provideSurfaces(activity.getWindow().getDecorView());
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app started after {@code from} (the host brings it to the front), or null. */
    public static Activity follow(Activity from) {
        Intent next = nextStartedActivity();
        return next == null ? null : start(next);
    }

    /** The next intent the app started, less the host's own permission dialogs (answerPermissionRequest). */
    public static Intent nextStartedActivity() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** The user answers the app's last permission request: allow (the permissions are granted) or deny. */
    public static void answerPermissionRequest(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !ANSWERED.add(request)) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets the app's main looper run for that many milliseconds, and its worker threads with it. */
    public static void runFor(Activity activity, int millis) {
        for (int i = 0; i < millis / 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            provideSurfaces(activity.getWindow().getDecorView());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The renderer's part: each TextureView not yet given one gets its surface. */
    private static void provideSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (texture.getSurfaceTextureListener() != null && SURFACED.add(texture)) {
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), WIDTH, HEIGHT);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                provideSurfaces(group.getChildAt(i));
            }
        }
    }

    /** Robolectric's media store, plus the (empty) image and video thumbnail tables a device's media store has and its deletes by selection. */
    private static class MediaStoreWithThumbnails extends ContentProvider {
        private final ContentProvider media;

        MediaStoreWithThumbnails(ContentProvider media) {
            this.media = media;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.getPathSegments().contains("thumbnails")) {
                return new MatrixCursor(projection);
            }
            return media.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return media.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            if (android.text.TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
                return media.delete(uri, selection, selectionArgs);
            }
            // A device deletes the matching rows of a whole table; Robolectric's store deletes only by id.
            int count = 0;
            try (Cursor rows = media.query(uri, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null)) {
                while (rows.moveToNext()) {
                    count += media.delete(android.content.ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
                }
            }
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return media.update(uri, values, selection, selectionArgs);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return media.openFile(uri, mode);
        }
    }

    /** A finger's tap on the middle of what the screen shows of the view (shown, with a size), handed on by its window as the screen's touches are. */
    public static void tap(View view) {
        ShadowLooper.idleMainLooper();
        org.junit.Assert.assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        Rect shown = new Rect();
        org.junit.Assert.assertTrue(view.getGlobalVisibleRect(shown));
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** What a view on the screen draws. */
    public static Bitmap drawn(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn;
    }

    /** How many pixels of the picture are near that colour. */
    public static int pixelsNear(Bitmap picture, int colour) {
        int count = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int pixel = picture.getPixel(x, y);
                if (Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                        + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 60) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The screen as the display shows it: the decor view laid out at a phone's size, drawn into a PNG. */
    private static void savePicture(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
