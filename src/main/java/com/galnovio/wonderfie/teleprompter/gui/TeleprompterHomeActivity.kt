/*
 * Shows the stored articles in a list and routes the user to the read, edit, new-article and
 * picture screens. Articles load from ArticleDao off the main thread into the adapter. A tap
 * either opens the text screen or, when the adapter flags showDelete, offers a delete or edit
 * choice. Edit results come back through onActivityResult. There the editing flag and
 * selectedPosition, both set before the edit screen opens, decide whether the list row is replaced
 * or a new row is appended. Database writes run on the IO dispatcher, while the adapter changes
 * right away.
 */
package com.galnovio.wonderfie.teleprompter.gui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnovio.wonderfie.teleprompter.R
import com.galnovio.wonderfie.teleprompter.dao.Article
import com.galnovio.wonderfie.teleprompter.dao.ArticleDao
import com.galnovio.wonderfie.teleprompter.databinding.TeleprompterActivityHomeBinding
import com.galnovio.wonderfie.widget.ActionDialogView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TeleprompterHomeActivity : AppCompatActivity() {
    companion object {
        private const val REQUEST_PICK_IMAGE = 1000
        private const val REQUEST_WRITE_DOC = 1001
    }

    private lateinit var binding: TeleprompterActivityHomeBinding
    /**
     * Built on first use. Its window width is set to 17/20 of the screen width, so a 1080px-wide
     * screen gives a 918px dialog.
     */
    private val dialog: AlertDialog by lazy {
        AlertDialog.Builder(this)
            .setView(ActionDialogView(this))
            .create().apply {
                window?.apply {
                    val params = attributes
                    params.width = resources.displayMetrics.widthPixels * 17 / 20
                    attributes = params
                }
            }
    }
    private lateinit var adapter: TeleprompterTextAdapter
    /**
     * Set on every tap from the adapter callback and later used as the row to replace when an edit
     * result returns.
     */
    private var selectedPosition = RecyclerView.NO_POSITION
    /**
     * True when the edit screen was opened from a row's menu and false when it was opened from the
     * new-document action. It is read in onActivityResult.
     */
    private var editing = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, so the list stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_PICK_IMAGE -> {
                    val intent = Intent(this, TeleprompterPicActivity::class.java)
                    // The URI of the picked image is passed on to the picture screen as the
                    // intent's data.
                    intent.data = data?.data
                    startActivity(intent)
                }
                REQUEST_WRITE_DOC -> {
                    val article = data?.getParcelableExtra<Article>("article")
                    article?.let {
                        // The database insert is started without being awaited, and the adapter is
                        // changed at once on the main thread.
                        CoroutineScope(Dispatchers.IO).launch {
                            ArticleDao().insertArticle(it)
                        }

                        // For an edit, the row at selectedPosition is replaced. For a new article,
                        // the article is appended to the end of the list.
                        if (editing) {
                            adapter.updateItem(selectedPosition, it)
                        } else {
                            adapter.addItem(it)
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TeleprompterActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.toolbar.elevation = 0f
        }

        val recyclerView = binding.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Each callback first records the tapped position. It then shows a delete/edit chooser
        // when showDelete is true, or otherwise opens the article for reading.
        adapter = TeleprompterTextAdapter(this) { pos, article, showDelete ->
            selectedPosition = pos
            if (showDelete) {
                AlertDialog.Builder(this)
                    .setItems(
                        arrayOf(
                            getString(R.string.wf_basic_delete),
                            getString(R.string.wf_basic_edit),
                        )
                    ) { dialog, which ->
                        dialog.dismiss()
                        // The `which` index follows the order of the items array above: 0 is
                        // delete and 1 is edit.
                        when (which) {
                            0 -> {
                                CoroutineScope(Dispatchers.IO).launch {
                                    ArticleDao().deleteArticle(article.seq)
                                }
                                // The row is removed at once, without waiting for the database
                                // delete to finish.
                                adapter.removeItem(pos)
                            }
                            1 -> {
                                // Must be set before the edit screen starts, so that its result
                                // replaces this row instead of adding a new one.
                                editing = true
                                val intent = Intent(this, TeleprompterEditActivity::class.java)
                                intent.putExtra("article", article)
                                startActivityForResult(intent, REQUEST_WRITE_DOC)
                            }
                        }
                    }
                    .create()
                    .show()
            } else {
                val intent = Intent(this, TeleprompterTextActivity::class.java)
                intent.putExtra("article", article)
                startActivity(intent)
            }
        }
        recyclerView.adapter = adapter

        // Articles are read off the main thread, then added to the adapter's list and refreshed
        // on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val articles = withContext(Dispatchers.IO) {
                ArticleDao().getAllArticles()
            }
            adapter.getItems().addAll(articles)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.teleprompter_home_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home button opens the lazily built action dialog.
            android.R.id.home -> dialog.show()
            R.id.actionPic -> {
                // Asks the system for any openable image; the result comes back under
                // REQUEST_PICK_IMAGE.
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }
                startActivityForResult(intent, REQUEST_PICK_IMAGE)
            }
            R.id.actionDoc -> {
                // Clearing the flag makes the returned article be appended rather than replace the
                // last selected row.
                editing = false
                val intent = Intent(this, TeleprompterEditActivity::class.java)
                startActivityForResult(intent, REQUEST_WRITE_DOC)
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
