package com.galnovio.wonderfie.cache;

import java.util.Map;

/**
 * Run by CacheLoader.syncInforms for every stored inform row (keys Plugin, cacheType, Param).
 */
public interface IInformChecker {

    String[] triggers = {
            "com.galnovio.wonderfie.book.InformChecker",
            "com.galnovio.wonderfie.source.InformChecker"
    };

    void inform(Map<String, Object> value);
}
