package jes.subsystem.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;

public interface DictionaryMapper {

	/** Dictionary entries as maps with keys DICT_KEY and DICT_VALUE (the report parameter choices). */
	List<HashMap<String, String>> getKeyValue();

	/** Dictionary types, filtered by the map (keys f.COLUMN[:op], JdbcUtil.makeSqlCondition). */
	List<Map<String, Object>> dictionaryType(RowBounds rowBounds, Map<String, String> conditionMap);
}
