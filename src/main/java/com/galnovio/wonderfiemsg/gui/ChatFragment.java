/*
 * A chat screen that shows a message list from a host-supplied adapter, pages in older history
 * when scrolled to the top, and optionally shows an input bar for text, emoji and images. The host
 * activity must implement ChatListener, which onAttach casts and stores; adapter creation, paging
 * and sending all go through it. The atBottom flag is updated when scrolling stops and read by the
 * layout listener and onResume to keep the newest row in view when the list resizes. Sending an
 * image runs from album or camera to sendImageFile, then to a preview screen, and back to
 * onActivityResult, which hands the prepared paths to sendImage. targetPath, thumbPath and
 * cameraUri outlive recreation through the saved instance state.
 */
package com.galnovio.wonderfiemsg.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.emoji.EmojiPanel;
import com.galnovio.emoji.EmojiTextUtils;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfiemsg.R;

import java.io.File;
import java.io.IOException;

public class ChatFragment extends BaseFragment {
    /**
     * Set in onAttach and used without null checks by every later callback, so the fragment relies
     * on the host implementing ChatListener.
     */
    private ChatListener listener;
    private LayoutInflater inflater;
    private LinearLayout chatContainer;
    private ListView chatList;
    private BaseAdapter adapter;
    /**
     * Header row shown only while more history may exist; it stays null when hasMoreHistory was
     * false at creation.
     */
    private View beforeLoadingView;
    /**
     * Once true, reaching the top of the list no longer calls loadMoreHistory.
     */
    private boolean noMoreHistory = false;
    /**
     * Starts true so the first onResume scrolls to the newest row; recomputed each time scrolling
     * goes idle.
     */
    private boolean atBottom = true;

    private View inputBar;
    private ImageView emojiSwitch;
    private EditText inputEditText;
    private FrameLayout emojiContainer;
    /**
     * Guards the one-time EmojiPanel.setupPanel call in showEmojiPanel.
     */
    private boolean emojiListenerSet;

    /**
     * Used on list touch and in onPause; both helpers check for a missing input bar, so this is
     * safe to call when input is unavailable.
     */
    private void hideAllPanels() {
        hideEmojiPanel();
        hideKeyboard();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.msg_chat;
    }

    /**
     * Selects relative to the first visible row, e.g. first visible 3 and offset 20 selects
     * position 23.
     */
    public void scrollByOffset(int offset) {
        scrollToPosition(chatList.getFirstVisiblePosition() + offset);
    }

    /**
     * ListView positions count header views, so position 0 is the loading header while it is
     * attached.
     */
    private void scrollToPosition(int position) {
        chatList.setSelection(position);
    }

