/*
 * Shows the device's photos in a grid split into dated sections, with a drop-down album picker and
 * a date jump list, and lets the user change the column count, select several photos and delete
 * them. Each load goes through a PhotoActionHandler request: a full reload when the view is
 * created or a refresh broadcast arrives, a reload of one album when another is picked, and a
 * delete after confirmation. A result payload is copied into albums, timeMap, sections and images,
 * and the adapters then read those same list instances. The column count comes from config and
 * preferences in onCreate and sets both the adapter and the GridLayoutManager span. The host
 * should call setListener, setHandler, setCloseMode and setHasVideo before the fragment needs
 * them.
 */
package com.galnovio.wonderfie.photo.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.ItemData;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.photo.action.PhotoActionHandler;
import com.galnovio.wonderfie.photo.adapter.AlbumAdapter;
import com.galnovio.wonderfie.photo.adapter.PhotoEditListAdapter;
import com.galnovio.wonderfie.photo.adapter.PhotoGroupAdapter;
import com.galnovio.wonderfie.photo.loader.AsyncImageLoader;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumRepository.PhotoEntry;
import com.galnovio.wonderfie.photo.object.AlbumRepository.SectionItem;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.MessageCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the click listener for the time overlay, the directory overlay, the
 * back-to-top button and the PicBot column buttons, and as the callback of the grid's thumbnail
 * loader.
 */
public class PhotoSelectFragment extends BaseFragment implements View.OnClickListener, AsyncImageLoader.LoadCallback {

    private RecyclerView recyclerView;
    private LinearLayout timeLayout;
    private ExpandableListView timeListView;
    /**
     * Date groups for the expandable time list, built as a LinkedHashMap so they keep the
     * payload's order. The instance is cleared and refilled rather than replaced, because
     * timeAdapter keeps this same map.
     */
    private Map<String, List<PhotoEntry>> timeMap;
    private PhotoGroupAdapter timeAdapter;
    private PhotoEditListAdapter photoAdapter;

    private LinearLayout directoryLayout;
    private ListView directoryList;
    private AlbumAdapter directoryAdapter;
    private TextView titleView;

    private AsyncImageLoader imageLoader;
    private AsyncImageLoader directoryImageLoader;

    // data
    private List<AlbumItem> albums;
    /**
     * Rows of the photo grid and the same list the adapter holds. An entry whose getSection() is
     * non-null is a header row that spans the full width; the others are single photo cells.
     */
    private List<SectionItem> sections;
    private List<ImageItem> images;

    // record
    private int columns = 4;
    /**
     * Allowed column counts in their configured order, which is also the order the title button
     * cycles through.
     */
    private int[] colsOptions;
    private boolean closeMode = false;
    private boolean rememberSelection = true;
    /**
     * Adapter position of the first completely visible row, refreshed only when scrolling stops;
     * it decides whether the back-to-top button shows.
     */
    private int firstVisiblePosition = 0;
    private boolean pendingScroll;
    private boolean scrollDetected = false;
    /**
     * Saved to preferences under "photoList_last_selection" in onDestroy and read back after the
     * next full load to restore the scroll target.
     */
    private int lastSelection = 0;
    private boolean hasVideo;
    /**
     * Index into albums, not an album id.
     */
    private int selectedAlbum = 0;
    private MessageCallback handler;
    private PhotoClickListener listener;

    // Picbot
    private static final String uiMode = ConfigManager.getInstance().getConfig("GalleryUi", "ui");
    private ImageView topButton;
    private Button cols4Button, cols6Button;

    private PhotoActionHandler photoLoader;

