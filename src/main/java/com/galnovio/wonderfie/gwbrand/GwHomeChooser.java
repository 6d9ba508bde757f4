/*
 * Lazily created singleton that decides where the home action leads. showChooser asks the package
 * manager for activities that handle a custom action. It launches the only match directly, or
 * shows a dialog listing all matches, sorted by launch counts kept per package in the app's shared
 * preferences. If nothing matches, it falls back to a dock picker dialog or to the brand web page.
 * The brand URLs are cached in brandUrls, filled by loadBrandUrls or on first use inside
 * openGwApp.
 */
package com.galnovio.wonderfie.gwbrand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.device3.DeviceSettings;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GwHomeChooser {

    /**
     * Null until loadBrandUrls or openGwApp has loaded a cached or fetched result. It stays null
     * when neither the network nor the preferences cache had URLs.
     */
    private BrandUrls brandUrls;

    private GwHomeChooser() {

    }

    public static GwHomeChooser getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Holder idiom: the JVM creates instance on the first getInstance call, and class
     * initialisation is thread-safe.
     */
    private static class SingletonHolder {
        static final GwHomeChooser instance = new GwHomeChooser();
    }

    /**
     * With URLs already cached, the page opens at once. Otherwise they are loaded on a new thread,
     * because loadUrls does network I/O. The result is posted back to the UI thread, and is
     * dropped if the activity is finishing by then.
     */
    private void openGwApp(final Activity activity) {
        if (brandUrls == null) {
            // must reload again
            new Thread(new Runnable() {
                @Override
                public void run() {
                    brandUrls = GwAppUrlLoader.loadUrls();

                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (brandUrls != null) {
                                    IntentUtils.openUrl(activity, brandUrls.getUrlForLocale());
                                } else {
                                    // Shown when neither the gateway nor the preferences cache
                                    // gave URLs. brandUrls stays null, so the next call tries
                                    // again.
                                    Toast.makeText(activity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }).start();
        } else {
            IntentUtils.openUrl(activity, brandUrls.getUrlForLocale());
        }
    }

    /**
     * Offers every activity that handles com.torrodor.MAIN, ordered by how often each has been
     * launched from here.
     */
    public void showChooser(final BaseActivity activity) {
        // The intent object is reused later for launching. Each launch path sets its target
        // package before starting it.
        PackageManager pm = activity.getPackageManager();
        final Intent intent = new Intent();
        intent.setAction("com.torrodor.MAIN");

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // When no activity handles the action, a connected dock takes priority over the brand web
        // page.
        if (resolveInfoList == null || resolveInfoList.size() == 0) {
            // No selfie installed!
            if (DockManager.getInstance().isAvailable()) {
                showDockDialog(activity);
            } else {
                openGwApp(activity);
            }
            return;
        }

        // Move selfie to the top
        int selfieIndex = -1;

        int size = resolveInfoList.size();
        for (int i = 0; i < size; ++i) {
            ResolveInfo ri = resolveInfoList.get(i);

            // Only the first activity from this package is picked out. It is removed here and put
            // back at index 0 below.
            if ("com.torrodor.selfie".equals(ri.activityInfo.packageName)) {
                selfieIndex = i;
                break;
            }
        }

        ResolveInfo selfieResolve = null;

        if (selfieIndex > -1) {
            selfieResolve = resolveInfoList.remove(selfieIndex);
        }

        // If the selfie package was the only match, it is launched straight away and no dialog is
        // shown.
        if (resolveInfoList.size() == 0 && selfieResolve != null) {
            intent.setPackage(selfieResolve.activityInfo.packageName);
            activity.startActivity(intent);
            return;
        }

        // When the selfie package was not found, selfieResolve is null, and a null entry is still
        // inserted. The adapter draws it with the bundled selfie icon and label, and a click on it
        // goes to openGwApp.
        resolveInfoList.add(0, selfieResolve);

        final SharedPreferences shared = WFApp.getInstance().getPreferences();

        // weightList runs parallel to resolveInfoList. A real entry gets its stored launch count,
        // the null placeholder gets 0, and an entry without activityInfo gets Integer.MAX_VALUE,
        // so the sort always lifts it to the top.
        List<Integer> weightList = new ArrayList<>();
        for (int i=0; i < resolveInfoList.size(); i++) {
            ResolveInfo ri = resolveInfoList.get(i);

            Integer w = 0;
            if (ri != null && ri.activityInfo != null) {
                w = shared.getInt(ri.activityInfo.packageName, 0);
            } else if (ri != null && ri.activityInfo == null) {
                w = Integer.MAX_VALUE;
            }

            weightList.add(w);
        }

        // 根据访问次数重新排序
        for (int i=0; i< weightList.size(); ++i) {
            for (int j=i; j < weightList.size(); ++j) {
                if (weightList.get(j) > weightList.get(i)) {
                    Integer tmpWeight = weightList.get(j);
                    weightList.set(j, weightList.get(i));
                    weightList.set(i, tmpWeight);

                    ResolveInfo tmpResolve = resolveInfoList.get(j);
                    resolveInfoList.set(j, resolveInfoList.get(i));
                    resolveInfoList.set(i, tmpResolve);
                }
            }
        }

        final Dialog dialog = new Dialog(activity, R.style.WfHomeChooseGwDialog);
        dialog.setContentView(R.layout.home_choose_gw_dialog);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.ivTitleClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ListView listView = (ListView) dialog.findViewById(android.R.id.list);
        listView.setAdapter(new ResolveAdapter(activity, resolveInfoList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo resolveInfo = (ResolveInfo)parent.getAdapter().getItem(position);
                // The launch count is read and increased only after startActivity. commit() writes
                // synchronously, so the new order holds the next time the chooser opens.
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    intent.setPackage(resolveInfo.activityInfo.packageName);
                    activity.startActivity(intent);

                    int w = shared.getInt(resolveInfo.activityInfo.packageName, 0);
                    w++;

                    shared.edit().putInt(resolveInfo.activityInfo.packageName, w).commit();
                } else if (resolveInfo != null && resolveInfo.activityInfo == null && DockManager.getInstance().isAvailable()){
                    DockManager.getInstance().openDockList(activity);
                } else {
                    openGwApp(activity);
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Renders the sorted list as it stands. Positions match resolveInfoList, and getItem can
     * return the null placeholder.
     */
    private class ResolveAdapter extends BaseAdapter {

        Context context;
        List<ResolveInfo> resolveInfos;

        private ResolveAdapter(Context context,
                               List<ResolveInfo> resolveInfos) {
            this.context=context;
            this.resolveInfos=resolveInfos;
        }

        @Override
        public int getCount() {
            return resolveInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return resolveInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View titleLayout;
            final ChooserViewHolder holder;

            // View-holder reuse: a fresh row is inflated and its icon and label views are kept in
            // the tag, and recycled rows take the holder back from that tag.
            if (convertView == null){
                holder=new ChooserViewHolder();
                titleLayout= LayoutInflater.from(context).inflate(
                        R.layout.home_choose_gw_dialog_item, parent, false);
                holder.icon=(ImageView)titleLayout.findViewById(android.R.id.icon);
                holder.label=(TextView)titleLayout.findViewById(android.R.id.text1);
                titleLayout.setTag(holder);
            } else {
                holder=(ChooserViewHolder)convertView.getTag();
                titleLayout=convertView;
            }

            ResolveInfo ri = resolveInfos.get(position);

            // The three cases match the click handler: a real activity shows its own icon and
            // label, an entry without activityInfo shows the app's own name, and the null
            // placeholder shows the bundled selfie icon and name.
            if (ri != null && ri.activityInfo != null) {
                holder.icon.setImageDrawable(ri.loadIcon(context.getPackageManager()));
                holder.label.setText(ri.loadLabel(context.getPackageManager()));
            } else if (ri != null && ri.activityInfo == null) {
                holder.icon.setImageResource(R.mipmap.gw_selfie_weight_icon);
                holder.label.setText(R.string.app_name);
            } else {
                holder.icon.setImageResource(R.mipmap.gw_selfie_ic_launcher);
                holder.label.setText(R.string.gwbrand_selfie_app_name);
            }

            return titleLayout;
        }
    }

    private static class ChooserViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * Blocking load of the brand URLs on the caller's thread, for use before the chooser is
     * opened. It replaces any cached value, including with null.
     */
    public void loadBrandUrls() {
        brandUrls = GwAppUrlLoader.loadUrls();
    }

    /**
     * Each brand image sets the known and extra device-name lists in DeviceSettings before opening
     * the camera with a brand tag. The close icon cancels and returns early, so dismiss is not
     * called on an already-cancelled dialog.
     */
    public void showDockDialog(final BaseActivity activity) {

        final Dialog dialog = new Dialog(activity, R.style.WfHomeChooseGwDialog);
        dialog.setContentView(R.layout.home_choose_gw_dock_dialog);

        ImageView ivAding = (ImageView) dialog.findViewById(R.id.ivAding);
        ImageView ivAfu = (ImageView) dialog.findViewById(R.id.ivAfu);
        ImageView ivFiedora = (ImageView) dialog.findViewById(R.id.ivFiedora);
        ImageView ivTitleClose = (ImageView) dialog.findViewById(R.id.ivTitleClose);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                if (id == R.id.ivFiedora) {
                    DeviceSettings.setKnownDevices(activity, Arrays.asList("FieBot-Dock", "FieBot-Dock2L", "FieBot-Dock2", "FieBot-DockL1"));
                    DeviceSettings.setExtraDevices(activity, Arrays.asList("FieBot-Rmt", "FieBot-Rmt2"));

                    DockManager.getInstance().openCamera(activity, "Fiebot");
                } else if (id == R.id.ivAfu) {
                    DeviceSettings.setKnownDevices(activity, Arrays.asList("Genie-AFu2", "A-Fu"));
                    DeviceSettings.setExtraDevices(activity, Collections.singletonList("NOTHING"));

                    DockManager.getInstance().openCamera(activity, "A-Fu");
                } else if (id == R.id.ivAding) {
                    DeviceSettings.setKnownDevices(activity, Arrays.asList("Genie-Dock", "GenieIR-Dock", "Genie-Dock3"));
                    DeviceSettings.setExtraDevices(activity, Collections.singletonList("Genie-Rmt"));

                    // The Ading entry launches the activity class named in the config when that
                    // class exists. A ClassNotFoundException falls back to opening the camera like
                    // the other brands.
                    String adingConnClassName = ConfigManager.getInstance().getConfig("GwBrand", "AdingConnectCustomClassName");

                    try {
                        Class adingConnClazz = Class.forName(adingConnClassName);
                        activity.launch(adingConnClazz);
                    } catch (ClassNotFoundException e) {
                        DockManager.getInstance().openCamera(activity, "Genie_Hv");
                    }
                } else if (id == R.id.ivTitleClose) {
                    dialog.cancel();
                    return;
                }

                dialog.dismiss();
            }
        };

        ivAding.setOnClickListener(onClickListener);
        ivAfu.setOnClickListener(onClickListener);
        ivFiedora.setOnClickListener(onClickListener);
        ivTitleClose.setOnClickListener(onClickListener);

        dialog.show();
    }
}
