/*
 * Loads settings once, on first use, from config.ini and then config_custom.ini in the app assets
 * into one INI parser, and answers lookups by section and key. A missing or unreadable file is
 * only logged, so the instance is still created with whatever did load.
 */
package com.galnovio.wonderfie.util;

import com.galnovio.wonderfie.WFApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigManager {

	private static ConfigManager instance;
	
	private IniParser config = null;
	
	private ConfigManager() {
		config = new IniParser();
		
		try (InputStream is = WFApp.getInstance().getAssets().open("config.ini")) {
			config.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try (InputStream is = WFApp.getInstance().getAssets().open("config_custom.ini")) {
			config.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		
		return instance;
	}
	
	public String getConfig(String section, String key) {
		if (config == null) {
			return "";
		}
		
		String value = config.getValue(section, key);
		
		// Absent keys come back as an empty string, never null.
		if (value == null) {
			value = "";
		}
		
		return value;
	}
	
	public Properties getSection(String section) {
		if (config == null) {
			return null;
		}
		
		return config.getSection(section);
	}
}
