/*
 * Shows the pages of a free-combination magazine album as a reorderable grid and keeps three lists
 * for them: page image paths, page templates and fill-in pictures. In onActivityCreated it asks a
 * BookPageEditor to load these lists from the activity's intent extras. On success it sends a
 * state bundle to the bundle callback, wires the grid and shows the page count. Adding a page,
 * reordering or deleting through long-press edit mode, and saving each go through BookPageEditor
 * requests with a blocking dialog, and their results extend or replace the lists. The host
 * activity trades state through getStateBundle, restoreState, isDirty and clearDirtyFlag, and any
 * callback not yet set when the load finishes is skipped.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.applog.AppLogger;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.BookPageEditor;
import com.galnovio.wonderfie.book.adapter.FreeCombMagAdapter;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineDetail;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;

public class FreeCombMagListFragment extends BaseFragment implements View.OnClickListener {
    // DATA
    private List<String> images; // 图片路径
    /**
     * Starting page index from the intent extra "index" (default 0); only the first bundle sent to
     * the bundle callback uses it.
     */
    private int index;
    /**
     * One template per page; each successful add appends one here in the same step that appends to
     * images and fillInPictures.
     */
    private ArrayList<MagDetailItem> tempList; // 临时杂志模板数据源
    /**
     * Loaded from the "magDetailList" payload entry and only passed on through buildArguments.
     */
    private ArrayList<MagDetailItem> magDetails;

    private Magazine magazine;
    private String tagName;
    private String bookName;
    private MyBook myBook;
    private ArrayList<FillInPicture> fillInPictures;
    /**
     * Page paths that already belong to an edited book, filled from its pages JSON;
     * deleteTempFiles keeps these files.
     */
    private ArrayList<String> oldImages = new ArrayList<>();

    // VIEWS
    private TextView groupNameView;
    private DynamicGridView gridView;
    private FreeCombMagAdapter adapter;

    // HELPERS
    private boolean dirty = false;
    private BookPageEditor requester;
    private MessageCallback bundleCallback;
    private MessageCallback itemClickCallback;
    private MessageCallback enterEditCallback;
    private MessageCallback exitEditCallback;
    private Handler handler = new Handler();
    /**
     * Stays -1 until a tag is picked through request code 14110; saveBook sends it as "tag_seq".
     */
    private int tagSeq = -1;

    @Override
    protected int getLayoutResId() {
        return R.layout.freecombmag_list;
    }

    /**
     * Takes the editor's state and replaces the local lists, so keys must match what the editor
     * writes. The adapter is only updated when it exists. The scroll is posted 100 ms later
     * instead of running at once, and gridView is checked because it stays null until
     * setupListeners runs.
     */
    public void restoreState(Bundle savedInstanceState) {
        fillInPictures = savedInstanceState.getParcelableArrayList("fillInList");
        tempList = savedInstanceState.getParcelableArrayList("tempList");
        images = savedInstanceState.getStringArrayList("images");
        final int index = savedInstanceState.getInt("index");
        if (adapter != null) {
            adapter.setSelectedPosition(index);
            adapter.set(images);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gridView != null) {
                    gridView.smoothScrollToPosition(index);
                }
            }
        }, 100);
    }

    public void setBundleCallback(MessageCallback bundleCallback) {
        this.bundleCallback = bundleCallback;
    }

    @Override
    public void setCallbacks(MessageCallback enterEditCallback, MessageCallback exitEditCallback) {
        this.enterEditCallback = enterEditCallback;
        this.exitEditCallback = exitEditCallback;
    }

    public void setItemClickCallback(MessageCallback itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
    }

    /**
     * Only reports the dirty flag.
     */
    public boolean isDirty() {
        return dirty;
    }

    public void clearDirtyFlag() {
        dirty = false;
    }

    /**
     * Uses the adapter's current selection as the index, so the editor reopens on the page chosen
     * in the grid.
     */
    public Bundle getStateBundle() {
        return buildArguments(adapter.getSelectedPosition());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The intent must carry the "magTemp" template. An album_seq of 0 means a new album, so
        // the make event is tracked and a default title is loaded in the background.
        final Bundle extras = getActivity().getIntent().getExtras();
        magazine = extras.getParcelable("magTemp");// 杂志模板
        int albumSeq = extras.getInt("album_seq", 0); // 编辑状态下专辑id
        index = extras.getInt("index", 0);
        if (albumSeq == 0) {
            trackEventById(R.string.ga_freecombmag_make);
            loadBookName();
        }

        // 加载图片和临时模板数据源
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The request is built from the intent extras themselves. It runs 200 ms after
                // creation, and on failure the message is shown and the whole activity finishes
                // because there is nothing to show.
                LoadRequest request = new LoadRequest(extras);
                request.setBlocking(true);
                request.setDialog(true);
                getRequester().requestLoad(2014101101, request, new ResultCallback() {
                    @Override
                    public void callBack(LoadResult result) {
                        if (result.isFailed()) {
                            // 错误
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        } else {
                            Map<String, Object> data = (Map<String, Object>) result.getPayload();
                            magDetails = (ArrayList<MagDetailItem>) data.get("magDetailList");
                            images = (List<String>) data.get("imageFinalPaths");
                            tempList = (ArrayList<MagDetailItem>) data.get("tempList");
                            fillInPictures = (ArrayList<FillInPicture>) data.get("fillInPicList");

                            // A "myBook" entry means an existing album is being edited: its page
                            // paths are remembered as old images and its title becomes the name
                            // used for saving.
                            if (data.containsKey("myBook")) {// 有书籍,代表是编辑
                                myBook = (MyBook) data.get("myBook");
                                JSONArray array = myBook.getPagesJson();
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        oldImages.add(array.getString(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                bookName = myBook.getTitle();
                            }
                            // The order matters: the bundle lets the activity build the editor,
                            // setupListeners creates gridView and the adapter over images, and
                            // only then can the page count be set.
                            sendBundleToCallback();
                            setupListeners();
                            updatePageCount();
                        }
                    }
                });
            }
        }, 200);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(getClass(), "onActivityResult");
        // 14110 is the request code that the tag row in showSaveDialog uses to launch
        // BookTagSelectActivity. The label is only updated while the dialog's group view is still
        // held.
        if (requestCode == 14110 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                trackEventById(R.string.ga_freecombmag_select_tag);
                tagSeq = extras.getInt("tag_seq");
                tagName = extras.getString("name");
                if (groupNameView != null) {
                    groupNameView.setText(tagName);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_add) { // 点击“添加图片到杂志”
            // 插入混排图片,加载混排图片,并获得样式
            trackEventById(R.string.ga_add);
            // The flag is set before the request, so it stays set even when the add fails.
            dirty = true;
            Bundle extras = getActivity().getIntent().getExtras();
            LoadRequest request = new LoadRequest(extras);
            request.setBlocking(true);
            request.setDialog(true);
            getRequester().requestLoad(2015020501, request, new ResultCallback() {
                @Override
                public void callBack(LoadResult result) {
                    if (result.isFailed()) {
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Map<String, Object> data = (Map<String, Object>) result.getPayload();
                        // On success the new path, template and fill-in picture are appended to
                        // the three lists, and the grid then selects the last position, found from
                        // tempList's size. For example, with 4 pages the new one is at position 4.
                        if (images != null) {
                            images.add((String) data.get("finalPath"));
                        }
                        if (tempList != null) {
                            tempList.add((MagDetailItem) data.get("template"));
                        }
                        if (fillInPictures != null) {
                            fillInPictures.add((FillInPicture) data.get("fillInPic"));
                        }
                        if (adapter != null) {
                            adapter.add((String) data.get("finalPath"));
                            adapter.notifyDataSetChanged();
                        }
                        updatePageCount();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (gridView != null) {
                                    gridView.setSelection(tempList.size() - 1);
                                }
                            }
                        }, 100);
                    }
                }
            });

        } else if (id == R.id.btn_save) { // 保存到影集
            // While gridView.isEditMode() is true, enterEditMode has relabelled this button OK, and it
            // commits the new order instead of saving.
            if (gridView != null && gridView.isEditMode()) {
                requestSequence();
            } else if (myBook == null) {
                showSaveDialog();
            } else {
                saveBook(null, false);
            }
        } else if (id == R.id.iv_close) {
            // Goes through the activity's back handling, which opens the drawer, leaves edit mode
            // or finishes.
            getActivity().onBackPressed();
        }
    }

    /**
     * Same as finishEditing(true). The adapter is rebuilt only when gridView.isEditMode() is true.
     */
    public void showAddControls() {
        finishEditing(true);
    }

    /**
     * Used after an existing album is saved: the grid state goes back to the caller as RESULT_OK.
     */
    public void returnResult() {
        Intent intent = new Intent();
        intent.putExtras(getStateBundle());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Deletes every image file in images that is not in oldImages. For a new album that is every
     * page file; for an edited album it is only pages added in this session.
     */
    public void deleteTempFiles() {
        if (images != null) {
            int size = images.size();
            for (int i = 0; i < size; ++i) {
                String path = images.get(i);
                if (oldImages != null && oldImages.contains(path)) {
                    continue;
                }
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns true when this back press was used to leave the gridView.isEditMode() state, in which case
     * the caller must not finish.
     */
    public boolean handleBackPress() {
        if (gridView != null && gridView.isEditMode()) {
            showAddControls();
            return true;
        }
        return false;
    }

    /**
     * Runs on a new thread and writes bookName when done. It uses the first default title of the
     * template's detail and falls back to detail seq 1 when none is found. For example, magSeq 5
     * with no titles ends up with seq 1's first title, and magSeq 0 skips straight to seq 1.
     */
    private void loadBookName() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int magSeq = magazine.getSeq();
                MagazineDetail magDetail = null;
                String name = null;
                if (magSeq > 0 && getActivity() != null) {
                    magDetail = MagDetailDao.loadDetail((BaseActivity) getActivity(), magSeq);
                    if (magDetail != null) {
                        name = AppUtils.parseFirstString(magDetail.getDefaultTitles());
                    }
                }
                if (TextUtils.isEmpty(name) && magSeq != 1 && getActivity() != null) {
                	magDetail = MagDetailDao.loadDetail((BaseActivity) getActivity(), 1);
                    if (magDetail != null) {
                        name = AppUtils.parseFirstString(magDetail.getDefaultTitles());
                    }
                }
                bookName = name;
            }
        }).start();
    }

    private void showSaveDialog() {
        final ButtonDialog dialog = new ButtonDialog(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.book_name_input, null);
        dialog.setCustomView(view);
        final EditText nameInput = (EditText) view.findViewById(R.id.et_name);
        // An empty bookName, for instance when the background lookup has not finished, falls back
        // to the default name string.
        String editName = bookName;
        if (TextUtils.isEmpty(editName)) {
            editName = getString(R.string.wf_book_default_name);
        }
        nameInput.setText(editName);
        nameInput.setSelection(nameInput.getText().toString().length());
        boolean isShareChecked = false;
        // When myBook is null, the tag row appears only if the tag cache holds at least one tag,
        // and the share default comes from the logged-in member's setting.
        if (myBook != null) {
            isShareChecked = myBook.isPublicAllowed();
        } else {
            TagCache tagCache = new TagCache();
            int size = tagCache.countTags();
            if (size > 0) {
                view.findViewById(R.id.ll_group).setVisibility(View.VISIBLE);
                LinearLayout lln = (LinearLayout) view.findViewById(R.id.ll_name);
                groupNameView = (TextView) view.findViewById(R.id.tv_group_name);
                lln.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("tag_seq", tagSeq);
                        PageState pageState = new PageState();
                        pageState.setSavedState(bundle);
                        pageState.setRequestCode(14110);
                        launchClassWithParams(pageState, BookTagSelectActivity.class);
                    }
                });
            }
            if (MemberManager.getInstance().isLoggedIn()) {
                isShareChecked = MemberManager.getInstance().isPublic();
            }
        }
        // Without a login the share checkbox row is hidden, but its state is still passed to
        // saveBook.
        if (!MemberManager.getInstance().isLoggedIn()) {
            view.findViewById(R.id.ll_check).setVisibility(View.GONE);
        }
        final CheckBox selectCheck = (CheckBox) view.findViewById(R.id.cb_select);
        selectCheck.setChecked(isShareChecked);
        dialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the label reference stops a later tag result from writing into the
                // closed dialog.
                groupNameView = null;
                saveBook(nameInput.getText().toString(), selectCheck.isChecked());
            }
        });
        dialog.show();
    }

    /**
     * Sends every page list, the chosen name, tag and share flag to a new BookPageEditor.
     * album_seq 0 marks a new album, otherwise the edited album's seq is used.
     */
    private void saveBook(String userEdit, final boolean isShareChecked) {
        Map<String, Object> data = new HashMap<>();
        data.put("images", images);
        data.put("name", userEdit);
        data.put("tag_seq", tagSeq);
        data.put("fillInList", fillInPictures);
        data.put("details", tempList);
        data.put("type", 0);
        data.put("isSharePublic", isShareChecked);
        data.put("magTemp", magazine);
        data.put("album_seq", myBook != null ? myBook.getSeq() : 0);
        LoadRequest request = new LoadRequest(data);
        request.setBlocking(true);
        request.setDialog(true);
        new BookPageEditor(getActivity()).requestLoad(20141192, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                // isFailed() is the failure flag: a failed save has no album seq to open.
                if (result.isFailed()) {
                    Toast.makeText(getActivity(), R.string.wf_book_make_save_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                trackEvent(R.string.ga_save, magazine.getSeq() + ":" + magazine.getName());
                AppLogger.getInstance().log("album", "make", magazine.getSeq() + "", "");
                // For a new album the payload is the created album seq, which opens BookActivity;
                // an edited album returns its state to the caller instead.
                if (myBook == null) {
                    openBookActivity((Integer) result.getPayload());
                } else {
                    returnResult();
                }
            }
        });
    }

    private void setupListeners() {
        gridView = (DynamicGridView) getView().findViewById(R.id.gv_list);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a different page marks the state dirty. The item-click callback runs
                // on every click, even on the selected page, and the activity uses it to close the
                // drawer.
                if (adapter.getSelectedPosition() != position) {
                    dirty = true;
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();
                }
                if (itemClickCallback != null) {
                    itemClickCallback.handleCallBack(null, null);
                }
            }
        });
        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int originalPosition) {
            }

            @Override
            public void onDragPositionsChanged(int originalPosition, int newPosition) {
            }
        });
        // A long press starts edit mode at the pressed position; returning true consumes the
        // event.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                enterEditMode(position);
                return true;
            }
        });
        gridView.setClickOnEditMode(new DynamicGridView.OnEditModeClickListener() {
            @Override
            public void onEditModeClick(int position) {
                // In edit mode a tap deletes that page from the adapter, but only while more than
                // two pages remain. For example, 3 pages become 2, and with 2 a toast is shown.
                // The lists themselves change only when requestSequence commits.
                if (adapter != null) {
                    if (adapter.getCount() > 2) {
                        trackEventById(R.string.ga_delete);
                        List<Object> items = adapter.getItems();
                        int len = items.size();
                        if (position >= 0 && position < len) {
                            adapter.remove(items.get(position));
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.wf_book_make_atleast, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        setupAdapter();

        // 添加图片
        getView().findViewById(R.id.iv_add).setOnClickListener(this);
        // 保存
        getView().findViewById(R.id.btn_save).setOnClickListener(this);
        // 关闭
        getView().findViewById(R.id.iv_close).setOnClickListener(this);
    }

    /**
     * Builds a new adapter over the current images list; finishEditing(true) calls this to throw
     * away uncommitted edit-mode changes.
     */
    private void setupAdapter() {
        adapter = new FreeCombMagAdapter(getActivity(), images);
        gridView.setAdapter(adapter);
    }

    /**
     * Created lazily and reused for the load, add and reorder requests; saveBook uses its own
     * instance.
     */
    private BookPageEditor getRequester() {
        if (requester == null) {
            requester = new BookPageEditor(getActivity());
        }
        return requester;
    }

    /**
     * Sends the adapter's current items together with the unchanged lists and selection. The
     * result supplies the rebuilt lists and the new selected index, and the adapter returns to
     * mode 0 before leaving edit mode without a rebuild.
     */
    private void requestSequence() {
        trackEventById(R.string.ga_sequence);
        dirty = true;
        Map<String, Object> data = new HashMap<>();
        data.put("index", adapter.getSelectedPosition());
        data.put("finalList", adapter.getItems());
        data.put("list", images);
        data.put("tempList", tempList);
        data.put("fillInPicList", fillInPictures);
        LoadRequest request = new LoadRequest(data);
        request.setBlocking(true);
        request.setDialog(true);
        getRequester().requestLoad(2015020502, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                Map<String, Object> data = (Map<String, Object>) result.getPayload();
                images = (List<String>) data.get("imageFinalPaths");
                tempList = (ArrayList<MagDetailItem>) data.get("tempList");
                fillInPictures = (ArrayList<FillInPicture>) data.get("fillInPicList");
                int index = (Integer) data.get("index");
                if (adapter != null) {
                    adapter.setSelectedPosition(index);
                    adapter.setMode(0);
                    adapter.notifyDataSetChanged();
                }
                finishEditing(false);
            }
        });
    }

    /**
     * The add row, page count and save label are always restored. Leaving the gridView.isEditMode() state,
     * the adapter rebuild and the exit callback happen only while gridView.isEditMode() is true.
     */
    private void finishEditing(boolean updateCount) {
        getView().findViewById(R.id.ll_add).setVisibility(View.VISIBLE);
        updatePageCount();
        ((Button) getView().findViewById(R.id.btn_save)).setText(R.string.wf_basic_save);
        if (gridView != null && gridView.isEditMode()) {
            gridView.stopEditMode();
            if (updateCount) {
                setupAdapter();
            }
            if (exitEditCallback != null) {
                exitEditCallback.handleCallBack(null, null);
            }
        }
    }

    /**
     * Packs the pages for the editor and the activity. "openLeft" is true for a new album, and the
     * activity then opens the drawer 500 ms after building the editor.
     */
    private Bundle buildArguments(int index) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("magDetailList", magDetails);
        args.putInt("index", index);
        args.putParcelableArrayList("details", tempList);
        args.putStringArrayList("images", (ArrayList<String>) images);
        args.putStringArrayList("oldImages", oldImages);
        args.putParcelableArrayList("fillInList", fillInPictures);
        args.putBoolean("openLeft", myBook == null);
        return args;
    }

    /**
     * Hides the add row, changes the page-count label to the edit title and the save button to OK,
     * and switches the adapter to mode 1. finishEditing reverses each of these.
     */
    private void enterEditMode(int position) {
        getView().findViewById(R.id.ll_add).setVisibility(View.GONE);
        TextView title = (TextView) getView().findViewById(R.id.tv_allpage);
        title.setText(R.string.wf_basic_edit);
        Button btnSave = (Button) getView().findViewById(R.id.btn_save);
        btnSave.setText(android.R.string.ok);
        adapter.setMode(1);
        adapter.notifyDataSetChanged();
        gridView.startEditMode(position);
        if (enterEditCallback != null) {
            enterEditCallback.handleCallBack(null, null);
        }
    }

    private void openBookActivity(int albumSeq) {
        Bundle bundle = new Bundle();
        bundle.putInt("album_seq", albumSeq);
        PageState pageState = new PageState();
        pageState.setSavedState(bundle);
        pageState.setPending(true);
        launchClassWithParams(pageState, BookActivity.class);
    }

    /**
     * The bundle is built from the starting index, not the adapter's selection, because this runs
     * once right after loading.
     */
    private void sendBundleToCallback() {
        if (bundleCallback == null) {
            return;
        }
        Message msg = Message.obtain();
        Bundle data = buildArguments(index);
        msg.obj = data;
        bundleCallback.handleCallBack(null, msg);
    }

    /**
     * The count is 0 while images is null, that is, before the load finishes.
     */
    private void updatePageCount() {
        int count = 0;
        if (images != null) {
            count = images.size();
        }
        TextView tv = (TextView) getView().findViewById(R.id.tv_allpage);
        tv.setText(getString(R.string.wf_book_make_page_all, count));
    }
}
