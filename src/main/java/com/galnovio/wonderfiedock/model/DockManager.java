/*
 * A lazily created singleton that, on first use, builds a catalog of dock items from a "dock" JSON
 * asset, keyed by each item's "key" in file order. It resolves the connect and shutter activity
 * classes by reflection. It opens an item by its sdkId from either an activity or a fragment,
 * routing to camera, stick, shutter or teleprompter screens. Every open method first checks
 * isAvailable, which needs the connect class to load. The camera and stick paths show an
 * unsupported-system dialog below API 18 (JELLY_BEAN_MR2). A "my models" list of catalog keys is
 * kept in order in preferences.
 */
package com.galnovio.wonderfiedock.model;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.torrodor.device3.DeviceSettings;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.teleprompter.gui.TeleprompterHomeActivity;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.galnovio.wonderfiedock.gui.DockSwitchActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DockManager {
    /**
     * The map and dockIds are filled together; a duplicate key replaces the map entry but appears
     * twice in dockIds.
     */
    private LinkedHashMap<String, DockItem> dockItemMap = new LinkedHashMap<String, DockItem>();
    private ArrayList<String> dockIds = new ArrayList<String>();
    /**
     * Stays null when Class.forName fails; the load methods retry each time the class is asked
     * for.
     */
    private Class connectClass, shutterClass;

    private static class InstanceHolder {
        /**
         * The JVM initializes InstanceHolder, and so creates the single instance, on the first
         * getInstance call.
         */
        private static DockManager instance = new DockManager();
    }

    private DockManager() {
        loadConnectClass();
        loadShutterClass();
        // The asset is read twice, once for this null check and once to parse; a missing asset
        // leaves the catalog empty.
        if (AssetReader.readAsset("dock") != null) {
            try {
                JSONArray items = new JSONArray(AssetReader.readAsset("dock"));
                for (int i=0; i<items.length(); i++) {
                    // The nested catches let a bad group or a bad item be skipped while the rest
                    // still load; if the top-level array cannot be parsed, nothing loads.
                    try {
                        String groupName = items.getJSONObject(i).getString("name");
                        JSONArray docks = items.getJSONObject(i).getJSONArray("dock");
                        for (int j=0; j<docks.length(); j++) {
                            try {
                                DockItem dockItem = new DockItem();
                                JSONObject j_dock = docks.getJSONObject(j);
                                // key, name, sdkId, sdkRef, icon and label are required: a missing
                                // one throws and drops that whole item, while the two lists are
                                // optional.
                                String key = j_dock.getString("key");
                                dockItem.setName(j_dock.getString("name"));
                                dockItem.setGroup(groupName);
                                dockItem.setSdkId(j_dock.getString("sdkId"));
                                dockItem.setSdkRef(j_dock.getString("sdkRef"));
                                dockItem.setIcon(j_dock.getString("icon"));
                                dockItem.setLabel(j_dock.getString("label"));
                                dockItem.setSupportDocks(parseStringList(j_dock, "supportDocks"));
                                dockItem.setSupportRemotes(parseStringList(j_dock, "supportRemotes"));
                                dockItemMap.put(key, dockItem);
                                dockIds.add(key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the key is absent, the array is empty or an element cannot be read, so
     * {"supportDocks": []} yields null.
     */
    private List<String> parseStringList(JSONObject json, String key) {
        if (json.has(key)) {
            try {
                JSONArray j_supportArray = json.getJSONArray(key);
                int len = j_supportArray.length();
                if (len > 0) {
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < len; i++) {
                        list.add(j_supportArray.getString(i));
                    }
                    return list;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Stores the list as a JSON array string under "dock_my_models", keeping its order;
     * SharedPreferences apply writes in the background.
     */
    private void saveMyModels(List<String> models) {
        JSONArray j_models = new JSONArray();
        for (String model : models) {
            j_models.put(model);
        }
        Settings.getPrefs().edit().putString("dock_my_models", j_models.toString()).apply();
    }

    public static DockManager getInstance () {
        return InstanceHolder.instance;
    }

    private void loadConnectClass () {
        if (connectClass == null) {
            try {
                // TextUtils.isEmpty also treats a null config value as empty, so a missing setting
                // falls back to the default class name.
                String className = ConfigManager.getInstance().getConfig("WonderfieDock", "connectClass");
                className = TextUtils.isEmpty(className) ? "com.torrodor.device.Connect" : className;
                connectClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadShutterClass () {
        if (shutterClass == null) {
            try {
                // The shutter class name is fixed; no config value can override it.
                shutterClass = Class.forName("com.torrodor.shutter.Main");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public DockItem getDockItem (String key) {
        return dockItemMap.get(key);
    }

    /**
     * Returns null when the connect class cannot be loaded.
     */
    public String resolveDockText (Context context, String sdkRef) {
        if (!isAvailable()) {
            return null;
        }
        return DeviceSettings.resolveDeviceType(context, sdkRef);
    }

    public void openDockList (BaseActivity baseActivity) {
        boolean quickMode = false;

        //Skip the dock list page, if only one dock device left.
        String listForce = ConfigManager.getInstance().getConfig("WonderfieDock", "listForce");
        // Unless listForce is "true", a catalog with exactly one entry opens that entry directly
        // instead of showing a list.
        if (!"true".equalsIgnoreCase(listForce)) {
            List<String> dockIds = DockManager.getInstance().getDockIds();
            if (dockIds.size() == 1) {
                quickMode = true;
                // quickMode is set even if openDockItem returns false, so no list is shown in that
                // case.
                openDockItem(baseActivity, getDockItem(dockIds.get(0)));
            }
        }

        if (!quickMode) {
            String listType = ConfigManager.getInstance().getConfig("WonderfieDock", "listType");
            // listType picks the list screen: "switch", "custom" with the class named by
            // listClass, or the default list for anything else; the tracking event below fires
            // even when the custom class is not found.
            if ("switch".equalsIgnoreCase(listType)) {
                baseActivity.launch(DockSwitchActivity.class);
            } else if ("custom".equalsIgnoreCase(listType)) {
                try {
                    baseActivity.launch(Class.forName(ConfigManager.getInstance().getConfig("WonderfieDock", "listClass")));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                baseActivity.launch(DockListActivity.class);
            }
            baseActivity.trackEventById(R.string.wf_dock_select_model);
        }
    }

    public void openCamera (BaseActivity baseActivity, String sdkRef) {
        // Delegates with a null PageState.
        openCameraWithCallback(baseActivity, sdkRef, null);
    }

    public void openCameraWithCallback (BaseActivity baseActivity, String sdkRef, PageState pageState) {
        if (!isAvailable()) {
            return;
        }
        // Below API 18 the user only sees the unsupported-system dialog and nothing is launched.
        if (DeviceUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ButtonDialog buttonDialog = new ButtonDialog(baseActivity);
            buttonDialog.setMessage(R.string.fiebot_system_unsupport);
            buttonDialog.setPositiveButton(android.R.string.ok, null);
            buttonDialog.show();
        } else {
            baseActivity.trackEventById(R.string.ga_home_dock_camera);
            // Records the chosen product in DeviceSettings before the connect class is launched.
            DeviceSettings.setChoiceProduct(baseActivity, sdkRef);
            baseActivity.launchClassWithParams(pageState, getConnectClass());
        }
    }

    public void openCameraFragment (BaseFragment baseFragment, String sdkRef) {
        if (!isAvailable()) {
            return;
        }
        if (DeviceUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ButtonDialog buttonDialog = new ButtonDialog(baseFragment.getActivity());
            buttonDialog.setMessage(R.string.fiebot_system_unsupport);
            buttonDialog.setPositiveButton(android.R.string.ok, null);
            buttonDialog.show();
        } else {
            baseFragment.trackEventById(R.string.ga_home_dock_camera);
            DeviceSettings.setChoiceProduct(baseFragment.getActivity(), sdkRef);
            // Unlike openCameraFragmentWithCallback, this launches without a PageState.
            baseFragment.launch(getConnectClass());
        }
    }

    public void openCameraFragmentWithCallback (BaseFragment baseFragment, String sdkRef, PageState pageState) {
        if (!isAvailable()) {
            return;
        }
        if (DeviceUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ButtonDialog buttonDialog = new ButtonDialog(baseFragment.getActivity());
            buttonDialog.setMessage(R.string.fiebot_system_unsupport);
            buttonDialog.setPositiveButton(android.R.string.ok, null);
            buttonDialog.show();
        } else {
            baseFragment.trackEventById(R.string.ga_home_dock_camera);
            DeviceSettings.setChoiceProduct(baseFragment.getActivity(), sdkRef);
            baseFragment.launchClassWithParams(pageState, getConnectClass());
        }
    }

    /**
     * Returns false for a null item; otherwise the result of openDockItemByFields.
     */
    public boolean openDockItem (BaseActivity baseActivity, DockItem dockItem) {
        if (dockItem == null) {
            return false;
        }
        return openDockItemByFields(baseActivity, dockItem.getSdkId(), dockItem.getSdkRef(), dockItem.getSupportDocks(), dockItem.getSupportRemotes());
    }

    public boolean openDockItemByFields (BaseActivity baseActivity, String sdkId, String sdkRef, List<String> supportDocks, List<String> supportRemotes) {
        boolean isOpen = false;
        if (!isAvailable()) {
            return isOpen;
        }
        // Known and extra device lists are stored before dispatch, even when sdkId matches no
        // flow.
        DeviceSettings.setKnownDevices(baseActivity, supportDocks);
        DeviceSettings.setExtraDevices(baseActivity, supportRemotes);
        // Returns true for FieBot, Stick, Shutter or Teleprompter, even when the target then only
        // shows the unsupported dialog.
        if ("FieBot".equals(sdkId)) {
            openCamera(baseActivity, sdkRef);
            isOpen = true;
        } else if ("Stick".equals(sdkId)) {
            openStick(baseActivity, sdkRef);
            isOpen = true;
        } else if ("Shutter".equals(sdkId)) {
            openShutter(baseActivity, sdkRef);
            isOpen = true;
        } else if ("Teleprompter".equals(sdkId)) {
            baseActivity.launch(TeleprompterHomeActivity.class);
            isOpen = true;
        }
        return isOpen;
    }

    public boolean openDockItemFragment (BaseFragment baseFragment, DockItem dockItem) {
        if (dockItem == null) {
            return false;
        }
        return openDockItemFragmentByFields(baseFragment, dockItem.getSdkId(), dockItem.getSdkRef(), dockItem.getSupportDocks(), dockItem.getSupportRemotes());
    }

    /**
     * Fragment counterpart of openDockItemByFields, with the same sdkId routing and the same true
     * result for a matched sdkId.
     */
    public boolean openDockItemFragmentByFields (BaseFragment baseFragment, String sdkId, String sdkRef, List<String> supportDocks, List<String> supportRemotes) {
        boolean isOpen = false;
        if (!isAvailable()) {
            return isOpen;
        }
        DeviceSettings.setKnownDevices(baseFragment.getActivity(), supportDocks);
        DeviceSettings.setExtraDevices(baseFragment.getActivity(), supportRemotes);
        if ("FieBot".equals(sdkId)) {
            openCameraFragment(baseFragment, sdkRef);
            isOpen = true;
        } else if ("Stick".equals(sdkId)) {
            openStickFragment(baseFragment, sdkRef);
            isOpen = true;
        } else if ("Shutter".equals(sdkId)) {
            openShutterFragment(baseFragment, sdkRef);
            isOpen = true;
        } else if ("Teleprompter".equals(sdkId)) {
            baseFragment.launch(TeleprompterHomeActivity.class);
            isOpen = true;
        }
        return isOpen;
    }

    /**
     * Differs from the camera path only in its tracking event and in launching without a
     * PageState.
     */
    public void openStick (BaseActivity baseActivity, String sdkRef) {
        if (!isAvailable()) {
            return;
        }
        if (DeviceUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ButtonDialog buttonDialog = new ButtonDialog(baseActivity);
            buttonDialog.setMessage(R.string.fiebot_system_unsupport);
            buttonDialog.setPositiveButton(android.R.string.ok, null);
            buttonDialog.show();
        } else {
            baseActivity.trackEventById(R.string.ga_home_dock_camera_stick);
            DeviceSettings.setChoiceProduct(baseActivity, sdkRef);
            baseActivity.launch(getConnectClass());
        }
    }

    public void openStickFragment (BaseFragment baseFragment, String sdkRef) {
        if (!isAvailable()) {
            return;
        }
        if (DeviceUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ButtonDialog buttonDialog = new ButtonDialog(baseFragment.getActivity());
            buttonDialog.setMessage(R.string.fiebot_system_unsupport);
            buttonDialog.setPositiveButton(android.R.string.ok, null);
            buttonDialog.show();
        } else {
            baseFragment.trackEventById(R.string.ga_home_dock_camera_stick);
            DeviceSettings.setChoiceProduct(baseFragment.getActivity(), sdkRef);
            baseFragment.launch(getConnectClass());
        }
    }

    /**
     * Removes any earlier position and inserts at the head: [a, b, c] with c gives [c, a, b].
     * Because getMyModels drops ids that are not in the catalog, saving also discards such stored
     * ids.
     */
    public void moveToFront(String id) {
        List<String> myModels = getMyModels();
        if (myModels.contains(id)) {
            myModels.remove(id);
        }
        myModels.add(0, id);
        saveMyModels(myModels);
    }

    /**
     * May return null if the connect class still cannot be loaded after the retry.
     */
    public Class getConnectClass () {
        loadConnectClass();
        return connectClass;
    }

    /**
     * Retries loading the connect class on every call, so a class that fails to load once is
     * looked up again next time.
     */
    public boolean isAvailable () {
        loadConnectClass();
        return connectClass != null;
    }

    /**
     * The shutter path has no API-level check and does not call setChoiceProduct.
     */
    public void openShutter (BaseActivity baseActivity, String sdkRef) {
        if (!isAvailable()) {
            return;
        }
        baseActivity.trackEventById(R.string.ga_home_dock_camera_shutter);
        baseActivity.launch(getShutterClass());
    }

    public void openShutterFragment (BaseFragment baseFragment, String sdkRef) {
        if (!isAvailable()) {
            return;
        }
        baseFragment.trackEventById(R.string.ga_home_dock_camera_shutter);
        baseFragment.launch(getShutterClass());
    }

    /**
     * Nothing is written when the id is not in the list.
     */
    public void removeMyModel(String id) {
        List<String> myModels = getMyModels();
        if (myModels.contains(id)) {
            myModels.remove(id);
            saveMyModels(myModels);
        }
    }

    /**
     * May return null if the shutter class cannot be loaded after the retry.
     */
    public Class getShutterClass () {
        loadShutterClass();
        return shutterClass;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter the catalog order.
     */
    public List<String> getDockIds () {
        return dockIds;
    }

    public LinkedHashMap<String, DockItem> getDockItemMap () {
        return dockItemMap;
    }

    /**
     * Reads the stored array, with "[]" as the default, and keeps only ids that are in the
     * catalog, dropping duplicates but keeping the stored order. Unparsable JSON yields an empty
     * list. The result is a new list, so callers may edit it before passing it back through
     * saveMyModels.
     */
    public List<String> getMyModels() {
        List<String> models = new ArrayList<String>();
        try {
            JSONArray j_models = new JSONArray(Settings.getPrefs().getString("dock_my_models", "[]"));
            int len = j_models.length();
            for (int i=0; i<len; i++) {
                String model = j_models.getString(i);
                if (dockIds.contains(model) && !models.contains(model)) {
                    models.add(model);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return models;
    }
}
