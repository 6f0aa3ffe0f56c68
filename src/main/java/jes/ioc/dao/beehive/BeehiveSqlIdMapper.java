package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.ioc.entity.beehive.BeehiveSqlId;

import org.apache.ibatis.session.RowBounds;

public interface BeehiveSqlIdMapper {

	int deleteByPrimaryKey(String sqlId);

	/** Every column, the body included. */
	int insert(BeehiveSqlId record);

	BeehiveSqlId selectByPrimaryKey(String sqlId);

	/** The non-null properties only. */
	int updateByPrimaryKeySelective(BeehiveSqlId record);

	/** Every column, the body included. */
	int updateByPrimaryKeyWithBLOBs(BeehiveSqlId record);

	/** The request's parameters as conditions (keys f.COLUMN[:op], JdbcUtil.makeSqlCondition). */
	List<BeehiveSqlId> getSqlValueList(Map<String, String> conditionMap, RowBounds rowBounds);

	int getSqlValueCount(Map<String, String> conditionMap);
}
