package com.galnovio.fiedora_cn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galnovio.wonderfie.api2.AppConfig;
import com.galnovio.wonderfie.gui.HomeTabActivity;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GatewayServer;

/**
 * Starts as the host runs them (StartApp) when the start-up ad can't be had: a first start online whose ad the
 * server refuses, then a start with the server down. Its own class: the app keeps its fetched config for the
 * process, so the first start must be this process's first.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    @Test
    public void startsWithTheAdRefusedThenOfflineKeepTheAppRunning() throws IOException {
        File files = Files.createTempDirectory("offline-files").toFile();
        // The owner's start-up ad is listed but still empty: the server refuses its range.
        File ad = new File(files, "ad/start.png");
        ad.getParentFile().mkdirs();
        Files.write(ad.toPath(), new byte[0]);
        useServer(GatewayServer.start(0, files));
        File cached = new File(FileStorage.getAdDir() + ad.getName());

        assertTrue(startToTheHome() instanceof HomeTabActivity);
        assertTrue(AppConfig.getInstance().getConfig().has("Loading"));
        assertFalse(new File(cached.getPath() + ".det").exists());

        GatewayServer.stop();
        assertTrue(startToTheHome() instanceof HomeTabActivity);
        assertFalse(cached.exists());
        assertFalse(new File(cached.getPath() + ".det").exists());
    }

    /** The launcher's tap, storage allowed, and the screen the splash opens next. */
    private static Activity startToTheHome() {
        Activity splash = StartApp.launch();
        StartApp.answerPermissionRequest(splash, true);
        StartApp.runFor(splash, 3000);
        return StartApp.follow(splash);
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
