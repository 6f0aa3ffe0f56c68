package jes.tools;

import java.util.HashMap;

/**
 * A HashMap whose putValue returns the map, so entries can be chained. Callers use it raw, so one
 * instance serves as a Map&lt;String, String&gt; or a Map&lt;String, Object&gt;.
 */
public class EasyMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public EasyMap<K, V> putValue(K key, V value) {
		put(key, value);
		return this;
	}
}
