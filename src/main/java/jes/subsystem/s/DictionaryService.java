/*
 * Reads the key/value items of a dictionary type from jes_dictionary once and keeps the raw rows
 * per type in a shared map. Both public lookups go through rows, so the first call for a type runs
 * the query and later calls reuse the result. The bean also stores itself in a static field when
 * Spring constructs it, so code outside Spring can reach it through getInstance.
 */
package jes.subsystem.s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Dictionary items (jes_dictionary) by type, read once per type and kept.
 */
@Service
public class DictionaryService {

	/**
	 * Null until Spring has constructed the bean; getInstance returns whatever was assigned last.
	 */
	private static DictionaryService instance;

	private final JdbcTemplate jdbcTemplate;
	/**
	 * Query results per type, kept for the bean's life; nothing in this class removes an entry.
	 */
	private final Map<String, List<Map<String, Object>>> cache = new ConcurrentHashMap<String, List<Map<String, Object>>>();

	@Autowired
	public DictionaryService(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
		instance = this;
	}

	public static DictionaryService getInstance() {
		return instance;
	}

	/** Items of the type in order, each a new map with "key" and "value" (callers add to them). */
	public List<Map<String, String>> getDictListFromCache(String dictType) {
		// A new list of new maps on each call, so callers can add to them without touching the
		// cached rows.
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Map<String, Object> row : rows(dictType)) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("key", (String) row.get("DICT_KEY"));
			item.put("value", (String) row.get("DICT_VALUE"));
			items.add(item);
		}
		return items;
	}

	/** key → value of the type's items, in order. */
	public Map<String, String> getDictMapFromCache(String dictType) {
		// LinkedHashMap keeps the query order; with a duplicate key the first position stays but
		// the later value wins.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map<String, Object> row : rows(dictType)) {
			map.put((String) row.get("DICT_KEY"), (String) row.get("DICT_VALUE"));
		}
		return map;
	}

	private List<Map<String, Object>> rows(String dictType) {
		List<Map<String, Object>> rows = cache.get(dictType);
		// queryForList returns an empty list rather than null, so a type with no items is cached
		// too and queried only once.
		if (rows == null) {
			// DICT_KEY as the second sort key fixes the order among items that share a DICT_ORDER.
			rows = jdbcTemplate.queryForList("select DICT_KEY, DICT_VALUE from jes_dictionary where DICT_TYPE_ID = ? order by DICT_ORDER, DICT_KEY", dictType);
			cache.put(dictType, rows);
		}
		return rows;
	}
}
