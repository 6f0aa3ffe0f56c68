package jes.ioc.dao.beehive;

import java.util.List;

import jes.ioc.entity.beehive.BeehiveSqlIdCol;

public interface BeehiveSqlIdColMapper {

	/** The columns of an SQL ID in SQL_COL_SERIES order. */
	List<BeehiveSqlIdCol> selectBySqlId(String sqlId);

	int updateByPrimaryKey(BeehiveSqlIdCol record);
}
