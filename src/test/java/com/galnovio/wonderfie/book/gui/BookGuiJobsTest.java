package com.galnovio.wonderfie.book.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.cache.AlbumTextInputHelper;
import com.galnovio.wonderfie.book.cache.HomeBackgroundDb;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfiebook.R;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Book screens that other parts start, run through their own loaders and the local store.
 */
@RunWith(RobolectricTestRunner.class)
public class BookGuiJobsTest {

    /** The loaders work on their own threads and answer through runOnUiThread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void shelfOpensTheTappedAlbumInTheReader() throws Exception {
        BookListMainActivity activity = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.gv_myshelf);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        // The shelf of "all books" starts with the preset album (seq -1).
        grid.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(-1, opened.getIntExtra("album_seq", 0));
    }

    @Test
    public void readerShowsThePresetAlbum() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class);
        intent.putExtra("album_seq", -1);
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = activity.findViewById(R.id.title_tv_title);
        assertEquals("Sample album", title.getText().toString());
    }

    @Test
    public void shelfTagPickerReturnsTheTappedTag() throws Exception {
        int travel = new TagCache().addTag("Travel");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTagActivity.class);
        intent.putExtra("tag_seq", -1);
        BookTagActivity activity = Robolectric.buildActivity(BookTagActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Row 0 is the "all books" entry BookTagHandler puts first.
        list.performItemClick(null, 1, 0);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(travel, shadow.getResultIntent().getIntExtra("tag_seq", 0));
        assertEquals("Travel", shadow.getResultIntent().getStringExtra("name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeAlbumPickerSavesTheCheckedAlbums() throws Exception {
        BookSelectForHomeActivity activity = Robolectric.buildActivity(BookSelectForHomeActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.gv_myshelf);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        // The preset album (seq -1) starts checked, as the home set defaults to [-1]. Confirm
        // writes it as the home set, which broadcasts a home refresh.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Collections.singletonList(-1), new HomeBackgroundDb().getHomeBookSeqs());
        boolean refreshed = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            refreshed |= "com.galnovio.wonderfie.action.home.bg.refresh".equals(sent.getAction());
        }
        assertTrue(refreshed);
    }

    @Test
    public void scannedCodeLogsInAndTheTypedTextArrives() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<String>();
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", freePort())) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                received.add(message);
                conn.send("{\"stat\":1,\"sid\":\"s1\"}");
                conn.send("{\"stat\":2,\"Text\":\"" + Base64.encodeToString("Typed on the PC".getBytes(), Base64.NO_WRAP) + "\"}");
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }
        };
        server.start();
        try {
            // The saved album/textInput reply the screen starts from.
            BookTextInputParam param = new BookTextInputParam();
            param.setTextUrl("http://127.0.0.1/text");
            param.setTextWebSocket("127.0.0.1:" + server.getPort());
            param.setUrlFilter("KEY");
            AlbumTextInputHelper.saveTextInputParam(param);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleEditActivity.class)
                    .putExtras(ArticleEditActivity.newArguments(LayerExtraArticle.fromJson("{\"text\":\"Hi\"}")));
            ArticleEditActivity activity = Robolectric.buildActivity(ArticleEditActivity.class, intent).setup().get();
            activity.findViewById(R.id.ll_text_input).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ArticleTextInputActivity.class.getName(), scan.intent.getComponent().getClassName());
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "KEY-42"));

            final EditText input = activity.findViewById(android.R.id.input);
            waitFor(() -> "Typed on the PC".equals(input.getText().toString()));
            assertEquals("Typed on the PC", input.getText().toString());
            JSONObject login = new JSONObject(received.get(0));
            assertEquals("login", login.getString("op"));
            assertEquals("KEY-42", login.getString("Code"));
            assertEquals("Hi", new String(Base64.decode(login.getString("Text"), Base64.DEFAULT)));
        } finally {
            server.stop(1000);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void textEditorReturnsTheEditedText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTextEditActivity.class)
                .putExtras(BookTextEditActivity.createTextBundle("Hello"));
        BookTextEditActivity activity = Robolectric.buildActivity(BookTextEditActivity.class, intent).setup().get();
        EditText input = activity.findViewById(android.R.id.input);
        assertEquals("Hello", input.getText().toString());

        input.setText("Hello world");
        activity.findViewById(R.id.iv_yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Hello world", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
