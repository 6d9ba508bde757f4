/*
 * Edits magazine pages one at a time inside a child MakerFragment, either as a single page opened
 * from a reader or as one page of a list passed in arguments that the user steps through with
 * previous and next buttons. Saving takes a snapshot on a worker thread and sends it with the
 * maker's result map to BookPageEditor. On the UI thread the result then either goes back to the
 * reader's activity or is written into the list slots at currentIndex. A sliding template panel
 * shows magDetailList; picking an entry reloads the maker, and MagazineRequestHandler reports
 * which position to highlight. magDetails, fillInPictures and images are parallel lists, and saves
 * and page switches index all of them with currentIndex, so they must stay the same length.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.BookPageEditor;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.ItemData;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagazineRequestHandler;
import com.galnovio.wonderfie.template.adapter.TemplateAdapter;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeCombMagEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Page count of magDetails, used only as the denominator of the title; it stays 0 in reader
     * mode or when no list was passed.
     */
    private int totalCount = 0;


    /**
     * Template of the page being edited; it is replaced on a page switch, a template pick from the
     * panel or reloadFromBundle.
     */
    protected MagDetailItem currentItem = null;
    /**
     * Index into magDetails, fillInPictures and images; it only moves inside a save callback, so a
     * save always writes to the slot of the page that was on screen.
     */
    private int currentIndex;
    /**
     * True when one page was opened from a reader: the navigation buttons are hidden, and saving
     * ends the activity instead of writing into the lists.
     */
    private boolean fromReader;

    protected MakerFragment makerFragment;

    /**
     * Set by navigation and by every successful save, and reset only by clearModified, so it means
     * something changed since the last clear, not that unsaved work exists.
     */
    private boolean modified = false;

    private LinearLayout changeTempLayout;
    private MyImageView closeTempButton;
    private HListView tempListView;
    private TemplateAdapter templateAdapter;
    /**
     * Panel height captured on the first hide; while it is 0, showTemplateList skips the slide-in
     * animation.
     */
    private int tempLayoutHeight = 0;

    private int titleResId = R.drawable.freemgz_ic_list;

    /**
     * Parallel per-page lists from the arguments; oldImages lists paths that must never be deleted
     * when a page image is replaced.
     */
    private ArrayList<MagDetailItem> magDetails;
    private ArrayList<FillInPicture> fillInPictures;
    private List<String> images;
    private ArrayList<String> oldImages;
    private List<Object> magDetailList;
    /**
     * When set, it replaces the default "next page or finish" step after the OK button saves.
     */
    private MessageCallback finishCallback;

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected boolean isTitleBarVisible() {
        return true;
    }

    @Override
    protected String getTitleString() {
        return getString(R.string.wf_basic_edit);
    }

    @Override
    protected int getBackIconRes() {
        return titleResId;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.freecombmag_edit;
    }

    @Override
    protected void onTitleButtonClick(int which) {
        // The OK button saves first; the callback only runs in list mode, because in reader mode
        // saving finishes the activity. On the last page it finishes with the state bundle,
        // otherwise it advances.
        saveAndExit(new MessageCallback() {

            @Override
            public void handleCallBack(Message message, Message message2) {
                if (makerFragment != null) {
                    makerFragment.clearImageChanges();
                }

                if (finishCallback != null) {
                    finishCallback.handleCallBack(null, null);
                } else {
                    if (hasNext()) {
                        goNext();
                    } else {
                        finishWithResult();
                    }
                }
            }
        });
    }

    /**
     * Packs the index and the three lists; in reader mode the lists are null. The cast holds
     * because images comes from getStringArrayList.
     */
    public Bundle getStateBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("index", currentIndex);
        bundle.putStringArrayList("images", (ArrayList<String>) images);
        bundle.putParcelableArrayList("fillInList", fillInPictures);
        bundle.putParcelableArrayList("tempList", magDetails);
        return bundle;
    }

    /**
     * Returns the state bundle as RESULT_OK to the hosting activity and closes it.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtras(getStateBundle());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    protected void onInit() {
        addTitleButton(new ItemData(1, "",
                R.drawable.basic_ic_tool_ok));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initFromArguments must run first, because showTemplatePanel reads magDetailList and
        // currentItem, which it sets.
        super.onActivityCreated(savedInstanceState);
        initFromArguments(savedInstanceState);
        showTemplatePanel();
        getView().findViewById(R.id.btn_closetemp).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on unchanged to the maker; nothing happens once the maker
        // reference was cleared.
        if (makerFragment != null) {
            makerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_closetemp) {
            // The same button toggles the panel, based on whether it is currently gone.
            if (changeTempLayout.getVisibility() == View.GONE) {
                showTemplatePanel();
            } else {
                hideTemplatePanel();
            }
        } else if (id == R.id.iv_next) {
            trackEventById(R.string.ga_freecombmag_next);
            goNext();
        } else if (id == R.id.iv_previous) {
            trackEventById(R.string.ga_freecombmag_previous);
            goPrevious();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        makerFragment = null;
    }

    public void clearModified() {
        modified = false;
    }

    private void goNext() {
        // The move only happens in the save callback; if the save fails or the maker has no loaded
        // page, currentIndex stays put, although modified is already set.
        modified = true;
        saveAndExit(new MessageCallback() {

            @Override
            public void handleCallBack(Message message, Message message2) {
                currentIndex++;
                // Direction 2 is what forward moves pass to the maker; backward moves pass 1.
                switchPage(currentIndex, 2);
            }
        });
    }

    /**
     * Mirror of goNext: it saves, then steps back and switches with direction 1.
     */
    private void goPrevious() {
        modified = true;
        saveAndExit(new MessageCallback() {

            @Override
            public void handleCallBack(Message message, Message message2) {
                currentIndex--;
                switchPage(currentIndex, 1);
            }
        });
    }

    private int getCurrentIndex() {
        return currentIndex;
    }

    private boolean hasNext() {
        // With 3 pages, index 1 gives 3 > 2, so there is a next page; index 2 gives 3 > 3, so
        // there is none.
        return magDetails != null && magDetails.size() > currentIndex + 1;
    }

    private boolean hasPrevious() {
        // It is still true when magDetails is empty, provided the index is above 0.
        return magDetails != null && currentIndex > 0;
    }

    /**
     * Reapplies visibility or enabled state to both arrows after any change of index or list.
     */
    private void updateNavButtons() {
        View ivPrevious = getView().findViewById(R.id.iv_previous);
        View ivNext = getView().findViewById(R.id.iv_next);
        updateButtonState(hasNext(), ivNext);
        updateButtonState(hasPrevious(), ivPrevious);
    }


    private void showSaveFailedDialog() {
        // Posted to the UI thread because it is called from the snapshot worker thread and from
        // the save callback. It also dismisses the progress that saveAndExit showed, and the OK
        // listener does nothing itself.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WFApp.getInstance().dismissProgress();
                ButtonDialog dialog = new ButtonDialog(getActivity());
                dialog.setMessage(R.string.wf_book_make_save_failed);
                dialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {

                    @Override
                    public void onClick(View view) {

                    }
                });
                dialog.show();
            }
        });
    }

    // Either hides the button or dims and disables it, depending on isEditAllowed()
    private void updateButtonState(boolean condition, View viewstate) {
        if (!condition) {
            if (isEditAllowed()) {
                viewstate.setVisibility(View.GONE);
            } else {
                viewstate.setAlpha(0.5f);
                viewstate.setEnabled(false);
            }
        } else {
            if (isEditAllowed()) {
                viewstate.setVisibility(View.VISIBLE);
            } else {
                viewstate.setAlpha(1f);
                viewstate.setEnabled(true);
            }
        }
    }

    /**
     * Without arguments this returns before the maker is created or found, so makerFragment stays
     * null.
     */
    private void initFromArguments(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        FillInPicture fillInPicture = null;
        fromReader = arguments.getBoolean("fromReader");
        // Reader mode loads the template by its seq from MagDetailDao; list mode takes the page at
        // the index passed in the arguments.
        if (fromReader) {
            int tempSeq = arguments.getInt("temp_seq");
            fillInPicture = arguments.getParcelable("fillInPic");
            currentItem = loadItem(tempSeq);
        } else {
            fillInPicture = loadDetails(arguments);
        }

        magDetailList = (List<Object>) arguments.get("magDetailList");

        // On first creation a new maker gets the fill-in picture and template. After recreation,
        // the maker restored under tag "preview" is looked up instead, so a second one is not
        // added.
        if (savedInstanceState == null) {
            makerFragment = new MakerFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("fillInPic", fillInPicture);
            bundle.putParcelable("template", currentItem);
            makerFragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.rl_fragment, makerFragment, "preview").commit();
        } else {
            makerFragment = (MakerFragment) getChildFragmentManager()
                    .findFragmentByTag("preview");
        }
        // Cache dir and callbacks are set on both paths, since a restored maker does not keep
        // these settings from this fragment. Editing hides the template strip, and finishing it
        // brings the strip back.
        makerFragment.setCacheDir(getMagTempDir());
        makerFragment.setChangeAndDoneCallbacks(new MessageCallback() {

            @Override
            public void handleCallBack(Message message, Message message2) {
                onShowEditArea();
            }
        }, new MessageCallback() {

            @Override
            public void handleCallBack(Message message, Message message2) {
                onHideEditArea();
            }

        });

        View ivPrevious = getView().findViewById(R.id.iv_previous);
        View ivNext = getView().findViewById(R.id.iv_next);
        // Reader mode hides both arrows and never sets a count or title index.
        if (fromReader) {
            ivPrevious.setVisibility(View.GONE);
            ivNext.setVisibility(View.GONE);
        } else {
            ivPrevious.setOnClickListener(this);
            ivNext.setOnClickListener(this);

            if (magDetails != null) {
                totalCount = magDetails.size();
            }
            updateTitle(getCurrentIndex());
            updateNavButtons();
        }
    }

    private void handleSaveResult(final LoadResult loadResult,
                                  final MessageCallback callback) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WFApp.getInstance().dismissProgress();
                // The payload is a map: "viewshot" is the saved image path, reader mode adds
                // index, config, layers and optionally front, and list mode adds fill_picture.
                modified = true;

                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) loadResult.getPayload();
                String filepath = (String) map.get("viewshot");
                // Reader mode hands the saved page back as extras and finishes, so the callback
                // passed in is not run.
                if (fromReader) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", (Integer) map.get("index"));
                    bundle.putString("filepath", filepath);
                    bundle.putString("config", (String) map.get("config"));
                    if (map.containsKey("front")) {
                        bundle.putString("front", (String) map.get("front"));
                    }
                    bundle.putString("layers", (String) map.get("layers"));
                    intent.putExtras(bundle);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    // Non-reader mode stores the saved page in its own slot, so the lists returned
                    // by getStateBundle reflect every saved page.
                    FillInPicture fillInPicture = (FillInPicture) map.get("fill_picture");
                    if (fillInPictures != null) {
                        // Slot replacement keeps the lists aligned: the page at currentIndex gets
                        // the new fill-in picture and the maker's current template, which may
                        // differ from the one the page started with.
                        fillInPictures.set(currentIndex, fillInPicture);
                    }
                    magDetails.set(currentIndex, makerFragment.getTemplate());
                    if (images != null) {
                        String oldImage = images.get(currentIndex);
                        // Delete the replaced image unless it was one of the original images
                        if (oldImages == null || !oldImages.contains(oldImage)) {
                            File image = new File(oldImage);
                            if (image.exists()) {
                                image.delete();
                            }
                        }
                        // The new snapshot path takes the slot after the old file was handled.
                        images.set(currentIndex, filepath);
                    }
                    if (callback != null) {
                        callback.handleCallBack(null, null);
                    }
                }
            }
        });
    }

    /**
     * Runs on the snapshot worker thread. The request is non-blocking and has no dialog of its
     * own, because saveAndExit already shows progress. On failure only the dialog appears and the
     * callback is not run.
     */
    private void saveViewshot(final String viewshot,
                              final MessageCallback callback) {
        Map<String, Object> data = makerFragment.getResultMap();
        data.put("viewshot", viewshot);
        data.put("fromReader", fromReader);
        if (fromReader) {
            // Reader mode also forwards the hosting activity's intent extras with the save data.
            data.put("bundle", getActivity().getIntent().getExtras());
        }
        LoadRequest request = new LoadRequest(data);
        request.setBlocking(false);
        request.setDialog(false);
        new BookPageEditor(getActivity()).requestLoad(20141193, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult loadResult) {
                if (!loadResult.isFailed()) {
                    handleSaveResult(loadResult, callback);
                } else {
                    showSaveFailedDialog();
                }
            }
        });
    }

    /**
     * There are three outcomes. With no loaded page it does nothing. An unchanged page finishes
     * reader mode or runs the callback right away. A changed page is saved asynchronously, and the
     * callback runs only after a successful save.
     */
    private void saveAndExit(final MessageCallback callback) {
        if (!makerFragment.hasLoadedPage()) {
            return;
        }

        if (!makerFragment.isChanged()) {
            if (fromReader) {
                getActivity().finish();
            } else {
                if (callback != null) {
                    callback.handleCallBack(null, null);
                }
            }
            return;
        }
        // Editing is ended on the UI thread before the snapshot, so the snapshot captures a
        // finished state.
        makerFragment.endEditing();
        WFApp.getInstance().showProgress(getActivity(), "", "", false);

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The snapshot is written off the UI thread; an empty path counts as a failure and
                // stops the save.
                final String viewshot = makerFragment .saveSnapshot();
                if (TextUtils.isEmpty(viewshot)) {
                    showSaveFailedDialog();
                    return;
                }
                saveViewshot(viewshot, callback);
            }
        }).start();
    }

    /**
     * Needs "details" and "index", with the index inside every list that is present; fillInList,
     * images and oldImages may be absent.
     */
    private FillInPicture loadDetails(Bundle arguments) {
        magDetails = arguments.getParcelableArrayList("details");
        currentIndex = arguments.getInt("index");
        currentItem = magDetails.get(currentIndex);
        fillInPictures = arguments.getParcelableArrayList("fillInList");
        FillInPicture fillInPicture = null;
        if (fillInPictures != null) {
            fillInPicture = fillInPictures.get(currentIndex);
        }
        images = arguments.getStringArrayList("images");
        oldImages = arguments.getStringArrayList("oldImages");
        return fillInPicture;
    }

    /**
     * For example, index 0 with 5 pages gives the edit title followed by "(1/5)".
     */
    private void updateTitle(int count) {
        getTitleTextView().setText(
                getString(R.string.wf_basic_edit) + "(" + (count + 1) + "/" + totalCount + ")");
    }

    private void showTemplatePanel() {
        // Views are looked up once and cached for later toggles.
        if (changeTempLayout == null) {
            changeTempLayout = (LinearLayout) getView().findViewById(R.id.ll_changetemp);
            closeTempButton = (MyImageView) getView()
                    .findViewById(R.id.btn_closetemp);
            closeTempButton.setOnClickListener(this);
        }
        showTemplateList();
    }

    private void showTemplateList() {
        changeTempLayout.setVisibility(View.VISIBLE);
        // After the first hide, the strip slides up from its measured height to 0 over 350 ms.
        if (tempLayoutHeight != 0) {
            TranslateAnimation tAnimation = new TranslateAnimation(0, 0,
                    tempLayoutHeight, 0);
            tAnimation.setDuration(350);
            getView().findViewById(R.id.ll_temp).startAnimation(tAnimation);
        }
        // The list view and its click listener are set up once. The adapter itself is attached
        // again on each show, because hiding detaches it.
        if (tempListView == null) {
            tempListView = (HListView) getView().findViewById(R.id.gv_temp);
            tempListView.setSelector(R.color.transparent);
            tempListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the selected template again is ignored, so the maker is not
                    // reloaded.
                    if (templateAdapter.getSelectedPosition() == position) {
                        return;
                    }
                    templateAdapter.setSelectedPosition(position);
                    templateAdapter.notifyDataSetChanged();
                    currentItem = (MagDetailItem) templateAdapter.getItem(position);
                    notifyTemplateChanged();
                }
            });
        }
        loadTemplates();
    }

    private void hideTemplatePanel() {
        if (changeTempLayout != null && changeTempLayout.getVisibility() == View.VISIBLE) {
            // The height is measured on the first hide while the panel is still visible, and then
            // reused for both slide directions.
            if (tempLayoutHeight == 0) {
                tempLayoutHeight = changeTempLayout.getHeight();
            }

            TranslateAnimation tAnimation = new TranslateAnimation(0, 0, 0,
                    tempLayoutHeight);
            tAnimation.setDuration(350);
            tAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the slide-down the panel is gone, and the adapter is detached until
                    // the panel is shown again.
                    changeTempLayout.setVisibility(View.GONE);
                    if (tempListView != null) {
                        tempListView.setAdapter(null);
                    }
                }
            });
            getView().findViewById(R.id.ll_temp).startAnimation(tAnimation);
        }
    }

    private void loadTemplates() {
        // Created once over magDetailList, showing each entry's thumb through an ImageDisplayer on
        // the template directory.
        if (templateAdapter == null) {
            templateAdapter = new TemplateAdapter(getActivity(), magDetailList,
                    new ImageDisplayer(FileStorage.getMagTempDir(), true), new TemplateAdapter.ItemProvider() {
                @Override
                public Object provideItem(int index) {
                    return ((MagDetailItem) magDetailList.get(index)).getThumb();
                }
            });
        }
        tempListView.setAdapter(templateAdapter);
        Map<String, Object> data = new HashMap<>();
        data.put("magTempList", magDetailList);
        data.put("magDetail", currentItem);
        LoadRequest request = new LoadRequest(data);

        // The handler gets the template list and current item, and returns an Integer payload: the
        // position to highlight and scroll to.
        new MagazineRequestHandler(getActivity()).requestLoad(
                2015031201, request,
                new ResultCallback() {

                    @Override
                    public void callBack(LoadResult loadResult) {
                        int position = (Integer) loadResult.getPayload();
                        scrollToTemplate(position);
                    }
                });
    }

    private void scrollToTemplate(int position) {
        // A position of -1 from refreshTemplateSelection clears the highlight when no template
        // matches.
        templateAdapter.setSelectedPosition(position);
        templateAdapter.notifyDataSetChanged();
        tempListView.scrollToPosition(position);
    }

    private void switchPage(int index, int direction) {
        // Index must already be the new currentIndex; the fill-in picture comes from the same slot
        // when that list exists.
        currentItem = magDetails.get(index);
        FillInPicture fillInPicture = null;
        if (fillInPictures != null) {
            fillInPicture = fillInPictures.get(index);
        }
        makerFragment.setData(currentItem, fillInPicture, direction);
        updateTitle(getCurrentIndex());
        updateNavButtons();
        refreshTemplateSelection();
    }

    private void notifyTemplateChanged() {
        // The maker loads the picked template in place; the page's slot in magDetails is only
        // updated by the next save.
        if (makerFragment != null) {
            makerFragment.loadTemplate(currentItem);
        }
        trackEvent(R.string.ga_freecombmag_changetemplate, "" + currentItem.getSeq());
    }

    protected MagDetailItem loadItem(int seq) {
        // The requested seq is logged before the lookup.
        Logger.debug(getClass(), "" + seq);
        return MagDetailDao.getDetailItem(seq);
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setFinishCallback(MessageCallback callback) {
        finishCallback = callback;
    }

    /**
     * Reloads the pages from a new bundle. For example, an old index 3 and a new index 1 give
     * direction 1; the same or a higher index gives 2.
     */
    public void reloadFromBundle(Bundle data) {
        int prevIndex = currentIndex;
        FillInPicture fillInPicture = loadDetails(data);
        if (makerFragment != null) {
            int direction = 2;
            if (prevIndex > currentIndex) {
                direction = 1;
            }
            makerFragment.setData(currentItem, fillInPicture, direction);
        }
        if (magDetails != null) {
            totalCount = magDetails.size();
        }

        updateTitle(getCurrentIndex());
        updateNavButtons();
        refreshTemplateSelection();
    }

    protected void refreshTemplateSelection() {
        // This only works while the panel is visible, since the adapter is detached while it is
        // hidden.
        if (changeTempLayout == null || changeTempLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        int position = -1;
        if (magDetailList != null && magDetailList.size() != 0) {
            MagDetailItem item;
            // Templates are matched by seq, not by identity; the first match wins.
            for (int i = 0, size = magDetailList.size(); i < size; i++) {
                item = (MagDetailItem) magDetailList.get(i);
                if (currentItem.getSeq() == item.getSeq()) {
                    position = i;
                    break;
                }
            }
        }
        scrollToTemplate(position);
    }

    /**
     * Hook that decides how the arrows show an unavailable move: when true they are removed, when
     * false they are dimmed to half alpha and disabled.
     */
    protected boolean isEditAllowed() {
        return true;
    }

    /**
     * Hook for the maker's cache directory; by default it is the shared template directory.
     */
    protected String getMagTempDir() {
        return FileStorage.getMagTempDir();
    }

    protected void onShowEditArea() {
        Logger.debug(getClass(), "doWhenShowEditArea");
        // The template strip is hidden while the maker shows its edit area.
        getView().findViewById(R.id.ll_temp).setVisibility(View.GONE);
    }

    protected void onHideEditArea() {
        Logger.debug(getClass(), "doWhenHideEditArea");
        final View vTemp = getView().findViewById(R.id.ll_temp);
        // The strip comes back sliding in from the bottom over 300 ms.
        vTemp.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_bottom_in);
        animation.setDuration(300);
        vTemp.startAnimation(animation);
    }

    @Override
    protected View.OnClickListener getTitleClickListener() {
        // The title click goes through the activity's back handling and does not save the page.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        };
    }

}
