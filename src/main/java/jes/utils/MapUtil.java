/*
 * Builds string maps from alternating key and value arguments.
 */
package jes.utils;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

	/** A map of key, value, key, value, … */
	public static Map<String, String> mapAnyString(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		// An unpaired last key is dropped, and a repeated key keeps its last value.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
