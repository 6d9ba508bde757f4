/*
 * Shows a panel listing Bluetooth dock and remote devices, grouped under section headers, with
 * each row showing whether it is connected or still connecting. Callers feed it device maps
 * through updateDevices, which turns them into a flat list where a null entry marks a header; the
 * inner adapter reads that shared list to build header and device rows. Taps are passed to a
 * DeviceListener as dock or remote selections, refresh requests and dismissals. show must run
 * before the list, refresh button and empty view exist, and later calls to show clear the old
 * rows.
 */
package com.torrodor.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.dock.UpdateMessage;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.lib.PrefUtils;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Rows are built from this object's fields, so setDockAddress, setRemoteAddress and setListener
 * take effect only when rows are rebound, for example after notifyDataChanged.
 */
public class DeviceListPanel {
    private Context context;
    private ViewGroup rootView;
    private ListView listView;
    private View emptyView;
    private View refreshView;
    /**
     * Set to 70% of the shorter screen side and applied to the container in show; for a 1080x1920
     * screen, 1080 * 7 / 10 = 756 pixels.
     */
    private int panelWidth;
    private DeviceAdapter adapter;
    /**
     * Shared with the adapter and only changed in place by setItems, so the adapter always reads
     * the current rows; null entries are section headers.
     */
    private List<UpdateMessage> items = new ArrayList<>();
    private DockRemoteManager connectionHelper;
    private DeviceListener listener;
    /**
     * Address of a dock being connected; a matching dock row that is not yet connected shows a
     * progress bar instead of the connected icon.
     */
    private String dockAddress;
    private String remoteAddress;

    public DeviceListPanel(Context c, ViewGroup v, DockRemoteManager helper) {
        context = c;
        rootView = v;
        connectionHelper = helper;

        Resources res = c.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int minWH = Math.min(metrics.widthPixels, metrics.heightPixels);
        panelWidth = minWH * 7 / 10;
    }

    private void onCloseClick(View v) {
        hide();
    }

    /**
     * Clears the rows and starts the spin before asking the listener to rescan, so old devices are
     * not shown while new results arrive.
     */
    private void onRefreshClick(View v) {
        setItems(null);
        startRefreshAnimation();
        if(listener != null){
            listener.onRefresh();
        }
    }

