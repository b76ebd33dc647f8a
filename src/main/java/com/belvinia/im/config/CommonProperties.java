/*
 * Loads the IM client's configuration once, the first time the class is used. The single instance
 * reads im-debug.properties or im-online.properties from the classpath and copies every entry into
 * configs. It also collects the values of keys containing MASTER into MASTER_URLS, and the system
 * property im.master.url, if set, replaces that list. loadProperties later merges more resources
 * into the same map. Missing files and read errors are logged and swallowed, leaving whatever
 * loaded before them.
 */
package com.belvinia.im.config;

import com.belvinia.im.IMClient;
import com.belvinia.im.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CommonProperties {

	private final static String LOG_TAG = "com.belvinia.client.CommonProperties";
	/**
	 * Created during class initialization, so the constructor's loading runs exactly once and
	 * getInstance only hands back this object.
	 */
	private static CommonProperties instance = new CommonProperties();
	/**
	 * Chosen when the instance is built, so changing IMClient.isDebuge afterwards does not switch
	 * files.
	 */
	private final String[] DEFAULT_CONFIG_FILES = { IMClient.isDebuge ? "im-debug.properties" : "im-online.properties" };
	/**
	 * 全局配置存储<br/>
	 */
	private final Map<String, String> configs = new HashMap<String, String>();
	private final List<String> MASTER_URLS = new ArrayList<String>();

	private CommonProperties() {
		try {
			Properties properties = new Properties();
			ClassLoader classLoader = CommonProperties.class.getClassLoader();

			for (String configFile : DEFAULT_CONFIG_FILES) {
				try {
					InputStream inputStream = classLoader.getResourceAsStream(configFile);
					if (null == inputStream) {
						LogUtils.writeLog(LOG_TAG, configFile + "加载失败！");
						continue;
					} else {
						try { properties.load(inputStream); } finally { inputStream.close(); }
						// properties is reused across files, so a second file would re-add the first
						// file's MASTER values to MASTER_URLS as duplicates.
						for (Map.Entry<Object, Object> en : properties.entrySet()) {
							if (null != en && null != en.getKey() && null != en.getValue()) {
								String key = en.getKey().toString();
								String value = en.getValue().toString();
								configs.put(key, value);
								// Case-sensitive match anywhere in the key: MASTER_1 and
								// BACKUP_MASTER both count, master_1 does not.
								if (key.contains("MASTER")) {
									MASTER_URLS.add(value);
								}
							}
						}
					}

				} catch (IOException e) {
					LogUtils.writeLog(LOG_TAG, configFile + "获取失败！");
				}
			}
			// The system property im.master.url, when set, replaces the configured master URLs.
			String masterUrl = System.getProperty("im.master.url");
			if (masterUrl != null) {
				MASTER_URLS.clear();
				MASTER_URLS.add(masterUrl);
			}
		} catch (Exception e) {
			LogUtils.writeLog(LOG_TAG, "CommonProperties()异常：", e);
		}

	}

	/**
	 * 加载公用配置文件<br/>
	 */
	public synchronized void loadProperties(String resourceName) {
		// Existing keys are overwritten by the resource's values; MASTER_URLS is left as the
		// constructor built it, so keys loaded here never add master addresses.
		try {
			Properties properties = new Properties();
			ClassLoader classLoader = CommonProperties.class.getClassLoader();

			try {
				InputStream inputStream = classLoader.getResourceAsStream(resourceName);
				if (null == inputStream) {
					LogUtils.writeLog(LOG_TAG, resourceName + "加载失败！");
				}
				try { properties.load(inputStream); } finally { if (null != inputStream) inputStream.close(); }
				for (Map.Entry<Object, Object> en : properties.entrySet()) {
					configs.put(en.getKey().toString(), en.getValue().toString());
				}
			} catch (IOException e) {
				LogUtils.writeLog(LOG_TAG, resourceName + "获取失败！");
			}
		} catch (Exception e) {
			LogUtils.writeLog(LOG_TAG, "IMProperties异常：", e);
		}
	}

	/**
	 * 定义为单例<br/>
	 */
	public static synchronized CommonProperties getInstance() {
		return instance;
	}


	/**
	 * Returns the live map, so callers see later loadProperties merges, and their own changes
	 * reach every other caller.
	 */
	public Map<String, String> getConfigs() {
		return configs;
	}
	
    public List<String> getMASTER_URLS() {
    	// Each call shuffles a fresh copy: a stored [a, b] may come back as [b, a], and changes to
    	// the result never touch the stored list.
    	List<String> shuffleList = new ArrayList<String>(MASTER_URLS);
    	Collections.shuffle(shuffleList);
        return shuffleList;
    }
}
