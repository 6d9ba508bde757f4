/*
 * Lets the user write or change an article's title and content, then hands the result back to the
 * screen that started it. An existing article may arrive in the "article" extra and fills the two
 * fields. Saving checks both fields and builds or updates an Article. It then returns that Article
 * under the same "article" key with RESULT_OK and finishes.
 */
package com.galnovio.wonderfie.teleprompter.gui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galnovio.wonderfie.teleprompter.R
import com.galnovio.wonderfie.teleprompter.dao.Article
import com.galnovio.wonderfie.teleprompter.dao.ArticleDao
import com.galnovio.wonderfie.teleprompter.databinding.TeleprompterActivityEditBinding

class TeleprompterEditActivity : AppCompatActivity() {
    private lateinit var binding: TeleprompterActivityEditBinding

    /**
     * Null when started without an "article" extra, which means a new article is being written;
     * otherwise it is the article being changed, and saving changes it in place.
     */
    private var article: Article? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TeleprompterActivityEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        binding.root.fitsSystemWindows = false
        // Resize mode makes the layout shrink above the soft keyboard, so the text fields stay
        // visible while typing.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        article = intent.getParcelableExtra("article")
        article?.let {
            binding.etTitle.setText(it.title)
            binding.etContent.setText(it.content)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.teleprompter_edit_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.actionSave -> {
                // An empty title or empty content shows an error toast and returns false before
                // any result is set, so the screen stays open.
                binding.etTitle.text.let {
                    if (it.isNullOrEmpty()) {
                        Toast.makeText(this, R.string.wf_teleprompter_err_input, Toast.LENGTH_SHORT).show()
                        return false
                    }
                }
                binding.etContent.text.let {
                    if (it.isNullOrEmpty()) {
                        Toast.makeText(this, R.string.wf_teleprompter_err_input, Toast.LENGTH_SHORT).show()
                        return false
                    }
                }
                val title = binding.etTitle.text.toString()
                val content = binding.etContent.text.toString()
                // An existing article keeps its seq and takes the new text; a new one gets the
                // latest stored seq plus one, so if the latest is 7 the new article gets 8.
                val article = this.article?.apply {
                    this.title = title
                    this.content = content
                } ?: Article(seq = ArticleDao().getLatestSeq() + 1, title, content)

                // The caller reads the article back from the "article" key of this result intent.
                val intent = Intent()
                intent.putExtra("article", article)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
