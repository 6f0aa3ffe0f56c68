package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.BeehiveBvFilter;

import org.apache.ibatis.annotations.Param;

public interface BeehiveBvFilterMapper {

	int deleteByPrimaryKey(String bvFilterId);

	int insert(BeehiveBvFilter record);

	int updateByPrimaryKeySelective(BeehiveBvFilter record);

	List<BeehiveBvFilter> getBVFilterByInfoId(String bvInfoId);

	/** The filters of the base values of one report cell for a legal person. */
	List<BeehiveBvFilter> getBVFilterByIndex(@Param("reportId") String reportId, @Param("rowId") String rowId,
			@Param("colId") String colId, @Param("legalPerson") String legalPerson);

	/** Conditions as getBaseInfoByReportId: reportId, legalPerson, startDate, endDate. */
	List<BeehiveBvFilter> getBeehiveBvFilters(Map<String, String> conditionMap);
}
