/*
 * Lets the user choose what the widget shows and marks the current choice. Choosing all albums
 * saves mode 2 at once. Choosing one album or one tag opens a picker, and onActivityResult saves
 * the mode with the returned seq. Every save ends in applyAndFinish.
 */
package com.galnovio.wonderfie.appwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.gui.BookSingleSelectActivity;
import com.galnovio.wonderfie.book.gui.BookTagSelectActivity;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

public class AppWidgetSettingActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Runs only after the preferences are committed, so the refresh makes the factory read the new
     * choice.
     */
    private void applyAndFinish(){
        AppWidgetProvider_book.refresh();
        Toast.makeText(this, R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_appwidget_setting);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.book_appwidget_setting;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        findViewById(R.id.ll_custom).setOnClickListener(this);
        findViewById(R.id.ll_tag).setOnClickListener(this);
        findViewById(R.id.ll_all).setOnClickListener(this);

        int mode = AppWidgetPrefs.getMode();
        int visibleViewId;
        switch(mode){
            case 0:
                visibleViewId = R.id.iv_selected1;
                break;
            case 1:
                visibleViewId = R.id.iv_selected2;
                break;
            case 2:
                visibleViewId = R.id.iv_selected3;
                break;
            // An unknown mode leaves every check mark hidden.
            default:
                return;
        }

        View visibleView = findViewById(visibleViewId);
        visibleView.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_appwidget);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if(resultCode == Activity.RESULT_OK){
            // This needs an extras bundle, and a missing key reads as 0. Any other request code is
            // treated as a tag choice. For example, the album picker returning album_seq 7 saves
            // mode 0 and seq 7.
            if(requestCode == 14109){
                Bundle b = intent.getExtras();
                int albumSeq = b.getInt("album_seq");
                AppWidgetPrefs.setMode(0);
                AppWidgetPrefs.setAlbumSeq(albumSeq);
            }else {
                Bundle b = intent.getExtras();
                int tag_seq = b.getInt("tag_seq");
                AppWidgetPrefs.setMode(1);
                AppWidgetPrefs.setTagSeq(tag_seq);
            }
            applyAndFinish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_custom) {
            launchForResult(BookSingleSelectActivity.class, 14109);
        } else if (id == R.id.ll_tag) {
            Bundle b = new Bundle();
            b.putString("name", getString(R.string.wf_book_tag_single_select));
            b.putInt("mode", 1);
            // Passes the saved tag seq, which is -1 when none is set, along with request code
            // 14001.
            b.putInt("tag_seq", AppWidgetPrefs.getTagSeq());
            PageState pageState = new PageState();
            pageState.setSavedState(b);
            pageState.setRequestCode(14001);
            launchClassWithParams(pageState, BookTagSelectActivity.class);
        } else if (id == R.id.ll_all) {
            // No picker is needed; the factory will list the current member's albums.
            AppWidgetPrefs.setMode(2);
            applyAndFinish();
        }
    }

}
