package jes.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named in-memory caches (e.g. SQL_ID_CACHE), each a map by key.
 */
public class CacheUtil {

	private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<String, Map<String, Object>>();

	public static Map<String, Object> getCache(String name) {
		return CACHES.computeIfAbsent(name, k -> new ConcurrentHashMap<String, Object>());
	}

	/** Drops one key from a cache. */
	public static void clearCache(String name, String key) {
		Map<String, Object> cache = CACHES.get(name);
		if (cache != null && key != null) {
			cache.remove(key);
		}
	}
}
