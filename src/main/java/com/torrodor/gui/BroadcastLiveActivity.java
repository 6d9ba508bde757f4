/*
 * Lets a logged-in member set up a Facebook live broadcast over a camera preview. It checks the
 * Facebook token's permissions, then shows a login, account or setup panel stacked on the preview.
 * The setup panel loads the member's pages and groups as selectable rows and records either a
 * privacy type or a page or group target; starting the live copies these choices into a
 * LiveActionFb and returns it to the caller as the result. While resumed and the dock is not
 * connected, a Bluetooth scan looks for a matching dock and connects to the first match. The
 * selection fields, loading flags and resumed flag are shared by click listeners, callbacks and
 * lifecycle methods, and onInitViews must build the views before any of them run.
 */
package com.torrodor.gui;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.torrodor.config.BleScanner;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.camera.CameraParams;
import com.torrodor.lib.PrefUtils;
import com.torrodor.live.LiveGroup;
import com.torrodor.live.LiveActionFb;
import com.torrodor.live.LiveFbPage;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.BindMobileDialog;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.util.ImageDisplayer;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BroadcastLiveActivity extends MemberLoginBaseActivity {

    /**
     * Privacy choice passed to setState: 0 public, 1 private, 2 friend, or -1 once a page or group
     * row is picked, which lights no privacy indicator.
     */
    private int groupType = 0;
    /**
     * Target id, page token and image URL; empty strings mean no page or group is picked, and
     * selectGroupType resets them to that.
     */
    private String selectedId = "";
    private String selectedPageToken = "";
    private String selectedImageUrl = "";
    private String selectedName;
    private String description;

    private LiveActionFb liveAction;

    private RelativeLayout loggedInLayout;
    private View descriptLayout;

    private RelativeLayout loggedOutLayout;
    private CameraView cameraView;
    private LinearLayout pagesLayout;
    private View pagesProgress;
    private View noPagesView;
    private LinearLayout groupsLayout;
    private View groupsProgress;
    private View noGroupsView;
    /**
     * Guard flags: a load request made while its flag is set returns at once. onError and
     * onSetupComplete clear them.
     */
    private boolean pagesLoading = false;
    private boolean groupsLoading = false;
    /**
     * True between onResume and onPause; the scan code checks it so no dock scan runs or connects
     * while the screen is in the background.
     */
    private boolean resumed = false;

    /**
     * Created in onInitViews and shared with liveAction; dock events are posted through it, so
     * resumeScan runs on its thread.
     */
    private Handler handler;

    private DockRemoteManager dockManager;
    private BleScanner bluetoothScanner;
    private CameraParams cameraParams;

    private ImageDisplayer imageLoader;
    private Drawable placeholderDrawable;
    RelativeLayout rootLayout;

    /**
     * Loads the groups list. It clears the rows, shows the spinner and registers a session
     * callback; on success it requests groups, and a null or empty list shows the no-groups view
     * instead of rows. A failure clears groupsLoading so a later call can retry.
     */
    private void releaseItems() {
        if (groupsLoading) {
            return;
        }
        groupsLayout.removeAllViews();
        groupsProgress.setVisibility(View.VISIBLE);
        groupsLoading = true;
        liveAction.setActionCallback(new LiveActionFb.SessionCallback() {
            @Override
            public void onSuccess() {
                liveAction.loadGroups(new LiveActionFb.GroupsCallback() {
                    @Override
                    public void onGroups(List<LiveGroup> groups) {
                        groupsProgress.setVisibility(View.GONE);
                        if (groups == null || groups.size() == 0) {
                            groupsLayout.setVisibility(View.GONE);
                            noGroupsView.setVisibility(View.VISIBLE);
                        } else {
                            showGroups(groups);
                            groupsLayout.setVisibility(View.VISIBLE);
                            noGroupsView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onError(int error) {
                groupsLoading = false;
                groupsProgress.setVisibility(View.GONE);
                groupsLayout.setVisibility(View.GONE);
                noGroupsView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * If the setup panel already shows, this only refreshes the privacy indicators and lists.
     * Otherwise it hides the account and login panels and decides by permissions: with them it
     * shows the setup panel and calls itself once, which now takes the first branch; without them
     * it shows the login panel and blanks the profile name.
     */
    private void updateLoginState() {
        if (descriptLayout.getVisibility() == View.VISIBLE) {
            disablePermanentMenuKey();
        } else {
            loggedInLayout.setVisibility(View.GONE);
            loggedOutLayout.setVisibility(View.GONE);
            TextView tvName = (TextView) loggedInLayout.findViewById(R.id.ivProfileName);
            if (hasPublishPermissions()) {
                descriptLayout.setVisibility(View.VISIBLE);
                loggedInLayout.setVisibility(View.GONE);
                updateLoginState();
            } else {
                loggedOutLayout.setVisibility(View.VISIBLE);
                tvName.setText("");
            }
        }
    }

    /**
     * Once the session callback succeeds, copies the current choices into liveAction, shows a
     * progress dialog and starts the live. Success stops the camera and returns the action as the
     * result; either failure only shows a toast and leaves the screen open. Example: after tapping
     * a group, setState gets -1 and setPageToken gets an empty string.
     */
    private void startLive() {
        liveAction.setActionCallback(new LiveActionFb.SessionCallback() {
            @Override
            public void onSuccess() {
                liveAction.setState(groupType);
                liveAction.setTitle(description);
                liveAction.setOwnerId(selectedId);
                liveAction.setPageToken(selectedPageToken);
                liveAction.setOwnerImageUrl(selectedImageUrl);
                liveAction.setOwnerName(selectedName);
                WFApp.getInstance().showProgress(BroadcastLiveActivity.this, "", "", false, true);
                liveAction.startLive(BroadcastLiveActivity.this, new LiveActionFb.CreateLiveCallback() {
                    @Override
                    public void onSuccess() {
                        WFApp.getInstance().dismissProgress();
                        returnLiveResult();
                    }

                    @Override
                    public void onError(int error, String content) {
                        WFApp.getInstance().dismissProgress();
                        Toast.makeText(BroadcastLiveActivity.this, R.string.wf_live_rtmp_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(int error) {
                Toast.makeText(BroadcastLiveActivity.this, R.string.wf_live_rtmp_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Returns whether the token has the live permissions. Without them it also ends the Facebook
     * login and hides the setup panel, so updateLoginState falls through to showing the login
     * panel.
     */
    private boolean ensureCertified() {
        if (!hasPublishPermissions()) {
            stopFacebookLogin();
            descriptLayout.setVisibility(View.GONE);
            updateLoginState();
            return false;
        } else {
            return true;
        }
    }

    /**
     * A dock status event of any kind only triggers a rescan check through onDockEvent.
     */
    private void initDockManager() {
        dockManager = new DockRemoteManager(this);
        dockManager.addDockStatusListener(event -> onDockEvent(event));
    }

    /**
     * Stops any earlier scanner before creating a new one, so only one scan runs. The scanner
     * targets the product chosen in DeviceSettings.
     */
    private void startDeviceScan() {
        if (isFinishing() || !resumed) {
            return;
        }
        if (bluetoothScanner != null) {
            bluetoothScanner.stop();
        }
        bluetoothScanner = new BleScanner(this, DeviceSettings.getChoiceProduct(this));
        bluetoothScanner.setListener(new BleScanner.ScanListener() {
            @Override
            public void onReady() {

            }

            @Override
            public void onDevicesUpdated(Map<String, BluetoothDevice> allDevices, Map<String, BluetoothDevice> newDevices) {
                // A missing or already connected dock connection ends the scan, so results stop
                // being processed once a dock is linked.
                if (dockManager.getDockConnection() == null || dockManager.getDockConnection().connected) {
                    bluetoothScanner.stop();
                    return;
                }
                if (isFinishing() || !resumed) {
                    return;
                }
                for (Map.Entry<String, BluetoothDevice> entry : allDevices.entrySet()) {
                    // Checked again inside the loop because the activity may pause while results
                    // are being walked.
                    if (isFinishing() || !resumed) {
                        return;
                    }
                    BluetoothDevice device = entry.getValue();
                    // lastSeen limits connect attempts to one per second: a match 600 ms after the
                    // previous attempt is skipped, and one 1200 ms after goes ahead. The address
                    // is saved as the selected dock and stored under its name, and the loop stops
                    // at the first match.
                    if (DeviceCapabilities.isModelMatchForDevice(BroadcastLiveActivity.this,
                            DeviceSettings.getChoiceProduct(BroadcastLiveActivity.this), device) &&
                            (System.currentTimeMillis() - lastSeen > 1000)) {
                        lastSeen = System.currentTimeMillis();
                        dockManager.getDockConnection().connect(device, "1");
                        dockManager.getDockConnection().setName(DockRemoteManager.getDeviceName(BroadcastLiveActivity.this, device));
                        PrefUtils.putPreference(BroadcastLiveActivity.this, "TorroDor", "Select_Dock_Address",
                                device.getAddress(), false);
                        DockRemoteManager.saveNameForAddress(BroadcastLiveActivity.this,
                                dockManager.getDockConnection().getName(), device.getAddress());
                        break;
                    }
                }
            }

            @Override
            public void onStatusChanged(boolean scanningSupported, boolean lowEnergySupported, boolean btEnabled) {

            }

            // Starts at zero, so the first match always passes the one-second check.
            private long lastSeen;
        });
        bluetoothScanner.start();
    }

    /**
     * Restarts the scan only when the screen is resumed and the dock is not connected;
     * startDeviceScan also checks whether the activity is finishing.
     */
    private void resumeScan() {
        if (dockManager.getDockConnection().connected || !resumed) {
            return;
        }
        startDeviceScan();
    }

    /**
     * Picking a privacy type drops any page or group target: the ids are cleared and every page
     * and group row is deselected, then the indicators and lists are refreshed. An unknown view id
     * leaves groupType unchanged but still clears the target.
     */
    private void selectGroupType(int viewId) {
        if (viewId == R.id.privateGroup) {
            groupType = 1;  // 1 : private
        } else if (viewId == R.id.publicGroup) {
            groupType = 0;  // 0 : public
        } else if (viewId == R.id.friendGroup) {
            groupType = 2;  // 2 : friend
        }
        selectedId = "";
        selectedPageToken = "";
        selectedImageUrl = "";
        int childCount = pagesLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            pagesLayout.getChildAt(i).setSelected(false);
        }
        childCount = groupsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            groupsLayout.getChildAt(i).setSelected(false);
        }

        disablePermanentMenuKey();
    }

    /**
     * Rebuilds the page rows from the list. Each row shows its image through imageLoader when a
     * URL exists, and the placeholder otherwise.
     */
    private void showPages(List<LiveFbPage> pages) {
        pagesLayout.removeAllViews();
        for (final LiveFbPage page : pages) {
            View item = LayoutInflater.from(this).inflate(R.layout.broadcast_live_dialog_fb_obj_item, pagesLayout, false);
            ImageView iconView = (ImageView) item.findViewById(android.R.id.icon);
            String imageUrl = page.getImageUrl();
            if (imageLoader != null && !TextUtils.isEmpty(imageUrl)) {
                imageLoader.displayImage(imageUrl, iconView);
            } else {
                iconView.setImageDrawable(placeholderDrawable);
            }
            TextView titleView = (TextView) item.findViewById(android.R.id.title);
            titleView.setText(page.getName());
            pagesLayout.addView(item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A page pick sets groupType to -1, stores the page's name, id, token and
                    // image URL, and flags liveAction as page rather than group. Only the tapped
                    // page row stays selected, and all group rows are cleared.
                    groupType = -1;
                    selectedName = page.getName();
                    selectedId = page.getId();
                    selectedPageToken = page.getToken();
                    selectedImageUrl = page.getImageUrl();
                    liveAction.setGroup(false);
                    liveAction.setPage(true);
                    int childCount = pagesLayout.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = pagesLayout.getChildAt(i);
                        child.setSelected(child == v);
                    }
                    childCount = groupsLayout.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        groupsLayout.getChildAt(i).setSelected(false);
                    }
                    v.setSelected(true);

                    disablePermanentMenuKey();
                }
            });
        }
    }

    /**
     * Builds rows the same way as showPages, except that every group row gets the open-group
     * string as its type text.
     */
    private void showGroups(List<LiveGroup> groups) {
        groupsLayout.removeAllViews();
        for (final LiveGroup group : groups) {
            View item = LayoutInflater.from(this).inflate(R.layout.broadcast_live_dialog_fb_obj_item, groupsLayout, false);
            ImageView iconView = (ImageView) item.findViewById(android.R.id.icon);
            String imageUrl = group.getImageUrl();
            if (imageLoader != null && !TextUtils.isEmpty(imageUrl)) {
                imageLoader.displayImage(imageUrl, iconView);
            } else {
                iconView.setImageDrawable(placeholderDrawable);
            }
            TextView titleView = (TextView) item.findViewById(android.R.id.title);
            titleView.setText(group.getName());
            TextView txtType = (TextView) item.findViewById(android.R.id.text1);
            txtType.setText(R.string.gw_live_group_open);
            groupsLayout.addView(item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // A group choice replaces the privacy type with -1 and clears any highlighted
                    // page row and the page token of an earlier page pick.
                    groupType = -1;
                    selectedPageToken = "";
                    liveAction.setPage(false);
                    selectedName = group.getName();
                    selectedId = group.getId();
                    selectedImageUrl = group.getImageUrl();
                    liveAction.setGroup(true);
                    int childCount = groupsLayout.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = groupsLayout.getChildAt(i);
                        child.setSelected(child == clickedView);
                    }
                    childCount = pagesLayout.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        pagesLayout.getChildAt(i).setSelected(false);
                    }
                    clickedView.setSelected(true);

                    disablePermanentMenuKey();
                }
            });
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.broadcast_create;
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected void onBeforeCreate(Bundle savedInstanceState) {
        super.onBeforeCreate(savedInstanceState);
        // Locks the screen to portrait before the views are built.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void setupActionBar() {
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Translucent navigation is set only on API levels above JELLY_BEAN_MR2.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Read before initCameraView, which adds a preview only when these camera params were
        // passed.
        cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        liveAction = new LiveActionFb();
        placeholderDrawable = new ColorDrawable(Color.parseColor("#e7e7e7"));
        imageLoader = new ImageDisplayer(placeholderDrawable, true);
        // Order matters here. The handler must exist before dock events can post to it, the views
        // must exist before updateLoginState reads them, and the lists load only when the
        // permissions are already granted.
        handler = new Handler();
        liveAction.setHandler(handler);
        initDockManager();
        initCameraView();
        initOverlayViews();
        updateLoginState();
        if (ensureCertified()) {
            releaseItemsAsync();
            releaseItems();
        }
    }

    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    @Override
    public void onLogin() {
        // Only a Facebook login goes on, to ask Facebook for the live's permissions.
        if (MemberManager.TYPE_FACEBOOK.equalsIgnoreCase(MemberManager.getInstance().getLoginType())) {
            startLogin();
        }
    }

    /**
     * A logged-in member is asked by Facebook for the permissions hasPublishPermissions checks;
     * once they are granted the setup loads pages and groups. Anyone else logs in first.
     */
    @Override
    public void startLogin() {
        // Falls back to the base login when no member is logged in or no Facebook delegate is
        // available.
        if (!MemberManager.getInstance().isLoggedIn() || facebookDelegate == null) {
            super.startLogin();
            return;
        }
        facebookDelegate.loginForLive(this, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onSetupComplete();
            }

            // A cancelled request leaves the screen unchanged.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(BroadcastLiveActivity.this, R.string.wf_member_login_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Without camera params no preview is added, and later stopCamera calls are skipped by their
     * null checks.
     */
    public void initCameraView() {
        if (cameraParams != null) {
            cameraView = new CameraView(this, cameraParams.isVideoMode());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rootLayout.addView(cameraView, params);
        }
    }

    @Override
    protected void completeLogin() {
        // Unless that login is disabled, a member without a bound mobile number must bind one.
        // Cancelling the dialog ends the Facebook login and logs the member out, and in this
        // branch the base completion does not run.
        if (!MemberHelper.isPaiDuoLaLoginDisabled() && !MemberManager.getInstance().isMobileBound()) {
            BindMobileDialog dialog = new BindMobileDialog(this);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopFacebookLogin();
                    MemberManager.getInstance().logout();
                }
            });
            dialog.show();
        } else {
            super.completeLogin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scanner is stopped and dropped so that onResume creates a fresh one.
        resumed = false;
        if (bluetoothScanner != null) {
            bluetoothScanner.stop();
            bluetoothScanner = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Scans only while the dock is not connected; the preview restarts if a camera view
        // exists.
        if (!dockManager.getDockConnection().connected) {
            startDeviceScan();
        }
        if (cameraView != null) {
            cameraView.startPreviewIfReady();
        }
    }

    /**
     * Runs after Facebook grants the live permissions. Clearing both loading flags lets the lists
     * reload even if an earlier load is still marked pending.
     */
    protected void onSetupComplete() {
        if (MemberHelper.isPaiDuoLaLoginDisabled() || MemberManager.getInstance().isLoggedIn()) {
            updateLoginState();
            if (ensureCertified()) {
                groupsLoading = false;
                pagesLoading = false;
                releaseItemsAsync();
                releaseItems();
            }
        }
    }

    /**
     * The three panels are added on top of the camera preview and all start hidden;
     * updateLoginState decides which one shows.
     */
    public void initOverlayViews() {
        loggedInLayout = (RelativeLayout) LayoutInflater.from(BroadcastLiveActivity.this).
                inflate(R.layout.broadcast_live_dialog_fb_logined, rootLayout, false);
        loggedOutLayout = (RelativeLayout) LayoutInflater.from(BroadcastLiveActivity.this).
                inflate(R.layout.broadcast_live_dialog_fb_unlogin, rootLayout, false);
        descriptLayout = LayoutInflater.from(BroadcastLiveActivity.this).
                inflate(R.layout.broadcast_live_dialog_fb_descript, rootLayout, false);
        rootLayout.addView(descriptLayout);
        rootLayout.addView(loggedInLayout);
        rootLayout.addView(loggedOutLayout);
        loggedInLayout.setVisibility(View.GONE);
        loggedOutLayout.setVisibility(View.GONE);
        descriptLayout.setVisibility(View.GONE);

        pagesLayout = (LinearLayout) descriptLayout.findViewById(R.id.ll_pages);
        pagesProgress = descriptLayout.findViewById(R.id.pb_pages);
        noPagesView = descriptLayout.findViewById(R.id.tv_nopage);
        groupsLayout = (LinearLayout) descriptLayout.findViewById(R.id.ll_groups);
        groupsProgress = descriptLayout.findViewById(R.id.pb_groups);
        noGroupsView = descriptLayout.findViewById(R.id.tv_nogroup);
        RelativeLayout loginBtn = (RelativeLayout)
                loggedOutLayout.findViewById(R.id.rlytLoginBtn);
        ImageView loginClose = (ImageView) loggedOutLayout.findViewById(R.id.ivClose);

        Button btnStartDes = (Button) loggedInLayout.findViewById(R.id.btnStartDes);
        Button btnStartLive = (Button) descriptLayout.findViewById(R.id.btnStartLive);
        EditText etDescript = (EditText) descriptLayout.findViewById(R.id.etDescript);
        etDescript.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard or an Enter key hides the keyboard and consumes the
                // event.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(BroadcastLiveActivity.this.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.clearFocus();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Strips line breaks so the description stays on one line. The setText call re-enters
        // afterTextChanged, but the new text has no line break, so it stops there. Example:
        // "Hi\nall" becomes "Hiall".
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    String text = s.toString();
                    if (text.contains("\n")) {
                        text = text.replaceAll("\n", "");
                        etDescript.setText(text);
                    }
                }
            }
        };
        etDescript.addTextChangedListener(watcher);
        ImageView descriptClose = (ImageView) descriptLayout.findViewById(R.id.ivClose);
        View publicGroup = descriptLayout.findViewById(R.id.publicGroup);
        View privateGroup = descriptLayout.findViewById(R.id.privateGroup);
        View friendGroup = descriptLayout.findViewById(R.id.friendGroup);

        Button btnSignOut = (Button) loggedInLayout.findViewById(R.id.btnSignOut);
        ImageView loggedInClose = (ImageView) loggedInLayout.findViewById(R.id.ivClose);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches that return skip the final updateLoginState, so only sign-out and the
                // start-setup button reach it.
                int id = v.getId();
                if (id == R.id.rlytLoginBtn) {
                    startLogin();
                    return;
                } else if (id == R.id.btnSignOut) {
                    stopFacebookLogin();
                } else if (id == R.id.btnStartDes) {
                    descriptLayout.setVisibility(View.VISIBLE);
                    loggedInLayout.setVisibility(View.GONE);
                } else if (id == R.id.btnStartLive) {
                    // The description is read only now, when the live is started.
                    if (ensureCertified()) {
                        description = etDescript.getText().toString();
                        startLive();
                    }
                    return;
                } else if (id == R.id.ivClose) {
                    if (cameraView != null) {
                        cameraView.stopCamera();
                    }
                    loggedOutLayout.setVisibility(View.GONE);
                    descriptLayout.setVisibility(View.GONE);
                    loggedInLayout.setVisibility(View.GONE);

                    BroadcastLiveActivity.this.setResult(RESULT_CANCELED);
                    BroadcastLiveActivity.this.finish();
                    BroadcastLiveActivity.this.overridePendingTransition(0, 0);
                    return;
                } else if (id == R.id.friendGroup || id == R.id.privateGroup ||
                        id == R.id.publicGroup) {
                    selectGroupType(id);
                    return;
                } else {
                    return;
                }
                // After sign-out the setup panel is normally hidden, so the login panel shows.
                // After btnStartDes the setup panel is visible, so this refreshes the indicators
                // and lists.
                updateLoginState();
            }
        };
        loginBtn.setOnClickListener(listener);
        btnStartDes.setOnClickListener(listener);
        btnStartLive.setOnClickListener(listener);
        publicGroup.setOnClickListener(listener);
        privateGroup.setOnClickListener(listener);
        friendGroup.setOnClickListener(listener);
        btnSignOut.setOnClickListener(listener);
        descriptClose.setOnClickListener(listener);
        loggedInClose.setOnClickListener(listener);
        loginClose.setOnClickListener(listener);
    }


    /**
     * Posted rather than called directly so resumeScan runs on the handler's thread.
     */
    private void onDockEvent(int event) {
        handler.post(() -> resumeScan());
    }

    /**
     * Lights the indicator matching groupType, or none for -1, then asks both lists to load.
     * Either load returns at once while its loading flag is still set.
     */
    private void disablePermanentMenuKey() {
        findViewById(R.id.ivPublicSelect).setSelected(false);
        findViewById(R.id.ivFriendSelect).setSelected(false);
        findViewById(R.id.ivPrivateSelect).setSelected(false);
        switch (groupType) {
            case 0:
                findViewById(R.id.ivPublicSelect).setSelected(true);
                break;
            case 1:
                findViewById(R.id.ivPrivateSelect).setSelected(true);
                break;
            case 2:
                findViewById(R.id.ivFriendSelect).setSelected(true);
                break;
            default:
                break;
        }
        releaseItemsAsync();
        releaseItems();
    }


    /**
     * Pages counterpart of releaseItems. After the session callback succeeds, it gives liveAction
     * a PagesCallback through setFailureCallback. The list that callback receives becomes rows, or
     * shows the no-pages view when null or empty.
     */
    private void releaseItemsAsync() {
        if (pagesLoading) {
            return;
        }

        pagesLayout.removeAllViews();
        pagesProgress.setVisibility(View.VISIBLE);
        pagesLoading = true;
        liveAction.setActionCallback(new LiveActionFb.SessionCallback() {
            @Override
            public void onSuccess() {
                liveAction.setFailureCallback(new LiveActionFb.PagesCallback() {
                    @Override
                    public void onPages(List<LiveFbPage> pages) {
                        pagesProgress.setVisibility(View.GONE);
                        if (pages == null || pages.size() == 0) {
                            pagesLayout.setVisibility(View.GONE);
                            noPagesView.setVisibility(View.VISIBLE);
                        } else {
                            showPages(pages);
                            pagesLayout.setVisibility(View.VISIBLE);
                            noPagesView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onError(int error) {
                pagesLoading = false;
                pagesProgress.setVisibility(View.GONE);
                pagesLayout.setVisibility(View.GONE);
                noPagesView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * True only for a logged-in member whose Facebook token is active and grants all five of these
     * permissions; missing any one gives false.
     */
    public boolean hasPublishPermissions() {
        if (MemberManager.getInstance().isLoggedIn()) {
            Log.e("dario", "hadCertification:" + AccessToken.isCurrentAccessTokenActive());
            if (!AccessToken.isCurrentAccessTokenActive()) {
                return false;
            }
            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
            Log.e("dario", "darioPermission:" + permissions.toString());
            if (permissions.contains("publish_video")
                    && permissions.contains("manage_pages")
                    && permissions.contains("publish_pages")
                    && permissions.contains("publish_to_groups")
                    && permissions.contains("groups_access_member_info")) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the configured liveAction to the caller under its class name with RESULT_OK;
     * overridePendingTransition(0, 0) closes the screen without an animation.
     */
    public void returnLiveResult() {
        if (cameraView != null) {
            cameraView.stopCamera();
        }
        Intent intent = new Intent();
        intent.putExtra(LiveActionFb.class.getCanonicalName(), liveAction);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }

}