    /**
     * Waits 100 ms on a worker thread and then posts the scroll to the UI thread, so rows added
     * just before the call have time to be laid out. If the fragment has been detached by then,
     * getActivity is null and nothing happens. An interrupted sleep is only logged and the scroll
     * still runs.
     */
    public void scrollToBottom() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getCount includes the header view, so count - 1 is always the last
                            // row.
                            scrollToPosition(chatList.getCount() - 1);
                            atBottom = true;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called by the host when paging is exhausted; the header is removed only if it was ever
     * added.
     */
    public void disableLoadMore() {
        noMoreHistory = true;
        if (beforeLoadingView != null) {
            chatList.removeHeaderView(beforeLoadingView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the image paths so a camera or preview result that arrives after recreation
        // still finds them.
        if (savedInstanceState != null) {
            targetPath = savedInstanceState.getString("targetPath");
            thumbPath = savedInstanceState.getString("thumbPath");
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }
        chatContainer = (LinearLayout) getView().findViewById(R.id.ll_chat);
        chatList = (ListView) getView().findViewById(R.id.list_chat);
        adapter = listener.createAdapter();
        // The header is added before setAdapter, which older ListView versions require.
        if (listener.hasMoreHistory()) {
            beforeLoadingView = inflater.inflate(R.layout.msg_chat_before_msg_loading, chatList, false);
            chatList.addHeaderView(beforeLoadingView);
        } else {
            noMoreHistory = true;
        }
        chatList.setAdapter(adapter);

        // ListView 高度变化监听
        chatList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Display height seen on the previous layout pass; 0 before the first pass, so the
            // first pass never counts as a rotation.
            int lastScreenHeight = 0;
            // Maps each display height to the list height last measured at it; get returns 0 for
            // an unseen height.
            SparseIntArray heightCache = new SparseIntArray();

            @Override
            public void onGlobalLayout() {
                int currentHeight = chatList.getHeight();
                DisplayMetrics outMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

                // A change in display height, such as rotation, rebinds all rows and re-scrolls
                // only if the user was already at the bottom.
                if (lastScreenHeight > 0 && lastScreenHeight != outMetrics.heightPixels) {
                    adapter.notifyDataSetChanged();
                    if (atBottom) {
                        scrollToBottom();
                    }
                } else {
                    // At the same display height, a list shorter than before means something took
                    // space below it, e.g. cached 1600 and current 900 px when the keyboard opens,
                    // so the newest row is scrolled back into view.
                    int cachedHeight = heightCache.get(outMetrics.heightPixels);
                    if (currentHeight > 0 && cachedHeight > 0 && cachedHeight > currentHeight) {
                        if (atBottom) {
                            scrollToBottom();
                        }
                    }
                }
                // Recorded after every pass so the next pass compares against the latest height.
                heightCache.put(outMetrics.heightPixels, currentHeight);
                lastScreenHeight = outMetrics.heightPixels;
            }
        });

        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the list, so it still scrolls after the
                // panels close.
                hideAllPanels();
                return false;
            }
        });
        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checks run only when scrolling stops, not on every scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (!noMoreHistory) {
                        // With the header attached, position 0 is the loading row, so seeing it
                        // triggers a history load.
                        if (chatList.getFirstVisiblePosition() == 0) {
                            listener.loadMoreHistory();
                        }
                    }
                    // For example, 50 rows with the last visible at 49 sets atBottom to true; any
                    // row above that sets it to false.
                    atBottom = (chatList.getLastVisiblePosition() == chatList.getCount() - 1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        setupInputBar();
    }

    /**
     * Builds the bar only once and only if the host allows input; otherwise inputBar and the emoji
     * fields stay null. attachInputBar runs on every call, and does nothing while the bar is null.
     */
    private void setupInputBar() {
        if (inputBar == null) {
            if (listener.isInputAvailable()) {
                inputBar = inflater.inflate(R.layout.msg_chat_input_bar, chatContainer, false);
                ImageView showImageView = (ImageView) inputBar.findViewById(R.id.iv_image);
                emojiSwitch = (ImageView) inputBar.findViewById(R.id.iv_face);
                inputEditText = (EditText) inputBar.findViewById(R.id.et_msg);
                final View sendBtn = inputBar.findViewById(R.id.btn_send);
                emojiContainer = (FrameLayout) inputBar.findViewById(R.id.fl_face);

                // The image and emoji buttons are optional in the layout, but the text field and
                // send button are not null-checked.
                if (showImageView != null) {
                    showImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showImageSourceDialog();
                        }
                    });
                }

                if (emojiSwitch != null) {
                    emojiSwitch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Switches between the emoji panel and the keyboard. Closing the panel
                            // refocuses the text field and toggles the keyboard open. Opening it
                            // hides the keyboard first.
                            if (emojiContainer.getVisibility() == View.VISIBLE) {
                                hideEmojiPanel();
                                inputEditText.setFocusable(true);
                                inputEditText.setFocusableInTouchMode(true);
                                inputEditText.requestFocus();
                                DeviceUtils.toggleKeyboard();
                            } else {
                                DeviceUtils.hideKeyboard(inputEditText);
                                showEmojiPanel();
                            }
                        }
                    });
                }

                inputEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (editable != null) {
                            // The button is enabled only for text with non-blank content, e.g. "
                            // " disables it and " hi " enables it.
                            sendBtn.setEnabled(!TextUtils.isEmpty(editable.toString().trim()));
                        }
                    }
                });

                inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Gaining focus means the keyboard is in use, so the emoji panel is
                            // closed.
                            hideEmojiPanel();
                        }
                    }
                });
                inputEditText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (emojiContainer.getVisibility() == View.VISIBLE) {
                                hideEmojiPanel();
                            }
                        }
                        // Returning false lets the EditText still place the cursor and show the
                        // keyboard.
                        return false;
                    }
                });

                sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.isEnabled()) {
                            // Captured before the field is cleared; the untrimmed text is what
                            // reaches sendText on the worker thread.
                            final String text = inputEditText.getText().toString();
                            if (!TextUtils.isEmpty(text.trim())) {
                                // 先清空输入框，再在后台发送
                                inputEditText.setText("");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.sendText(text);
                                    }
                                }).start();
                            }
                        }
                    }
                });
            }
        }
        attachInputBar(inputBar);
    }

    private void attachInputBar(View inputBar) {
        if (inputBar != null) {
            // Moves the bar into the current container unless it is already there, so repeated
            // calls never add it twice.
            if (inputBar.getParent() != chatContainer) {
                if (inputBar.getParent() != null) {
                    ((ViewGroup) inputBar.getParent()).removeView(inputBar);
                }
                chatContainer.addView(inputBar);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("targetPath", targetPath);
        outState.putString("thumbPath", thumbPath);
        outState.putParcelable("cameraUri", cameraUri);
    }

    /**
     * Only RESULT_OK is handled. 1002 carries an album path in the "filepath" extra. 1001 is the
     * preview returning, after which the paths prepared in sendImageFile are sent off the UI
     * thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1002) {
                if (data != null) {
                    sendImageFile(data.getStringExtra("filepath"));
                }
            } else if (requestCode == 501) {
                handleCameraResult();
            } else if (requestCode == 1001) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.sendImage(targetPath, thumbPath);
                    }
                }).start();
            }
        }
    }

    /**
     * Item 0 opens the album picker with request 1002. Item 1 requests the camera permission with
     * code 1000 before launching the camera.
     */
    private void showImageSourceDialog() {
        String[] items = {getString(R.string.wf_member_selectphoto_fromalbum), getString(R.string.wf_member_selectphoto_takephoto)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    PageState pageState = new PageState();
                    pageState.setRequestCode(1002);
                    launchClassWithParams(pageState, PhotoSelectActivity.class);
                } else if (i == 1) {
                    // When the permission is already held, the callback launches the camera
                    // directly; otherwise the outcome arrives in onRequestPermissionsResult.
                    PermissionUtil.requestPermission(getActivity(), Manifest.permission.CAMERA, 1000, new PermissionUtil.PermissionCallback() {
                        @Override
                        public void onHasPermission() {
                            launchCamera();
                        }
                    });
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Uri returned by IntentUtils.takePhoto; handleCameraResult reads it, and it is kept in the
     * saved state.
     */
    private Uri cameraUri;
    /**
     * Output paths for the preview screen, set in sendImageFile and read when request 1001
     * returns.
     */
    private String targetPath;
    private String thumbPath;

    private void launchCamera() {
        cameraUri = IntentUtils.takePhoto(this);
    }

    private void handleCameraResult() {
        if (cameraUri != null) {
            sendImageFile(AppUtils.getFilePath(getActivity(), cameraUri));
        }
    }

    /**
     * Empty paths and paths that are not regular files are ignored. Two temp files with the
     * source's extension are created in the message directory. Screen size is passed
     * portrait-oriented, e.g. 1920x1080 landscape gives width 1080 and height 1920. An IOException
     * is only logged, and no preview starts.
     */
    private void sendImageFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.isFile()) {
                try {
                    String ext = AppUtils.getFileExtension(filePath);
                    File target = File.createTempFile("345", ext, new File(FileStorage.getMsgDir()));
                    File thumb = File.createTempFile("345", ext, new File(FileStorage.getMsgDir()));

                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int height, width;
                    if (dm.widthPixels < dm.heightPixels) {
                        height = dm.heightPixels;
                        width = dm.widthPixels;
                    } else {
                        width = dm.heightPixels;
                        height = dm.widthPixels;
                    }
                    // Stored in fields rather than passed along, because the preview result in
                    // onActivityResult carries no paths back.
                    targetPath = target.getAbsolutePath();
                    thumbPath = thumb.getAbsolutePath();

                    PageState pageState = new PageState();
                    pageState.setRequestCode(1001);
                    pageState.setSavedState(PreviewImageActivity.buildArguments(filePath, targetPath, thumbPath, width, height));
                    launchClassWithParams(pageState, PreviewImageActivity.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showEmojiPanel() {
        // EmojiPanel.setupPanel registers the listener only on the first call. Later calls just make
        // the container visible.
        if (!emojiListenerSet) {
            EmojiPanel.setupPanel(emojiContainer, new EmojiPanel.EmojiListener() {
                @Override
                public void onDeleteClick(View v) {
                    // Deletion sends a DEL key-down to the field, so it removes text before the
                    // cursor as a hardware key would.
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    inputEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
                }

                @Override
                public void onEmojiClick(View v, CharSequence text) {
                    // The selection is -1 when the field has none, so the emoji is appended;
                    // otherwise it is inserted at the cursor.
                    int index = inputEditText.getSelectionStart();
                    Editable editable = inputEditText.getEditableText();
                    if (index < 0) {
                        editable.append(text);
                    } else {
                        editable.insert(index, text);
                    }
                    // The cursor is read after the insert moves it and is set again after
                    // replaceEmojiInView, so it stays just after the new emoji.
                    index = inputEditText.getSelectionStart();
                    EmojiTextUtils.replaceEmojiInView(inputEditText);
                    inputEditText.setSelection(index);
                }

                @Override
                public boolean onEmojiLongClick(View v, CharSequence text) {
                    // Long clicks are not consumed.
                    return false;
                }
            });
            emojiListenerSet = true;
        }
        emojiContainer.setVisibility(View.VISIBLE);
        emojiSwitch.setImageResource(R.drawable.emoji_switch_kb);
    }

    private void hideEmojiPanel() {
        // Both views are null when the host disabled input, so each is checked before use.
        if (emojiContainer != null) {
            emojiContainer.setVisibility(View.GONE);
        }
        if (emojiSwitch != null) {
            emojiSwitch.setImageResource(R.drawable.emoji_switch_emoji);
        }
    }

    private void hideKeyboard() {
        if (inputEditText != null) {
            if (inputEditText.isFocused()) {
                inputEditText.clearFocus();
            }
        }
        // Falls back to the fragment's root view for the keyboard call when there is no input
        // field.
        DeviceUtils.hideKeyboard(inputEditText != null ? inputEditText : getView());
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host does not implement ChatListener; the inflater is
        // set here because onActivityCreated needs it.
        listener = (ChatListener) activity;
        inflater = LayoutInflater.from(activity);
        super.onAttach(activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1000 is handled; a denied permission does nothing.
        if (requestCode == 1000) {
            if (PermissionUtil.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                launchCamera();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the bottom position on return, since rows may have arrived while paused.
        if (atBottom) {
            scrollToBottom();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideAllPanels();
    }

    public boolean isAtBottom() {
        return atBottom;
    }

    /**
     * Contract the host activity fulfils. sendText and sendImage are called from worker threads.
     * The other methods are called on the UI thread.
     */
    interface ChatListener {
        BaseAdapter createAdapter();

        boolean hasMoreHistory();

        boolean isInputAvailable();

        void loadMoreHistory();

        void sendText(String text);

        void sendImage(String imagePath, String thumbPath);
    }
}
