/*
 * Shows magazine pages as a grid of thumbnails. Each thumbnail is an ImageView sized to a third of
 * the screen width, less margins, at a 2:3 ratio, inside a centred LinearLayout. The constructor
 * works out the cell size and builds one gray placeholder and one ImageDisplayer that caches into
 * the mag temp dir, and getView reuses both for every row. Position 0 is loaded with
 * displayAndDownload only when no earlier position-0 load is still running; all later positions
 * use displayImageSimple.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;

import java.util.List;

public class MagDetailAdapter extends BaseAdapter {
    private Context context;
    private List<MagDetailItem> items;
    private ImageDisplayer imageLoader;
    private int padding;
    private Drawable placeholder;
    private int itemWidth;
    private int itemHeight;
    /**
     * Set while the position-0 download is in flight and cleared by its callback, so repeated
     * getView calls for position 0 start no second download. Meanwhile position 0 keeps the
     * placeholder.
     */
    private boolean loading = false;
    
    public MagDetailAdapter(Context context, List<MagDetailItem> items) {
        this.context = context;
        this.items = items;
        // The context must be an Activity, or this cast throws.
        int screenWidth = DeviceUtils.getActivityScreenWidth((Activity)context);
        // Three columns after 35dp of margin on each side. For example, 1080px wide at 3x density
        // gives (1080 - 105*2)/3 = 290px wide, and 290*960/640 = 435px tall.
        itemWidth = (screenWidth-AppUtils.dpToPixels(this.context, 35)*2)/3;
    	itemHeight = (int)(itemWidth*960/640f);
        padding = AppUtils.dpToPixels(this.context, 2);
        placeholder = new ColorDrawable(Color.GRAY);
        imageLoader = new ImageDisplayer(FileStorage.getMagTempDir(), placeholder, true);
    }

    @Override
    public int getCount() {
        if (items!=null){
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items!=null){
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final ImageView iv;
        if (convertView==null){
            convertView = new LinearLayout(context);
            ((LinearLayout)convertView).setGravity(Gravity.CENTER);
            
            iv = new ImageView(context);
            iv.setBackgroundColor(Color.GRAY);
            iv.setPadding(padding, padding, padding, padding);
            iv.setAdjustViewBounds(true);
            ((LinearLayout)convertView).addView(iv, itemWidth, itemHeight);
            
            // The tag holds the ImageView, so a recycled row skips building its views again.
            convertView.setTag(iv);
        } else {
        	iv = (ImageView)convertView.getTag();
        }
        // Resets a recycled cell so it does not show the previous position's image while the new
        // one loads.
        iv.setImageDrawable(placeholder);
        
        // getThumb() must not be null here, or toString() throws.
        String url = items.get(position).getThumb().toString();
        
        if (position==0&&!loading){
        	loading = true;
        	MessageCallback callback = new MessageCallback(){

    			@Override
    			public void handleCallBack(Message onceMessage,
    					Message paginationMessage) {
    				loading = false;
    			}
        	};
        	imageLoader.displayAndDownload(url, iv, callback, callback);
        }
        if (position != 0){
        	imageLoader.displayImageSimple(url, iv);
        }
        
        return convertView;
    }
}
