/*
 * Reacts to an inform message by matching its "Plugin" and "cacheType" entries against the font,
 * scene and magazine constants. On a match it clears that template query's cache and, if the query
 * then reports available, records the pair through a CacheLoader. Messages that match none of the
 * three are ignored.
 */
package com.galnovio.wonderfie.source;

import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.IInformChecker;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.template.storage.TemplateQuery;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.Map;

public class InformChecker implements IInformChecker {
    @Override
    public void inform(Map<String, Object> informData) {
        String plugin = AppUtils.getString(informData, "Plugin", "");
        String cacheType = AppUtils.getString(informData, "cacheType", "");
        // Zero means no match; 5 is the same value Font.getTempType returns for fonts.
        int formType = 0;
        if (plugin.equals(Font.plugin) && cacheType.equals(Font.op)) {
            formType = 5;
        } else if (plugin.equals(Scene.plugin) && cacheType.equals(Scene.op)) {
            formType = 1;
        } else if (plugin.equals(Magazine.plugin) && cacheType.equals(Magazine.op)) {
            formType = 4;
        }
        if (formType != 0) {
            TemplateQuery query = new TemplateQuery(cacheType, plugin, formType);
            query.clearCache();
            // The cast on null selects the BaseActivity overload, so no activity is tied to this
            // check.
            if (query.isAvailable((BaseActivity) null)) {
                new CacheLoader().storeValue(plugin, cacheType);
            }
        }
    }
}
