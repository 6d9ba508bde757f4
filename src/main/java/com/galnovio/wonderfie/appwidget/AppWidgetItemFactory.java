/*
 * Supplies the image items for the home-screen widget's list. onDataSetChanged reads the mode from
 * AppWidgetPrefs and fills itemPaths with either every page of one saved album (mode 0) or one
 * cover per album (mode 1 by tag, mode 2 for the current member). getCount and getViewAt then read
 * that list. In modes other than 0, item index i matches albums.get(i), and getViewAt relies on
 * that to build the tap extras.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class AppWidgetItemFactory implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Holds local paths or URLs, one per widget item; onDestroy sets it to null, which getCount
	 * handles by returning 0.
	 */
	private List<String> itemPaths = new ArrayList<String>();
    private List<MyBook> albums;
	private ImageDisplayer imageLoader = new ImageDisplayer();
	private int mode;
    private MyBook selectedBook;

	public AppWidgetItemFactory(Context context, Intent intent) {
	}

    /**
     * Appends exactly one path per album in list order, so itemPaths stays aligned with albums.
     * The cover is the album's front picture unless its first page resolves to a file that exists
     * locally. A first page given as a URL is first mapped to its file path under the directory
     * for the book's type. Any exception keeps the front picture.
     */
    private void loadItemPaths(){
        if(albums == null || albums.size() == 0){
            return;
        }

        int count = albums.size();
        for(int i = 0; i < count; i++){
            MyBook book = albums.get(i);
            String cover = book.getFrontPic();
            JSONArray pagesJson = book.getPagesJson();
            if(pagesJson != null && pagesJson.length() > 0){
                try {
                    String newCover = pagesJson.getString(0);
                    if(URLUtil.isValidUrl(newCover)){
                        String saveDir = BookRepository.getBookDirByType(book.getBookType());
                        newCover = FileStorage.buildUrlFilePath(saveDir, newCover);
                    }

                    if(new File(newCover).exists()){
                        cover = newCover;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            itemPaths.add(cover);
        }
    }

	@Override
	public int getCount() {
		return itemPaths != null ? itemPaths.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, matching hasStableIds returning true.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(WFApp.getInstance().getPackageName(), R.layout.book_appwidget_item);
		// Any failure here leaves the image unset but still returns the row with its tap extras.
		try {
		    String itemPath = itemPaths.get(position);
			// A URL item is mapped to a file under the default book directory and downloaded there
			// when missing, so the bitmap is loaded from the local path.
			if(URLUtil.isValidUrl(itemPath)){
				String defaultBookDir = BookRepository.getDefaultBookDir();
                itemPath = FileStorage.buildUrlFilePath(defaultBookDir, itemPath);
                if(!new File(itemPath).exists()){
                    FileStorage.downloadFile(itemPaths.get(position), itemPath);
                }
            }

		    Bitmap bitmap = imageLoader.loadBitmap(itemPath);
			if(bitmap != null){
				rv.setImageViewBitmap(R.id.iv_image, bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // These extras are merged into the provider's item-click template. In mode 0 they name the
        // saved album and the tapped page, so tapping item 2 gives position 2. Otherwise they name
        // the tapped album with position 0, so tapping item 1 gives the seq of albums.get(1).
        Bundle b = new Bundle();
        int startPosition = 0;
        if(mode == 0){
            b.putInt("album_seq", AppWidgetPrefs.getAlbumSeq());
            startPosition = position;
        }else{
            b.putInt("album_seq", albums.get(position).getSeq());
        }
        b.putInt("position", startPosition);
        Intent intent = new Intent();
        intent.putExtras(b);
        rv.setOnClickFillInIntent(R.id.iv_image, intent);
		return rv;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		Logger.debug(getClass(), "onDataSetChanged");
        // Cleared first so a refresh never appends to the previous contents.
        itemPaths.clear();
        BookRepository repository = new BookRepository();
        mode = AppWidgetPrefs.getMode();
        if(mode == 0){
            int albumSeq = AppWidgetPrefs.getAlbumSeq();
            if(albumSeq != -1){
                selectedBook = repository.findBookBySeq(albumSeq);
                if(selectedBook != null){
                    JSONArray pages = selectedBook.getPagesJson();
                    if(pages != null && pages.length() != 0){
                        int pageCount = pages.length();
                        for(int i = 0; i < pageCount; i++){
                            try {
                                itemPaths.add(pages.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }else if(mode == 1){
            // Mode 1 returns below even when the tag has no albums, so the widget shows its empty
            // view rather than the fallback.
            int tagSeq = AppWidgetPrefs.getTagSeq();
            if(tagSeq != -1){
                albums = repository.listAllBooksByTag(tagSeq);
                loadItemPaths();
                return;
            }
        }

        // Reached for mode 2, any unknown mode, an unset seq, or an album that is missing or has
        // no pages. The mode changes only in this field, not in AppWidgetPrefs.
        if(itemPaths.size() == 0){
            // The fallback lists one cover per album, so taps open the tapped album.
            mode = 2;
            albums = repository.listBooksOfCurrentMember();
            loadItemPaths();
        }
	}

	@Override
	public void onDestroy() {
		// Releases both lists; getCount returns 0 afterwards.
		if(albums != null){
			albums.clear();
			albums = null;
		}
        if(itemPaths != null){
            itemPaths.clear();
            itemPaths = null;
        }
	}
}
