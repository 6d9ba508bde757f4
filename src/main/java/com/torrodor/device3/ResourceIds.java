/*
 * Looks up resource ids by name at run time through Resources.getIdentifier. Each method fixes the
 * resource type ("layout", "id", "string", "drawable" or "style") and searches under the calling
 * context's package name. A name that does not exist gives 0, so callers must check for 0 before
 * using the id.
 */
package com.torrodor.device3;

import android.content.Context;
import android.content.res.Resources;

public class ResourceIds {

    /**
     * getIdentifier searches by name on every call, so callers that need an id repeatedly can keep
     * the result.
     */
    public static int getLayoutId(final Context context, final String layoutName) {
        final Resources resources = context.getResources();
        return resources.getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public static int getViewId(final Context context, final String viewName) {
        final Resources resources = context.getResources();
        return resources.getIdentifier(viewName, "id", context.getPackageName());
    }

    public static int getStringId(final Context context, final String stringName) {
        final Resources resources = context.getResources();
        return resources.getIdentifier(stringName, "string", context.getPackageName());
    }

    public static int getDrawableId(final Context context, final String drawableName) {
        final Resources resources = context.getResources();
        return resources.getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    public static int getStyleId(final Context context, final String styleName) {
        final Resources resources = context.getResources();
        return resources.getIdentifier(styleName, "style", context.getPackageName());
    }
}
