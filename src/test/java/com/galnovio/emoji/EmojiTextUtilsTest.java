/*
 * Checks that EmojiTextUtils.buildEmojiText turns a picture emoji and a keycap sequence into
 * EmojiSpans while leaving a plain digit as text.
 */
package com.galnovio.emoji;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiTextUtilsTest {

    @Test
    public void emojiAndKeycapBecomeImagesWhilePlainDigitsStayText() {
        // "ok 1 " + U+1F604 + " " + '#' U+20E3
        Spanned text = (Spanned) EmojiTextUtils.buildEmojiText(RuntimeEnvironment.getApplication(),
                "ok 1 \uD83D\uDE04 #\u20E3", 20);
        EmojiSpan[] spans = text.getSpans(0, text.length(), EmojiSpan.class);
        assertEquals(2, spans.length);
        int[] starts = {text.getSpanStart(spans[0]), text.getSpanStart(spans[1])};
        // Sorting compares the start offsets without relying on the order getSpans returns. In "ok
        // 1 " the emoji starts at 5, then comes a space at 7, then '#' at 8.
        java.util.Arrays.sort(starts);
        // The emoji covers its surrogate pair (5..7), the keycap '#' plus U+20E3 (8..10); "1" stays.
        assertEquals(5, starts[0]);
        assertEquals(8, starts[1]);
    }
}
