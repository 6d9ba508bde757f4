/*
 * Works as a relay with no layout. It reads album_seq (0 without extras) and toReupload from the
 * intent and looks the book up in BookRepository. It passes the book to BookUploadManager.upload
 * with a null second argument only when the flag is true and the book exists. In every case it
 * finishes inside onCreate.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.upload.BookUploadManager;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Logger;

public class BookReuploadActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		int albumSeq = 0;
		boolean toReupload = false;
		if (bundle != null) {
			albumSeq = bundle.getInt("album_seq");
			toReupload = bundle.getBoolean("toReupload");
		}
		Logger.debug(getClass(), "album_seq:" + albumSeq);
		BookRepository books = new BookRepository();
		MyBook book = books.findBookBySeq(albumSeq);
		Logger.debug(getClass(), "toReupload:" + toReupload);
		if (toReupload && book != null) {
			BookUploadManager.getInstance().upload(book, null);
		}
		finish();
	}
}
