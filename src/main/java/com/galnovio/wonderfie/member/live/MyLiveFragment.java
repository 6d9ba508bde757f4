/*
 * Lists the member's live records from a local LiveStore: the stored list is shown at once, then a
 * background thread syncs the store and the list is re-read when syncLives returns a positive
 * number. A long press opens edit mode with Select all and Delete buttons in the title bar. Tapped
 * rows are toggled in a selection map shared with the adapter, and a successful delete re-reads
 * the list from the store. Records keep the order in which listLives returns them.
 */
package com.galnovio.wonderfie.member.live;

import android.app.Activity;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.ItemData;
import com.galnovio.wonderfie.member.cache.LiveStore;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfiemember.R;

import java.util.ArrayList;
import java.util.List;

public class MyLiveFragment extends BaseFragment {
    ListView listView;
    LiveRecordAdapter adapter;
    private LiveStore dataSource;
    private TextView emptyView;
    private final List<LiveRecord> records = new ArrayList<>();
    private boolean selectionMode = false;
    /**
     * Replaced in onActivityCreated by the adapter's map, so both use the same record-id keys.
     */
    LongSparseArray<LiveRecord> selectedRecords = new LongSparseArray<>();
    /**
     * Set before a sync thread starts and cleared by that thread, so loadRecords does not start a
     * second sync while one runs.
     */
    private boolean loading = false;

    /**
     * Title-bar buttons get ids 100 (select all) and 101 (delete); the pressed record is selected,
     * and every row is redrawn with its select icon.
     */
    private void startSelection(View child, LiveRecord record) {
        EditTitleHelper editHelper = new EditTitleHelper() {
            @Override
            public void buildButtons() {
                this.addButton(new ItemData(100, getString(R.string.wf_basic_select_all), 0));
                this.addButton(new ItemData(101, getString(R.string.wf_basic_delete), 0));
            }

            @Override
            public void onButtonClick(int id) {
                if (id == 100) {
                    for (LiveRecord record : adapter.getRecords()) {
                        MyLiveFragment.this.selectedRecords.put(record.getId(), record);
                    }
                    adapter.notifyDataSetChanged();
                } else if (id == 101) {
                    // The map's values are collected in key order; the map is cleared only when a
                    // successful delete re-reads the list.
                    List<LiveRecord> toDelete = new ArrayList<>();
                    for (int i = 0; i < MyLiveFragment.this.selectedRecords.size(); i++) {
                        toDelete.add(MyLiveFragment.this.selectedRecords.get(MyLiveFragment.this.selectedRecords.keyAt(i)));
                    }
                    deleteRecords(toDelete);
                }
            }

            @Override
            public void onClose() {
                exitSelectionMode();
            }
        };
        editHelper.setCloseIcon(R.drawable.basic_ic_title_close);
        enterEditMode(editHelper);
        View selectIcon = child.findViewById(R.id.ivSelect);
        selectedRecords.put(record.getId(), record);
        selectIcon.setSelected(true);
        adapter.setSelectionMode(true);
        selectionMode = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Success re-reads the list from the store, which also clears the selection; failure only
     * shows a toast.
     */
    private void deleteRecords(final List<LiveRecord> recordsToDelete) {
        WFApp.getInstance().showProgress(getActivity(), "", "", true);
        List<Integer> ids = new ArrayList<>();
        for (LiveRecord record : recordsToDelete) {
            ids.add(record.getId());
        }
        LiveStore.deleteLives(ids, new LiveStore.DeleteLiveCallback() {
            @Override
            public void onSuccess() {
                WFApp.getInstance().dismissProgress();
                refreshRecordList();
            }

            @Override
            public void onFailure() {
                WFApp.getInstance().dismissProgress();
                Toast.makeText(getActivity(), R.string.wf_live_delete_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the select icons, forgets the selection and redraws; the title bar is left untouched
     * here.
     */
    final void exitSelectionMode() {
        adapter.setSelectionMode(false);
        selectionMode = false;
        selectedRecords.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows what the store already holds, then starts a sync unless one is running.
     */
    private void loadRecords() {
        refreshRecordList();
        if (!loading) {
            loading = true;
            fetchRecordsInBackground();
        }
    }

    /**
     * syncLives runs off the UI thread; only a positive result re-reads the list, on the UI
     * thread, and only while an activity is attached. Example: a result of 0 leaves the list as
     * first shown.
     */
    private void fetchRecordsInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (dataSource.syncLives() > 0) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshRecordList();
                            }
                        });
                    }
                }
                // Cleared whether or not the list was re-read, so a later loadRecords can sync
                // again.
                loading = false;
            }
        }).start();
    }

    /**
     * Replaces the whole list with the store's content and drops any selection before the adapter
     * copies the list.
     */
    private void refreshRecordList() {
        synchronized (records) {
            records.clear();
            records.addAll(dataSource.listLives());
            if (records.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            selectedRecords.clear();
            adapter.setRecords(records);
        }
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wf_live_mine;
    }

    /**
     * Called by the host activity on Back: in edit mode it leaves edit mode and returns true to
     * consume the press; otherwise the base class decides.
     */
    @Override
    public boolean isEditable() {
        if (isEditMode()) {
            exitEditMode();
            return true;
        }
        return super.isEditable();
    }

    @Override
    protected boolean isTitleBarVisible() {
        return true;
    }

    @Override
    protected String getTitleString() {
        return getString(R.string.wf_live_videos);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dataSource = new LiveStore();
        // dataSource must exist before loadRecords reads from it below.
        listView = (ListView) getView().findViewById(android.R.id.list);
        emptyView = (TextView) getView().findViewById(R.id.tv_nodata);
        adapter = new LiveRecordAdapter(getActivity());
        selectedRecords = adapter.getSelectedItems();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View convertView, final int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof LiveRecord) {
                    LiveRecord record = (LiveRecord) item;
                    // In selection mode a tap toggles the icon and the map entry keyed by record
                    // id; otherwise it opens the record's URL.
                    if (selectionMode) {
                        View selectIcon = convertView.findViewById(R.id.ivSelect);
                        if (selectIcon.isSelected()) {
                            selectIcon.setSelected(false);
                            selectedRecords.remove(record.getId());
                        } else {
                            selectIcon.setSelected(true);
                            selectedRecords.put(record.getId(), record);
                        }
                    } else {
                        IntentUtils.openUrl(getActivity(), record.getUrl());
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                // Starts selection only when it is not already active; returning true consumes the
                // long press.
                if (item instanceof LiveRecord && !selectionMode) {
                    startSelection(view, (LiveRecord) item);
                    return true;
                }
                return false;
            }
        });
        loadRecords();
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageDisplayer.clearMemoryCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows so thumbnails cleared in onPause load again; adapter is null until
        // onActivityCreated has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
