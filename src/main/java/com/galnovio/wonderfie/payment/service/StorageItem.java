package com.galnovio.wonderfie.payment.service;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.TextUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StorageItem {
	
	static String loadAction = "getStorageItems";
	
	/**
	 * These are row values from the cache; every getter falls back to a default when a key is
	 * absent.
	 */
	Map<String, Object> values;
	
	public static List<StorageItem> loadStorageItems() {
		// Returns null when the query gives no result, but an empty list when it gives no rows.
		CacheResult cr = CacheResult.query("1=1", loadAction, "wonderfie", false, 0, 0, null);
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
		// Reachability is judged only by whether the plugin call for the same action returns
		// non-null.
		return PluginLoader.loadPlugin(baseActivity, true, loadAction, "wonderfie", null) != null;
	}
	
	public String getItemCode() {
		return TextUtils2.getString(values, "ItemCode", "");
	}
	
	public String getCurrency() {
		return TextUtils2.getString(values, "Currency", "");
	}
	
	public float getPrice() {
		return TextUtils2.getFloat(values, "Price", 0f);
	}
	
	public String getGB() {
		return TextUtils2.getString(values, "GB", "GB");
	}
	
	public String getLabel() {
		// For example, a GB value of "50" gives the label "50GB".
		return getGB() + "GB";
	}
	
	public String getUnitOfMeasure() {
		return TextUtils2.getString(values, "UM", "m");
	}
	
	public int getDefaultQty() {
		return TextUtils2.getInt(values, "DefaultQty", 1);
	}
}
