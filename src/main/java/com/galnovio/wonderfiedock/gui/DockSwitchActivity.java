/*
 * Shows the docks from DockManager as a swipeable pager of icons with matching dots and a
 * horizontal strip of cards, keeps all three on the same index, and opens the chosen dock on
 * confirm. dockKeys is filled once at start-up and is the shared index for the pager adapter, the
 * dots, the strip and the confirm button. The strip is only built once the scroll view reports a
 * non-zero width to a layout listener that is added in onResume and removed in onStop. Every page
 * change then marks the matching card as selected and scrolls it into view through scrollHandler.
 */
package com.galnovio.wonderfiedock.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.adapter.RecyclingPagerAdapter;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.view.DotView;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DockSwitchActivity extends BaseActivity {

    private ViewPager viewPager;
    private DotView dotView;
    private HorizontalScrollView scrollView;
    private LinearLayout itemContainer;
    private Handler scrollHandler;
    /**
     * Dock keys in map order; pager page i, dot i and strip card i all refer to dockKeys.get(i).
     */
    private List<String> dockKeys = new ArrayList<>();

    /**
     * Flat grey image used by both the pager and the strip when a dock's icon has no drawable id
     * above zero.
     */
    private Drawable placeholderDrawable;

    @Override
    protected String getPageName() {
        return getString(R.string.wf_dock_select_model);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wf_dock_activity_dock_switch;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // Must run before the adapter and the dots are set up, since both size themselves from
        // dockKeys.
        getActionReceiver();
        placeholderDrawable = new ColorDrawable(Color.parseColor("#e7e7e7"));

        viewPager = (ViewPager) findViewById(R.id.vp_dock);
        viewPager.setAdapter(new DockPagerAdapter(this));

        dotView = (DotView) findViewById(R.id.dv_dock);
        if (dotView != null) {
            dotView.setDotDrawable(R.drawable.wf_dock_switch_dot);
            dotView.buildDots(dockKeys.size());
        }

        // Page changes push the index to the dots and re-mark and re-scroll the strip, while the
        // dot callback below moves the pager, so either control drives the other.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                if (dotView != null) dotView.setCurPoint(position);
                releaseItemsAsync();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        if (dotView != null) {
            dotView.setCallBack(new MessageCallback() {
                @Override
                public void handleCallBack(Message msg, Message returnMsg) {
                    viewPager.setCurrentItem(dotView.getCurSel(), true);
                }
            });
        }

        // Finds the scroll view, the strip container and the scroll handler; if the scroll view is
        // absent, the strip code skips its work.
        registerActionReceiver();
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs at least one key, since the current page index is looked up in dockKeys.
                String key = dockKeys.get(viewPager.getCurrentItem());
                selectDock(key);
            }
        });

        // Opens on the first of the user's own models that is also a known dock; if none match,
        // the pager stays on page 0.
        List<String> keys = DockManager.getInstance().getMyModels();
        for (String key : keys) {
            int i = dockKeys.indexOf(key);
            if (i > -1) {
                viewPager.setCurrentItem(i, false);
                break;
            }
        }
    }

    private void selectDock(String key) {
        // The item is looked up before moveToFront, and its label goes into the analytics event
        // before the dock is opened.
        DockItem item = DockManager.getInstance().getDockItem(key);
        DockManager.getInstance().moveToFront(key);
        Analytics.getInstance().trackEventByRes(R.string.ga_dock_category_select, R.string.ga_dock_action_click, item.getLabel());
        DockManager.getInstance().openDockItem(DockSwitchActivity.this, item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached only between resume and stop, so layout changes while stopped
        // do not rebuild the strip.
        if (scrollView != null) {
            scrollView.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (scrollView != null) {
            scrollView.removeOnLayoutChangeListener(layoutChangeListener);
        }
    }

    /**
     * 在ScrollView的OnLayoutChange事件里获取它的宽度，宽度确定后再添加item-views。
     * 添加item-views会再次引起OnLayoutChange事件，所以只在宽度变化时才重新添加。
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        // Kept across remove and re-add, so coming back at the same width does not rebuild the
        // cards.
        private int lastWidth;

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int newWidth = scrollView.getWidth();
            // Zero width means the view is not laid out yet; an unchanged width means this call
            // came from the relayout caused by adding cards.
            if (newWidth > 0 && lastWidth != newWidth) {
                lastWidth = newWidth;
                disablePermanentMenuKey();
            }
        }
    };

    /**
     * Rebuilds every card in the strip from dockKeys, sized so that three cards plus two edges and
     * two gaps fill the scroll view width.
     */
    private void disablePermanentMenuKey() {
        if (itemContainer != null) {
            itemContainer.removeAllViews();
            int count = dockKeys.size();
            int edge = AppUtils.dpToPixels(this, 24.0F);
            int margin = AppUtils.dpToPixels(this, 16.0F);
            int expectWidth = scrollView.getWidth();
            // For example, with a 1080 px width where 24 dp and 16 dp come to 72 and 48 px,
            // itemWidth is (1080 - 144 - 96) / 3 = 280 and itemHeight is 280 * 455 / 348 = 366
            // after integer division.
            int itemWidth = (expectWidth - edge * 2 - margin * 2) / 3;
            int itemHeight = itemWidth * 455 / 348;
            // Width left over when all cards fit: with two such cards it is 1080 - (560 + 144 +
            // 48) = 328, so the edge grows by 164 and the pair is centred. When the cards
            // overflow, this is negative and the edge stays as it is.
            int avaiWidth = scrollView.getWidth() - (itemWidth * count + edge * 2 + margin * (count - 1));
            if (avaiWidth > 0) {
                edge += avaiWidth / 2;
            }
            for (int i = 0; i < count; i++) {
                DockItem dockItem = DockManager.getInstance().getDockItem(dockKeys.get(i));
                View itemView = LayoutInflater.from(this).inflate(R.layout.wf_dock_switch_list_dock_item, itemContainer, false);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();

                params.width = itemWidth;
                // Only the first card gets the edge as its left margin and only the last gets it
                // as its right margin; a lone card gets just the left edge.
                if (i == 0) {
                    params.leftMargin = edge;
                } else {
                    params.leftMargin = margin;
                    if (i == count - 1) {
                        params.rightMargin = edge;
                    }
                }

                ImageView image = (ImageView) itemView.findViewById(R.id.wf_dock_image);
                if (image != null) {
                    int imageResId = WFApp.getInstance().getDrawableId(dockItem.getIcon());
                    if (imageResId > 0) {
                        image.setImageResource(imageResId);
                    } else {
                        image.setImageDrawable(placeholderDrawable);
                    }
                    image.getLayoutParams().width = itemWidth;
                    image.getLayoutParams().height = itemHeight;
                }

                View title = itemView.findViewById(R.id.wf_dock_title_bar);
                if (title != null) {
                    title.getLayoutParams().width = itemWidth;
                }

                TextView nameView = (TextView) itemView.findViewById(R.id.wf_dock_name);
                if (nameView != null) {
                    String name = WFApp.getInstance().getStringOrDefault(dockItem.getName());
                    if (!TextUtils.isEmpty(name)) {
                        nameView.setVisibility(View.VISIBLE);
                        nameView.setText(name);
                    } else {
                        nameView.setVisibility(View.GONE);
                    }
                }

                // Copied into a final local so that each click listener captures its own card's
                // index.
                final int position = i;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(position, true);
                    }
                });

                itemContainer.addView(itemView);
            }

            // Applies the current page's selection to the newly added cards and scrolls to it.
            releaseItemsAsync();
        }
    }

    /**
     * 按当前页更新item的选中状态，并滚动到选中的item。
     */
    private void releaseItemsAsync() {
        if (itemContainer != null) {
            int count = itemContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View itemView = itemContainer.getChildAt(i);
                // Only the card whose index equals the current page is selected, and that
                // selection is what releaseItems looks for.
                itemView.setSelected(i == viewPager.getCurrentItem());
            }
            releaseItems();
        }
    }

    private void releaseItems() {
        if (itemContainer != null) {
            // A MeasureSpec of 0 is UNSPECIFIED, so this gives the strip's natural width, and the
            // strip is only scrolled when that width exceeds the view.
            itemContainer.measure(0, 0);
            if (itemContainer.getMeasuredWidth() > scrollView.getWidth()) {
                int batmanWidth = 0;// 按顺序累加的item宽度
                int marginWidth = 0;// item中心到当前滑动界面左边的距离
                int count = itemContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View itemView = itemContainer.getChildAt(i);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                    // Centre of card i measured from the strip's start, taken before batmanWidth
                    // is moved past this card.
                    marginWidth = batmanWidth + params.leftMargin + itemView.getMeasuredWidth() / 2;
                    batmanWidth = batmanWidth + itemView.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                    if (itemView.isSelected()) {
                        // Positive when the selected card ends past the first screen width, and
                        // the target then puts its centre in the middle of the view; otherwise the
                        // target is zero or below, at the strip's start. For example, with five
                        // 280 px cards, 72 px edges and 48 px gaps in 1080 px, index 3 has centre
                        // 1196 and end 1336, so the target is 1196 - 540 = 656.
                        int disable = batmanWidth - scrollView.getWidth();
                        if (disable > 0) {
                            marginWidth -= scrollView.getWidth() / 2;
                        } else {
                            marginWidth = disable;
                        }
                        // The scroll is posted through scrollHandler with what 0 and a 1 ms delay
                        // instead of being applied inside this call.
                        Message msg = Message.obtain(scrollHandler);
                        msg.what = 0;
                        msg.arg1 = marginWidth;
                        scrollHandler.sendMessageDelayed(msg, 1);
                        break;
                    }
                }
            }
        }
    }

    private void registerActionReceiver() {
        scrollView = (HorizontalScrollView) findViewById(R.id.wf_dock_hsv_dock);
        if (scrollView != null) {
            itemContainer = (LinearLayout) scrollView.findViewById(R.id.wf_dock_ll_dock);
            // Handles only what 0, where arg1 is the x position to smooth-scroll to.
            scrollHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            scrollView.smoothScrollTo(msg.arg1, 0);
                            break;
                    }
                }
            };
        }
    }

    private void getActionReceiver() {
        dockKeys.clear();
        // The key order follows the entry set of the map that DockManager returns.
        for (Map.Entry<String, DockItem> entry : DockManager.getInstance().getDockItemMap().entrySet()) {
            dockKeys.add(entry.getKey());
        }
    }

    /**
     * Gives the pager one image per dock key and reads dockKeys directly, so its count matches the
     * dots and the strip.
     */
    private class DockPagerAdapter extends RecyclingPagerAdapter {
        private Context context;

        private DockPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return dockKeys.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ViewHolder holder;
            DockItem item = DockManager.getInstance().getDockItem(dockKeys.get(position));
            // A recycled view carries its ViewHolder in its tag, so the image view is only looked
            // up when a view is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.wf_dock_switch_vp_dock_item, container, false);
                holder.image = (ImageView) convertView.findViewById(android.R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (holder.image != null) {
                int resId = WFApp.getInstance().getDrawableId(item.getIcon());
                if (resId > 0) {
                    holder.image.setImageResource(resId);
                } else {
                    holder.image.setImageDrawable(placeholderDrawable);
                }
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView image;
    }
}
