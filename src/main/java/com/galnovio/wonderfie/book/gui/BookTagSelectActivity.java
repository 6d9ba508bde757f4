/*
 * Shows the cached tag list so the user can pick one tag, and returns the chosen tag's id to the
 * caller. The launch extras "tag_seq" and "mode" set which row starts with a check mark and how
 * taps behave. Mode 0 returns the id and the title. Any other mode shows book counts, greys out
 * empty tags and ignores taps on them, then returns only the id. onInitViews loads the tags and
 * the selected index before attaching the adapter, which reads those fields together with mode on
 * every bind.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.object.BookSummary;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

import java.util.List;

public class BookTagSelectActivity extends BaseActivity {

    private List<BookSummary> tags;
    /**
     * Row index that shows the check mark; -1 means no row is checked.
     */
    private int selectedIndex = -1;
    /**
     * Id of the tag to preselect; -1 means no preselection.
     */
    private int tagSeq = -1;
    private int mode = 0;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_tagselect);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.book_tag_select;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // Bundle.getInt yields 0 for an absent key, so a bundle without "tag_seq" sets tagSeq
            // to 0 rather than keeping -1.
            tagSeq = bundle.getInt("tag_seq");
            mode = bundle.getInt("mode");
        }
        ListView lvTags = (ListView) findViewById(R.id.lv_list);
        tags = new TagCache().getTags();

        // Linear search by id; the first match wins, and if nothing matches selectedIndex stays
        // -1.
        if (tagSeq != -1 && null != tags) {
            int size = tags.size();
            for (int i = 0; i < size; i++) {
                if (tags.get(i).getId() == tagSeq) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        lvTags.setAdapter(new TagAdapter());
        lvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mode == 0) {
                    Bundle bundle = new Bundle();
                    String name = getString(R.string.wf_book_my);
                    // These defaults, -1 and the "my" string, are returned only when the tapped
                    // entry is null.
                    int tagSeq = -1;
                    BookSummary tag = tags.get(position);
                    if (null != tag) {
                        tagSeq = tag.getId();
                        name = tag.getTitle();
                    }
                    bundle.putInt("tag_seq", tagSeq);
                    bundle.putString("name", name);
                    Intent data = new Intent();
                    data.putExtras(bundle);
                    setResult(RESULT_OK, data);
                }
                else {
                    // empty tags cannot be chosen in this mode
                    BookSummary tag = tags.get(position);
                    // Returns without setting a result or finishing, so the screen stays open on
                    // an empty tag.
                    if (tag.getBookCount() == 0)
                        return;
                    Bundle bundle = new Bundle();
                    bundle.putInt("tag_seq", tag.getId());
                    Intent data = new Intent();
                    data.putExtras(bundle);
                    setResult(RESULT_OK, data);
                }
                // Both branches end here, closing the screen and delivering the result set above.
                finish();
            }
        });
    }

    @Override
    protected String getTitleText() {
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            String title = bundle.getString("name");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        // Fallback title used when "name" is absent or empty.
        return getString(R.string.wf_book_tag_to);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the list only when the activity is really finishing; onInitViews reloads it
        // whenever the activity is created again.
        if (isFinishing()) {
            tags = null;
        }
    }

    class TagAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns the list size whenever tags is non-null, and 0 otherwise, so a null cache
            // gives an empty list.
            if (mode == 1 && null != tags || null != tags)
                return tags.size();
            else
                return 0;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TagViewHolder viewHolder;
            // A recycled row brings its holder back through getTag; a new row is inflated and its
            // views are cached once.
            if (null != convertView) {
                viewHolder = (TagViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(BookTagSelectActivity.this).inflate(R.layout.book_tag_select_item, null);
                viewHolder = new TagViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.checkView = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(viewHolder);
            }
            // Set on every bind because rows are recycled; with selectedIndex 2, only row 2 shows
            // the check.
            viewHolder.checkView.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            BookSummary tag = tags.get(position);
            if (null != tag) {
                if (mode == 0) {
                    viewHolder.nameView.setText(tag.getTitle());
                }
                else {
                    int count = tag.getBookCount();
                    viewHolder.nameView.setText(tag.getTitle()+"("+count+")");
                    // The colour is reset on each bind so a recycled row does not keep the grey
                    // from an empty tag; "Novels" with 3 books shows "Novels(3)" in black.
                    viewHolder.nameView.setTextColor(count==0 ? Color.GRAY : Color.BLACK);
                }
            }
            return convertView;
        }
    }

    class TagViewHolder {
        TextView nameView;
        ImageView checkView;
    }
}
