package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.QueryFormula;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;

import org.apache.ibatis.session.RowBounds;

public interface ReportMapper {

	Report getReportById(String reportId);

	/** With its template. */
	Caliber getCaliberById(String caliberId);

	/** The calibers of a report, newest (latest startDate) first, with their templates. */
	List<Caliber> getCalibers(String reportId);

	/** In realRowNum order. */
	List<Row> getRows(String caliberId);

	/** In realColNum order. */
	List<Col> getCols(String caliberId);

	/** Every formula of the trace (明细追溯) operate. */
	List<Formula> getAllTraceSelect();

	/** Sets the content of the formula (caliberId, rowId, colId, calcType, groupId). */
	int updateFormula(Formula formula);

	/** Departments as maps with keys deptId and deptName. */
	List<Map<String, String>> selectDepartId();

	List<QueryFormula> listQueryFormula(RowBounds rowBounds, Map<String, String> conditionMap);

	int countQueryFormula(RowBounds rowBounds, Map<String, String> conditionMap);
}
