/*
 * Keeps the member's tags and the ordered books under each tag in two SQLite tables, which init
 * creates. Several writes, such as addTag, deleteTag and replaceTagBooks, then call
 * BookTagSyncer.getInstance().refresh(true), AppWidgetProvider_book.refresh() or both. Tag rows
 * carry a mem_seq owner. countTags and getTags accept both the current member and an empty owner,
 * and resetTagOwner hands the empty-owner rows to the current member. Within a tag, tag_byIndex
 * orders the books, and replaceTagBooks numbers them from the list size down to 1.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.book.object.BookSummary;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.upload.BookTagSyncer;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stores tags in book_tag_mstr and tag-to-book links in book_tag_det. The lock belongs to the
 * instance, so it only orders calls made through the same TagCache. hasTagBook, insertTagDetail,
 * getTagName, getTagIndexByBook and the deleteDetails methods run without it.
 */
public class TagCache extends DbHelper {

    final Lock lock = new ReentrantLock();

    public TagCache() {
    }

    /**
     * Uses the same version loop as the detail table: at most two passes, ending at 108.
     * AUTOINCREMENT stops SQLite from reusing the tag_seq of a deleted tag, so an old tag_seq
     * never matches a newer tag.
     */
    private void createTagTable() {
        int version = getVersion("book_tag_mstr");
        while (version < 108) {
            Logger.debug(getClass(), "version:" + version);
            if (version < 100) {
                execSql("create table IF NOT EXISTS " + "book_tag_mstr" + "("
                        + "tag_seq" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "tag_time" + " long not null default 0,"
                        + "mem_seq" + " varchar NOT NULL default '',"
                        + "tag_name" + " varchar NOT NULL default ''" + ")");
                setVersion(100, "book_tag_mstr");
                version = 100;
            } else {
                // upgrading from 100 to 108 needs no schema change
                Logger.debug(getClass(), "version:" + version);
                setVersion(108, "book_tag_mstr");
                break;
            }
        }
    }

    /**
     * The composite key allows one link per tag_seq and book_seq pair. book_nbr holds the album
     * number alongside it.
     */
    private void createTagDetailTable() {
        int version = getVersion("book_tag_det");
        while (version < 108) {
            Logger.debug(getClass(), "version:" + version);
            if (version < 100) {
                execSql("create table IF NOT EXISTS " + "book_tag_det" + "("
                        + "tag_seq" + " int not null default 0,"
                        + "book_seq" + " int not null default 0,"
                        + "book_nbr" + " varchar NOT NULL default '',"
                        + "tag_byIndex" + " int not null default 0,"
                        + " primary key(" + "tag_seq" + "," + "book_seq" + ")" + ")");
                setVersion(100, "book_tag_det");
                version = 100;
            } else {
                // upgrading from 100 to 108 needs no schema change
                Logger.debug(getClass(), "version:" + version);
                setVersion(108, "book_tag_det");
                break;
            }
        }
    }

