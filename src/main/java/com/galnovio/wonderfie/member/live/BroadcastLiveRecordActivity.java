/*
 * Shows the member's live broadcast records in a pull-to-refresh list. Records are loaded page by
 * page through LiveTasks and kept sorted newest first. A reload empties the list and chains page
 * requests, redrawing after each page, until a callback reports the end; refreshAllowed keeps a
 * second chain from starting while one runs. A long press switches to edit mode, where taps toggle
 * rows in a selection map shared with the adapter, and the edit bar can select all, delete through
 * LiveTasks or close edit mode.
 */
package com.galnovio.wonderfie.member.live;

import android.graphics.Color;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.cache.LiveTasks;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfiemember.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 直播记录
 */
public class BroadcastLiveRecordActivity extends MemberLoginBaseActivity implements View.OnClickListener {
    SwipeRefreshLayout refreshLayout;
    ListView recordList;
    LinearLayout editTitleBar;
    TextView selectAllButton;
    ImageView closeEditButton;
    TextView deleteButton;
    private TextView emptyView;
    private LiveRecordAdapter adapter;
    /**
     * Master list of loaded records and the lock for sorting, appending and removal; the adapter
     * receives a copy of it.
     */
    private final List<LiveRecord> records = new ArrayList<>();
    private boolean editMode = false;
    /**
     * Replaced in onInitViews by the adapter's own map, so selections made here are what the
     * adapter reads when it draws select icons; keys are record ids.
     */
    private LongSparseArray<LiveRecord> selectedRecords = new LongSparseArray<>();
    /**
     * Next page to request; reset to 0 on reload and advanced after each page that is not the
     * last.
     */
    private int page = 0;
    private int cursor = 0;
    /**
     * False while a page chain runs; set back to true when the last page arrives or a load fails.
     */
    private boolean refreshAllowed = true;

