/*
 * Movement method that fires a ClickableSpan only on a quick tap. Touch-down on a span selects its
 * text and records the time, and touch-up on a span runs its onClick when less than 500 ms have
 * passed. The one shared instance keeps a single lastClickTime for every TextView it is set on.
 */
package com.galnovio.wonderfie.view.links;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTouchMethod extends LinkMovementMethod {

	private static LinkTouchMethod sInstance;
	
	public static LinkTouchMethod getInstance() {
		if (sInstance == null) {
			sInstance = new LinkTouchMethod();
		}
		
		return sInstance;
	}
	
	private long lastClickTime;
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_UP ||
	            action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			// Touch coordinates are moved into layout space: at x 120 with 20 pixels of left
			// padding and no scroll, x becomes 100.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			
			x += widget.getScrollX();
			y += widget.getScrollY();
			
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			
			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
			
			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					if ((System.currentTimeMillis() - lastClickTime) < 500) {
						link[0].onClick(widget);
					}
				} else if (action == MotionEvent.ACTION_DOWN) {
				      Selection.setSelection(buffer,
				                             buffer.getSpanStart(link[0]),
				                             buffer.getSpanEnd(link[0]));
				      
				      lastClickTime = System.currentTimeMillis();
				}
				
				// Down and up over a span are consumed even when no click fires, so a press held
				// 500 ms or longer on a link does nothing.
				return true;
			} else {
			      // Outside any span the selection is cleared and the event goes to the base
			      // handling.
			      Selection.removeSelection(buffer);
			}
		}
		
		return super.onTouchEvent(widget, buffer, event);
	}
	
}
