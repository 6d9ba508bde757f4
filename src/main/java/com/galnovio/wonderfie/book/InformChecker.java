package com.galnovio.wonderfie.book;

import com.galnovio.wonderfie.book.cache.BookExpCategoryPager;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.IInformChecker;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.Map;

/**
 * Handles cache-invalidation notices; only the member-group album category pair is acted on.
 */
public class InformChecker implements IInformChecker {
    @Override
    public void inform(Map<String, Object> value) {
        String plugin = AppUtils.getString(value, "Plugin", "");
        String cacheType = AppUtils.getString(value, "cacheType", "");

        boolean needUpdate = false;

        // Any other plugin and cacheType combination is ignored and nothing is updated.
        if (BookExpCategoryPager.memberGroup.equals(plugin) && BookExpCategoryPager.albumExpCategoryKey.equals(cacheType)) {
            BookExpCategoryPager.clearCache();
            needUpdate = true;
        }

        // The update URL is recorded only after the matching cache has been cleared.
        if (needUpdate) {
            new CacheLoader().storeValue(plugin, cacheType);
        }
    }
}
