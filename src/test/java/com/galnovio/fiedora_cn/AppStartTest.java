/*
 * Drives the app's start from the launcher as the host would, through StartApp, against a gateway
 * server started once for the class on port 8087. One test allows storage and follows the splash
 * to the home tabs. The other denies storage and checks that the splash stays up with its storage
 * dialog. Each test relies on StartApp.launch setting up the host's storage and running task
 * before the launcher activity is built.
 */
package com.galnovio.fiedora_cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.HomeTabActivity;
import com.galnovio.wonderfie.gui.MainActivity;
import com.galnovio.wonderfiehome.R;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.GatewayServer;

/**
 * The app's start as its host runs it (StartApp): the launcher activity through WFApp to the home tabs, and the
 * splash holding when storage is denied.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startServer() throws IOException {
        // 8087 is the gateway port the app's config names. The temporary directory is the set of
        // files the server serves, empty here.
        GatewayServer.start(8087, Files.createTempDirectory("start-files").toFile());
    }

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    @Test
    public void launcherReachesTheHomeTabs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WFApp);
        Activity splash = StartApp.launch();
        assertTrue(splash instanceof MainActivity);

        // The order matters: the permission is answered, the splash is given three seconds to move
        // on, and only then is the started activity taken and built.
        StartApp.answerPermissionRequest(splash, true);
        StartApp.runFor(splash, 3000);
        Activity home = StartApp.follow(splash);

        assertTrue(home instanceof HomeTabActivity);
        // The home activity gets its own half second so its tabs and pager adapter are set up
        // before they are read.
        StartApp.runFor(home, 500);
        assertEquals(View.VISIBLE, home.findViewById(R.id.id_tab_devices).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.id_tab_mine).getVisibility());
        // The pager holds one page for each of the two tabs.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.id_viewpager)).getAdapter().getCount());
    }

    @Test
    public void deniedStorageKeepsTheSplash() {
        Activity splash = StartApp.launch();

        // Denying fills every requested permission with PERMISSION_DENIED and grants nothing to
        // the application.
        StartApp.answerPermissionRequest(splash, false);
        StartApp.runFor(splash, 3000);

        // nextStartedActivity skips the host's permission-request intents, so null here means the
        // app itself opened no further screen.
        assertNull(StartApp.nextStartedActivity());
        assertFalse(splash.isFinishing());
        assertEquals(splash.getString(R.string.wf_perm_storage_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