    /**
     * Shows the empty view when nothing is loaded, sorts the list in place, drops any selection
     * and pushes the sorted list to the adapter.
     */
    private void showRecords() {
        synchronized (records) {
            if (records.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            // descending by date, then by id
            Collections.sort(records, new Comparator<LiveRecord>() {
                @Override
                public int compare(LiveRecord v1, LiveRecord v2) {
                    // Dates are compared as text ignoring case, so they order by time only as far
                    // as their string form does; equal dates fall back to the id difference, and
                    // the negation reverses both. Example: same date, ids 5 and 9 gives -4,
                    // negated to 4, so id 9 comes first.
                    int result = v1.getDate().compareToIgnoreCase(v2.getDate());
                    if (result == 0) {
                        result = v1.getId() - v2.getId();
                    }
                    return -result;
                }
            });
            selectedRecords.clear();
            adapter.setRecords(records);
        }
    }

    /**
     * Does nothing once the activity is finishing; otherwise it re-enables refreshing, stops the
     * spinner and shows a network error toast.
     */
    private void onLoadError() {
        if (isFinishing()) {
            return;
        }
        refreshAllowed = true;
        refreshLayout.setRefreshing(false);
        // reloadRecords hid the empty view; it returns only if the adapter is empty, so rows from
        // an earlier load stay visible.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        Toast.makeText(BroadcastLiveRecordActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * The local list changes only after LiveTasks reports that the delete succeeded; a progress
     * dialog covers the wait.
     */
    private void deleteRecords(final List<LiveRecord> recordsToDelete) {
        WFApp.getInstance().showProgress(this, "", "", true);
        List<Integer> ids = new ArrayList<>();
        for (LiveRecord record : recordsToDelete) {
            ids.add(record.getId());
        }

        LiveTasks.deleteLives(ids, new LiveTasks.DeleteCallback() {
            @Override
            public void onDeleted() {
                WFApp.getInstance().dismissProgress();
                synchronized (records) {
                    // removeAll relies on LiveRecord.equals, which matches by id; showRecords then
                    // re-sorts and clears the selection, while edit mode stays on.
                    records.removeAll(recordsToDelete);
                    showRecords();
                }
            }

            @Override
            public void onDeleteFailed() {
                // On failure the list and the selection are left unchanged, so the delete can be
                // retried.
                WFApp.getInstance().dismissProgress();
                Toast.makeText(BroadcastLiveRecordActivity.this, R.string.wf_live_delete_failed, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Always shows the spinner, but starts a new chain only when none is running; otherwise the
     * running chain stops the spinner when it ends.
     */
    private void reloadRecords() {
        refreshLayout.setRefreshing(true);
        emptyView.setVisibility(View.GONE);
        if (refreshAllowed) {
            refreshAllowed = false;
            page = 0;
            cursor = 0;
            // The adapter keeps showing its old copy until the first page reaches showRecords.
            records.clear();
            loadRecordPage();
        }
    }

    /**
     * Each callback either stops or requests the next page, so pages are fetched strictly one
     * after another. Example: if page 2 is the first marked as the end, three requests are made
     * and showRecords runs three times.
     */
    private void loadRecordPage() {
        LiveTasks.loadLiveList(page, cursor, new LiveTasks.LiveListCallback() {
            @Override
            public void onLoadFailed() {
                onLoadError();
            }

            @Override
            public void onLoaded(List<LiveRecord> items, boolean end) {
                if (items.size() > 0) {
                    synchronized (records) {
                        records.addAll(items);
                    }
                }
                showRecords();
                if (end) {
                    refreshAllowed = true;
                    refreshLayout.setRefreshing(false);
                } else {
                    page++;
                    loadRecordPage();
                }
            }
        });
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_live_record);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.member_broadcastlive_records;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        recordList = (ListView) findViewById(R.id.listBlRecords);
        emptyView = (TextView) findViewById(R.id.tv_nodata);
        editTitleBar = (LinearLayout) findViewById(R.id.ll_edit_title);
        selectAllButton = (TextView) findViewById(R.id.tvEditAllSelect);
        closeEditButton = (ImageView) findViewById(R.id.title_edit_iv_close);
        deleteButton = (TextView) findViewById(R.id.tvEditDelete);
        closeEditButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        adapter = new LiveRecordAdapter(this);
        // Take the adapter's map so both sides read and write the same entries.
        selectedRecords = adapter.getSelectedItems();
        recordList.setAdapter(adapter);
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof LiveRecord) {
                    // id comes from getItemId, which is the record id, so it matches the keys used
                    // by long press and select all.
                    if (editMode) {
                        View selectIcon = convertView.findViewById(R.id.ivSelect);
                        if (selectIcon.isSelected()) {
                            selectIcon.setSelected(false);
                            selectedRecords.remove(id);
                        } else {
                            selectIcon.setSelected(true);
                            selectedRecords.put(id, (LiveRecord) adapter.getItem(position));
                        }
                    } else {
                        IntentUtils.openUrl(BroadcastLiveRecordActivity.this, ((LiveRecord) item).getUrl());
                    }
                }
            }
        });
        recordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                // Only starts edit mode when it is off: the pressed row is selected, the edit bar
                // replaces the action bar, and every row is redrawn with its select icon.
                if (item instanceof LiveRecord && !editMode) {
                    View selectIcon = view.findViewById(R.id.ivSelect);
                    selectedRecords.put(((LiveRecord) item).getId(), (LiveRecord) adapter.getItem(position));
                    selectIcon.setSelected(true);
                    editTitleBar.setVisibility(View.VISIBLE);
                    getActionBar().hide();
                    adapter.setSelectionMode(true);
                    editMode = true;
                    adapter.notifyDataSetChanged();
                    // True consumes the long press; false in edit mode leaves it to be handled as
                    // a normal tap.
                    return true;
                }
                return false;
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipLytMain);
        refreshLayout.setColorSchemeColors(Color.parseColor("#679c00"));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadRecords();
            }
        });
        // Posted so the first load runs after onInitViews returns, once the layout can show the
        // spinner.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                reloadRecords();
            }
        });
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_live_videos);
    }

    @Override
    public void onClick(View v) {
        // Turns selection off and clears the shared map, then falls through to the redraw below.
        if (v.getId() == R.id.title_edit_iv_close) {
            editTitleBar.setVisibility(View.GONE);
            adapter.setSelectionMode(false);
            getActionBar().show();
            editMode = false;
            selectedRecords.clear();
        } else if (v.getId() == R.id.tvEditAllSelect) {
            // Adds every record the adapter holds; the redraw below marks all icons.
            for (LiveRecord record : adapter.getRecords()) {
                selectedRecords.put(record.getId(), record);
            }
        } else if (v.getId() == R.id.tvEditDelete) {
            // Collects the selected records in key order; no redraw follows, because a successful
            // delete refreshes through showRecords.
            List<LiveRecord> toDelete = new ArrayList<>();
            for (int i = 0; i < selectedRecords.size(); i++) {
                toDelete.add(selectedRecords.get(selectedRecords.keyAt(i)));
            }
            deleteRecords(toDelete);
            return;
        } else {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the image memory cache while hidden; onResume redraws the rows, so the thumbnails
        // load again.
        ImageDisplayer.clearMemoryCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
