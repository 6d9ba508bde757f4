/*
 * Background loader that answers two load ids: one builds the font list in display order, the
 * other returns a fixed color palette. The font list starts with a default local font, followed by
 * the fonts the template query returns for the seq key, then the fonts found in the assets "fonts"
 * folder. Any other id returns null.
 */
package com.galnovio.wonderfie.source.font;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfiesource.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.TemplateQuery;

import java.util.ArrayList;
import java.util.List;

public class FontDataProvider extends AsyncLoader {

    public FontDataProvider(Activity activity) {
        super(activity);
    }

    @Override
    public LoadResult loadInBackground(int loadId, LoadRequest request) {
        switch (loadId) {
            case 201504020: {
                LoadResult result = new LoadResult();
                List<TemplateObject> data = new ArrayList<>();
                // Added first, so index 0 holds the default font, the position FontListAdapter
                // selects when the file path is empty.
                data.add(FontHelper.createDefaultFont());

                TemplateQuery query = new TemplateQuery(Font.op, Font.plugin, 5);
                // When the query is unavailable, the result is still marked failed with a
                // network error message, and the query below still runs.
                if (!query.isAvailable((BaseActivity) getActivity())) {
                    result.setFailed(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                }
                List<TemplateObject> dlFonts = query.queryTemplates(Font.kSeq);
                // A null query result adds nothing, so the list still holds the default font and
                // the asset fonts.
                if (dlFonts != null) {
                    data.addAll(dlFonts);
                }
                // Built-in local fonts
                data.addAll(FontHelper.listAssetFonts());
                result.setPayload(data);
                return result;
            }
            case 201504021: {
                String[] colors = new String[]{
                        "#6B8E23", "#808080", "#EE82EE",
                        "#4682B4", "#800080", "#CC0000",
                        "#FF8282", "#8080FF", "#FFA500",
                        "#FFFF00", "#008000", "#FFC0CB",
                        "#FFFF93", "#A52A2A", "#800000",
                        "#000000", "#8080C0", "#FFFFFF",
                        "#4169E1", "#FA8072", "#2E8B57",
                        "#A0522D", "#6A5ACD", "#4682B4",
                        "#C0C0C0", "#D8BFD8", "#40E0D0"};
                // The palette strings use the "#RRGGBB" form that ColorAdapter passes to
                // Color.parseColor.
                LoadResult result = new LoadResult(colors);
                return result;
            }
        }

        return null;
    }
}
