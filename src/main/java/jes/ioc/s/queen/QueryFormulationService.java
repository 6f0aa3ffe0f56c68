/*
 * Spring service for query formulas. It pages and counts them through ReportMapper, and it looks
 * up formula types and updates formulas through the shared JdbcTemplate. It exports them to Excel
 * through ExcelExportService. Import runs in a fixed order: open the workbook, turn each data row
 * into a map keyed by its sheet's header labels, batch-update beehive_formula from those maps,
 * then close the workbook whatever happens.
 */
package jes.ioc.s.queen;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.QueryFormula;
import jes.ioc.dao.beehive.ReportMapper;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;
import jes.utils.Poi4ExcelUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QueryFormulationService {
	@Autowired
	private ExcelExportService excelExportService;
	@Autowired
	private ReportMapper reportMapper;
	
	/**
	 * MyBatis applies RowBounds as an offset and limit: start rows are skipped and at most limit
	 * rows are returned.
	 */
	public List<QueryFormula> listQueryFormula(int start,int limit,Map<String, String> conditionMap){
		return reportMapper.listQueryFormula(new RowBounds(start, limit), conditionMap);
	}
	
	/**
	 * start and limit are ignored; RowBounds.DEFAULT puts no bounds on the query, so the count
	 * covers every matching row, not one page.
	 */
	public int countQueryFormula(int start,int limit,Map<String, String> conditionMap){
		return reportMapper.countQueryFormula(RowBounds.DEFAULT, conditionMap);
	}
	
	public List<Map<String,Object>> getFormulaType(){
		// Each map holds one INFO_KEY and INFO_VALUE pair from the rows whose type is
		// MVEL_OPERATE_TYPE.
		return JdbcSupportDAO.getJdbcTemplate().queryForList("select INFO_KEY,INFO_VALUE from jes_dev_info where INFO_TYPE='MVEL_OPERATE_TYPE'");
	}
	
	/**
	 * The batch update runs in one Spring transaction, so a runtime exception thrown during
	 * parsing or updating rolls back every statement in it.
	 */
	@Transactional
	public EasyResult4FormSubmit importExcel(InputStream inputStream) {
		Workbook wb =  Poi4ExcelUtil.getWorkbook(inputStream);
		try {
			List<Map<String,String>> formulas = getListFormulaByExcel(wb);
			batchUpdateFormula(formulas);
		} finally {
			// Closing in finally frees the workbook even when parsing or the update throws; the
			// success result is reached only when neither throws.
			IOUtils.closeQuietly(wb);
		}
		return new EasyResult4FormSubmit(true, "导入成功");
	}
	
	public void exportExcel(HttpServletResponse response, String ssId) {
		// The file name is "formula-" followed by today's date in yyyy-MM-dd form.
		String fileName = "formula-"+DateUtil.getNow("yyyy-MM-dd");
		// Joins report to caliber to formula, so every formula under every report with the given
		// SS_ID is exported; ssId binds the single placeholder.
		String sql = "select  bf.* from beehive_report br join beehive_caliber bc on br.REPORT_ID=bc.REPORT_ID join beehive_formula bf on bc.CALIBER_ID = bf.CALIBER_ID where br.SS_ID=?";
		excelExportService.export(sql, response, fileName, ssId);
	}
	
	/**
	 * Each non-null, non-empty argument is pasted into the SQL as is, so it must already be a
	 * comma-separated SQL value list. Example: caliberIds "1,2", all others empty, gives " and
	 * CALIBER_ID IN (1,2)"; all empty gives "".
	 */
	public String getParamSql(String caliberIds ,String colIds ,String rowIds ,String calcTypes ,String groupIds){
		StringBuffer condition = new StringBuffer();
		if(null!=caliberIds&&!caliberIds.equals("")){
			condition.append(" and CALIBER_ID IN (" +caliberIds+")");
		}
		if(null!=colIds&&!colIds.equals("")){
			condition.append(" and COL_ID IN (" +colIds+")");
		}
		if(null!=rowIds&&!rowIds.equals("")){
			condition.append(" and ROW_ID IN (" +rowIds+")");
		}
		if(null!=calcTypes&&!calcTypes.equals("")){
			condition.append(" and CALC_TYPE IN (" +calcTypes+")");
		}
		if(null!=groupIds&&!groupIds.equals("")){
			condition.append(" and GROUP_ID IN (" +groupIds+")");
		}
		return condition.toString();
	}

	public List<Map<String, String>> getListFormulaByExcel(Workbook wb) {
		List<Map<String, String>> formulas = new ArrayList<Map<String, String>>();
		// All sheets are read, and each one's row 0 must hold the column names.
		for(int i=0;i<wb.getNumberOfSheets();i++){
			Sheet sheet = wb.getSheetAt(i);
			int lastRowNum = sheet.getLastRowNum();
			// first row holds the column names
			Row header = sheet.getRow(0);
			// getLastRowNum is the zero-based index of the last row, hence <=; starting at 1 skips
			// the header.
			for(int rowNum=1 ; rowNum<=lastRowNum ;rowNum++){
				Row row = sheet.getRow(rowNum);
				// a blank row has no Row
				if (row != null) {
					formulas.add(getFormulaByExcel(row,header));
				}
			}
		}
		return formulas;
	}
	
	public Map<String,String> getFormulaByExcel(Row row, Row header){
		Map<String,String> map = new HashMap<>();
		// Keys come from header cells 0 through n-1, where n is the header's physical cell count.
		// A repeated label keeps the later column's value.
		for(int i= 0;i<header.getPhysicalNumberOfCells();i++){
			Cell c  = row.getCell(i);
			map.put(header.getCell(i).getStringCellValue(), getCellValue(c));
		}
		return map;
	}
	
	public void batchUpdateFormula(final List<Map<String,String>> formulas){
		// A row is matched only on all five of CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE and GROUP_ID.
		// Rows flagged other than 'N', NULL or empty are left unchanged. An unmatched spreadsheet
		// row updates nothing and inserts nothing.
		JdbcSupportDAO.getJdbcTemplate().batchUpdate("UPDATE beehive_formula SET CALIBER_ID=?,ROW_ID=?,COL_ID=?,CALC_TYPE=?,GROUP_ID=?,NEED_MEMO=?,SYSTEM_FLAG=?,ENABLED=?,CONTENT=?,CONTENT_DESC=? "
				+ "WHERE CALIBER_ID=? AND ROW_ID=? AND COL_ID=? AND CALC_TYPE=? AND GROUP_ID=? AND (SYSTEM_FLAG='N' OR SYSTEM_FLAG IS NULL OR SYSTEM_FLAG = '')",
				new BatchPreparedStatementSetter(){
					@Override
					public void setValues(PreparedStatement ps, int i) throws SQLException {
						// Placeholders 1 to 10 fill the SET list and 11 to 15 repeat the key
						// values for WHERE. A key missing from the map binds NULL, which an =
						// comparison never matches.
						ps.setString(1, formulas.get(i).get("CALIBER_ID"));
						ps.setString(2, formulas.get(i).get("ROW_ID"));
						ps.setString(3, formulas.get(i).get("COL_ID"));
						ps.setString(4, formulas.get(i).get("CALC_TYPE"));
						ps.setString(5, formulas.get(i).get("GROUP_ID"));
						ps.setString(6, formulas.get(i).get("NEED_MEMO"));
						ps.setString(7, formulas.get(i).get("SYSTEM_FLAG"));
						ps.setString(8, formulas.get(i).get("ENABLED"));
						ps.setString(9, formulas.get(i).get("CONTENT"));
						ps.setString(10, formulas.get(i).get("CONTENT_DESC"));
						ps.setString(11, formulas.get(i).get("CALIBER_ID"));
						ps.setString(12, formulas.get(i).get("ROW_ID"));
						ps.setString(13, formulas.get(i).get("COL_ID"));
						ps.setString(14, formulas.get(i).get("CALC_TYPE"));
						ps.setString(15, formulas.get(i).get("GROUP_ID"));
					}
					@Override
					public int getBatchSize() {
						// The batch holds one statement per parsed spreadsheet row.
						return formulas.size();
					}
				});
	}
	private String getCellValue(Cell c){
		// A missing cell becomes "" rather than null, so every header key gets a string value.
		if(null==c) return "";
		return Poi4ExcelUtil.getCellValue(c);
	}
}
