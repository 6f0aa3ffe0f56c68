package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.BeehiveBvInfo;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface BeehiveBvInfoMapper {

	int deleteByPrimaryKey(String bvInfoId);

	int insert(BeehiveBvInfo record);

	BeehiveBvInfo selectByPrimaryKey(String bvInfoId);

	int updateByPrimaryKeySelective(BeehiveBvInfo record);

	/** Deletes the filters of a base value. */
	int deleteFilterByBaseInfo(String bvInfoId);

	/** The base values of one report cell for a legal person. */
	List<BeehiveBvInfo> getBVInfoByIndex(@Param("reportId") String reportId, @Param("rowId") String rowId,
			@Param("colId") String colId, @Param("legalPerson") String legalPerson);

	/** How many base values the cell (reportId, indexRowId, indexColId, legalPersonCode) of info still has. */
	int getBVInfoCountByIndex(BeehiveBvInfo info);

	/** Sets endDate on the base values of the cell of info (reportId, indexRowId, indexColId, legalPersonCode). */
	int updateEndDateByIndex(BeehiveBvInfo info);

	int deleteBVFilterByIndex(BeehiveBvInfo info);

	int deleteBVInfoByIndex(BeehiveBvInfo info);

	int deleteBaseFilterByReportId(@Param("reportId") String reportId, @Param("legalPerson") String legalPerson);

	int deleteBaseInfoByReportId(@Param("reportId") String reportId, @Param("legalPerson") String legalPerson);

	/** Conditions: reportId, legalPerson, startDate, endDate (the request's other parameters too). */
	List<BeehiveBvInfo> getBaseInfoByReportId(Map<String, String> conditionMap);

	List<Map<String, Object>> getInvolveIndexList(RowBounds rowBounds, Map<String, String> conditionMap);

	int getInvolveIndexListCount(Map<String, String> conditionMap);
}
