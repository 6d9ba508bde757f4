/*
 * Converts text into a SpannableStringBuilder and hands it to EmojiHandler.addEmojis, either
 * returning the result or putting it back into a TextView. The variants differ only in whether the
 * emoji size is taken from the text size or passed in separately.
 */
package com.galnovio.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.TextView;

public class EmojiTextUtils {

  public static CharSequence buildEmojiText(Context context, CharSequence text, int textSize) {
    return buildEmojiTextWithSize(context, text, textSize, textSize);
  }

  public static CharSequence buildEmojiTextWithSize(Context context, CharSequence text, int textSize, int size) {
    SpannableStringBuilder src = new SpannableStringBuilder(text);
    // The emoji size and the text size are passed separately, along with range arguments 0 and -1.
    EmojiHandler.addEmojis(context, src, size, textSize, 0, -1, false);
    return src;
  }

  public static void replaceEmojiInView(TextView textView) {
    CharSequence text = textView.getText();
    // Empty or null text is left unchanged.
    if (TextUtils.isEmpty(text)) return;
    textView.setText(buildEmojiText(textView.getContext(), text, (int) textView.getTextSize()));
  }

  public static void replaceEmojiInViewWithSize(TextView textView, int size) {
    CharSequence text = textView.getText();
    if (TextUtils.isEmpty(text)) return;
    textView.setText(buildEmojiTextWithSize(textView.getContext(), text, (int) textView.getTextSize(), size));
  }

}