    /**
     * Matches on book_nbr, so bookSeq is compared as an album number string. Returns -1 when the
     * book is not linked to the tag.
     */
    public int getTagIndexByBook(int tagSeq, String bookSeq) {
        int index = -1;
        Cursor cursor = query("book_tag_det", "tag_byIndex", "tag_seq=? and book_nbr=?", new String[] {
                String.valueOf(tagSeq), String.valueOf(bookSeq)
        });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                index = cursor.getInt(cursor.getColumnIndex("tag_byIndex"));
            }
            cursor.close();
        }
        return index;
    }

    /**
     * Looks up a tag by its tag_time, which addTag sets to System.currentTimeMillis. Returns -1
     * when no tag matches. If two tags share a time, it returns the first row the cursor gives.
     */
    public int getTagSeqByTime(long tagTime) {
        int index = -1;
        Cursor cursor = query("book_tag_mstr", "tag_seq", "tag_time=?", new String[] {
                String.valueOf(tagTime)
        });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                index = cursor.getInt(cursor.getColumnIndex("tag_seq"));
            }
            cursor.close();
        }
        return index;
    }

    /**
     * The syncer is refreshed before the insert. The tag is stamped with the current time, which
     * getTagSeqByTime can later match.
     */
    public int addTag(String name) {
        BookTagSyncer.getInstance().refresh(true);
        long tagTime = System.currentTimeMillis();
        return insertTag(name, tagTime);
    }

    /**
     * Returns the new tag_seq, or -1 when insertWithId throws. The tag is owned by the current
     * member number.
     */
    public int insertTag(String name, long tagTime) {
        int tagSeq;
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("tag_name", name);
            values.put("tag_time", tagTime);
            values.put("mem_seq", MemberManager.getInstance().getUserNumber());
            tagSeq = insertWithId("book_tag_mstr", values, true, "tag_seq");
        } catch (Exception e) {
            e.printStackTrace();
            tagSeq = -1;
        } finally {
            lock.unlock();
        }
        DatabaseHelper.releaseMemory();
        return tagSeq;
    }

    /**
     * Needs the count column that getTags adds as an alias; a plain book_tag_mstr query has no
     * such column.
     */
    public BookSummary cursorToTag(Cursor cursor) {
        BookSummary tag = new BookSummary();
        tag.setId(cursor.getInt(cursor.getColumnIndex("tag_seq")));
        tag.setTimestamp(cursor.getLong(cursor.getColumnIndex("tag_time")));
        tag.setTitle(cursor.getString(cursor.getColumnIndex("tag_name")));
        tag.setMemberSeq(cursor.getString(cursor.getColumnIndex("mem_seq")));
        tag.setBookCount(cursor.getInt(cursor.getColumnIndex("count")));
        return tag;
    }

    @Override
    protected void init() {
        createTagTable();
        createTagDetailTable();
        DatabaseHelper.releaseMemory();
    }

    /**
     * Removes the tag and its links while holding the lock once. deleteDetailsByTag catches its
     * own errors, so if the link delete fails the tag row stays deleted. The syncer and widget are
     * refreshed after the lock is released.
     */
    public void deleteTag(int tagSeq) {

        lock.lock();
        try {
            delete("book_tag_mstr", "tag_seq=?", new String[] {
                    String.valueOf(tagSeq)
            });

            deleteDetailsByTag(tagSeq);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        DatabaseHelper.releaseMemory();

        BookTagSyncer.getInstance().refresh(true);

        AppWidgetProvider_book.refresh();
    }

    /**
     * Matches rows by book_seq here, while getTagIndexByBook matches book_nbr.
     */
    public void updateTagIndex(int tagSeq, int bookSeq, int index) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("tag_byIndex", index);
            update("book_tag_det", values, "tag_seq=? and book_seq=?",
                    new String[] {
                            String.valueOf(tagSeq), String.valueOf(bookSeq)
                    });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        AppWidgetProvider_book.refresh();
    }

    /**
     * The album number goes into book_nbr and the book's seq goes into book_seq.
     */
    public void addBookToTag(int tagSeq, int index, MyBook book) {
        insertTagDetail(tagSeq, index, book.getAlbumNbr(), book.getSeq());

    }

    /**
     * Runs without the lock. The bookSeq argument is written to book_nbr and bookType to book_seq.
     */
    public void insertTagDetail(int tagSeq, int index, String bookSeq, int bookType) {
        ContentValues values = new ContentValues();
        values.put("tag_seq", tagSeq);
        values.put("book_nbr", bookSeq);
        values.put("book_seq", bookType);
        values.put("tag_byIndex", index);
        insertWithId("book_tag_det", values, false, "");
    }

    /**
     * Drops every link of the tag, then re-inserts the list with descending indexes: three books
     * get 3, 2 and 1, so the first book holds the highest index. A null entry keeps its slot, so
     * [a, null, c] gives a 3 and c 1. A non-MyBook element throws ClassCastException, which is
     * caught below and ends the loop after the links already written.
     */
    public void replaceTagBooks(int tagSeq, List<?> books) {
        BookTagSyncer.getInstance().refresh(true);

        lock.lock();
        try {
            deleteDetailsByTag(tagSeq);
            if (books != null) {
                int size = books.size();
                for (int i = 0; i < size; ++i) {
                    MyBook book = (MyBook) books.get(i);
                    if (book != null) {
                            addBookToTag(tagSeq, (size - i), book);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        DatabaseHelper.releaseMemory();

        AppWidgetProvider_book.refresh();
    }

    /**
     * A null tag is ignored without touching the database.
     */
    public void renameTag(BookSummary tag, String newName) {
        if (tag == null) {
            return;
        }

        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("tag_name", newName);
            update("book_tag_mstr", values, "tag_seq=?", new String[] {
                    String.valueOf(tag.getId())
            });
            // The in-memory tag is renamed only after update returns without throwing.
            tag.setTitle(newName);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        DatabaseHelper.releaseMemory();

    }

    /**
     * Checks the link by book_seq and runs without the lock.
     */
    public boolean hasTagBook(int tagSeq, int bookSeq) {
        int count = count("book_tag_det", "tag_seq=? and book_seq=?",
                new String[] {
                        String.valueOf(tagSeq), String.valueOf(bookSeq)
                });
        return count > 0;
    }

    /**
     * Counts tags owned by the current member plus tags whose owner is still empty.
     */
    public int countTags() {
        lock.lock();
        try {
            return count("book_tag_mstr", "mem_seq in ('',?)",
                    new String[] {
                            MemberManager.getInstance().getUserNumber()
                    });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        // Reached only when count throws.
        return 0;
    }

    /**
     * Removes the book from every tag at once. Errors are printed and swallowed.
     */
    public void deleteDetailsByBook(int bookSeq) {
        try {
            delete("book_tag_det", "book_seq=?",
                    new String[] {
                        String.valueOf(bookSeq)
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns a list, empty on no rows or on error. The left join keeps tags that have no
     * books, and count(b.tag_seq) skips the null join columns. So an empty tag reports 0, and a
     * tag with five links reports 5.
     */
    public List<BookSummary> getTags() {
        List<BookSummary> tags = new ArrayList<BookSummary>();
        lock.lock();
        try {
            Cursor cursor = query("book_tag_mstr as a left join book_tag_det as b on a.tag_seq=b.tag_seq ",
                    "a.*,count(b.tag_seq) as count", "mem_seq in ('',?) group by a.tag_seq", new String[] {
                            MemberManager.getInstance().getUserNumber()
                    });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        tags.add(cursorToTag(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        DatabaseHelper.releaseMemory();
        return tags;
    }

    public void deleteDetailsByTag(int tagSeq) {
        try {
            delete("book_tag_det", "tag_seq=?", new String[] {
                String.valueOf(tagSeq)
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives every tag with an empty owner to the current member. Once reassigned, those tags no
     * longer match the empty-owner case in countTags and getTags.
     */
    public void resetTagOwner() {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("mem_seq", MemberManager.getInstance().getUserNumber());
            update("book_tag_mstr", values, "mem_seq=?", new String[] {
                ""
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Keeps links whose book_nbr is empty, which deleteDetailsByTag would remove.
     */
    public void deleteBookDetailsByTag(int tagSeq) {
        try {
            delete("book_tag_det", "tag_seq=? and book_nbr!=''", new String[]{
                    String.valueOf(tagSeq)
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the maximum over the whole table, not over one tag: if any link anywhere holds index
     * 5, the result is 6.
     */
    public int nextTagIndex() {
        return maxValue("book_tag_det", "tag_byIndex") + 1;
    }

    public List<Integer> getBookSeqsByTag(int tagSeq) {
        List<Integer> seqs = new ArrayList<Integer>();
        lock.lock();
        try {
            // tagSeq is an int, so it is concatenated straight into the selection with no bound
            // arguments.
            Cursor cursor = query("book_tag_det", "book_seq", "tag_seq=" + tagSeq, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        seqs.add(cursor.getInt(cursor.getColumnIndex("book_seq")));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        DatabaseHelper.releaseMemory();
        return seqs;
    }

    /**
     * A tagSeq of -1 returns the string resource wf_book_my. An unknown tag_seq returns an empty
     * string.
     */
    public String getTagName(int tagSeq) {
        if (tagSeq == -1) {
            return WFApp.getInstance().getString(R.string.wf_book_my);
        }

        String tagName = "";

        Cursor cursor = query("book_tag_mstr", "tag_name", "tag_seq=" + tagSeq, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                tagName = cursor.getString(cursor.getColumnIndex("tag_name"));
            }
            cursor.close();
        }

        return tagName;
    }
}
