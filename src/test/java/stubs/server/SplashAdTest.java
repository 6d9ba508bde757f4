package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.wonderfie.api2.AppConfig;
import com.galnovio.wonderfie.gui.GiftActivity;
import com.galnovio.wonderfiehome.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start-up ad the stand-in server holds (its ad/ image and ad/link.txt), as a new process meets it: the app fetches
 * its config once a process, so this job has a test JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    private static File files;

    @BeforeClass
    public static void startServer() throws Exception {
        files = Files.createTempDirectory("ad-files").toFile();
        StartApp.startGateway(files);
    }

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    @Test
    public void tapOnTheSplashAdOpensItsPage() throws Exception {
        new File(files, "ad").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(files, "ad/spring.png"))) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(files, "ad/link.txt").toPath(), "http://127.0.0.1:8087/spring.html\n".getBytes(StandardCharsets.UTF_8));
        // The first start fetches the config and keeps the ad's image.
        Activity first = StartApp.launch();
        StartApp.answerPermissionRequest(first, true);
        for (int i = 0; i < 400 && !AppConfig.getInstance().hasLoadingImage(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(AppConfig.getInstance().hasLoadingImage());
        StartApp.runFor(first, 3000);
        while (StartApp.nextStartedActivity() != null) {
            // the first start's home
        }

        // The next start shows the ad; a tap opens its page over the home.
        Activity next = StartApp.launch();
        StartApp.answerPermissionRequest(next, true);
        next.findViewById(R.id.iv_ad).performClick();

        Intent opened;
        do {
            opened = StartApp.nextStartedActivity();
        } while (opened != null && !GiftActivity.class.getName().equals(opened.getComponent().getClassName()));
        assertEquals("http://127.0.0.1:8087/spring.html", opened.getStringExtra("url"));
    }
}
