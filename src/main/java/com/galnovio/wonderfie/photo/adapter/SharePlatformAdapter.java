/*
 * Supplies a fixed list of six share-platform icons, each pairing a drawable name with an app
 * package name. For each icon, getView looks up the drawable by name at runtime and draws it at
 * 40% opacity when that package is not installed.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.photo.object.ShareTarget;
import com.galnovio.wonderfie.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for share platform icons; platforms whose app is not installed are dimmed
 */
public class SharePlatformAdapter extends BaseAdapter {

    /**
     * List order is the display order, and getItem and getItemId use the position directly.
     */
    List<ShareTarget> items = new ArrayList<>();

    Context context;

    public SharePlatformAdapter(Context context) {
        // The first argument is the drawable resource name looked up in getView; the second is the
        // package checked for installation.
        items.add(new ShareTarget("twitter","com.twitter.android"));
        items.add(new ShareTarget("google","com.google.android.apps.plus"));
        items.add(new ShareTarget("pinterest","com.pinterest"));
        items.add(new ShareTarget("instagram","com.instagram.android"));
        items.add(new ShareTarget("facebook","com.facebook.katana"));
        items.add(new ShareTarget("whatapp","com.whatsapp"));
        this.context = context;
    }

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
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is ignored, so each bind also
        // repeats the install check.
        View v = View.inflate(parent.getContext(), R.layout.picbot_share_item, null);

        ImageView icon = (ImageView) v.findViewById(R.id.share_icon);

        // getIdentifier resolves the name against this app's package at runtime and returns 0 when
        // no drawable has that name.
        icon.setImageResource(context.getResources().getIdentifier(items.get(position).iconName, "drawable", context.getPackageName()));

        boolean installed = DeviceUtils.isPackageInstalled(context, items.get(position).value);

        // Installed apps are drawn at full opacity, others at 0.4.
        icon.setAlpha((float)(installed?1f:0.4f));

        return v;
    }
}
