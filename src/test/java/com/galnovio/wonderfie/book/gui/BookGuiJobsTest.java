package com.galnovio.wonderfie.book.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.book.cache.AlbumTextInputHelper;
import com.galnovio.wonderfie.book.cache.BookCommentStore;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.cache.BookLikeDb;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.HomeBackgroundDb;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.source.BookDataJobsTest;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineTemplateDetailActivity;
import com.galnovio.wonderfiebook.R;

import org.json.JSONObject;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.GatewayServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Book screens run through their own loaders, the local store and the stand-in gateway (stubs/server) on
 * the port config.ini names: shelf, reader, tag picker, home picker, comments, explore, abuse, likes,
 * album messages, my works, article text with live input, text editor.
 */
@RunWith(RobolectricTestRunner.class)
public class BookGuiJobsTest {

    /** The loaders work on their own threads and answer through runOnUiThread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Each test starts on a fresh device: the app keeps one database connection for the process. */
    @Before
    public void freshDatabase() throws Exception {
        Field database = DatabaseHelper.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(DatabaseHelper.getInstance(), null);
    }

    /** Albums in a grid with a load-more footer, 0 before its adapter is set. */
    private static int albumsShown(View grid) {
        ListAdapter albums = grid == null ? null : ((GridViewWithHeaderAndFooter) grid).getOriginalAdapter();
        return albums == null ? 0 : albums.getCount();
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
        // MainActivity's start creates the cache tables the page templates are read through.
        WFApp.getInstance().init();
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
        BookDataJobsTest.startGateway();
        try {
            BookDataJobsTest.signUp("Ann");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleEditActivity.class)
                    .putExtras(ArticleEditActivity.newArguments(LayerExtraArticle.fromJson("{\"text\":\"Hi\"}")));
            ArticleEditActivity activity = Robolectric.buildActivity(ArticleEditActivity.class, intent).setup().get();
            // onResume asks album/textInput for the page and websocket addresses.
            waitFor(() -> !AlbumTextInputHelper.loadSavedTextInputParam().getTextUrl().isEmpty());
            String page = AlbumTextInputHelper.loadSavedTextInputParam().getTextUrl().replace("textinput.html", "textinput.php");

            // The computer's page shows a pairing code, which the phone scans.
            String code = pageCall(page, "op", "new").getString("code");
            activity.findViewById(R.id.ll_text_input).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ArticleTextInputActivity.class.getName(), scan.intent.getComponent().getClassName());
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));

            waitFor(() -> pageCall(page, "op", "poll", "code", code).optBoolean("linked"));
            assertEquals("Hi", pageCall(page, "op", "poll", "code", code).getString("text"));
            pageCall(page, "op", "send", "code", code, "text", "Typed on the PC");
            final EditText input = activity.findViewById(android.R.id.input);
            waitFor(() -> "Typed on the PC".equals(input.getText().toString()));
            assertEquals("Typed on the PC", input.getText().toString());
        } finally {
            GatewayServer.stop();
        }
    }

    /** A call the text input page makes to the stand-in server. */
    private static JSONObject pageCall(String page, String... params) {
        try {
            HttpRequest request = new HttpRequest(page);
            for (int i = 0; i + 1 < params.length; i += 2) {
                request.addParam(params[i], params[i + 1]);
            }
            assertTrue(request.post());
            return new JSONObject(request.getResponseText());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void commentsArePagedInAndASignedInMemberAddsOne() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            // MainActivity's start creates the cache and user tables.
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            assertFalse(new BookCommentStore().addComment(nbr, "First!").isSucceeded());
            BookDataJobsTest.signUp("Bo");
            // As the login screen does after the call.
            MemberManager.getInstance().login();

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookCommentActivity.class)
                    .putExtra("albumNbr", nbr);
            BookCommentActivity activity = Robolectric.buildActivity(BookCommentActivity.class, intent).setup().get();
            final ListView list = activity.findViewById(R.id.lv_cmt);
            // The list holds the count header and the comments.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            assertEquals(2, list.getAdapter().getCount());

            ((EditText) activity.findViewById(R.id.et_cmt)).setText("Lovely");
            activity.findViewById(R.id.btn_send).performClick();
            waitFor(() -> list.getAdapter().getCount() == 3);
            assertEquals(ShadowToast.getTextOfLatestToast(), 3, list.getAdapter().getCount());
            assertEquals(2, BookCounterLoader.loadCounter(null, nbr).getLikeCount());
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void exploreListsAPublicAlbumThatOpensInDetailAndCanBeReported() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            BookDataJobsTest.signUp("Bo");

            // Categories come first; each category tab pages in its public albums.
            BookExplore2Activity explore = Robolectric.buildActivity(BookExplore2Activity.class).setup().get();
            waitFor(() -> albumsShown(explore.findViewById(R.id.gv_explore)) == 1);
            GridView grid = explore.findViewById(R.id.gv_explore);
            grid.performItemClick(null, 0, 0);
            Intent detail = shadowOf(explore).getNextStartedActivity();
            assertEquals(BookExploreDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(nbr, ((Book) detail.getExtras().getParcelable("bookExplore")).getCoverPath());

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookAbuseActivity.class)
                    .putExtra("AlbumNbr", nbr);
            BookAbuseActivity abuse = Robolectric.buildActivity(BookAbuseActivity.class, intent).setup().get();
            shadowOf(abuse).clickMenuItem(R.id.action_send);
            waitFor(abuse::isFinishing);
            assertTrue(abuse.isFinishing());
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void likeAndCommentReachTheLikersListTheOwnersMessagesAndAlbums() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            BookDataJobsTest.signUp("Bo");
            Book book = new Book();
            book.setCoverPath(nbr);
            book.setOwner(new User());
            assertTrue(new BookLikeDb().like(null, book));
            assertFalse(new BookCommentStore().addComment(nbr, "Nice").isSucceeded());
            // As on another phone: the like list comes back from the server.
            new BookLikeDb().deleteLike(nbr);
            BookLikeListActivity likes = Robolectric.buildActivity(BookLikeListActivity.class).setup().get();
            waitFor(() -> albumsShown(likes.findViewById(R.id.gv_myshelf)) == 1);
            assertEquals(1, albumsShown(likes.findViewById(R.id.gv_myshelf)));

            // The owner is told of both, and sees the album among their works.
            assertFalse(MemberApi.login("Ann@example.com", "secret").isSucceeded());
            // Signing in syncs the shelf; messages are listed for albums on it.
            MemberManager.getInstance().login();
            waitFor(() -> new BookRepository().findBookByNbr(nbr) != null);
            BookMsgListActivity messages = Robolectric.buildActivity(BookMsgListActivity.class).setup().get();
            final ListView messageList = messages.findViewById(R.id.lv_msglist);
            waitFor(() -> messageList.getAdapter() != null && messageList.getAdapter().getCount() >= 2);
            assertEquals(2, messageList.getAdapter().getCount());

            Intent works = new Intent(RuntimeEnvironment.getApplication(), UserAlbumActivity.class)
                    .putExtra("user", User.fromCurrentSession());
            UserAlbumActivity album = Robolectric.buildActivity(UserAlbumActivity.class, works).setup().get();
            waitFor(() -> albumsShown(album.findViewById(R.id.gv_explore)) == 1);
            assertEquals(1, albumsShown(album.findViewById(R.id.gv_explore)));
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void profileFollowsTheOwnerOpensChatAndListsTheirAlbums() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            BookDataJobsTest.publishAlbum(files, "Ann");
            MemberManager.getInstance().login();
            User ann = User.fromCurrentSession();
            BookDataJobsTest.signUp("Bo");
            MemberManager.getInstance().login();

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                    .putExtra("user", ann);
            UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
            waitFor(() -> albumsShown(profile.findViewById(R.id.gv_explore)) == 1);
            assertEquals(1, albumsShown(profile.findViewById(R.id.gv_explore)));
            final View chat = profile.findViewById(R.id.ll_chat);
            assertEquals(View.GONE, chat.getVisibility());

            // Following shows the chat entry, which opens the chat with Ann.
            profile.findViewById(R.id.tv_follow).performClick();
            waitFor(() -> chat.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, chat.getVisibility());
            chat.performClick();
            Intent opened = shadowOf(profile).getNextStartedActivity();
            assertEquals("com.galnovio.wonderfiemsg.gui.ChatActivity", opened.getComponent().getClassName());
            assertEquals(ann.getProvider(), opened.getStringExtra("ChatId"));
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void socialPanelShowsTheCreatorAndCountsAndFollowsAndLikes() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            BookDataJobsTest.signUp("Bo");
            MemberManager.getInstance().login();
            assertFalse(new BookCommentStore().addComment(nbr, "Nice").isSucceeded());

            BookExplore2Activity explore = Robolectric.buildActivity(BookExplore2Activity.class).setup().get();
            waitFor(() -> albumsShown(explore.findViewById(R.id.gv_explore)) == 1);
            ((GridView) explore.findViewById(R.id.gv_explore)).performItemClick(null, 0, 0);
            Intent intent = shadowOf(explore).getNextStartedActivity();
            BookExploreDetailActivity detail = Robolectric.buildActivity(BookExploreDetailActivity.class, intent).setup().get();
            final TextView creator = detail.findViewById(R.id.tv_username);
            final TextView comments = detail.findViewById(R.id.tv_cmt_cnt);
            final TextView likes = detail.findViewById(R.id.tv_like_cnt);
            final TextView follow = detail.findViewById(R.id.tv_follow);
            waitFor(() -> "Ann".equals(creator.getText().toString()) && "1".equals(comments.getText().toString()));
            assertEquals("Ann", creator.getText().toString());
            assertEquals("1", comments.getText().toString());

            detail.findViewById(R.id.iv_like).performClick();
            waitFor(() -> "1".equals(likes.getText().toString()));
            assertEquals("1", likes.getText().toString());
            follow.performClick();
            String following = detail.getString(R.string.wf_follow_ing);
            waitFor(() -> following.contentEquals(follow.getText()));
            assertEquals(following, follow.getText().toString());
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void giftAlbumShowsAndMakeOpensItsTemplate() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            // As the gift page's bridge (GiftJs.activityTemplate) starts it.
            Magazine template = new Magazine();
            template.setSeq(5);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookExploreACDetailActivity.class)
                    .putExtra("magNbr", nbr).putExtra("title", "Gift").putExtra("magTemp", template);
            BookExploreACDetailActivity gift = Robolectric.buildActivity(BookExploreACDetailActivity.class, intent).setup().get();
            final TextView title = gift.findViewById(R.id.title_tv_title);
            waitFor(() -> "Ann's album".equals(title.getText().toString()));
            assertEquals("Ann's album", title.getText().toString());

            // The template is not downloaded yet, so its detail page opens first.
            gift.findViewById(R.id.btn_make).performClick();
            Intent opened = shadowOf(gift).getNextStartedActivity();
            assertEquals(MagazineTemplateDetailActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(nbr, opened.getStringExtra("magNbr"));
            assertEquals(5, ((Magazine) opened.getParcelableExtra("magTemp")).getSeq());
        } finally {
            GatewayServer.stop();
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
