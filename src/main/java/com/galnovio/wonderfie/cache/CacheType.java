package com.galnovio.wonderfie.cache;

/**
 * Marks whether a cache holds row lists or single detail records.
 */
enum CacheType {
    // 列表缓存类型
    listCache,
    // 详情页面缓存类型
    detailCache
}
