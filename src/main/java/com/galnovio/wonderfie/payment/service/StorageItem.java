/*
 * Holds one row of cached storage-item data as a key-value map, read through typed getters that
 * fall back to defaults when a key is missing. Static helpers build items from the cache and check
 * availability. Both helpers use the same action name.
 */
package com.galnovio.wonderfie.payment.service;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StorageItem {
	
	static String loadAction = "getStorageItems";
	
	Map<String, Object> values;
	
	public static List<StorageItem> loadStorageItems() {
		// Returns null when no cache result comes back; otherwise returns a list, which may be
		// empty, with one item per row.
		CacheResult cr = CacheResult.forList("1=1", loadAction, "wonderfie", false, 0, 0, null);
		if(cr!=null){
			List<StorageItem> items = new ArrayList<StorageItem>();
			while (cr.moveNext()) {
				StorageItem item = new StorageItem();
				item.values = cr.toMap();
				items.add(item);
			}
			return items;
		}
		return null;
	}
	
	public static boolean isNetworkAvailable(BaseActivity baseActivity){
		// Availability here means only that the plugin lookup for the shared action returned
		// non-null.
		return PluginLoader.loadPlugin(baseActivity, true, loadAction, "wonderfie", null) != null;
	}
	
	public String getItemCode() {
		return AppUtils.getString(values, "ItemCode", "");
	}
	
	public String getCurrency() {
		return AppUtils.getString(values, "Currency", "");
	}
	
	public float getPrice() {
		return AppUtils.getFloat(values, "Price", 0f);
	}
	
	public String getGB() {
		return AppUtils.getString(values, "GB", "GB");
	}
	
	/**
	 * For example, a GB value of 50 gives "50GB".
	 */
	public String getLabel() {
		return getGB() + "GB";
	}
	
	public String getUnitOfMeasure() {
		// A missing UM defaults to "m", which the adapter shows as a per-month price.
		return AppUtils.getString(values, "UM", "m");
	}
	
	public int getDefaultQty() {
		return AppUtils.getInt(values, "DefaultQty", 1);
	}
}