    @Override
    protected int getLayoutResId() {
        return R.layout.photoselect;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected boolean isSelectMode() {
        return true;
    }

    @Override
    protected int getBackIconRes() {
        // In close mode the title shows a close icon instead of a back arrow; closeMode also hides
        // the bookshelf button in onInit.
        if (closeMode) {
            return R.drawable.basic_ic_title_close;
        } else {
            return R.drawable.basic_ic_title_back;
        }
    }

    @Override
    protected View.OnClickListener createNameClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title opens the album list, or closes it if it is already showing.
                if (directoryLayout.getVisibility() == View.VISIBLE) {
                    hideDirectory();
                } else {
                    showDirectory();
                }
            }
        };
    }

    @Override
    protected void onInit() {
        // In PicBot mode no title buttons are added, so onTitleButtonClick ids 0 to 2 can only
        // come from the regular layout.
        if (uiMode.equals("PicBot")) {
            return;
        }

        // column switch button
        if (colsOptions.length > 1) {
            int drawableId;
            if (columns == 6)
                drawableId = R.drawable.photos_ic_display6;
            else if (columns == 8)
                drawableId = R.drawable.photos_ic_display8;
            else
                drawableId = R.drawable.photos_ic_display4;

            addTitleButton(new ItemData(0, "", drawableId));
        }


        // select date button
        if (!"true".equals(ConfigManager.getInstance().getConfig("WonderfiePhoto", "disableDate"))) {
            // Title button id 1 opens the date list; it is left out when config "disableDate" is
            // exactly "true".
            addTitleButton(new ItemData(1, "", R.drawable.photos_ic_time));
        }

        // book shelf button
        if ("enable".equals(ConfigManager.getInstance().getConfig("WonderfiePhoto", "toMyBook")) && !closeMode) {
            // Title button id 2 opens the bookshelf; it is added only when "toMyBook" is "enable"
            // and the fragment is not in close mode.
            addTitleButton(new ItemData(2, getString(R.string.wf_book_my), 0));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        ConfigManager config = ConfigManager.getInstance();
        // Parses the comma-separated "cols" config. An empty config splits to a single empty
        // string and "," splits to no elements, and both fall back to {4, 6, 8}. Each other entry
        // goes through parseIntOrDefault with 0 as its default.
        String[] options = config.getConfig("WonderfiePhoto", "cols").split(",");
        int length = options.length;
        if (length <= 0 || (length == 1 && TextUtils.isEmpty(options[0]))) {
            colsOptions = new int[]{4, 6, 8};
        } else {
            colsOptions = new int[length];
            for (int i = 0; i < length; i++) {
                colsOptions[i] = AppUtils.parseIntOrDefault(options[i], 0);
            }
        }

        int lastSelectedCol = WFApp.getInstance().getPreferences().getInt("photolist_display_cols", 0);
        // Binary search needs sorted input, so it runs on a sorted clone and colsOptions keeps the
        // configured cycling order.
        int[] sortedCols = colsOptions.clone();
        Arrays.sort(sortedCols);
        // A saved value that is not among the options falls back to the first option. For example,
        // with config "6,4" and a saved 8 (or 0 on first run), columns becomes 6.
        columns = Arrays.binarySearch(sortedCols, lastSelectedCol) < 0 ? colsOptions[0] : lastSelectedCol;

        super.onCreate(bundle);
    }

    /**
     * Pushes the column count to the adapter, if one exists yet, and always installs a fresh
     * layout manager with the new span.
     */
    private void applyColumns() {
        if (photoAdapter != null) {
            photoAdapter.setColumns(columns);
            photoAdapter.notifyDataSetChanged();
        }
        updateGridLayout();
    }

    @Override
    protected void onTitleButtonClick(int btnId) {
        // Cycles to the option after the current one and wraps to the start. With {4, 6, 8}, 6
        // gives 8 and 8 gives 4. If columns is somehow not in the list, the index starts from 0
        // and the second option is chosen.
        if (btnId == 0) {
            int index = 0;
            for (int i = 0, len = colsOptions.length; i < len; i++) {
                if (colsOptions[i] == columns) {
                    index = i;
                    break;
                }
            }

            index += 1;
            if (index >= colsOptions.length) {
                index = 0;
            }

            columns = colsOptions[index];
            int iconResId = R.drawable.photos_ic_display4;
            if (columns == 6) {
                iconResId = R.drawable.photos_ic_display6;
            } else if (columns == 8) {
                iconResId = R.drawable.photos_ic_display8;
            }
            ((ImageView) getView().findViewById(btnId)).setImageResource(iconResId);

            // Saved so that onCreate restores this count next time; commit() writes it
            // synchronously.
            WFApp.getInstance().getPreferences().edit().putInt("photolist_display_cols", columns).commit();

            trackEvent(R.string.ga_photo_switch_cols, columns + "");
        } else if (btnId == 1) {
            // The date button either opens the time overlay or closes it with the animated path.
            if (timeLayout.getVisibility() == View.VISIBLE) {
                toggleTimeList();
            } else {
                showTimeList();
            }
            // This branch and the bookshelf branch return early because the column layout does not
            // change.
            return;
        } else if (btnId == 2) {
            launchByName("com.galnovio.wonderfie.book.gui.BookListMainActivity");
            trackEventById(R.string.ga_bookbasic_bookshelf);
            return;
        } else if (btnId == 9) {
            // Ids 9 and 10 set 4 or 6 columns directly; any other unknown id is ignored without
            // touching the layout.
            columns = 4;
        } else if (btnId == 10) {
            columns = 6;
        } else {
            return;
        }

        applyColumns();
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        // The refresh broadcast, registered in addActions, triggers a full reload that also
        // restores the saved scroll position.
        if ("com.galnovio.wonderfie.action.photo.refresh".equals(intent.getAction())) {
            reloadPhotos();
        }
    }

    @Override
    protected void addActions(IntentFilter intentFilter) {
        addActionIfPresent("com.galnovio.wonderfie.action.photo.refresh", intentFilter);
    }

    public void setHandler(MessageCallback handler) {
        this.handler = handler;
    }

    public void setListener(PhotoClickListener listener) {
        this.listener = listener;
    }

    public void setCloseMode(boolean closeMode) {
        this.closeMode = closeMode;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
        Logger.verbose(getClass(), "hasVideo:" + hasVideo);
    }

    /**
     * Requires a finished load: albums stays null until the first successful result.
     */
    public int getSelectedAlbumId() {
        return albums.get(selectedAlbum).getId();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_time) {
            // A tap on the time overlay outside its list closes the overlay.
            toggleTimeList();
        } else if (id == R.id.ll_directory) {
            hideDirectory();
        } else if (id == R.id.iv_top) {
            // The button is hidden at once rather than with the slide-out animation.
            scrollToPosition(0);
            topButton.setVisibility(View.GONE);
            trackEventById(R.string.ga_photo_gotop);

        } else if (id == R.id.picbot_photo_list4 || id == R.id.picbot_photo_list6) {
            // PicBot buttons pick 4 or 6 columns directly instead of cycling through colsOptions.
            if (id == R.id.picbot_photo_list4)
                columns = 4;
            else
                columns = 6;
            applyColumns();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(getClass(), "onActivityCreated");
        recyclerView = view.findViewById(R.id.rv_worklist);


        timeListView = view.findViewById(R.id.elv_timelist);
        timeListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long position) {
                // Finds the first grid row that is a header with the same timestamp as the tapped
                // date. Its index in sections equals its adapter position because the adapter
                // shows this list.
                PhotoEntry childAt = (PhotoEntry) timeAdapter.getChild(groupPosition, childPosition);
                // scroll to date
                if (sections != null) {
                    for (int i = 0, len = sections.size(); i < len; i++) {
                        SectionItem item = sections.get(i);
                        if (item.getSection() != null && item.getSection().getTimestamp() == childAt.getTimestamp()) {
                            scrollToPosition(i);
                            break;
                        }
                    }
                }

                // Returning false leaves the child click to the list's default handling after the
                // overlay starts closing.
                toggleTimeList();
                return false;
            }
        });
        timeLayout = view.findViewById(R.id.ll_time);
        timeLayout.setOnClickListener(this);

        directoryList = view.findViewById(R.id.lv_directory);
        directoryLayout = view.findViewById(R.id.ll_directory);
        directoryLayout.setOnClickListener(this);
        titleView = getTitleTextView();

        topButton = view.findViewById(R.id.iv_top);
        topButton.setOnClickListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Work is done only when scrolling stops, so the top button does not flicker
                // during a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        // the first completely visible item decides whether the top button shows
                        firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                        layoutManager.findLastCompletelyVisibleItemPosition();
                    }
                    updateTopButton();
                    if (pendingScroll) {
                        pendingScroll = false;
                    }
                }

                // Every scroll state change is passed on so the thumbnail loader can react to
                // scrolling.
                if (imageLoader != null) {
                    imageLoader.onScrollStateChanged(recyclerView, newState);
                }

            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the first scroll event after the view is created updates the button; later
                // updates come from the idle state.
                if (!scrollDetected) {
                    scrollDetected = true;
                    updateTopButton();
                }

            }
        });
        // Starts the first full load; the grid stays empty until onPhotosLoaded runs.
        reloadPhotos();

        if (uiMode.equals("PicBot")) {
            // These buttons are looked up only in PicBot mode.
            cols4Button = view.findViewById(R.id.picbot_photo_list4);
            cols6Button = view.findViewById(R.id.picbot_photo_list6);

            cols4Button.setOnClickListener(this);
            cols6Button.setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saves the last far scroll target even when the activity is only being recreated.
        if (rememberSelection) {
            WFApp.getInstance().getPreferences().edit().putInt("photoList_last_selection", lastSelection).commit();
        }

        Activity activity = getActivity();
        // Loaders and views are released only when the activity is finishing, not on a
        // configuration change.
        if (activity != null && activity.isFinishing()) {
            if (images != null) {
                imageLoader.shutdownExecutor();
            }
            if (directoryImageLoader != null) {
                directoryImageLoader.shutdownExecutor();
                directoryImageLoader = null;
            }


            imageLoader = null;
            recyclerView = null;
            timeListView = null;
            timeLayout = null;
            photoAdapter = null;
            albums = null;
            timeMap = null;
            timeAdapter = null;

            directoryLayout = null;
            directoryList = null;
            directoryAdapter = null;
            titleView = null;
            photoLoader = null;
        }
    }

    private void reloadPhotos() {
        // Full reload that uses the current column count; the request blocks, shows a dialog and
        // may use cached data. The result goes to onPhotosLoaded.
        LoadRequest request = new LoadRequest(columns);
        request.setBlocking(true);
        request.setDialog(true);
        request.setCached(true);

        getPhotoLoader().requestLoad(2014101502, request, result -> {
            onPhotosLoaded(result);
        });
    }

    private void onPhotosLoaded(LoadResult result) {
        // Failed results and results arriving after the fragment lost its activity are dropped
        // without changes.
        if (result.isFailed()) {
            return;
        }
        if (getActivity() == null || isDetached()) {
            return;
        }
        Map<String, Object> payload = (Map<String, Object>) result.getPayload();
        // Expected payload keys are "index" (selected album), "list" (albums), "times" and
        // "sections".
        int selectIndex = (int) payload.get("index");

        albums = (List<AlbumItem>) payload.get("list");
        // selectAlbum must run before applyPhotoData, because applyPhotoData reads the images of
        // albums.get(selectedAlbum).
        selectAlbum(selectIndex);

        applyPhotoData(payload);

        // Restores the scroll target saved in onDestroy on every full reload, refresh broadcasts
        // included.
        if (rememberSelection) {
            lastSelection = WFApp.getInstance().getPreferences().getInt("photoList_last_selection", 0);
            scrollToPosition(lastSelection);
        }
    }

    private void applyPhotoData(Map<String, Object> payload) {
        // apply time list
        Map<String, List<PhotoEntry>> payloadTime = (Map<String, List<PhotoEntry>>) payload.get("times");
        // All three collections are reused and refilled in place, because timeAdapter and
        // photoAdapter hold these exact instances. A new list would leave the adapters showing
        // stale data.
        if (timeMap == null) {
            timeMap = new LinkedHashMap<String, List<PhotoEntry>>();
        }
        timeMap.clear();
        if (payloadTime != null) {
            timeMap.putAll(payloadTime);
        }
        refreshTimeList();

        // apply photo list
        List<SectionItem> paySections = (List<SectionItem>) payload.get("sections");
        if (sections == null) {
            sections = new ArrayList<>();
        } else {
            sections.clear();
        }
        if (paySections != null) {
            sections.addAll(paySections);
        }

        if (images == null) {
            images = new ArrayList<>();
        } else {
            images.clear();
        }
        // Needs albums to be set and selectedAlbum to be a valid index in it.
        images.addAll(albums.get(selectedAlbum).getImages());

        setupPhotoAdapter();
    }

    private void setupPhotoAdapter() {
        // On the first call this creates the thumbnail loader, the adapter over sections and the
        // grid layout. Later calls only notify, because the adapter already holds the refilled
        // sections list.
        if (photoAdapter == null) {
            imageLoader = new AsyncImageLoader(recyclerView, createThumbSize());
            imageLoader.setListener(this);

            photoAdapter = new PhotoEditListAdapter(getActivity(), sections, columns, imageLoader);
            recyclerView.setAdapter(photoAdapter);

            photoAdapter.setListener(new PhotoEditListAdapter.OnItemActionListener() {
                @Override
                public void onSelectionStarted() {
                    // Starting a selection switches the title bar to edit mode with Select all (id
                    // 100) and Delete (id 101); closing it makes the adapter leave selection mode.
                    EditTitleHelper helper = new EditTitleHelper() {
                        @Override
                        public void buildButtons() {
                            addButton(new ItemData(100, getString(R.string.wf_basic_select_all), 0));
                            addButton(new ItemData(101, getString(R.string.wf_basic_delete), 0));
                        }

                        @Override
                        public void onButtonClick(int btnId) {
                            if (btnId == 100) {
                                trackEventById(R.string.ga_select_all);
                                photoAdapter.selectAll();
                                updateSelectedTitle();
                            } else if (btnId == 101) {
                                trackEventById(R.string.ga_delete);
                                confirmDelete();
                            }
                        }

                        @Override
                        public void onClose() {
                            photoAdapter.exitSelectMode();
                        }
                    };
                    enterEditMode(helper);
                    updateSelectedTitle();
                }

                @Override
                public void onItemClick(View view, final Bitmap bitmap, final String path) {
                    // In edit mode the adapter handles the tap as a selection change and only the
                    // count in the title is refreshed; otherwise the tap goes to the host
                    // listener.
                    if (isEditMode()) {
                        updateSelectedTitle();
                    } else {
                        if (listener != null) {
                            listener.onPhotoClick(view, bitmap, path);
                        }
                    }
                }
            });

            updateGridLayout();
        } else {
            photoAdapter.notifyDataSetChanged();
        }
    }

    private void updateSelectedTitle() {
        EditTitleHelper editHelper = getEditHelper();
        // Runs only while an edit helper is active, and shows the adapter's current selected
        // count.
        if (editHelper != null) {
            int count = photoAdapter.getSelectedCount();
            editHelper.setTitle(getString(R.string.wf_basic_selected, count));
        }
    }

    private void confirmDelete() {
        // With no adapter or nothing selected, no dialog appears.
        if (photoAdapter == null || photoAdapter.getSelectedCount() == 0) {
            return;
        }
        ButtonDialog dialog = new ButtonDialog(getActivity());
        dialog.setMessage(R.string.wf_myphoto_photo_delete_msg);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {
            @Override
            public void onClick(View view) {
                // The payload sends the selected paths and the column count; the reply has the
                // same shape as a full load.
                final List<String> paths = photoAdapter.getSelectedPaths();
                LoadRequest request = new LoadRequest();
                request.setBlocking(true);
                request.setDialog(true);
                Map<String, Object> payload = new HashMap<>();
                payload.put("selected", paths);
                payload.put("cols", columns);
                request.setPayload(payload);
                getPhotoLoader().requestLoad(2015031001, request, result -> {
                    onDeleteResult(paths, result);
                });
            }

            private void onDeleteResult(List<String> paths, LoadResult result) {
                // The host handler gets a new list holding the deleted paths, with null as the
                // first argument.
                if (handler != null) {
                    Message message = new Message();
                    List<String> pathsCopy = new ArrayList<>();
                    pathsCopy.addAll(paths);
                    message.obj = pathsCopy;
                    handler.handleCallBack(null, message);
                }

                // Selection and edit mode are cleared before the result is checked, so a failed
                // delete still leaves the screen in normal mode.
                photoAdapter.clearSelection();
                photoAdapter.exitSelectMode();
                exitEditMode();
                if (result.isFailed()) {
                    return;
                }
                if (getActivity() == null || isDetached()) {
                    return;
                }
                // Applies the refreshed albums and grid like a full load, but does not restore any
                // scroll position.
                Map<String, Object> payload = (Map<String, Object>) result.getPayload();
                int index = (int) payload.get("index");

                albums = (List<AlbumItem>) payload.get("list");
                selectAlbum(index);

                applyPhotoData(payload);
            }
        });
        dialog.show();
    }

    private void refreshTimeList() {
        // The adapter is created once over timeMap; after that, refilling timeMap and notifying is
        // enough.
        if (timeAdapter == null) {
            timeAdapter = new PhotoGroupAdapter(getActivity(), timeMap);
            timeListView.setAdapter(timeAdapter);
        } else {
            timeAdapter.notifyDataSetChanged();
        }

        // Jumps to the top and expands every group, so all dates are listed without a tap.
        timeListView.setSelection(0);
        for (int i = 0, len = timeMap.size(); i < len; i++) {
            timeListView.expandGroup(i);
        }
    }

    private void scrollToPosition(int position) {
        if (recyclerView == null) {
            return;
        }
        // Picks a scroll method from the visible range. For example, with positions 10 to 25
        // visible: a target of 5 uses smoothScrollToPosition; 12 scrolls by the top of child 2 so
        // that row lands at the top; 40 uses smoothScrollToPosition and records 40 in
        // lastSelection.
        int firstPos = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
        int lastPos = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));
        if (position < firstPos) {
            recyclerView.smoothScrollToPosition(position);
        } else if (position <= lastPos) {
            int pos = position - firstPos;
            // Guards the child index in case the children changed between the two reads.
            if (pos >= 0 && pos < recyclerView.getChildCount()) {
                int top = recyclerView.getChildAt(pos).getTop();
                recyclerView.smoothScrollBy(0, top);
            }
        } else {
            recyclerView.smoothScrollToPosition(position);
            // lastSelection is updated only here, for targets below the visible range, and that is
            // the value saved in onDestroy.
            lastSelection = position;
            pendingScroll = true;
        }
    }

    private void updateGridLayout() {
        // A new manager is built each time so the span lookup captures the current column count.
        final GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), columns);
        layoutManager.setSpanCount(columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Header rows take every span and photos take one; with 6 columns a header fills a
                // whole row and six photos share the next.
                if (sections.get(i).getSection() == null) {
                    return 1;
                } else {
                    return columns;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    private com.nostra13.universalimageloader.core.assist.ImageSize createThumbSize() {
        // Thumbnails are square at a quarter of the screen width whatever the column count; on a
        // 1080-pixel-wide screen they are 270 by 270.
        int size = DeviceUtils.getScreenWidth(getContext()) / 4;
        com.nostra13.universalimageloader.core.assist.ImageSize sizeValue = new com.nostra13.universalimageloader.core.assist.ImageSize(size, size);
        return sizeValue;
    }

    private void updateTopButton() {
        // The button shows once the first fully visible row is past position 1. It slides in only
        // when it is GONE, so repeated calls do not restart the animation.
        if (firstVisiblePosition > 1) {
            if (topButton.getVisibility() == View.GONE) {
                topButton.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_in);
                anim.setDuration(800);
                topButton.startAnimation(anim);
            }
        } else {
            hideTopButton();
        }
    }

    private void hideTopButton() {
        // Acts only on a visible button and sets GONE when the slide-out ends, so the animation
        // can play before the view disappears.
        if (topButton.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_out);
            anim.setDuration(800);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topButton.setVisibility(View.GONE);
                }
            });

            topButton.startAnimation(anim);
        }
    }

    private PhotoActionHandler getPhotoLoader() {
        // Created on first use; hasVideo is applied again on every call, so a later setHasVideo
        // takes effect from the next request.
        if (photoLoader == null) {
            photoLoader = new PhotoActionHandler(getActivity());
        }
        photoLoader.setShowAllAlbums(hasVideo);
        return photoLoader;
    }

    private void showAlbumTitle(int index) {
        // Shows the name of the album at index in the title bar; index must be inside albums.
        AlbumItem item = albums.get(index);
        titleView.setText(item.getName());
    }

    private void hideTimeList(boolean fade) {
        // The animated path fades the overlay background while the list slides right, and sets
        // GONE when the slide ends. The plain path hides it at once, as when the album changes.
        if (fade) {
            Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    timeLayout.setVisibility(View.GONE);
                }
            });

            Animation alpha = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            alpha.setDuration(350);
            timeLayout.startAnimation(alpha);
            timeListView.startAnimation(slideOut);
        } else {
            timeLayout.setVisibility(View.GONE);
        }
    }

    private void showDirectory() {
        // Made visible before the slide-in starts so the animation can be seen.
        directoryLayout.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_in);
        directoryList.startAnimation(anim);
    }

    private void hideDirectory() {
        // Stays visible during the slide-out and becomes GONE only when the animation ends.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                directoryLayout.setVisibility(View.GONE);
            }
        });
        directoryList.startAnimation(anim);
    }

    private void showTimeList() {
        timeLayout.setVisibility(View.VISIBLE);
        Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_in);
        Animation alpha = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        alpha.setDuration(350);
        timeLayout.startAnimation(alpha);
        timeListView.startAnimation(slideIn);

        // Groups are expanded again each time the overlay opens.
        for (int i = 0, len = timeMap.size(); i < len; i++) {
            timeListView.expandGroup(i);
        }
    }

    private void toggleTimeList() {
        // Every close of the time overlay goes through the animated hide.
        hideTimeList(true);
    }

    private void selectAlbum(int index) {
        // update list selection
        selectedAlbum = index;
        showAlbumTitle(selectedAlbum);
        setupDirectoryAdapter();

        // click
        directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The album list closes on any pick; picking the album already shown reloads
                // nothing.
                directoryLayout.setVisibility(View.GONE);

                if (selectedAlbum != position) {
                    hideTimeList(false);
                    // reload list
                    selectedAlbum = position;

                    directoryAdapter.setSelectedIndex(position);
                    directoryAdapter.notifyDataSetChanged();
                    showAlbumTitle(selectedAlbum);

                    // Loads only the picked album, sending the AlbumItem under "albums" with the
                    // column count. The albums list itself is not replaced.
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("albums", albums.get(selectedAlbum));
                    payload.put("cols", columns);

                    LoadRequest request = new LoadRequest(payload);
                    request.setBlocking(true);
                    request.setDialog(true);

                    getPhotoLoader().requestLoad(2014101503, request, new ResultCallback() {
                        @Override
                        public void callBack(LoadResult result) {
                            // Drops failed results and results arriving after the fragment lost
                            // its activity.
                            if (result.isFailed() || getActivity() == null || isDetached()) {
                                return;
                            }
                            Map<String, Object> payload = (Map<String, Object>) result.getPayload();

                            // applyPhotoData reads images through the updated selectedAlbum; the
                            // grid then returns to the top and the back-to-top button is hidden.
                            applyPhotoData(payload);
                            // scroll list to top
                            scrollToPosition(0);
                            hideTopButton();
                        }
                    });
                }
            }
        });
    }

    private void setupDirectoryAdapter() {
        // Album thumbnails are 50dp squares. The previous loader's executor is shut down before
        // its replacement is created, so each rebuild leaves one directory loader running.
        int size = AppUtils.dpToPixels(getActivity(), 50.0F);
        com.nostra13.universalimageloader.core.assist.ImageSize thumbSize = new com.nostra13.universalimageloader.core.assist.ImageSize(size, size);
        if (directoryImageLoader != null) {
            directoryImageLoader.shutdownExecutor();
        }
        AsyncImageLoader imageLoader = new AsyncImageLoader(directoryList, thumbSize);
        directoryImageLoader = imageLoader;
        directoryAdapter = new AlbumAdapter(getActivity(), albums, imageLoader);
        // The adapter marks selectedAlbum as the current album.
        directoryAdapter.setSelectedIndex(selectedAlbum);
        directoryList.setAdapter(directoryAdapter);
    }

    /**
     * Implemented by the host to receive taps on photos outside edit mode, with the tapped view,
     * its bitmap and its path.
     */
    public interface PhotoClickListener {
        void onPhotoClick(View view, Bitmap bitmap, String path);
    }

}
