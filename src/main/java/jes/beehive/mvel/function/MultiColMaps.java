package jes.beehive.mvel.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A result over several columns: one map bank -> value per value column, in column order. */
public class MultiColMaps implements Iterable<Map<String, Object>> {

	private final List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

	public void add(Map<String, Object> map) {
		maps.add(map);
	}

	@Override
	public Iterator<Map<String, Object>> iterator() {
		return maps.iterator();
	}
}