    private void startRefreshAnimation() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.gw_anim_round_rotate);
        if (refreshView != null && anim != null) {
            refreshView.startAnimation(anim);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshView != null) {
            refreshView.clearAnimation();
        }
    }

    /**
     * Safe to call before show, since the adapter is created there and is null until then.
     */
    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void rotateIndicator(int degrees) {
        if (rootView != null) {
            View indicatorView = rootView.findViewById(R.id.rl_rotate);
            indicatorView.setRotation(degrees);
        }
    }

    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * A null entry is a header (type 0) and anything else is a device (type 1), matching the
         * two view types so each recycled view carries the right holder class.
         */
        @Override
        public int getItemViewType(int position) {
            UpdateMessage item = (UpdateMessage) getItem(position);
            return item == null ? 0 : 1;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                TitleViewHolder h;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.gw_connect_item_title,
                            parent, false);
                    h = new TitleViewHolder();
                    h.titleView = (TextView) convertView.findViewById(android.R.id.title);
                    convertView.setTag(h);
                } else {
                    h = (TitleViewHolder) convertView.getTag();
                }

                // the header names the group of the devices listed below it
                UpdateMessage next = position + 1 < getCount()
                        ? (UpdateMessage) getItem(position + 1) : null;
                if (next == null || !"2".equals(next.getTitle())) {
                    h.titleView.setText(R.string.gw_dock);
                } else {
                    h.titleView.setText(R.string.gw_remote);
                }
            } else {
                final UpdateMessage item = (UpdateMessage) getItem(position);
                DeviceViewHolder h;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.gw_connect_item_device,
                            parent, false);
                    h = new DeviceViewHolder();
                    h.name = (TextView) convertView.findViewById(android.R.id.text1);
                    h.progressBar = (ProgressBar) convertView.findViewById(android.R.id.progress);
                    h.connectedIcon = convertView.findViewById(R.id.viewConnected);
                    convertView.setTag(h);
                } else {
                    h = (DeviceViewHolder) convertView.getTag();
                }

                // Looks up a string resource named after the device name and falls back to the raw
                // name when the lookup gives an empty result.
                String deviceName = WFApp.getInstance().getStringByName(
                        "gw_device_name_" + item.getDetail());
                if(TextUtils.isEmpty(deviceName)) {
                    deviceName = item.getDetail();
                }
                h.name.setText(deviceName);
                // Both indicators are reset first because recycled views may still show the state
                // of an earlier row.
                h.connectedIcon.setVisibility(View.GONE);
                h.progressBar.setVisibility(View.GONE);
                // A dock counts as connected only when the manager reports a dock connection and
                // this address is the saved dock choice; a connected row never also shows the
                // progress bar.
                if ("1".equals(item.getTitle())) { // dock
                    boolean dockConnected = connectionHelper.isDockConnected()
                            && PrefUtils.isSelectDockAddress(context, item.getMessage());
                    if (dockConnected) {
                        h.connectedIcon.setVisibility(View.VISIBLE);
                    } else if (item.getMessage().equals(dockAddress)) {
                        h.progressBar.setVisibility(View.VISIBLE);
                    }

                    // The click handler is only attached when a listener exists at bind time, and
                    // the listener is checked again on click in case it changes later.
                    if (listener != null) {
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onDockSelected(item);
                                }
                            }
                        });
                    }
                } else if ("2".equals(item.getTitle())) { // remote
                    // Remote rows follow the same rules as dock rows, using the remote connection
                    // state, the saved remote choice and remoteAddress.
                    boolean remoteConnected = connectionHelper.isRemoteConnected()
                            && PrefUtils.isSelectRemoteAddress(context, item.getMessage());
                    if (remoteConnected) {
                        h.connectedIcon.setVisibility(View.VISIBLE);
                    } else if (item.getMessage().equals(remoteAddress)) {
                        h.progressBar.setVisibility(View.VISIBLE);
                    }

                    if (listener != null) {
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onRemoteSelected(item);
                                }
                            }
                        });
                    }
                }
            }
            return convertView;
        }
    }

    private static class TitleViewHolder {
        TextView titleView;
    }

    private static class DeviceViewHolder {
        TextView name;
        ProgressBar progressBar;
        View connectedIcon;
    }

    public void setListener(DeviceListener l) {
        listener = l;
    }

    public void setDockAddress(String address) {
        dockAddress = address;
    }

    /**
     * Copies the entries into the shared list, so later changes to the caller's list do not reach
     * the adapter; null clears all rows.
     */
    public void setItems(List<UpdateMessage> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataChanged();
    }

    /**
     * Builds a dock section and, for full-feature products only, a remote section, each sorted by
     * address and placed after a null header entry. An empty or null map adds no header for that
     * group, so with both groups empty the panel ends up with no rows.
     */
    public void updateDevices(final Map<String, BluetoothDevice> dockDevices,
            final Map<String, BluetoothDevice> remoteDevices) {
        List<UpdateMessage> dockList = null;
        List<UpdateMessage> remoteList = null;
        List<UpdateMessage> list = new ArrayList<>();
        // Orders entries by address using plain string comparison, so for example "AA:11" comes
        // before "BB:22".
        Comparator<UpdateMessage> comparator = new Comparator<UpdateMessage>() {
            @Override
            public int compare(UpdateMessage item1, UpdateMessage item2) {
                return item1.getMessage().compareTo(item2.getMessage());
            }
        };

        if (dockDevices != null && dockDevices.size() > 0) {
            dockList = new ArrayList<>();
            for (Map.Entry<String, BluetoothDevice> entry : dockDevices.entrySet()) {
                BluetoothDevice device = entry.getValue();
                UpdateMessage item = new UpdateMessage();
                item.setMessage(device.getAddress());
                item.setDetail(DockRemoteManager.getDeviceName(context, device));
                item.setTitle("1");
                item.setVisible(PrefUtils.isSelectDockAddress(context, device.getAddress()));
                dockList.add(item);
            }
            Collections.sort(dockList, comparator);
        }

        // Remote devices are ignored entirely unless the chosen product is a full-feature model,
        // so those products never show a remote header.
        String product = DeviceSettings.getChoiceProduct(context);
        if (DeviceCapabilities.isFullFeatureModel(product)) {
            if (remoteDevices != null && remoteDevices.size() > 0) {
                remoteList = new ArrayList<>();
                for (Map.Entry<String, BluetoothDevice> entry : remoteDevices.entrySet()) {
                    BluetoothDevice device = entry.getValue();
                    UpdateMessage item = new UpdateMessage();
                    item.setMessage(device.getAddress());
                    item.setDetail(DockRemoteManager.getDeviceName(context, device));
                    item.setTitle("2");
                    item.setVisible(PrefUtils.isSelectRemoteAddress(context, device.getAddress()));
                    remoteList.add(item);
                }
                Collections.sort(remoteList, comparator);
            }
        }

        // The dock section always comes before the remote section, which lets the header renderer
        // decide between dock and remote by looking at the first row after the header.
        if (dockList != null) {
            list.add(null);
            list.addAll(dockList);
        }

        if (remoteList != null) {
            list.add(null);
            list.addAll(remoteList);
        }

        setItems(list);
    }

    /**
     * The first call finds the views, creates the adapter and wires up the clicks; listView
     * doubles as a flag that this setup has already run.
     */
    public void show() {
        if (listView == null) {
            listView = (ListView) rootView.findViewById(android.R.id.list);
            emptyView = rootView.findViewById(R.id.viewNoData);
            adapter = new DeviceAdapter();
            listView.setAdapter(adapter);

            rootView.findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);
            refreshView = rootView.findViewById(R.id.viewRefresh);
            refreshView.setOnClickListener(this::onRefreshClick);

            // The container is sized to panelWidth, and its empty click handler consumes taps so
            // they do not reach rootView, whose handler hides the panel.
            final View panelView = rootView.findViewById(R.id.container);
            panelView.getLayoutParams().width = panelWidth;
            panelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        } else {
            // Later calls to show drop the previous rows, so the caller must supply fresh devices
            // after reopening.
            setItems(null);
        }
        rootView.setVisibility(View.VISIBLE);
    }

    public void setRemoteAddress(String address) {
        remoteAddress = address;
    }

    /**
     * Notifies the listener on every call, whether hidden by the close button, a background tap or
     * a direct call.
     */
    public void hide() {
        rootView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Uses emptyView as found by show, so show must have run first.
     */
    public void startRefreshing() {
        startRefreshAnimation();
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Stops the refresh spin and shows the no-data view only when the adapter has no rows at all;
     * a list holding only a header still counts as non-empty.
     */
    public void updateEmptyView() {
        stopRefreshAnimation();
        if (emptyView == null) {
            emptyView = rootView.findViewById(R.id.viewNoData);
        }
        if(adapter != null && adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isShowing() {
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Callbacks for the panel's owner; the selection callbacks receive the row item, whose message
     * holds the device address.
     */
    public static interface DeviceListener {
        void onDockSelected(UpdateMessage item);
        void onRemoteSelected(UpdateMessage item);
        void onRefresh();
        void onDismiss();
    }
}
