/*
 * Shows one explore book loaded through ExploreHandler from the intent extras. From it the user
 * can either make their own book from its magazine template or set the book's first page as the
 * home background. onInitViews starts the load, and its callback stores the Book in the book field
 * and calls showBook, which wires the make button and feeds the pages to BookView. The options
 * menu item calls saveAsHomeBackground, which returns early until that field is set. Both the load
 * and the make button read the same intent extras.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.ExploreHandler;
import com.galnovio.wonderfie.book.cache.HomeBackgroundDb;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.applog.AppLogger;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineTemplateDetailActivity;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.view.bookview.BookView;
import com.galnovio.wonderfiebook.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BookExploreACDetailActivity extends BaseActivity {

    /**
     * Set only by the load callback. It stays null until then, or if the payload has no "explore"
     * entry, in which case showBook never runs.
     */
    private Book book;
    /**
     * Filled lazily from the "title" extra by getPageName; the setTitleText call in showBook does
     * not change it.
     */
    private String title;
    private BookView bookView;

    @Override
    protected String getPageName() {
        // The extra is read once, but an empty or missing extra is looked up again on every call.
        if (TextUtils.isEmpty(title)) {
            title = getIntent().getStringExtra("title");
        }
        return title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.book_explore_acdetail;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // Without extras no load is made, so the loading view stays visible and book stays null.
        Bundle params = getIntent().getExtras();
        if (params == null) {
            return;
        }

        // The whole extras bundle becomes the request parameters.
        LoadRequest request = new LoadRequest(params);
        request.setBlocking(true);
        ExploreHandler loader = new ExploreHandler(this);
        loader.requestLoad(2015082101, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                // On failure only a toast is shown; the loading view is left in place.
                if (result.isFailed()) {
                    Toast.makeText(BookExploreACDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    findViewById(R.id.ll_loading).setVisibility(View.GONE);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) result.getPayload();
                    // The payload is a map whose "explore" key holds the Book; a missing key
                    // leaves book null and the page without content.
                    book = (Book) map.get("explore");
                    if (book == null) {
                        return;
                    }
                    showBook();
                }
            }
        });
    }

    /**
     * Wires the make button and fills the book view. This needs book to be non-null, because it
     * reads its title, pages and album number.
     */
    private void showBook() {
        findViewById(R.id.btn_make).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras are read again at click time, and the "magTemp" parcelable decides
                // the target screen.
                Bundle bundle = getIntent().getExtras();
                Magazine magTemplate = bundle.getParcelable("magTemp");
                DownloadedTemplateStore store = new DownloadedTemplateStore();
                // A template already in DownloadedTemplateStore goes straight to image selection,
                // launched by class name; otherwise the template detail screen opens. Both screens
                // get the activity's extras as saved state.
                if (store.isDownloaded(magTemplate)) {
                    PageState states = new PageState();
                    states.setSavedState(bundle);
                    launchByNameWithParams(states, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
                } else {
                    PageState states = new PageState();
                    states.setSavedState(getIntent().getExtras());
                    launchClassWithParams(states, MagazineTemplateDetailActivity.class);
                }
                trackEventById(R.string.ga_home_gift_explore_make);
            }
        });

        //展示图书内容
        setTitleText(book.getTitle());
        bookView = (BookView) findViewById(R.id.bookview);
        // The book view gets the content height less 90 dp; for example, 1600 px of content with
        // dpToPixels giving 180 px for 90 dp leaves 1420 px.
        bookView.setHeight(DeviceUtils.getContentHeight(this) - AppUtils.dpToPixels(this, 90.0F));
        bookView.setVisibility(View.VISIBLE);
        // Each time a download starts, a view event is recorded under the book's album number.
        bookView.setStartDownloadCallback(new MessageCallback() {
            @Override
            public void handleCallBack(Message msg1, Message msg2) {
                trackEvent(R.string.ga_bookbasic_bookexplore_view, book.getAlbumNbr());
                AppLogger.getInstance().log("album", "view", book.getAlbumNbr(), "");
            }
        });
        JSONArray pageArray = book.getPagesJson();
        // Pages use the same book explore directory that saveAsHomeBackground downloads the cover
        // into.
        bookView.setData(this, pageArray, FileStorage.getBookExploreDir());
        bookView.bindPages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.book_acdetail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A handled item still falls through to super, so the return value is whatever
        // BaseActivity gives.
        if (id == R.id.action_set) {
            saveAsHomeBackground();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the book as the home background. It downloads the first page URL into the explore
     * directory, then records the album number. It does nothing until a book has loaded or if the
     * book has no pages.
     */
    private void saveAsHomeBackground() {
        if (book == null) {
            return;
        }
        trackEventById(R.string.ga_home_gift_explore_setcover);
        JSONArray pages = book.getPagesJson();

        // A null or empty page array means there is no cover, so nothing is saved and no progress
        // is shown.
        if (pages != null && pages.length() > 0) {
            try {
                // The first page entry is taken as the cover URL. It is read before the progress
                // dialog opens, so a JSONException never leaves the dialog showing.
                String coverUrl = pages.getString(0);

                WFApp.getInstance().showProgress(this, "", "", false);
                ImageDisplayer imageDisplayer = new ImageDisplayer(FileStorage.getBookExploreDir());
                // The first callback handles success and the second failure. Each dismisses the
                // progress dialog, and only success records the album number in HomeBackgroundDb.
                imageDisplayer.downloadImage(coverUrl, new MessageCallback() {
                    @Override
                    public void handleCallBack(Message msg1, Message msg2) {
                        new HomeBackgroundDb().addLocalBookByNbr(book.getAlbumNbr());
                        WFApp.getInstance().dismissProgress();
                        Toast.makeText(BookExploreACDetailActivity.this, R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
                    }
                }, new MessageCallback() {
                    @Override
                    public void handleCallBack(Message msg1, Message msg2) {
                        WFApp.getInstance().dismissProgress();
                        Toast.makeText(BookExploreACDetailActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
