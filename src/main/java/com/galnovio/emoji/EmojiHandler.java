package com.galnovio.emoji;

import android.content.Context;
import android.text.Spannable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replaces emoji characters in a Spannable with EmojiSpans drawing the matching drawable
 * emoji_&lt;hex code point&gt; (two code points joined by '_' for flags; '#' and digits only as
 * keycaps, followed by U+20E3). Characters without a drawable are left as text.
 */
public class EmojiHandler {

  private static final int KEYCAP = 0x20e3;
  private static final int VARIATION_SELECTOR = 0xfe0f;
  /** Looked-up drawable ids by name, 0 for names without a drawable. */
  private static final Map<String, Integer> RES_IDS = new ConcurrentHashMap<String, Integer>();

  /**
   * @param index  first char to scan
   * @param length chars to scan from index, or -1 for the rest of the text
   * @param useSystemDefault true leaves the text to the system's emoji font
   */
  public static void addEmojis(Context context, Spannable text, int emojiSize, int textSize, int index, int length,
                               boolean useSystemDefault) {
    if (useSystemDefault || text == null) return;
    int textLength = text.length();
    int end = (length < 0 || index + length > textLength) ? textLength : index + length;
    // Spans already placed are removed first, so text that is built twice is not drawn twice.
    EmojiSpan[] oldSpans = text.getSpans(index, end, EmojiSpan.class);
    for (EmojiSpan span : oldSpans) {
      text.removeSpan(span);
    }
    int i = index;
    while (i < end) {
      int codePoint = Character.codePointAt(text, i);
      int skip = Character.charCount(codePoint);
      int resId = 0;
      int next = (i + skip < end) ? Character.codePointAt(text, i + skip) : 0;
      if (codePoint == '#' || (codePoint >= '0' && codePoint <= '9')) {
        // A digit is an emoji only as a keycap, with U+20E3 (optionally after U+FE0F) behind it.
        int keycapAt = i + skip;
        if (next == VARIATION_SELECTOR) {
          keycapAt++;
          next = (keycapAt < end) ? Character.codePointAt(text, keycapAt) : 0;
        }
        if (next == KEYCAP) {
          resId = getResId(context, codePoint, 0);
          if (resId != 0) skip = keycapAt + 1 - i;
        }
      } else if (codePoint > 0x7f) {
        if (next != 0) {
          resId = getResId(context, codePoint, next);
          if (resId != 0) skip += Character.charCount(next);
        }
        if (resId == 0) {
          resId = getResId(context, codePoint, 0);
          // A variation selector right behind the emoji is drawn as part of it.
          if (resId != 0 && next == VARIATION_SELECTOR) skip += 1;
        }
      }
      if (resId != 0) {
        text.setSpan(new EmojiSpan(context, resId, emojiSize, textSize), i, i + skip, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      i += skip;
    }
  }

  private static int getResId(Context context, int codePoint, int second) {
    // Code points are written in lower-case hex of at least four digits: emoji_0023, emoji_1f604.
    String name = "emoji_" + String.format("%04x", codePoint) + (second != 0 ? "_" + String.format("%04x", second) : "");
    Integer resId = RES_IDS.get(name);
    if (resId == null) {
      resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
      RES_IDS.put(name, resId);
    }
    return resId;
  }
}
