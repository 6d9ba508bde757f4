/*
 * Builds a paged emoji keyboard inside a FrameLayout and reports taps to a caller-supplied
 * listener. setupPanel measures how many 48dp cells fit in the parent's width and the panel's
 * height, and splits EMOJIS into pages. Each page ends with a delete slot, and the last page is
 * padded with blanks. A ViewPager adapter builds each page's cells on first use and caches them. A
 * row of small bars under the pager marks the selected page and is recoloured on every page
 * change.
 */
package com.galnovio.emoji;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class EmojiPanel {

  // dp转化成px
  public static int dpToPx(Context context, float dp) {
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (dp * scale + 0.5f);
  }

  /**
   * The parent must already be laid out and the panel's layout height must be a pixel value,
   * because both are read here. Otherwise the page holds two or fewer cells and the method returns
   * after clearing the panel. Calling it again rebuilds everything from scratch.
   */
  public static void setupPanel(final FrameLayout emojiPanel, final EmojiListener listener) {
    emojiPanel.removeAllViews();
    // 添加视图
    final Context context = emojiPanel.getContext();
    int panelWidth = ((ViewGroup) emojiPanel.getParent()).getWidth();
    int panelHeight = emojiPanel.getLayoutParams().height;
    int gapTop = dpToPx(context, 5);
    int pagerHeight = dpToPx(context, 25);
    int gapLeftRight = dpToPx(context, 5);
    int emojiWidth = dpToPx(context, 48);
    int emojiHeight = dpToPx(context, 48);
    // Worked example at density 3 with a 1080px parent: (1080 - 15 - 15) / 144 gives 7 columns.
    // With a 600px panel height, (600 - 15 - 75) / 144 gives 3 rows, so each page has 21 cells.
    int orderCount = (panelWidth - gapLeftRight - gapLeftRight) / emojiWidth;
    int orderCountInOnePage = (panelHeight - gapTop - pagerHeight) / emojiHeight;
    final int emojiCountInOnePage = orderCount * orderCountInOnePage;
    // A page needs room for at least one emoji plus the delete slot. This also keeps emojiOfPage
    // from being used before the first page list is created.
    if (emojiCountInOnePage <= 2) return;
    int emojiLength = dpToPx(context, 28);
    int delPadding = (emojiWidth - emojiLength) / 2;
    // Centres the grid horizontally. In the example, (1080 - 7 * 144) / 2 gives 36px, which is
    // used as the page's left padding.
    int leftMargin = (panelWidth - orderCount * emojiWidth) / 2;
    //修改emojiPanel的高度
    emojiPanel.getLayoutParams().height = gapTop + pagerHeight + orderCountInOnePage * emojiHeight;
    // 创建VIEWPAGER
    final ViewPager emojis = new ViewPager(context);
    FrameLayout.LayoutParams lpr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
    emojiPanel.addView(emojis, lpr);
    // 创建标签底
    final LinearLayout emojiPointLayout = new LinearLayout(context);
    emojiPointLayout.setOrientation(LinearLayout.HORIZONTAL);
    lpr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(context, 33), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    emojiPanel.addView(emojiPointLayout, lpr);
    // 页面数据
    final List<List<String>> emojiItems = new ArrayList<List<String>>();
    //给EMOJI分页
    List<String> emojiOfPage = null;
    int emojiCount = EMOJIS.length;
    // The last cell of every page gets null, which later becomes the delete button. emojiCount and
    // skipped are both raised, so the loop runs one step longer and i - skipped still points at
    // the next unused emoji. With 21 cells, each full page holds 20 emojis followed by the delete
    // slot.
    for (int i = 0, skipped = 0; i < emojiCount; i++) {
      int rem = i % emojiCountInOnePage;
      if (rem == emojiCountInOnePage - 1) {
        //最后一个补位删除标签
        emojiOfPage.add(null);
        emojiCount++;
        skipped++;
      } else {
        if (rem == 0) {
          emojiOfPage = new ArrayList<String>();
          emojiItems.add(emojiOfPage);
        }
        emojiOfPage.add(EMOJIS[i - skipped]);
      }
    }
    //不足一页，补足页面，页面不足最后一个补位删除标签，页面不足其他补位空白占位
    if (emojiItems.size() > 0) {
      emojiOfPage = emojiItems.get(emojiItems.size() - 1);
      while (emojiOfPage.size() < emojiCountInOnePage) {
        if (emojiOfPage.size() == emojiCountInOnePage - 1) {
          emojiOfPage.add(null);
        } else {
          emojiOfPage.add("");
        }
      }
    }
    // leftMarginFinal holds leftMargin and is used below as left padding.
    final int leftMarginFinal = leftMargin;
    // The anonymous adapter below needs final copies of these values.
    final int emojiTopFinal = gapTop;
    final int orderCountFinal = orderCount;
    final int orderEmojiWidth = emojiWidth;
    final int orderEmojiHeight = emojiHeight;
    final int orderEmojiLength = emojiLength;
    final int delPaddingFinal = delPadding;
    // 填充VIEWPAGER
    emojis.setAdapter(new PagerAdapter() {

      // Built pages keyed by position. destroyItem only detaches a page from the pager, so a page
      // that comes back into view reuses its existing views.
      SparseArray<FrameLayout> views = new SparseArray<FrameLayout>();

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
        ViewGroup pagerLayout = views.get(position);
        container.removeView(pagerLayout);
      }

      @Override
      public int getCount() {
        return emojiItems.size();
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        // Each cell is positioned by margins in a plain FrameLayout. Index 9 with 7 columns lands
        // in column 2, row 1, giving margins of 288px and 144px in the example.
        FrameLayout pagerLayout = views.get(position);
        if (pagerLayout == null) {
          pagerLayout = new FrameLayout(context);
          pagerLayout.setPadding(leftMarginFinal, emojiTopFinal, 0, 0);
          List<String> emojiOfPage = emojiItems.get(position);
          int emojiCountOfPage = emojiOfPage.size();
          for (int orderOfPage = 0; orderOfPage < emojiCountOfPage; orderOfPage++) {
            final String emojiString = emojiOfPage.get(orderOfPage);
            View v;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(orderEmojiWidth, orderEmojiHeight);
            lp.setMargins(orderEmojiWidth * (orderOfPage % orderCountFinal), orderEmojiHeight * (orderOfPage / orderCountFinal),
                0, 0);
            // null marks the delete slot, an empty string marks filler, and any other string is
            // shown as a clickable emoji.
            if (emojiString == null) {
              ImageView iv = new ImageView(context);
              v = iv;
              iv.setImageResource(R.drawable.emoji_del);
              //删除按钮
              iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  listener.onDeleteClick(v);
                }

              });
              iv.setPadding(delPaddingFinal, 0, delPaddingFinal, 0);
            } else if ("".equals(emojiString)) {
              View blank = new View(context);
              v = blank;
            } else {
              TextView tv = new TextView(context);
              v = tv;
              tv.setText(emojiString);
              // Sets the emoji glyph size in raw pixels, 28dp in all, so it sits inside the 48dp
              // cell.
              tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, orderEmojiLength);
              tv.setGravity(Gravity.CENTER);
              tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  listener.onEmojiClick(v, emojiString);
                }

              });
              tv.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                  // The listener's return value tells Android whether the long press was consumed.
                  return listener.onEmojiLongClick(v, emojiString);
                }
              });
              // Rewrites the label through EmojiTextUtils at the size just set, before the view is
              // added.
              EmojiTextUtils.replaceEmojiInView(tv);
            }
            pagerLayout.addView(v, lp);
          }
          views.put(position, pagerLayout);
        }
        container.addView(pagerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return pagerLayout;
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so comparing identity is enough
        // to match them.
        return view == object;
      }
    });

    final int normalColor = Color.parseColor("#eeeeee");
    final int selectedColor = Color.parseColor("#cccccc");
    int pointWidth = dpToPx(context, 2);
    int pointHeight = dpToPx(context, 7);
    // 添加标签
    LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(pointHeight, pointWidth);
    pointParams.setMargins(pointWidth, 0, pointWidth, 0);
    pointParams.gravity = Gravity.CENTER;
    int pageCount = emojiItems.size();
    for (int i = 0; i < pageCount; i++) {
      View v = new View(context);
      // The first page starts selected, matching the pager's initial position.
      v.setBackgroundColor(i == 0 ? selectedColor : normalColor);
      emojiPointLayout.addView(v, pointParams);
    }

    emojis.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrollStateChanged(int arg0) {

      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {

      }

      @Override
      public void onPageSelected(int position) {
        // Recolours every bar so that only the bar at the selected position is highlighted.
        int childCount = emojiPointLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
          emojiPointLayout.getChildAt(i).setBackgroundColor(i == position ? selectedColor : normalColor);
        }
      }

    });
  }

  /**
   * Callbacks for cell taps. Emoji callbacks receive the exact string stored for that cell.
   */
  public interface EmojiListener {

    public void onEmojiClick(View v, CharSequence emojiString);

    public boolean onEmojiLongClick(View v, CharSequence emojiString);

    public void onDeleteClick(View v);
  }

  /**
   * Page order follows this array's order. Changing its length changes the page count and the
   * number of indicator bars.
   */
  private static final String EMOJIS[] = new String[]{"😄", "😊", "😃", "☺", "😉", "😍", "😘", "😚", "😳",
      "😆", "😁", "😜", "😝", "😒", "😏", "😓", "😔", "😞", "😖", "😥", "😰", "😨", "😣", "😢", "😭", "😂",
      "😲",
      "😱", "😠", "😡", "😪", "😷", "👿", "👽", "💔", "💓", "💘", "✨", "⭐", "💢", "❓", "❗", "💤", "💨",
      "💦",
      "🎶", "🎵", "🔥", "💩", "👍", "👎", "👌", "👊", "✊", "👋", "🙋", "👐", "👆", "👇", "👉", "👈", "🙌",
      "🙏", "☝", "👏", "💪", "👫", "💃", "🙆", "🙅", "💁", "💆", "💇", "💅", "💑", "💏", "💋", "🙇", "💀",
      "👼", "👸", "👵", "👴"};
}
