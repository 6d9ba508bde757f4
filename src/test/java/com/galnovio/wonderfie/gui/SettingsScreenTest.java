/*
 * Checks the settings screen: each switch reflects its own stored setting, the rows open their
 * screens, and feedback reaches a GatewayServer. The open helper clicks a row, checks which
 * activity that click starts and builds it from the same intent, so the intent's extras arrive.
 * Both feedback tests start the server on a free port, rewrite the port in the Domain and DomainCN
 * config sections, then register and log in a member before sending. The text is checked through
 * what the server prints to System.out. The picture is checked by comparing its bytes with the
 * file the server stored under its root.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiehome.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import stubs.server.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen shows each stored switch under its own row and opens About, Invite friends and Feedback; the
 * feedback text, and a picture picked from the gallery, reach the stand-in server (mem/feedback).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void newsAlertAndSoundSwitchesShowTheirOwnSettings() {
        // The two switches are set to opposite values, so a row showing the other row's setting
        // fails at least one assertion.
        Settings.setSystemBeep(true);
        Settings.setNewsAlert(false);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Runs work posted during creation before the switches are read.
        ShadowLooper.idleMainLooper();

        assertTrue(((CompoundButton) activity.findViewById(R.id.sb_system)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.sb_notifyalert)).isChecked());
    }

    /**
     * getNextStartedActivity consumes the intent, and a click that starts nothing ends in a
     * NullPointerException on the next line.
     */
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
        // The expected version comes from the package manager, the same source an About screen
        // would read.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        String shown = ((TextView) about.findViewById(R.id.tv_version)).getText().toString();
        // The emptiness check keeps the equality below from passing when both values are empty.
        assertFalse(shown.isEmpty());
        assertEquals(version, shown);

        InviteFriendsActivity invite = open(settings, R.id.ll_share, InviteFriendsActivity.class);
        // The website is read from the Domain config section; the invite text must contain it and
        // the share text must equal it.
        String website = ConfigManager.getInstance().getConfig("Domain", "website");
        assertTrue(((TextView) invite.findViewById(R.id.tv_web)).getText().toString().contains(website));
        shadowOf(invite).clickMenuItem(R.id.action_share);
        // The share menu must start an ACTION_SEND intent with the website as its whole text.
        Intent share = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(website, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Other test JVMs may hold port 8087: the server settings point at a port of this test's own. */
    private static void startServer(File root) throws Exception {
        // Port 0 lets the server take any free port, and getPort reports the one it took.
        GatewayServer server = GatewayServer.start(0, root);
        for (String section : new String[] {"Domain", "DomainCN"}) {
            Properties domain = ConfigManager.getInstance().getSection(section);
            // Rewrites every value in both sections; values without ":8087" are left as they are.
            for (String key : domain.stringPropertyNames()) {
                domain.setProperty(key, domain.getProperty(key).replace(":8087", ":" + server.getPort()));
            }
        }
    }

    /** Sends the feedback; the upload runs on a background task and the screen closes when it is sent. */
    private static void sendAndWaitUntilClosed(FeedBackActivity feedback) throws InterruptedException {
        // Waits at most 250 rounds of idling the main looper plus a 20 ms sleep, which is about 5
        // s of real time for the upload.
        shadowOf(feedback).clickMenuItem(R.id.action_send);
        for (int i = 0; i < 250 && !feedback.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackTextReachesTheServer() throws Exception {
        startServer(Files.createTempDirectory("feedback").toFile());
        // Keeps the real System.out so the finally block can restore it.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Registering creates the account and login makes MemberManager hold it, so the
            // feedback is sent as this member.
            assertFalse(MemberApi.register("fay@example.com", "Fay", "secret").isFailed());
            MemberManager.getInstance().login();
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            FeedBackActivity feedback = open(settings, R.id.ll_feedback, FeedBackActivity.class);
            ((EditText) feedback.findViewById(R.id.et_content)).setText("The dock turns too slowly");

            // Output is redirected just before sending, so the capture holds only what the send
            // makes the server print; the stream flushes on each println.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            sendAndWaitUntilClosed(feedback);
        } finally {
            // Restores output, stops the server and logs out even when a step fails, so later
            // tests start from a normal state.
            System.setOut(out);
            GatewayServer.stop();
            MemberManager.getInstance().logout();
        }
        // The server prints "[feedback] from <account>: <text>"; the captured output doubles as
        // the failure message.
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("[feedback] from fay@example.com: The dock turns too slowly"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedbackPicturePickedFromTheGalleryShowsAndReachesTheServer() throws Exception {
        File root = Files.createTempDirectory("feedback-pic").toFile();
        startServer(root);
        // A gallery picture as the device's media store holds it: its row, and its file where the row says.
        StartApp.provideHostStorage();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "dock.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserts only a name and a MIME type; the store fills in the DATA path that is read back
        // below.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File picture;
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            // Assumes the inserted row comes back as the query's first row.
            row.moveToFirst();
            picture = new File(row.getString(0));
        }
        // The folder named in DATA may not exist yet, so it is created before the file is written.
        picture.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picture)) {
            // Writes a 64x48 solid blue image, so any pixel of it shown on screen reads as blue.
            Bitmap drawn = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            drawn.eraseColor(Color.BLUE);
            drawn.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try {
            assertFalse(MemberApi.register("gus@example.com", "Gus", "secret").isFailed());
            MemberManager.getInstance().login();
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            FeedBackActivity feedback = open(settings, R.id.ll_feedback, FeedBackActivity.class);
            ImageView preview = feedback.findViewById(R.id.iv_pic);
            // Tapping the picture slot asks for a picture with ACTION_PICK, which a gallery would
            // answer.
            StartApp.tap(preview);
            ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // The reply carries the picked row's content URI as its data, the way a gallery
            // answers a pick.
            shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

            Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            assertNotNull(shown);
            // A blue centre pixel shows that the picked picture, not a placeholder, fills the
            // slot.
            assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

            sendAndWaitUntilClosed(feedback);
        } finally {
            GatewayServer.stop();
            MemberManager.getInstance().logout();
        }
        // Expects the server to store each feedback as one folder under root/feedback. Exactly one
        // such folder must exist, and its first file must match the picked picture byte for byte.
        File[] sent = new File(root, "feedback").listFiles();
        assertEquals(1, sent.length);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(sent[0].listFiles()[0].toPath()));
    }
}
