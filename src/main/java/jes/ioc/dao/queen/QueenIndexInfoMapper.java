package jes.ioc.dao.queen;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.SelectProvider;

/**
 * Rows of jes_index_info (INDEX_CODE, INDEX_NAME, PARENT_CODE, KM_FLAG, SUBJECT_TYPE, FREQ, and
 * V0..V2 for the grid), filtered by the map (keys f.COLUMN[:op], JdbcUtil.makeSqlCondition).
 */
public interface QueenIndexInfoMapper {

	@SelectProvider(type = QueenIndexInfoSqlProvider.class, method = "getIndexInfoTreeByKmFlag")
	List<Map<String, String>> getIndexInfoTreeByKmFlag(Map<String, String> map);

	@SelectProvider(type = QueenIndexInfoSqlProvider.class, method = "getIndexInfoTreeByInd")
	List<Map<String, String>> getIndexInfoTreeByInd(Map<String, String> map);

	@SelectProvider(type = QueenIndexInfoSqlProvider.class, method = "getIndexInfoFormGrid")
	List<Map<String, String>> getIndexInfoFormGrid(Map<String, String> map);
}
