/*
 * Robolectric tests that drive ChatActivity and its settings screens against a gateway server
 * started once per class over a temporary files directory. Before each test two fresh members are
 * registered, the friend first and then the member who stays signed in, and the friend's number
 * and login token are kept in fields. Each test acts on real views, dialogs and activity results,
 * then polls with waitUntil until the chat list, the local DAOs or the gateway's message rows,
 * fetched with either member's session, reach the expected state. Each test ends with logout.
 */
package com.galnovio.wonderfiemsg.gui;

import com.galnovio.fiedora_cn.StartApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;
import com.galnovio.wonderfiemsg.db.BlockDao;
import com.galnovio.wonderfiemsg.db.MsgDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.server.GatewayServer;

/** Chat against the stand-in gateway: send (text, emoji, image), sync, resend, delete, per-user and block settings. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private String friend;
    private String friendLogin;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server lives for the whole class, so every test's members and messages share one
        // server; the per-test timestamp tag keeps their emails distinct.
        StartApp.startGateway(Files.createTempDirectory("msg-files").toFile());
    }

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    @Before
    public void signIn() {
        // What MainActivity's start sets up (the cache tables), on a device with its storage mounted.
        com.galnovio.wonderfie.WFApp.getInstance().init();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Nanosecond time makes both emails unique across tests that run against the same server.
        String tag = Long.toString(System.nanoTime());
        assertFalse(MemberApi.register("jo" + tag + "@example.com", "Jo", "secret").isFailed());
        // Read right after the first register and before the second, so these values are the
        // friend's and not the signed-in member's.
        friend = MemberManager.getInstance().getMemInfoValue("UserNbr");
        friendLogin = MemberManager.getInstance().getLoginInfo();
        assertFalse(MemberApi.register("kay" + tag + "@example.com", "Kay", "secret").isFailed());
        MemberManager.getInstance().login();
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Gives up after 300 rounds of 20 ms virtual plus 20 ms real time, about 6 s of wall
        // clock, as background workers run on real threads while UI posts need the paused main
        // looper advanced.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // delayed posts come due
            Thread.sleep(20);
        }
        // Calls the condition once more so a timeout fails as an assertion instead of passing
        // silently.
        assertTrue(done.call());
    }

    private ChatActivity openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtras(ChatActivity.createArguments(friend));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Runs the main-looper tasks queued during setup so the chat's first load has been handled
        // before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    private static int count(ListView list) {
        // The adapter's count includes header rows, so with one header and one message it returns
        // 2 and this returns 1.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static View row(ListView list, int i) {
        // Index i counts messages only: it is shifted past the header rows, and no convert view is
        // passed, so a fresh row view is built each time.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    /** The friend's own view of the conversation on the server. */
    private JSONArray friendsMessages() throws Exception {
        GatewayUrl get = new GatewayUrl("msg", "getMsg");
        get.addParam("logininfo", friendLogin);
        // Tick 0 with page 0 and size 100 asks for the conversation from the start, which covers
        // the few messages these tests create.
        get.addParam("_lastTick", "0");
        get.addParam("_page", "0");
        get.addParam("_pageSize", "100");
        return ((JSONObject) ResponseParser.fromResult(get).getPayload()).getJSONArray("Rows");
    }

    /**
     * Sends no logininfo parameter, unlike friendsMessages, so the request goes out as the
     * signed-in member's session; being static, it cannot use friendLogin.
     */
    private static JSONArray myMessages() throws Exception {
        GatewayUrl get = new GatewayUrl("msg", "getMsg");
        get.addParam("_lastTick", "0");
        get.addParam("_page", "0");
        get.addParam("_pageSize", "100");
        return ((JSONObject) ResponseParser.fromResult(get).getPayload()).getJSONArray("Rows");
    }

    /**
     * Depth-first, in child order, returning the first TextView found (a Button or EditText
     * counts) or null when the tree has none.
     */
    private static TextView firstTextView(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = firstTextView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void textWithEmojiReachesTheFriendRepliesSyncAndDeleteRemoves() throws Exception {
        ChatActivity chat = openChat();
        EditText input = (EditText) chat.findViewById(R.id.et_msg);
        input.setText("hi ");
        // The cursor goes after the trailing space, so the emoji is inserted at the end of the
        // text.
        input.setSelection(3);
        chat.findViewById(R.id.iv_face).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first text view in the face panel is taken as the first emoji to click.
        firstTextView(chat.findViewById(R.id.fl_face)).performClick();
        assertEquals(1, input.getText().getSpans(0, input.length(), android.text.style.DynamicDrawableSpan.class).length);
        // Read after the emoji is inserted, so the expected text includes the emoji's characters,
        // and both the row and the server content must match it.
        String typed = input.getText().toString();
        chat.findViewById(R.id.btn_send).performClick();

        ListView list = (ListView) chat.findViewById(R.id.list_chat);
        waitUntil(() -> count(list) == 1);
        assertEquals(typed, ((TextView) row(list, 0).findViewById(R.id.tv_content)).getText().toString());
        // The send worker delivers the queued message to the server.
        waitUntil(() -> friendsMessages().length() == 1);
        assertEquals(typed, friendsMessages().getJSONObject(0).getString("Content"));

        // Reply sent directly as the friend, addressed to the signed-in member's number, so it
        // reaches the chat only through the message fetch below.
        GatewayUrl reply = new GatewayUrl("msg", "sendMsg");
        reply.addParam("logininfo", friendLogin);
        reply.addParam("ChatId", MemberManager.getInstance().getUserNumber());
        reply.addParam("MsgType", "text");
        reply.addParam("Content", "hello Kay");
        assertFalse(ResponseParser.fromResult(reply).isFailed());
        MsgManager.getInstance().startGetMsgTask();
        waitUntil(() -> count(list) == 2);
        assertEquals("hello Kay", ((TextView) row(list, 1).findViewById(R.id.tv_content)).getText().toString());

        // Long-press the own message: copy, delete.
        row(list, 0).findViewById(R.id.tv_content).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two items for a delivered own message, copy then delete, so item 1 deletes it.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(1);
        waitUntil(() -> count(list) == 1);
        // The server drops it from the member's own messages too.
        waitUntil(() -> myMessages().length() == 1 && "hello Kay".equals(myMessages().getJSONObject(0).getString("Content")));
        MemberManager.getInstance().logout();
    }

    /** The user picks a picture from the album for the chat; returns the preview screen the chat opens for it. */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult pickImage(ChatActivity chat) throws Exception {
        // A real 40×30 PNG on disk, so the preview screen has an actual file to load.
        File picture = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.findViewById(R.id.iv_image).performClick();
        // Item 0 of the picture-source dialog starts the album, whose pending request is taken
        // next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        org.robolectric.shadows.ShadowActivity.IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
        // The album's answer carries the file path in the "filepath" extra; handling it makes the
        // chat start the preview screen for a result.
        shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("filepath", picture.getPath()));
        // Each call removes the started activity from the queue, so this returns the preview, not
        // the album again.
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    @Test
    public void pickedImageIsPreviewedAndSent() throws Exception {
        ChatActivity chat = openChat();
        org.robolectric.shadows.ShadowActivity.IntentForResult preview = pickImage(chat);
        PreviewImageActivity previewScreen = Robolectric.buildActivity(PreviewImageActivity.class, preview.intent).setup().get();
        previewScreen.findViewById(R.id.btn_send).performClick();
        waitUntil(previewScreen::isFinishing);
        // Only the preview's result code is passed back, with no data intent.
        shadowOf(chat).receiveResult(preview.intent, shadowOf(previewScreen).getResultCode(), null);

        ListView list = (ListView) chat.findViewById(R.id.list_chat);
        waitUntil(() -> count(list) == 1);
        // A non-null iv_image in the first row shows it was built as an image message.
        assertTrue(row(list, 0).findViewById(R.id.iv_image) != null);
        waitUntil(() -> friendsMessages().length() == 1);
        assertEquals("image", friendsMessages().getJSONObject(0).getString("MsgType"));
        MemberManager.getInstance().logout();
    }

    @Test
    public void imageInPreviewIsSentAfterTheChatIsRecreated() throws Exception {
        org.robolectric.android.controller.ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtras(ChatActivity.createArguments(friend))).setup();
        ChatActivity chat = controller.get();
        org.robolectric.shadows.ShadowActivity.IntentForResult preview = pickImage(chat);
        PreviewImageActivity previewScreen = Robolectric.buildActivity(PreviewImageActivity.class, preview.intent).setup().get();
        previewScreen.findViewById(R.id.btn_send).performClick();
        waitUntil(previewScreen::isFinishing);
        // The phone turned while the preview was open: the chat comes back from its saved state.
        chat = controller.recreate().get();
        shadowOf(chat).callOnActivityResult(preview.requestCode, shadowOf(previewScreen).getResultCode(), null);

        waitUntil(() -> friendsMessages().length() == 1);
        // The preview's files went up with it: its thumbnail is on the server too.
        assertTrue(friendsMessages().getJSONObject(0).optString("Extra").startsWith("http://"));
        MemberManager.getInstance().logout();
    }

    /** One gateway call as the friend. */
    private JSONObject asFriend(String fun, String op, String... params) throws Exception {
        GatewayUrl url = new GatewayUrl(fun, op);
        url.addParam("logininfo", friendLogin);
        // Params are read as name/value pairs; a trailing name with no value is ignored because
        // the loop needs i + 1 within the array.
        for (int i = 0; i + 1 < params.length; i += 2) url.addParam(params[i], params[i + 1]);
        com.galnovio.wonderfie.async.LoadResult result = ResponseParser.fromResult(url);
        // The gateway's message becomes the failure text, so a refused call shows why.
        assertFalse(result.getMessage(), result.isFailed());
        return (JSONObject) result.getPayload();
    }

    @Test
    public void refusedSendOffersResendWhichDeliversItLater() throws Exception {
        // The friend blocks the signed-in member first, so the send below is refused; the returned
        // BlockSeq is what unblocking needs.
        int blockSeq = asFriend("msg", "addBlock", "UsrNbr", MemberManager.getInstance().getUserNumber()).getInt("BlockSeq");
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.et_msg)).setText("anyone?");
        chat.findViewById(R.id.btn_send).performClick();
        ListView list = (ListView) chat.findViewById(R.id.list_chat);
        // The row shows the failed mark once its own message carries the refusal (status 9).
        waitUntil(() -> count(list) == 1 && chat.getDrawable(R.drawable.msg_stat_failed).getConstantState()
                .equals(((ImageView) row(list, 0).findViewById(R.id.iv_stat)).getDrawable().getConstantState()));
        asFriend("msg", "delBlock", "BlockSeqs", String.valueOf(blockSeq));

        row(list, 0).findViewById(R.id.tv_content).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // A failed message gets resend as an extra first item, so item 0 resends once the block is
        // lifted.
        assertEquals(3, menu.getListView().getAdapter().getCount()); // resend, copy, delete
        shadowOf(menu).clickOnItem(0);
        waitUntil(() -> friendsMessages().length() == 1);
        assertEquals("anyone?", friendsMessages().getJSONObject(0).getString("Content"));
        // The local copy's status must turn to 1 after the resend is delivered.
        waitUntil(() -> new MsgDao().getLatestMsg(friend).getStatus() == 1);
        MemberManager.getInstance().logout();
    }

    @Test
    public void blockFromChatSettingsShowsInTheBlockListAndClearEmptiesTheChat() throws Exception {
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.et_msg)).setText("bye");
        chat.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> friendsMessages().length() == 1);

        // Menu item 0 of the chat starts the per-user settings screen, taken from the
        // started-activity queue.
        shadowOf(chat).clickMenuItem(0);
        MsgUserSettingsActivity settings = Robolectric.buildActivity(MsgUserSettingsActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ((android.widget.CompoundButton) settings.findViewById(R.id.sb_block)).setChecked(true);
        // Checking the switch blocks the friend, which shows up in the local block table.
        waitUntil(() -> new BlockDao().isBlocked(friend));

        settings.findViewById(R.id.fl_clear).performClick();
        // Clearing asks for confirmation; the positive button makes it delete the chat on the
        // server too, so the member's rows become empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> myMessages().length() == 0);

        MsgSettingsActivity msgSettings = Robolectric.buildActivity(MsgSettingsActivity.class).setup().get();
        msgSettings.findViewById(R.id.ll_block).performClick();
        BlockListActivity blocked = Robolectric.buildActivity(BlockListActivity.class,
                shadowOf(msgSettings).getNextStartedActivity()).setup().get();
        ListView list = (ListView) blocked.findViewById(R.id.lv_block);
        // The block list fills later, so the wait covers both a missing adapter and an empty one.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        waitUntil(() -> "Jo".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name)).getText().toString()));
        // Long-pressing the one blocked entry opens a dialog whose item 0 unblocks, clearing the
        // local block.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(() -> !new BlockDao().isBlocked(friend));
        MemberManager.getInstance().logout();
    }
}
