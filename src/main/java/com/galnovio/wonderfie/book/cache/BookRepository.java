/*
 * Stores the user's books in the SQLite table book_mstr and turns its rows into MyBook objects.
 * Reads go through cursorToBook, usually by way of queryBooks or queryBooksByTagAndNbrMode. Most
 * list queries take rows of the current member or with an empty member, and skip deleted ones.
 * Writes address rows by book_seq. Depending on the method, they also refresh the book widget,
 * broadcast a book update or add, or hand a new local book to the upload manager. Some methods
 * hold the per-instance dbLock; init creates or migrates the table and records its schema version.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.upload.BookUploadManager;
import com.galnovio.wonderfie.book.upload.BookUploadManager2;
import com.galnovio.wonderfie.book.upload.DownloadManager;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.MemberCountCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookRepository extends DbHelper {
	/**
	 * Reentrant, so insertBook and updateBookById can call findBookBySeq, which locks it again,
	 * while they already hold it. It belongs to one instance, so it orders only calls made through
	 * the same BookRepository object, and several methods here write without taking it.
	 */
	private final Lock dbLock = new ReentrantLock();

    /**
     * Field names do not all follow the columns. seq holds book_seq, which is the row key every
     * update uses; bookType holds book_type, which picks the storage dir; frontPic holds
     * book_front_pic.
     */
    private MyBook cursorToBook(Cursor mCursor) {
        int iSeq = mCursor.getColumnIndex("book_seq");
        int iUpdatedAt = mCursor.getColumnIndex("book_time");
        int iTitle = mCursor.getColumnIndex("book_name");
        int iFrontPic = mCursor.getColumnIndex("book_front_pic");
        int iPages = mCursor.getColumnIndex("book_images");
        int iMemberSeq = mCursor.getColumnIndex("book_mem_seq");
        int iAlbumNbr = mCursor.getColumnIndex("book_nbr");
        int iShareUrl = mCursor.getColumnIndex("book_share_url");
        int iShareImageUrl = mCursor.getColumnIndex("book_share_image_url");
        int iBookType = mCursor.getColumnIndex("book_type");
        int iSubType = mCursor.getColumnIndex("book_sub_type");
        int iDeleted = mCursor.getColumnIndex("book_deleted");
        int iSynced = mCursor.getColumnIndex("book_isSynced");
        int iDownloaded = mCursor.getColumnIndex("book_isDownloaded");
        int iConfigJson = mCursor.getColumnIndex("book_config");
        int iLayersJson = mCursor.getColumnIndex("book_layers");
        int iAttaches = mCursor.getColumnIndex("book_attaches");
        int iTplSeq = mCursor.getColumnIndex("book_tpl_seq");
        int iFrontSynced = mCursor.getColumnIndex("book_isFrontSynced");
        int iPublicAllowed = mCursor.getColumnIndex("book_share_public_allowed");

        MyBook book = new MyBook();
        book.setSeq(mCursor.getInt(iSeq));
        book.setUpdatedAt(mCursor.getLong(iUpdatedAt));
        book.setTitle(mCursor.getString(iTitle));
        book.setFrontPic(mCursor.getString(iFrontPic));
        book.setMemberSeq(mCursor.getString(iMemberSeq));
        book.setAlbumNbr(mCursor.getString(iAlbumNbr));
        // An int flag becomes true only when it is exactly 1; any other stored value reads as
        // false.
        book.setDownloaded(mCursor.getInt(iDownloaded) == 1);
        book.setSynced(mCursor.getInt(iSynced) == 1);
        book.setConfigJson(mCursor.getString(iConfigJson));
        book.setLayersJson(mCursor.getString(iLayersJson));
        String attaches = mCursor.getString(iAttaches);
        // An empty column ("" is the schema default) does not parse, so attaches and pagesJson
        // keep MyBook's defaults instead of failing the whole row.
        try {
            book.setAttaches(new JSONObject(attaches));
        } catch (JSONException e) {
        }
        book.setTplSeq(mCursor.getInt(iTplSeq));
        String pages = mCursor.getString(iPages);
        try {
            book.setPagesJson(new JSONArray(pages));
        } catch (JSONException e) {
        }
        book.setShareUrl(mCursor.getString(iShareUrl));
        book.setShareImageUrl(mCursor.getString(iShareImageUrl));
        book.setBookType(mCursor.getInt(iBookType));
        book.setSubType(mCursor.getInt(iSubType));
        book.setDeleted(mCursor.getInt(iDeleted) == 1);
        // book_tag travels as tag (sent as the album's tag on upload).
        book.setTag(mCursor.getString(mCursor.getColumnIndex("book_tag")));
        book.setPublicAllowed(mCursor.getInt(iPublicAllowed) == 1);
        book.setFrontSynced(mCursor.getInt(iFrontSynced) == 1);
        // owner is not read from the row; every loaded book gets the current session user.
        book.setOwner(User.fromCurrentSession());
        return book;
    }

	/**
	 * @param nbrMode 0为全部；1为有编号的；2为无编号的
	 */
    private List<MyBook> queryBooksByTagAndNbrMode(int tagSeq, int nbrMode) {
		dbLock.lock();
        List<MyBook> books = null;
        try {
            StringBuilder btWhereStringBuilder = new StringBuilder();
            // Example: tagSeq 5 with nbrMode 1 builds "book_mem_seq in ('',?) and
            // book_tag_det.tag_seq=? and book_deleted=0 and book_tag_det.book_nbr!=''". The join
            // and ordering are appended below, and the args are the user number and "5". The
            // number filter reads book_tag_det.book_nbr, not the book row's own book_nbr.
            btWhereStringBuilder.append("book_mem_seq")
                    .append(" in ('',?) and ")
                    .append("book_tag_det")
                    .append(".")
                    .append("tag_seq")
                    .append("=? and book_deleted=0");
            if(nbrMode == 1) {
                btWhereStringBuilder.append(" and ")
                        .append("book_tag_det")
                        .append(".")
                        .append("book_nbr")
                        .append("!=''");
            } else if(nbrMode == 2) {
                btWhereStringBuilder.append(" and ")
                        .append("book_tag_det")
                        .append(".")
                        .append("book_nbr")
                        .append("=''");
            }
            // Joins book_mstr to book_tag_det on book_seq, so a book appears once per matching
            // detail row. tag_byIndex is selected next to every book_mstr column and orders the
            // result highest first.
            Cursor mCursor = this.query("book_mstr,book_tag_det",
                    "book_mstr.*,book_tag_det.tag_byIndex",
                    btWhereStringBuilder
                            .append(" and ")
                            .append("book_mstr.")
                            .append("book_seq")
                            .append("=")
                            .append("book_tag_det.")
                            .append("book_seq")
                            .append(" order by ")
                            .append("tag_byIndex")
                            .append(" desc")
                            .toString(),
                    new String[] {
                            MemberManager.getInstance().getUserNumber(),
                            String.valueOf(tagSeq)
                    }
            );
            if (mCursor != null) {
                if(mCursor.moveToFirst()) {
                    // The list is created only once a row exists, so no match or a thrown error
                    // returns null rather than an empty list; callers must check for null.
                    books = new ArrayList<>();
                    do {
                        MyBook book = this.cursorToBook(mCursor);
                        // The book's index in this tag travels as tagIndex (sent as byIndex).
                        book.setTagIndex(mCursor.getInt(mCursor.getColumnIndex("tag_byIndex")));
                        books.add(book);
                    } while (mCursor.moveToNext());
                }
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
			dbLock.unlock();
        }
        DatabaseHelper.releaseMemory();
        return books;
    }

    public static void notifyBooksUpdated(ArrayList<MyBook> books) {
        // Null or empty input sends nothing; otherwise every book travels in one broadcast under
        // the "books" key.
        if(books == null || books.size() == 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("books", books);
        WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.book.update", bundle);
    }

    public static void notifyBookUpdatedBySeq(int seq) {
        // Uses a fresh repository with its own lock. If no row has this seq, findBookBySeq gives
        // null, and notifyBookUpdated wraps that null as a one-element list.
        BookRepository bookRepository = new BookRepository();
        MyBook book = bookRepository.findBookBySeq(seq);
        BookRepository.notifyBookUpdated(book);
    }

    private List<MyBook> queryBooks(String btWhereString, String[] selectionArgs) {
		dbLock.lock();
        List<MyBook> books = null;
        try {
            // Selects every column; selectionArgs fill the ? placeholders in order, and callers
            // may end btWhereString with an order by clause.
            Cursor mCursor = this.query("book_mstr", "*", btWhereString, selectionArgs);
            if (mCursor != null) {
                if(mCursor.moveToFirst()) {
                    // As in the tag query, no rows or a failure returns null, not an empty list.
                    books = new ArrayList<>();
                    do {
                        books.add(this.cursorToBook(mCursor));
                    } while (mCursor.moveToNext());
                }
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
			dbLock.unlock();
        }
        DatabaseHelper.releaseMemory();
        return books;
    }

    public static String getDefaultBookDir() {
        return BookRepository.getBookDirByType(0);
    }

    public static String getBookDirByType(int type) {
        String dirPath;
        // Type 0 maps to the album dir, 1 to explore and 2 to attach; any other value, such as 5
        // or -1, falls through to the magazine dir.
        if (type == 0) {
            dirPath = FileStorage.getBookAlbumDir();
        } else if (type == 1) {
            dirPath = FileStorage.getBookExploreDir();
        } else if(type == 2) {
            dirPath = FileStorage.getBookAttachDir();
        } else {
            dirPath = FileStorage.getBookMagazineDir();
        }
        return dirPath;
    }

    public static void notifyBookUpdated(MyBook book) {
        // Wraps one book so it goes out through the same single broadcast as a batch.
        ArrayList<MyBook> updatedBooks = new ArrayList<>();
        updatedBooks.add(book);
        BookRepository.notifyBooksUpdated(updatedBooks);
	}

	public boolean isBookSynced(int bookSeq) {
		// Counts instead of loading, so no cursor or dbLock is used; true only when the row exists
		// and is flagged synced.
		String btWhereString = "book_seq=? and book_isSynced=1";
		String[] selectionArgs = new String[] { String.valueOf(bookSeq) };
		int count = this.count("book_mstr", btWhereString, selectionArgs);
        return count > 0;
    }

	public int countBooks() {
		// Rows with an empty book_mem_seq count as the current member's too.
		String btWhereString = "book_mem_seq in ('',?) and book_deleted=0";
        String[] selectionArgs = new String[] {
            MemberManager.getInstance().getUserNumber()
        };
        return this.count("book_mstr", btWhereString, selectionArgs);
    }

	public MyBook findBookBySeq(int bookSeq) {
		dbLock.lock();
        // Stays null when no row matches or the query throws.
        MyBook book = null;
        try {
            String btWhereString = "book_seq=?";
            String[] selectionArgs = new String[] { String.valueOf(bookSeq) };
            Cursor mCursor = this.query("book_mstr", "*", btWhereString, selectionArgs);
            if (mCursor != null) {
                if(mCursor.moveToFirst()) {
                    book = this.cursorToBook(mCursor);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
			dbLock.unlock();
        }
        return book;
    }

	public boolean hasBookSeq(int bookSeq) {
		String btWhereString = "book_seq=?";
        String[] selectionArgs = new String[] {
            String.valueOf(bookSeq)
        };
        int count = this.count("book_mstr", btWhereString, selectionArgs);
        return count > 0;
    }

	public void resetPublicFlagForLocalBooks() {
        // Touches only rows with no member and no album number. All of them take the member's
        // current public setting, 1 or 0, and the where string has no placeholders, so the args
        // are null.
        String btWhereString = "book_mem_seq=''" + " and " + "book_nbr=''";
        String[] selectionArgs = null;
        int public_allowed = MemberManager.getInstance().isPublic() ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put("book_share_public_allowed", public_allowed);
        this.update("book_mstr", values, btWhereString, selectionArgs);
    }

	/**
     * 插入本地作品.
     */
    public int insertBook(final String title, final String subtitle, final List<String> pages,
        final String backupPath, final String previewUrl, int statusSeq, int progress, boolean editable) {
    	dbLock.lock();
        int bookSeq = -1;
        try {
            // Columns are filled as written: subtitle goes to book_front_pic, backupPath to
            // book_config, previewUrl to book_layers and statusSeq to book_tpl_seq. progress goes
            // to book_type, which cursorToBook reads as bookType and which picks the storage dir.
            // Columns left out take schema defaults, so the row starts with book_isSynced 0 and
            // book_isDownloaded 1.
            ContentValues values = new ContentValues();
            values.put("book_name", title);
            values.put("book_front_pic", subtitle);
            values.put("book_images", new JSONArray(pages).toString());
            values.put("book_time", System.currentTimeMillis());
            values.put("book_config", backupPath);
            values.put("book_layers", previewUrl);
            values.put("book_tpl_seq", statusSeq);
            values.put("book_type", progress);
            values.put("book_mem_seq", MemberManager.getInstance().getUserNumber());
            values.put("book_sub_type", 0);
            values.put("book_share_public_allowed", editable ? 1 : 0);
            values.put("book_isFrontSynced", 0);
            // bookSeq stays -1 if anything throws. The widget refresh, add broadcast and upload
            // below run only when insertWithId returns without throwing.
            bookSeq = this.insertWithId("book_mstr", values, true, "book_seq");
            DatabaseHelper.releaseMemory();
            AppWidgetProvider_book.refresh();
            WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.book.add");
            // Reads the new row back while still holding dbLock, which the reentrant lock allows,
            // and hands it to the upload manager.
            BookUploadManager2.getInstance().sendBook(findBookBySeq(bookSeq));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	dbLock.unlock();
        }
        return bookSeq;
    }

    /**
     * 删除一本作品(需要删除附件,硬删除).
     */
    public void deleteBook(MyBook book) {
    	// A null book does nothing. No dbLock is taken, and any exception stops the remaining
    	// steps and is only printed.
    	if(book == null) return;
        try {
            JSONArray pages = book.getPagesJson();
            if (pages != null && pages.length() != 0) {
                int i = 0;
                int size = pages.length();
                while (i < size) {
                    String page = pages.getString(i);
                    // A page stored as a URL maps to its cached file under the dir for the book's
                    // type; anything else is taken as a local path. Files that do not exist are
                    // skipped.
                    if (URLUtil.isValidUrl(page)) {
                        page = FileStorage.buildUrlFilePath(BookRepository.getBookDirByType(book.getBookType()), page);
                    }
                    File file = new File(page);
                    if (file.exists()) {
                        file.delete();
                    }
                    i++;
                }
            }

            String frontPicPath = book.getFrontPic();
            if (URLUtil.isValidUrl(frontPicPath)) {
               frontPicPath = FileStorage.buildUrlFilePath(BookRepository.getBookDirByType(book.getBookType()), frontPicPath);
            }
            File frontPicFile = new File(frontPicPath);
            if (frontPicFile.exists()) {
                frontPicFile.delete();
            }
            // These clears affect only the passed object; the row itself is removed next.
            book.setFrontPic("");
            book.setShareImageUrl("");
            // seq carries book_seq (see cursorToBook).
            int bookSeq = book.getSeq();
            // The int seq is concatenated into the SQL, so no selection args are passed.
            this.delete("book_mstr", "book_seq=" + bookSeq, null);
            // Tag detail rows for this book are removed too, so tag queries no longer join to the
            // deleted row.
            new TagCache().deleteDetailsByBook(bookSeq);
            DatabaseHelper.releaseMemory();
            // Upload, download and notification state for the book are cancelled after its row and
            // files are gone.
            BookUploadManager2.getInstance().cancelBookUpload(book);
            DownloadManager.getInstance().cancelBook(book);
            BookUploadManager.getInstance().cancelNotification(book);
            AppWidgetProvider_book.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateBookById(int bookSeq, final String subtitle, final List<String> pages, final String backupPath,
        final String previewUrl, int statusSeq, int progress) {
    	dbLock.lock();
        try {
            // Uses the same column mapping as insertBook, without the title. book_isSynced and
            // book_isFrontSynced are reset to 0, so listUnsyncedBooks returns the book again and
            // its front image counts as unsynced.
            ContentValues values = new ContentValues();
            values.put("book_front_pic", subtitle);
            values.put("book_images", new JSONArray(pages).toString());
            values.put("book_time", System.currentTimeMillis());
            values.put("book_config", backupPath);
            values.put("book_layers", previewUrl);
            values.put("book_tpl_seq", statusSeq);
            values.put("book_type", progress);
            values.put("book_mem_seq", MemberManager.getInstance().getUserNumber());
            values.put("book_sub_type", 0);
            values.put("book_isFrontSynced", 0);
            values.put("book_isSynced", 0);
            this.update("book_mstr", values, "book_seq=" + bookSeq, null);
            DatabaseHelper.releaseMemory();
            AppWidgetProvider_book.refresh();
            // Reads the fresh row back under the held reentrant lock and broadcasts it.
            BookRepository.notifyBookUpdated(findBookBySeq(bookSeq));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	dbLock.unlock();
        }
    }

    public void setBookConfig(MyBook book, String configUrl) {
    	if(book == null) return;
        // Writes the row first, then copies the value into the object, so the broadcast below
        // carries the new config.
        ContentValues values = new ContentValues();
        values.put("book_config", configUrl);
        this.update("book_mstr", values, "book_seq=" + book.getSeq(), null);
        book.setConfigJson(configUrl);
        DatabaseHelper.releaseMemory();
        BookRepository.notifyBookUpdated(book);
    }

    public void setBookLayers(MyBook book, String layers) {
        if(book == null) return;
        // The object takes the new layers before the row is written; the broadcast follows the
        // write.
        book.setLayersJson(layers);
        ContentValues values = new ContentValues();
        values.put("book_layers", layers);
        this.update("book_mstr", values, "book_seq=" + book.getSeq(), null);
        DatabaseHelper.releaseMemory();
        BookRepository.notifyBookUpdated(book);
    }

    /**
     * Marks the front image unsynced; frontSynced mirrors book_isFrontSynced. No broadcast and no
     * releaseMemory here.
     */
    public void setBookFrontPic(MyBook book, String frontPageUrl) {
        if(book == null) return;
        ContentValues values = new ContentValues();
        values.put("book_front_pic", frontPageUrl);
        values.put("book_isFrontSynced", 0);
        this.update("book_mstr", values, "book_seq=" + book.getSeq(), null);
        book.setFrontPic(frontPageUrl);
        book.setFrontSynced(false);
    }

    public void setBookImages(MyBook book, JSONArray imagesJsonArray) {
        if(book == null) return;
        // Clearing book_isSynced puts the book back into listUnsyncedBooks. imagesJsonArray must
        // be non-null, and no broadcast or widget refresh follows.
        ContentValues values = new ContentValues();
        values.put("book_images", imagesJsonArray.toString());
        values.put("book_isSynced", 0);
        this.update("book_mstr", values, "book_seq=" + book.getSeq(), null);
        book.setPagesJson(imagesJsonArray);
    }

    /**
     * Writes the row only; the passed object keeps its old fields and no broadcast is sent. isLock
     * is stored in book_isDownloaded. A null attaches leaves the stored book_attaches as it was.
     */
    public void updateBookSyncInfo(MyBook book, String nbr, String shareUrl, String shareImageUrl, String tick,
                                   String title, String tag, long updateTime, boolean isLock, boolean editable, JSONObject extraInfo) {
        if(book == null) return;
        // Claims the row for the current member and marks it synced; book_time takes the given
        // updateTime, not the clock.
        ContentValues values = new ContentValues();
        values.put("book_share_url", shareUrl);
        values.put("book_share_image_url", shareImageUrl);
        values.put("book_tick", tick);
        values.put("book_name", title);
        values.put("book_tag", tag);
        values.put("book_nbr", nbr);
        values.put("book_mem_seq", MemberManager.getInstance().getUserNumber());
        values.put("book_isDownloaded", (isLock ? 1 : 0));
        values.put("book_isSynced", 1);
        values.put("book_time", updateTime);
        values.put("book_share_public_allowed", (editable ? 1 : 0));
        if(extraInfo != null) {
            values.put("book_attaches", extraInfo.toString());
        }
        this.update("book_mstr",
                values,
                "book_seq=" + book.getSeq(),
                null
        );
    }

    public void updateBookNameAndPublic(MyBook book, final String title, boolean editable) {
		if(book == null) return;
		dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("book_name", title);
            values.put("book_share_public_allowed", (editable ? 1 : 0));
            // The member's album count changes only for synced books, and only when the public
            // flag flips: public to private adds -1, private to public adds 1. This reads the
            // object's old flag, so it must run before setPublicAllowed below.
            if(book.isSynced()) {
                if (book.isPublicAllowed() && !editable) {
                    MemberCountCache memberCountCache = new MemberCountCache();
                    memberCountCache.addAlbumCount(MemberManager.getInstance().getUserNumber(), -1);
                } else if (!book.isPublicAllowed() && editable) {
                    MemberCountCache memberCountCache = new MemberCountCache();
                    memberCountCache.addAlbumCount(MemberManager.getInstance().getUserNumber(), 1);
                }
            }
            update("book_mstr",
                    values,
                    "book_seq=" + book.getSeq(),
                    null
            );
            // The object changes only if the update did not throw; releaseMemory and the broadcast
            // after the lock run either way.
            book.setTitle(title);
            book.setPublicAllowed(editable);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
			dbLock.unlock();
        }
        DatabaseHelper.releaseMemory();
        BookRepository.notifyBookUpdated(book);
    }

    public void markBookDownloaded(MyBook book) {
		if(book == null) return;
		dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            // A value of 1 drops the book from listUndownloadedBooks and lets listDownloadedBooks
            // return it.
            values.put("book_isDownloaded", 1);
            this.update("book_mstr", values, "book_seq=" + book.getSeq(), null);
            book.setDownloaded(true);
        } catch (Exception e) {
            e.printStackTrace();
		} finally {
        	dbLock.unlock();
		}
		DatabaseHelper.releaseMemory();
        AppWidgetProvider_book.refresh();
        BookRepository.notifyBookUpdated(book);
    }

    public void markFrontSynced(int bookSeq) {
        ContentValues values = new ContentValues();
        // Takes a bare seq, so no object is updated; there is no lock, widget refresh or
        // broadcast.
        values.put("book_isFrontSynced", 1);
        this.update("book_mstr", values, "book_seq=" + bookSeq, null);
    }

    public void setBookNbr(MyBook book, String nbr) {
        try {
            // Write errors are caught and printed, and releaseMemory runs either way.
            ContentValues values = new ContentValues();
            values.put("book_nbr", nbr);
            this.update("book_mstr", values, "book_seq=" + book.getSeq(), null);
            book.setAlbumNbr(nbr);
        } catch (Exception e) {
            e.printStackTrace();
		}
        DatabaseHelper.releaseMemory();
    }

    public boolean hasBookWithNbr(final String nbr) {
        // Matches the member exactly, so rows with an empty book_mem_seq never count here, unlike
        // countBooks.
        int count = this.count("book_mstr",
                "book_nbr=? and book_mem_seq=?",
                new String[] {
                        nbr,
                        MemberManager.getInstance().getUserNumber()
                }
        );
        return count > 0;
    }

    public boolean isBookDownloaded(final String nbr) {
        boolean downloaded = false;
        // Not scoped by member: reads the first row with this nbr and returns false when there is
        // none.
        Cursor cursor = this.query("book_mstr", "book_isDownloaded", "book_nbr=?", new String[] { String.valueOf(nbr) });
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                downloaded = cursor.getInt(cursor.getColumnIndex("book_isDownloaded")) == 1;
            }
            cursor.close();
        }
        return downloaded;
    }

    public String getBookTick(final String nbr) {
        String tick = "";
        // Not scoped by member; returns "" when no row has this nbr.
        Cursor cursor = this.query("book_mstr", "book_tick", "book_nbr=?", new String[] { String.valueOf(nbr) });
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                int iTick = cursor.getColumnIndex("book_tick");
                tick = cursor.getString(iTick);
            }
            cursor.close();
        }
        DatabaseHelper.releaseMemory();
        return tick;
    }

    public MyBook findBookByNbr(final String nbr) {
		dbLock.lock();
        MyBook book = null;
        try {
            // Returns the first row with this nbr from any member, or null when none matches.
            String btWhereString = "book_nbr=?";
            String[] selectionArgs = new String[] { nbr };
            Cursor mCursor = this.query("book_mstr", "*", btWhereString, selectionArgs);
            if (mCursor != null) {
                if(mCursor.moveToFirst()) {
                    book = this.cursorToBook(mCursor);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
			dbLock.unlock();
        }
        return book;
    }

    public List<MyBook> listUnsyncedBooks() {
        // Covers books never synced and those reset by updateBookById or setBookImages; returns
        // null, not an empty list, when there are none.
        String btWhereString = "book_isSynced=0 and book_mem_seq in ('',?) and book_deleted=0";
        String[] selectionArgs = new String[] {
            MemberManager.getInstance().getUserNumber()
        };
        return this.queryBooks(btWhereString, selectionArgs);
    }

    public List<MyBook> listBooksOfCurrentMember() {
        // The order by clause rides at the end of the where string handed to queryBooks.
        String btWhereString = "book_mem_seq in ('',?) and book_deleted=0 order by book_time desc";
        String[] selectionArgs = new String[] {
            MemberManager.getInstance().getUserNumber()
        };
        return this.queryBooks(btWhereString, selectionArgs);
    }

    public List<MyBook> listDownloadedBooks() {
    	// Books inserted through insertBook land here, since book_isDownloaded defaults to 1.
    	String btWhereString = "book_mem_seq in ('',?) and book_deleted=0 and book_isDownloaded=1";
    	String[] selectionArgs = new String[] {
        	MemberManager.getInstance().getUserNumber()
        };
		btWhereString = btWhereString + " order by book_time desc";
    	return this.queryBooks(btWhereString, selectionArgs);
    }

    public List<MyBook> listUndownloadedBooks() {
        // conditionTime is in seconds, and -1 means no limit. Example: 86400 keeps rows whose
        // book_time is after now minus 86,400,000 ms. Only rows with an album number and exactly
        // this member qualify, so rows with an empty member are left out.
        long conditionTime = Settings.getSyncRangeTime();
        String btWhereString = "book_nbr!=''"
				+ " and book_mem_seq "
				+ "=?"
				+ " and book_deleted=0"
				+ " and book_isDownloaded=0";
		if(conditionTime != -1) {
			long currentTime = System.currentTimeMillis();
			long time = currentTime - conditionTime * 1000;
			btWhereString = btWhereString + " and book_time>" + time;
		}
		btWhereString = btWhereString + " order by book_time desc";
        String[] selectionArgs = new String[] {
		        MemberManager.getInstance().getUserNumber()
        };
        List<MyBook> undownloadedBooks = this.queryBooks(btWhereString, selectionArgs);
        return undownloadedBooks;
    }

    /**
     * The three tag lists differ only in nbrMode, which filters on book_tag_det.book_nbr.
     */
    public List<MyBook> listBooksWithNbrByTag(int tagSeq) {
        return this.queryBooksByTagAndNbrMode(tagSeq, 1);
    }

    public List<MyBook> listBooksWithoutNbrByTag(int tagSeq) {
        return this.queryBooksByTagAndNbrMode(tagSeq, 2);
    }

    public List<MyBook> listAllBooksByTag(int tagSeq) {
		return this.queryBooksByTagAndNbrMode(tagSeq, 0);
    }

    public int insertSyncedBook(String title, List<String> pages, String configUrl, String previewUrl,
                                int statusSeq, int progress, String nbr, String shareUrl, String shareImageUrl,
                                String tick, String tag, long updateTime, String memSeq, boolean editable, JSONObject extraInfo) {
        dbLock.lock();
        int bookSeq = -1;
        try {
            // Stores a book with book_sub_type 1, where insertBook writes 0. The row is marked
            // synced and not downloaded, so listUndownloadedBooks can return it, and the share
            // image doubles as the front pic. book_isFrontSynced keeps its default 1, and unlike
            // insertBook there is no add broadcast or upload.
            ContentValues values = new ContentValues();
            values.put("book_name", title);
            values.put("book_front_pic", shareImageUrl);
            values.put("book_images", new JSONArray(pages).toString());
            values.put("book_time", updateTime);
            values.put("book_config", configUrl);
            values.put("book_layers", previewUrl);
            if(extraInfo != null) {
            values.put("book_attaches", extraInfo.toString());
            }
            values.put("book_tpl_seq", statusSeq);
            values.put("book_type", progress);
            values.put("book_sub_type", 1);
            values.put("book_share_url", shareUrl);
            values.put("book_share_image_url", shareImageUrl);
            values.put("book_tick", tick);
            values.put("book_tag", tag);
            values.put("book_nbr", nbr);
            values.put("book_mem_seq", memSeq);
            values.put("book_isDownloaded", 0);
            values.put("book_isSynced", 1);
            values.put("book_share_public_allowed", (editable ? 1 : 0));
            // Returns the new book_seq, or -1 if anything threw.
            bookSeq = this.insertWithId("book_mstr", values, true, "book_seq");
            DatabaseHelper.releaseMemory();
            AppWidgetProvider_book.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
        return bookSeq;
    }

	public void setBooksPublicAllowed(final List<MyBook> books, boolean isPublic) {
		// Returning on null or empty input means the in-list below always has at least one seq.
		if(books == null || books.size() == 0) return;
		ContentValues values = new ContentValues();
		values.put("book_share_public_allowed", isPublic ? 1 : 0);

		int length = books.size();
		// Example: books with seq 3, 7 and 9 give "book_seq in (3,7,9)", so all rows change in one
		// update. The objects keep their old flag, and no broadcast is sent.
		String bookSeqString = "book_seq" + " in (";
		for(int i=0; i<length; i++){
			MyBook book = books.get(i);
			bookSeqString = bookSeqString + book.getSeq();
			if(i != length-1) {
				bookSeqString = bookSeqString + ",";
			}
		}

		bookSeqString = bookSeqString + ")";

		this.update("book_mstr",
				values,
				bookSeqString,
				null
		);
	}

    /**
     * Also copies tagIndex (set only by the tag queries) and tag; owner is not copied.
     */
    public void copyBookFields(MyBook from, MyBook to) {
        // seq is copied too, so afterwards to addresses the same row as from.
        if(from == null || to == null) {
            return;
        }
        to.setTagIndex(from.getTagIndex());
        to.setConfigJson(from.getConfigJson());
        to.setLayersJson(from.getLayersJson());
        to.setAttaches(from.getAttaches());
        to.setTplSeq(from.getTplSeq());
        to.setDeleted(from.isDeleted());
        to.setDownloaded(from.isDownloaded());
        to.setFrontPic(from.getFrontPic());
        to.setPagesJson(from.getPagesJson());
        to.setMemberSeq(from.getMemberSeq());
        to.setTitle(from.getTitle());
        to.setAlbumNbr(from.getAlbumNbr());
        to.setSeq(from.getSeq());
        to.setShareUrl(from.getShareUrl());
        to.setSubType(from.getSubType());
        to.setSynced(from.isSynced());
        to.setTag(from.getTag());
        to.setUpdatedAt(from.getUpdatedAt());
        to.setBookType(from.getBookType());
        to.setShareImageUrl(from.getShareImageUrl());
        to.setPublicAllowed(from.isPublicAllowed());
        to.setFrontSynced(from.isFrontSynced());
    }

    @Override
    protected void init() {
        // Each pass through the loop runs one step and saves the version with setVersion, so a
        // step that fails leaves the last finished version recorded.
        int version = this.getVersion("book_mstr");
        // step the table schema up until it reaches the current version
        while (version < 109) {
            // Below 100 the table is created with every current column, so the version jumps
            // straight to 109 and every alter step is skipped.
            if (version < 100) {
                StringBuilder builder = new StringBuilder();
                builder.append("create table IF NOT EXISTS ");
                builder.append("book_mstr");
                builder.append("(");
                builder.append("book_seq");
                builder.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
                builder.append("book_time");
                builder.append(" long not null default 0,");
                builder.append("book_mem_seq");
                builder.append(" varchar NOT NULL default '',");
                builder.append("book_name");
                builder.append(" varchar NOT NULL default '',");
                builder.append("book_front_pic");
                builder.append(" varchar NOT NULL default '',");
                builder.append("book_share_url");
                builder.append(" varchar NOT NULL default '',");
                builder.append("book_share_image_url");
                builder.append(" varchar NOT NULL default '',");
                builder.append("book_tick");
                builder.append(" varchar NOT NULL default '',");
                builder.append("book_tag");
                builder.append(" text NOT NULL default '',");
                builder.append("book_config");
                builder.append(" text NOT NULL default '',");
                builder.append("book_images");
                builder.append(" text NOT NULL default '',");
                builder.append("book_isDownloaded");
                // book_isDownloaded and book_isFrontSynced default to 1, so inserts that leave
                // them out count as downloaded and front-synced.
                builder.append(" int NOT NULL default 1,");
                builder.append("book_deleted");
                builder.append(" int NOT NULL default 0,");
                builder.append("book_isSynced");
                builder.append(" int NOT NULL default 0,");
                builder.append("book_type");
                builder.append(" int NOT NULL default 0,");
                builder.append("book_sub_type");
                builder.append(" int NOT NULL default 0,");
                builder.append("book_nbr");
                builder.append(" varchar NOT NULL default '',");
                builder.append("book_share_public_allowed");
                builder.append(" int NOT NULL default 0,");
                builder.append("book_isFrontSynced");
                builder.append(" int NOT NULL default 1,");
                builder.append("book_layers");
                builder.append(" varchar NOT NULL default '',");
                builder.append("book_tpl_seq");
                builder.append(" int NOT NULL default 0,");
                builder.append("book_attaches");
                builder.append(" varchar NOT NULL default ''");
                builder.append(")");
                this.execSql(builder.toString());
                version = 109;
            } else if (version < 101) {
                StringBuilder builder = new StringBuilder();
                builder.append("alter table ");
                builder.append("book_mstr");
                builder.append(" add column ");
                builder.append("book_share_public_allowed");
                builder.append(" int NOT NULL default 0");
                this.execSql(builder.toString());
                version = 101;
            } else if (version < 102) {
                StringBuilder builder = new StringBuilder();
                builder.append("alter table ");
                builder.append("book_mstr");
                builder.append(" add column ");
                builder.append("book_isFrontSynced");
                builder.append(" int NOT NULL default 1");
                this.execSql(builder.toString());
                version = 102;
            } else if (version < 104) {
                // Multiplies book_time by 1000 only where it is below 10000000000, so 1500000000
                // becomes 1500000000000 while larger values stay as they are.
                StringBuilder builder = new StringBuilder();
                builder.append("update ");
                builder.append("book_mstr");
                builder.append(" set ");
                builder.append("book_time");
                builder.append("=");
                builder.append("book_time");
                builder.append("*1000 where ");
                builder.append("book_time");
                builder.append("<");
                builder.append("10000000000");
                this.execSql(builder.toString());
                version = 104;
            } else if (version < 107) {
                StringBuilder builder = new StringBuilder();
                builder.append("alter table ");
                builder.append("book_mstr");
                builder.append(" add column ");
                builder.append("book_layers");
                builder.append(" varchar NOT NULL default ''");
                this.execSql(builder.toString());

                builder = new StringBuilder();
                builder.append("alter table ");
                builder.append("book_mstr");
                builder.append(" add column ");
                builder.append("book_tpl_seq");
                builder.append(" int NOT NULL default 0");
                this.execSql(builder.toString());
                version = 107;
            } else if (version < 109) {
                StringBuilder builder = new StringBuilder();
                builder.append("alter table ");
                builder.append("book_mstr");
                builder.append(" add column ");
                builder.append("book_attaches");
                builder.append(" varchar NOT NULL default ''");
                this.execSql(builder.toString());
                version = 109;
            }
            this.setVersion(version, "book_mstr");
        }
        DatabaseHelper.releaseMemory();
    }
}
