package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.util.ConfigManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.GatewayServer;

/**
 * The home's own version check as the launcher reaches it (StartApp, which reports the app's running task as a
 * phone does). Its own class: the app checks the version once a process.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeVersionCheckTest {

    private static GatewayServer server;
    private static File files;

    @BeforeClass
    public static void startServer() throws Exception {
        files = Files.createTempDirectory("version-files").toFile();
        server = GatewayServer.start(0, files);
    }

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    @Test
    public void homeOffersTheNewerVersion() throws Exception {
        useServer(server);
        String newer = String.valueOf(WFApp.getInstance().getVersionCode() + 1);
        // The server holds a newer version.
        Files.write(new File(files, "version.properties").toPath(), ("version=" + newer).getBytes(StandardCharsets.UTF_8));
        // The user skipped the dock guide on an earlier start, so the home stays on top.
        Robolectric.buildActivity(DockAddGuideActivity.class).setup().get()
                .findViewById(com.galnovio.wonderfiehome.R.id.btn_skip).performClick();

        Activity splash = StartApp.launch();
        StartApp.answerPermissionRequest(splash, true);
        StartApp.runFor(splash, 3000);
        Activity home = StartApp.follow(splash);
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof ButtonDialog); i++) {
            StartApp.runFor(home, 100);
        }

        assertTrue(home instanceof HomeTabActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ButtonDialog);
        String title = ((TextView) dialog.findViewById(com.galnovio.wonderfiebasic.R.id.tv_title)).getText().toString();
        assertTrue(title, title.endsWith(newer));
    }

    /** Points the app's server settings at this class's stand-in server (other test JVMs may hold port 8087). */
    private static void useServer(GatewayServer server) {
        for (String section : new String[] {"Domain", "DomainCN"}) {
            Properties domain = ConfigManager.getInstance().getSection(section);
            for (String key : domain.stringPropertyNames()) {
                domain.setProperty(key, domain.getProperty(key).replace(":8087", ":" + server.getPort()));
            }
        }
    }
}
