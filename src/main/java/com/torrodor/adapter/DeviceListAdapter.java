/*
 * Fills a ListView with one row per UpdateMessage, showing its detail as a device name. The name
 * comes from a string resource when one exists, otherwise the raw detail is shown. For each row,
 * getView asks PrefUtils whether the row's message (the address) is the saved dock or remote, as
 * chosen by listType. It asks DockRemoteManager whether that link is up, then shows a tick or a
 * spinner. The listType and connecting setters only change fields, so rows change on the next
 * getView pass.
 */
package com.torrodor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.dock.UpdateMessage;
import com.torrodor.lib.PrefUtils;
import com.torrodor.ui.R;

import java.util.List;

/**
 * Rows of the scan list (ScanList): one found dock (list type 0) or remote (list type 1) a row,
 * named by its BLE name. The saved device shows a tick while its link is up, or a spinner while
 * a connection is under way.
 */
public class DeviceListAdapter extends BaseAdapter {

    private final Context context;
    private final List<UpdateMessage> items;
    private final DockRemoteManager manager;
    /**
     * 0 checks rows against the saved dock address and the dock link; any other value checks the
     * saved remote address and the remote link.
     */
    private int listType = 0;
    /**
     * Only decides whether the selected but unlinked row shows a spinner. Callers must redraw the
     * list for a change to appear.
     */
    private boolean connecting = false;

    public DeviceListAdapter(Context context, List<UpdateMessage> items, DockRemoteManager manager) {
        this.context = context;
        this.items = items;
        this.manager = manager;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
        return items == null ? 0 : items.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gw_connect_item_device, parent, false);
        }
        UpdateMessage item = items.get(position);
        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(android.R.id.progress);
        View connectedIcon = convertView.findViewById(R.id.viewConnected);

        // Looks up a string resource named "gw_device_name_" plus the detail. If the lookup is
        // empty or null, the detail itself is the label.
        String deviceName = WFApp.getInstance().getStringByName("gw_device_name_" + item.getDetail());
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = item.getDetail();
        }
        name.setText(deviceName);

        boolean selected;
        boolean linkUp;
        if (listType == 0) {
            // The message carries the device address that PrefUtils compares with the saved
            // selection.
            selected = PrefUtils.isSelectDockAddress(context, item.getMessage());
            // A null manager counts as no link, so no tick can show.
            linkUp = manager != null && manager.isDockConnected();
        } else {
            selected = PrefUtils.isSelectRemoteAddress(context, item.getMessage());
            linkUp = manager != null && manager.isRemoteConnected();
        }
        // Tick only for the saved device while its link is up. A spinner only for the saved device
        // while the link is down and connecting is set. Neither shows on any other row.
        connectedIcon.setVisibility(selected && linkUp ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(selected && !linkUp && connecting ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
