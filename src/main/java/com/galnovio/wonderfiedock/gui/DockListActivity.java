/*
 * Main dock chooser. On creation it groups every dock from DockManager by its group and builds one
 * row per category; each row's icons move the tapped dock to the front and open it. A separate
 * my-docks strip is rebuilt on every resume and lists saved docks, with long-press delete. On the
 * first load, if the strip has entries, the category list starts collapsed, and an arrow toggles
 * it. Config values under "WonderfieDock" control the strip, the version label, the version check,
 * back behaviour and the logo. When BLE is present and enabled, a short scan maps advertised
 * device names to dock ids.
 */
package com.galnovio.wonderfiedock.gui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.activity.VersionChecker;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DockListActivity extends BaseActivity {
    /**
     * Both Bluetooth fields are assigned only in releaseItemsAsync and stay null otherwise, which
     * scanLeDevices checks.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private LinearLayout titleLayout;
    private LinearLayout dockLayout;
    private LinearLayout myDocksLayout;
    private ImageView arrowView;
    /**
     * Any config value other than exactly "disable", including a missing one, leaves the strip
     * enabled.
     */
    private boolean myDocksEnabled = true;

    private Handler handler;
    /**
     * Holds dock ids, not devices, each stored once. It is created in releaseItemsAsync before any
     * scan starts.
     */
    private ArrayList<String> foundDevices;

    /**
     * Parallel lists: categoryNames index i names the group whose dock ids sit at categoryDocks
     * index i, in the order groups are first met.
     */
    private List<String> categoryNames = new ArrayList<>();
    private List<List<String>> categoryDocks = new ArrayList<>();

    private ImageDisplayer imageLoader;

    @Override
    protected int getLayoutResId() {
        return R.layout.wf_dock_list;
    }

    @Override
    protected String getPageName(){
        return getString(R.string.wf_dock_select_model);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        String mydock = ConfigManager.getInstance().getConfig("WonderfieDock", "myDocks");
        myDocksEnabled = !"disable".equals(mydock);

        handler = new Handler();

        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        dockLayout = (LinearLayout) findViewById(R.id.ll_dock);
        myDocksLayout = (LinearLayout) findViewById(R.id.ll_my_docks);
        arrowView = (ImageView) findViewById(R.id.iv_arrow);

        // Only a positive id replaces the layout's own background.
        int rootBgRes = WFApp.getInstance().getDrawableId("wf_dock_list_bg");
        if(rootBgRes > 0){
            findViewById(R.id.root).setBackgroundResource(rootBgRes);
        }

        // The grey drawable and the dock storage directory configure the loader that
        // createDockView uses for icons that are not bundled drawables.
        ColorDrawable bg = new ColorDrawable(Color.parseColor("#e7e7e7"));
        imageLoader = new ImageDisplayer(FileStorage.getDockDir(), bg, true);

        // Groups by first appearance; for example, docks A in X, B in Y, C in X give names [X, Y]
        // and docks [[A, C], [B]].
        for(Map.Entry<String, DockItem> entry : DockManager.getInstance().getDockItemMap().entrySet()) {
            String group = entry.getValue().getGroup();

            List<String> list;

            int index = categoryNames.indexOf(group);
            if (index == -1) {
                categoryNames.add(group);
                list = new ArrayList<>();
                categoryDocks.add(list);

            } else {
                list = categoryDocks.get(index);
            }

            list.add(entry.getKey());

        }

        // The list and title are toggled together, keyed on the list's current visibility, and
        // then the arrow icon is refreshed to match.
        arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int visibility;
                if (dockLayout.getVisibility() == View.VISIBLE) {
                    // hide
                    Analytics.getInstance().trackEventByRes(R.string.ga_dock_category_select, R.string.ga_dock_action_hide_all, null);
                    visibility = View.GONE;
                } else {
                    // show
                    Analytics.getInstance().trackEventByRes(R.string.ga_dock_category_select, R.string.ga_dock_action_show_all, null);
                    visibility = View.VISIBLE;
                }
                dockLayout.setVisibility(visibility);
                titleLayout.setVisibility(visibility);

                disablePermanentMenuKey();
            }
        });

        // Category rows are built once here; dockLayout is never cleared, so calling this again
        // would duplicate them.
        registerActionReceiver();

        releaseItems();

        //add version checker

        if(VersionChecker.getInstance().isVersionCheckOpen() && "true".equals(ConfigManager.getInstance().getConfig("WonderfieDock", "home"))) {
            // Runs only when the checker is switched on and the screen is configured as home.
            VersionChecker.getInstance().checkInBackground(this);
        }


        // With my-docks on, scanning starts only if docks are already saved, and the scan result
        // must also be one of them.
        if (!myDocksEnabled || DockManager.getInstance().getMyModels().size() > 0) {
            releaseItemsAsync();
        }
    }

    /**
     * Hides the version label only for the exact value "true"; any other value, including none,
     * shows the version name.
     */
    private void releaseItems() {
        TextView versionTxt = (TextView) findViewById(R.id.versionTxt);
        String showVersion = ConfigManager.getInstance().getConfig("WonderfieDock", "hideVersion");
        if ("true".equals(showVersion)) {
            versionTxt.setVisibility(View.GONE);
        } else {

            versionTxt.setVisibility(View.VISIBLE);
            versionTxt.setText(WFApp.getInstance().getVersionName());
        }
    }

    /**
     * Uses a bundled drawable when the icon name resolves to a positive id, otherwise loads the
     * icon string through imageLoader. It is inflated without attaching, and callers add the view
     * and set its click handler.
     */
    private View createDockView(LayoutInflater inflater, String dockName, ViewGroup parent) {
        DockItem item = DockManager.getInstance().getDockItem(dockName);

        View itemLayout = inflater.inflate(R.layout.wf_dock_item_dock, parent, false);
        ImageView imageView = (ImageView) itemLayout.findViewById(android.R.id.icon);
        int iconId = WFApp.getInstance().getDrawableId(item.getIcon());
        if (iconId > 0) {
            imageView.setImageResource(iconId);
        } else {
            imageLoader.displayImage(item.getIcon(), (ImageView) itemLayout.findViewById(android.R.id.icon));
        }
        ((TextView) itemLayout.findViewById(android.R.id.title)).setText(WFApp.getInstance().getStringOrDefault(item.getName()));

        return itemLayout;
    }

    /**
     * Resolves the device's advertised name through resolveDockText and returns the first dock id
     * whose sdkRef equals the result. It returns null for a null device, an unnamed device,
     * unresolved text or no match.
     */
    private String findDockForDevice(BluetoothDevice device) {
        if (device != null) {
            String deviceName = device.getName();
            if (deviceName != null) {
                String dockName = DockManager.getInstance().resolveDockText(this, deviceName);
                if (dockName != null) {
                    for (String targetDockName : DockManager.getInstance().getDockIds()) {
                        DockItem item = DockManager.getInstance().getDockItem(targetDockName);
                        if (item != null && dockName.equals(item.getSdkRef())) {
                            return targetDockName;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void openDock(String dockName) {
        selectDock(dockName, false);
    }

    private void addCategory(String category, List<String> dockNames) {
        LayoutInflater inflater = LayoutInflater.from(this);

        View groupLayout = inflater.inflate(R.layout.wf_dock_item, dockLayout, false);
        ((TextView) groupLayout.findViewById(R.id.tv_name)).setText(WFApp.getInstance().getStringOrDefault(category));

        LinearLayout imagesLayout = (LinearLayout) groupLayout.findViewById(R.id.ll_images);

        for (String dockName : dockNames) {
            View itemLayout = createDockView(inflater, dockName, imagesLayout);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Category taps move the dock to the front before opening; my-docks taps open
                    // it directly.
                    DockManager.getInstance().moveToFront(dockName);
                    openDock(dockName);
                }
            });
            imagesLayout.addView(itemLayout);
        }

        dockLayout.addView(groupLayout);
    }
    /**
     * Records a select event labelled auto-scan or click, then opens the dock. dockName must be
     * known to DockManager, since item is dereferenced without a check.
     */
    private void selectDock(String dockName, boolean autoScan) {
        DockItem item = DockManager.getInstance().getDockItem(dockName);
        int res = autoScan ? R.string.ga_dock_action_auto_scan_dock : R.string.ga_dock_action_click;
        Analytics.getInstance().trackEventByRes(R.string.ga_dock_category_select, res, item.getLabel());
        DockManager.getInstance().openDockItem(this, item);
    }

    private void registerActionReceiver(){

        int cnt = categoryNames.size();

        for(int i = 0; i < cnt; i++){
            addCategory(categoryNames.get(i), categoryDocks.get(i));

        }

    }

    /**
     * Ensures only the first getActionReceiver run collapses the list, so later resumes keep the
     * user's toggle.
     */
    private boolean firstLoad = true;

    /**
     * Rebuilds the my-docks strip from getMyModels each time, then sets visibility of the strip,
     * list and arrow.
     */
    private void getActionReceiver(){

        if (myDocksEnabled) {

            myDocksLayout.removeAllViews();

            List<String> names = DockManager.getInstance().getMyModels();
            if (names.size() > 0) {
                findViewById(R.id.ll_my_docks_outer).setVisibility(View.VISIBLE);
                View blankView = new View(this);
                // The 2 dp spacer is added only alongside at least one dock, so getChildCount() >
                // 0 still means saved docks exist.
                myDocksLayout.addView(blankView, new LinearLayout.LayoutParams(AppUtils.dpToPixels(this, 2.0F), 1));

                LayoutInflater inflater = LayoutInflater.from(this);
                for (final String name : names) {
                    View view = createDockView(inflater, name, myDocksLayout);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openDock(name);
                        }
                    });
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            DockItem item = DockManager.getInstance().getDockItem(name);
                            new AlertDialog.Builder(DockListActivity.this)
                                    .setTitle(WFApp.getInstance().getStringOrDefault(item.getName()))
                                    .setItems(new String[]{getString(R.string.wf_basic_delete)}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // After removal the strip is rebuilt; if it ends up
                                            // empty, the else branch shows the full list again.
                                            DockManager.getInstance().removeMyModel(name);
                                            getActionReceiver();
                                        }
                                    }).create().show();

                            return true;
                        }
                    });
                    myDocksLayout.addView(view);
                }
            } else {
                // No saved docks: hide the strip and make sure the categories are visible, since
                // there is nothing else to pick from.
                findViewById(R.id.ll_my_docks_outer).setVisibility(View.GONE);
                dockLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.ll_my_docks_outer).setVisibility(View.GONE);
            dockLayout.setVisibility(View.VISIBLE);
        }

        if (firstLoad) {
            firstLoad = false;
            // Starts collapsed only when saved docks exist, leaving the strip as the first choice.
            if (myDocksLayout.getChildCount() > 0) {
                // Hide all docks
                dockLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
            }
        }

        disablePermanentMenuKey();

    }

    /**
     * The arrow shows only when the strip has children; its icon points up while the list is
     * visible and down while it is hidden. The null check covers calls made before onInitViews
     * assigns arrowView.
     */
    private void disablePermanentMenuKey(){
        if (arrowView != null) {

            if (myDocksLayout.getChildCount() > 0) {
                arrowView.setVisibility(View.VISIBLE);

            } else {
                arrowView.setVisibility(View.GONE);
            }

            if (dockLayout.getVisibility() == View.VISIBLE) {
                // show
                arrowView.setImageResource(R.drawable.wf_dock_arrow_up);

            } else {
                // hide
                arrowView.setImageResource(R.drawable.wf_dock_arrow_down);
            }

        }
    }

    @Override
    protected String getTitleText(){
        return getString(R.string.wf_dock_selfie_robot);
    }

    @Override
    protected int getTitleIconRes(){
        String logo = ConfigManager.getInstance().getConfig("WonderfieDock", "logo");
        // A missing or empty logo value yields 0, meaning no title icon.
        return !TextUtils.isEmpty(logo) ? WFApp.getInstance().getDrawableId(logo) : 0;
    }

    @Override
    protected boolean showBackButton(){
        // When the screen is configured as home, no back button is offered.
        return !"true".equals(ConfigManager.getInstance().getConfig("WonderfieDock", "home"));
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        // As home, the activity is also finished explicitly after the default back handling.
        if("true".equals(ConfigManager.getInstance().getConfig("WonderfieDock", "home"))){
            finish();
        }

    }


    @Override
    protected void onPause(){
        super.onPause();
        // Stops any running scan so the callback does not fire while the screen is not in front.
        scanLeDevices(false);
    }

    @Override
    protected void onResume(){
        super.onResume();
        getActionReceiver();
    }

    @Override
    protected void onStop(){
        super.onStop();
        scanLeDevices(false);
        // Drops pending delayed scan runnables so a scheduled start or evaluation cannot run after
        // the stop.
        handler.removeCallbacksAndMessages(null);
    }

    // Runs a short BLE scan and opens the dock directly when exactly one known dock is found
    private void releaseItemsAsync() {
        // LE scanning needs API 18 and the BLE feature. Timeline: the scan starts 100 ms after
        // this call and is judged and stopped 500 ms later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            // Created before the enabled check and before any scan, because scanLeDevices(true)
            // and the callback both use it.
            foundDevices = new ArrayList<>();

            // Bluetooth is required
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevices(true);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Zero or several matches open nothing; for example, two docks in
                                // range give size 2 and no auto-open.
                                if (foundDevices.size() == 1) {
                                    String dockName = foundDevices.get(0);
                                    if (!myDocksEnabled || DockManager.getInstance().getMyModels().contains(dockName)) {
                                        selectDock(dockName, true);
                                    }
                                }
                                // The scan is stopped whatever the outcome.
                                scanLeDevices(false);
                            }
                        }, 500);
                    }
                }, 100);
            }
        }
    }

    /**
     * Created once and reused, because stopLeScan must receive the same callback instance that
     * startLeScan was given.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;

    public void scanLeDevices(boolean enable) {

        if (scanCallback == null) {
            scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
                    Logger.info(getClass(), "deviceName:" + device.getName());
                    String dockName = findDockForDevice(device);
                    // A device advertises repeatedly, so each matched dock id is kept only once.
                    if (dockName != null && !foundDevices.contains(dockName)) {
                        foundDevices.add(dockName);
                    }
                }
            };
        }

        if (enable) {
            foundDevices.clear();
            // The adapter is null when releaseItemsAsync never set it, which makes the onPause and
            // onStop calls no-ops.
            if (bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan(scanCallback);
            }
        } else {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
        }
    }
}
