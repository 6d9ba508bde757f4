package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiehome.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import stubs.server.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen shows each stored switch under its own row and opens About, Invite friends and Feedback; the
 * feedback text reaches the stand-in server (mem/feedback).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void newsAlertAndSoundSwitchesShowTheirOwnSettings() {
        Settings.setSystemBeep(true);
        Settings.setNewsAlert(false);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(((CompoundButton) activity.findViewById(R.id.sb_system)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.sb_notifyalert)).isChecked());
    }

    private static <T extends android.app.Activity> T open(SettingActivity settings, int row, Class<T> type) {
        settings.findViewById(row).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void aboutShowsTheVersionAndInviteSharesTheWebsite() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        AboutActivity about = open(settings, R.id.ll_about, AboutActivity.class);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        String shown = ((TextView) about.findViewById(R.id.tv_version)).getText().toString();
        assertFalse(shown.isEmpty());
        assertEquals(version, shown);

        InviteFriendsActivity invite = open(settings, R.id.ll_share, InviteFriendsActivity.class);
        String website = ConfigManager.getInstance().getConfig("Domain", "website");
        assertTrue(((TextView) invite.findViewById(R.id.tv_web)).getText().toString().contains(website));
        shadowOf(invite).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(website, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackTextReachesTheServer() throws Exception {
        // Other test JVMs may hold port 8087: the server settings point at a port of this test's own.
        GatewayServer server = GatewayServer.start(0, Files.createTempDirectory("feedback").toFile());
        for (String section : new String[] {"Domain", "DomainCN"}) {
            Properties domain = ConfigManager.getInstance().getSection(section);
            for (String key : domain.stringPropertyNames()) {
                domain.setProperty(key, domain.getProperty(key).replace(":8087", ":" + server.getPort()));
            }
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            assertFalse(MemberApi.register("fay@example.com", "Fay", "secret").isFailed());
            MemberManager.getInstance().login();
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            FeedBackActivity feedback = open(settings, R.id.ll_feedback, FeedBackActivity.class);
            ((EditText) feedback.findViewById(R.id.et_content)).setText("The dock turns too slowly");

            System.setOut(new PrintStream(printed, true, "UTF-8"));
            shadowOf(feedback).clickMenuItem(R.id.action_send);
            // The upload runs on a background task; the screen closes when it is sent.
            for (int i = 0; i < 250 && !feedback.isFinishing(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertTrue(feedback.isFinishing());
        } finally {
            System.setOut(out);
            GatewayServer.stop();
            MemberManager.getInstance().logout();
        }
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("[feedback] from fay@example.com: The dock turns too slowly"));
    }
}
