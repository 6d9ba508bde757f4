/*
 * Turns plain text in a TextView into clickable links and installs LinkTouchMethod to handle taps
 * on them. enableLinks lets Linkify mark phone numbers only. linkUrlsWithColor finds web addresses
 * with its own pattern, hands each tapped address to a LinkClickListener and can color the
 * matches.
 */
package com.galnovio.wonderfie.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.view.links.LinkTouchMethod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLinkUtils {
	
	public interface LinkClickListener {
		public void onLinkClick(String link);
	}
	
	public static void enableLinks(TextView textView) {
		boolean auto = Linkify.addLinks(textView,
                Linkify.PHONE_NUMBERS);
		
		// The movement method is set only when Linkify found at least one number.
		if (auto) {
			textView.setLinksClickable(true);
			textView.setMovementMethod(LinkTouchMethod.getInstance());
		}
	}
	
	public static void linkUrlsWithColor(TextView textView, final int color, final LinkClickListener listener) {
		CharSequence content = textView.getText();
		SpannableStringBuilder builder = null;
		Matcher matcher = Pattern.compile("(http://|https://|www\\.){1}([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?")
				.matcher(content);
		
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			final String url = matcher.group();
			
			if (builder == null) {
				// The builder is made on the first match only and its copied spans are cleared, so
				// text with no address keeps its spans and is not replaced.
				builder = new SpannableStringBuilder(content);
				builder.clearSpans();
			}
			
			builder.setSpan(new ClickableSpan() {
				
				@Override
				public void onClick(View v) {
					listener.onLinkClick(url);
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			
			// A color of 0 means no color span, so fully transparent black cannot be requested.
			if (color != 0) {
				builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		if (builder != null) {
			textView.setText(builder);
			textView.setLinksClickable(true);
			textView.setMovementMethod(LinkTouchMethod.getInstance());
		}
		
	}
	
	public static void linkUrls(TextView textView, final LinkClickListener listener) {
		linkUrlsWithColor(textView, 0, listener);
	}
}
