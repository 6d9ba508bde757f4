/*
 * Holds the graph library's main colour, parsed once from an ARGB hex string.
 */
package com.galnovio.graphlibray;

import android.graphics.Color;

public class GraphColors {
	public static final int PRIMARY_COLOR = Color.parseColor("#A60081e5");
}
