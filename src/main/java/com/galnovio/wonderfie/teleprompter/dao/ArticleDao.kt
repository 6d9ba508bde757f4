/*
 * Keeps articles in one database table keyed by seq, using the inherited DbHelper calls. init must
 * run first to create the table. The other methods then write a row, delete a row by seq, or read
 * rows with the highest seq first. All four data methods take the instance's lock around their
 * database call.
 */
package com.galnovio.wonderfie.teleprompter.dao

import android.content.ContentValues
import com.galnovio.wonderfie.activity.DatabaseHelper
import com.galnovio.wonderfie.db.DbHelper
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class ArticleDao : DbHelper() {

    private val lock: Lock = ReentrantLock()

    override fun init() {
        super.init()

        // seq is the primary key, so no two stored articles share a seq. A missing title or
        // content is stored as an empty string.
        execSql("create table if not exists $TABLE_NAME($COL_SEQ int not null default 0,$COL_TITLE varchar not null default '',$COL_CONTENT varchar not null default '',primary key($COL_SEQ))")

        setVersion(100, TABLE_NAME)

        DatabaseHelper.releaseMemory()
    }

    fun deleteArticle(seq: Int) {
        // Every public access takes lock, so calls on one instance run one at a time.
        lock.lock()

        delete(TABLE_NAME, "$COL_SEQ=?", arrayOf(seq.toString()))

        lock.unlock()
    }

    fun insertArticle(article: Article) {
        lock.lock()

        replace(TABLE_NAME, ContentValues().apply {
            put(COL_SEQ, article.seq)
            put(COL_TITLE, article.title)
            put(COL_CONTENT, article.content)
        })

        lock.unlock()
    }

    fun getLatestSeq(): Int {
        lock.lock()

        // Descending order puts the largest seq in the first row, which is the only row read. For
        // example, rows with seq 3, 7 and 5 give 7. An empty table gives 0.
        val seq = queryOrdered(TABLE_NAME, COL_SEQ, null, null, "$COL_SEQ desc").use {
            if(it.moveToFirst()) {
                it.getInt(it.getColumnIndex(COL_SEQ))
            } else 0
        }

        lock.unlock()

        return seq
    }

    fun getAllArticles(): ArrayList<Article> {
        val arrayList = ArrayList<Article>()

        lock.lock()

        // Every row is copied into the list in descending seq order, so index 0 holds the highest
        // seq. An empty table returns an empty list.
        queryOrdered(TABLE_NAME, "*", null, null, "$COL_SEQ desc").use {
            if(it.moveToFirst()) {
                do {
                    val seq = it.getInt(it.getColumnIndex(COL_SEQ))
                    val title = it.getString(it.getColumnIndex(COL_TITLE))
                    val content = it.getString(it.getColumnIndex(COL_CONTENT))
                    arrayList.add(Article(seq, title, content))
                } while(it.moveToNext())
            }
        }

        lock.unlock()

        DatabaseHelper.releaseMemory()

        return arrayList
    }

    companion object {

        // 表格名稱
        private val TABLE_NAME = "tp_article_mstr"
        // 欄位名稱
        private val COL_SEQ = "tp_seq"
        private val COL_TITLE = "tp_title"
        private val COL_CONTENT = "tp_content"
    }
}
