package jes.ioc.s.beehive;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

/** Runtime reports (design + definition) and their data. */
@Service
public class ReportService {

	/** The runtime report of a caliber, read from the database (no cache). */
	public Report getReportFromDB(String caliberId) {
		Caliber caliber = fromDB(Caliber.class, "select * from beehive_caliber where CALIBER_ID = ?", caliberId).get(0);
		jes.beehive.entity.design.Report report = fromDB(jes.beehive.entity.design.Report.class, "select * from beehive_report where REPORT_ID = ?", caliber.getReportId()).get(0);
		return new Report(report, new ReportDefine(caliber,
				fromDB(Row.class, "select * from beehive_row where CALIBER_ID = ? order by REAL_ROW_NUM", caliberId),
				fromDB(Col.class, "select * from beehive_column where CALIBER_ID = ? order by REAL_COL_NUM", caliberId),
				fromDB(jes.beehive.entity.design.Cell.class, "select * from beehive_cell where CALIBER_ID = ?", caliberId),
				fromDB(Formula.class, "select * from beehive_formula where CALIBER_ID = ? order by CALC_TYPE, GROUP_ID", caliberId),
				fromDB(DeptCell.class, "select * from beehive_dept_cell where CALIBER_ID = ? order by DEPT_ID", caliberId)));
	}

	private static <T> List<T> fromDB(Class<T> type, String sql, Object... args) {
		BeanPropertyRowMapper<T> mapper = new BeanPropertyRowMapper<T>(type);
		mapper.setPrimitivesDefaultedForNullValue(true);
		return JdbcSupportDAO.getJdbcTemplate().query(sql, mapper, args);
	}

	/** The runtime report in the caliber valid on dataDate. */
	public Report getReport(String reportId, String dataDate) {
		// null when no caliber of the report covers dataDate
		List<String> caliberIds = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select CALIBER_ID from beehive_caliber where REPORT_ID = ? and START_DATE <= ? and END_DATE >= ? order by START_DATE desc",
				String.class, reportId, dataDate, dataDate);
		return caliberIds.isEmpty() ? null : getReportFromDB(caliberIds.get(0));
	}

	/** The subsystem's reports valid on a date (keys ssId, dataDate). */
	public List<jes.beehive.entity.design.Report> getAllReports(Map<String, String> paramMap) {
		// valid = a caliber of the report covers dataDate
		String dataDate = paramMap.get("dataDate");
		return fromDB(jes.beehive.entity.design.Report.class, "select r.* from beehive_report r where r.SS_ID = ? and exists"
				+ " (select 1 from beehive_caliber c where c.REPORT_ID = r.REPORT_ID and c.START_DATE <= ? and c.END_DATE >= ?) order by r.REPORT_ID",
				paramMap.get("ssId"), dataDate, dataDate);
	}

	/** The stored values of the report's data table; none when the report has no table yet (not released). */
	public ReportData buildReportDataNoCache(Report report, String dataDate, String bankId, Map<String, String> conditionMap) {
		// conditionMap (a preview's request parameters): nothing in a row-stored table is chosen by them
		ReportData data = new ReportData(report, dataDate, bankId);
		List<Map<String, Object>> rows;
		try {
			rows = JdbcSupportDAO.getJdbcTemplate().queryForList("select * from " + report.getPhysicalTableName()
					+ " where DATA_DATE = ? and BANK_ID = ?", dataDate, bankId);
		} catch (BadSqlGrammarException e) {
			return data;
		}
		for (Map<String, Object> row : rows) {
			for (Col col : report.getReportDefine().getColValues()) {
				Cell cell = report.getReportDefine().getCell((String) row.get("ROW_ID"), col.getColId());
				if (cell != null && row.containsKey(col.getColId())) {
					CellValue cv = new CellValue(cell);
					cv.setValueFromDb(StringUtil.convertToStr(row.get(col.getColId())));
					data.put(cv);
				}
			}
		}
		return data;
	}

	public ReportData getReportData(String reportId, String dataDate, String bankId) {
		return buildReportDataNoCache(getReport(reportId, dataDate), dataDate, bankId, new HashMap<String, String>());
	}

	public void deleteReportData(String dataDate, String bankId, String tableName) {
		JdbcSupportDAO.getJdbcTemplate().update("delete from " + tableName + " where DATA_DATE = ? and BANK_ID = ?", dataDate, bankId);
	}

	/** The values by "rowId#colId", the keys of the published entry form. */
	public Map<String, String> reportDataToViewData(ReportData reportData) {
		Map<String, String> view = new LinkedHashMap<String, String>();
		for (CellValue cv : reportData.getValues().values()) {
			view.put(cv.getCell().getRowId() + "#" + cv.getCell().getColId(), StringUtil.nvl(cv.getValue(), ""));
		}
		return view;
	}

	public void clearReportCache() {
		// nothing to clear: getReport and getReportFromDB read the database each time
	}
}
