/*
 * Keeps string pairs in a process-wide Hutool timed cache whose entries expire after the
 * configured timecache minutes, pruned every second.
 */
package cn.com.talrolor.util;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;

public class TimedCacheDeduplication {
	
	private static Integer timecache = SystemMessage.getInteger("timecache", 30);
	
	/**
	 * With the default 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static final TimedCache<String, String> cache = CacheUtil.newTimedCache(timecache * 60 * 1000);
	
	static {
		cache.schedulePrune(1000);
	}
	
	
	public static String get(String key) {
		 if(cache.containsKey(key)) {
			return cache.get(key);
		 }
		 return null;
	}
	
	
	public static void put(String key, String value) {
		cache.put(key, value);
	}
	
	public static int getSize() {
		return cache.size();
	}

}
