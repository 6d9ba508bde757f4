/*
 * Adapts an in-memory list of articles to a RecyclerView, showing each row's title and content and
 * reporting taps to the listener lambda with the row's current position, its article, and true for
 * the settings icon or false for the row itself. addItem, updateItem and removeItem each pair a
 * list edit with the matching notify call, while getItems returns the live list, so edits made
 * through it reach the RecyclerView only once the caller notifies.
 */
package com.galnovio.wonderfie.teleprompter.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.galnovio.wonderfie.teleprompter.R
import com.galnovio.wonderfie.teleprompter.dao.Article

class TeleprompterTextAdapter(
    private val context: Context,
    /**
     * ListItemClickListener
     * false-list item
     * true-setting icon
     */
       private val listener: (Int, Article, Boolean) -> Unit
) : RecyclerView.Adapter<TeleprompterTextAdapter.ViewHolder>() {
    /**
     * Backing list in display order; every position passed to notify calls and to the listener
     * indexes into it.
     */
    private val items: MutableList<Article> = ArrayList<Article>()


    /**
     * 获取itemview
     */
    fun inflateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself; parent only
        // supplies the layout params.
        val itemView: View =
            LayoutInflater.from(context)
                .inflate(R.layout.teleprompter_item_text, parent, false)
        return ViewHolder(itemView)
    }

    fun getItems(): MutableList<Article> {
        return items
    }

    /**
     * 删除item
     *
     * @param position 位置
     */
    fun removeItem(position: Int) {
        // position must be within 0 until items.size or removeAt throws; later rows shift down by
        // one.
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * 更新
     *
     * @param position 位置
     */
    fun updateItem(position: Int, data: Article) {
        items[position] = data
        // The article is also sent as a payload, but only the two-argument onBindViewHolder is
        // overridden, so the whole row is rebound.
        notifyItemChanged(position, data)
    }

    fun addItem(data: Article) {
        items.add(data)
        notifyItemInserted(items.size - 1)
    }

    /**
     * Listeners are set again on every bind because holders are recycled across positions. Each
     * reads the holder's position when tapped.
     */
    fun bindItem(holder: ViewHolder, position: Int) {
        val data: Article = items[position]
        holder.getTitleView().setText(data.title)
        holder.getContentView().setText(data.content)
        holder.getSettingView()
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The holder's current position, which shifts when rows above are removed.
                    val pos = holder.adapterPosition
                    // NO_POSITION means the row is being removed or is not yet laid out, so the
                    // tap is dropped.
                    if (pos != RecyclerView.NO_POSITION) listener(pos, items[pos], true)
                }
            })
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) listener(pos, items[pos], false)
            }
        })
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return inflateViewHolder(parent, viewType)
    }

    /**
     * The field names do not match their views: getTitleView returns the view found as tvTitle,
     * getContentView the one found as tvContent, and getSettingView the image found as ivSetting.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(
            itemView
        ) {
        private val contentView: AppCompatTextView
        private val settingView: AppCompatTextView
        private val titleView: AppCompatImageView

        init {
            this.contentView = itemView.findViewById<AppCompatTextView>(R.id.tvTitle)!!
            this.settingView = itemView.findViewById<AppCompatTextView>(R.id.tvContent)!!
            this.titleView = itemView.findViewById<AppCompatImageView>(R.id.ivSetting)!!
        }

        fun getTitleView(): AppCompatTextView {
            return contentView
        }

        fun getContentView(): AppCompatTextView {
            return settingView
        }

        fun getSettingView(): AppCompatImageView {
            return titleView
        }
    }
}
