/*
 * Reads the style sheet of an Excel workbook into row, column and cell definitions for one
 * caliber, then saves them. setInfoTo finds the two star markers and reads row definitions down
 * the top star's column and column definitions along the bottom star's row, stopping on a
 * duplicate id. It then reads a cell definition wherever an imported row crosses an imported
 * column. Each definition text goes through setRowInfo, setColInfo or setCellInfo, which add to
 * the shared lists and collect parse errors. saveInfo adds any missing columns to the report's
 * physical tables, saves rows, columns and cells in one transaction, and reports the collected
 * errors after the commit.
 */
package jes.queen.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.ioc.s.queen.ReportDesignService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.Poi4ExcelUtil;
import jes.utils.SafeUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.CollectionUtils;

/**
 * 导入格式
 * 导入行，列，单元格的结构信息
 */
public class ImportStyle extends ImportHandler{

	/**
	 * These are the same list objects the constructor receives. They are emptied there and filled
	 * by the import, so the caller finds the imported objects in its own lists.
	 */
	private List<Cell> importCells;
	private List<Row> importRows;
	private List<Col> importCols;
	/**
	 * Holds the messages of parse exceptions caught in setRowInfo, setColInfo and setCellInfo. If
	 * it is not empty, saveInfo returns a failure even though it has already committed.
	 */
	private List<String> errors;
	/**
	 * Every new Row and Col is created under this caliber. saveInfo also uses it to find the
	 * report id and to save to.
	 */
	private String caliberId = null;
	private ReportDesignService reportDesignService;

	public ImportStyle(List<Row> rows, List<Col> cols, List<Cell> cells,ReportDesignService reportDesignService) {
		super(rows, cols);
		this.reportDesignService=reportDesignService;
		importCells = cells;
		importRows = rows;
		importCols = cols;
		// The caliber must be read before the lists are cleared below. With no rows it stays null.
		if (rows.size() > 0) {
			caliberId = importRows.get(0).getCaliberId();
		}
		// Clearing the caller's lists means the lists hold only what this import parses.
		importCells.clear();
		importRows.clear();
		importCols.clear();
		errors = new ArrayList<String>();
	}
	
	/**
	 * Use this form when the caliber is known ahead, because the lists may be empty and could not
	 * supply it.
	 */
	public ImportStyle(List<Row> rows, List<Col> cols, List<Cell> cells,ReportDesignService reportDesignService,String caliberId) {
		super(rows, cols);
		this.reportDesignService=reportDesignService;
		importRows = rows;
		importCols = cols;
		importCells = cells;
		importRows.clear();
		importCols.clear();
		importCells.clear();
		errors = new ArrayList<String>();
		this.caliberId=caliberId;
	}

	@Override
	protected void setRowInfo(Row row, String info) {
		try {
			if (StringUtils.isNotEmpty(info)) {
				// The new Row carries only the caliber, id and 1-based sheet row number, and
				// setPropertyByInfo parses the rest from info. If parsing throws, the row is left
				// out, so setInfoTo reads no cells for it.
				Row newRow = new Row(row.getCaliberId(), row.getRowId(), row.getRealRowNum());
				newRow.setPropertyByInfo(info);
				importRows.add(newRow);
			}
			
		} catch (Exception	e) {
			errors.add(e.getMessage());
		}
		
	}

	// 导入列信息方法
	@Override
	protected void setColInfo(Col col, String info) {
		try {
			if (StringUtils.isNotEmpty(info)) {
				// Works like setRowInfo: if parsing throws, the column is left out of importCols,
				// so no cells are read under it.
				Col newCol = new Col(col.getCaliberId(), col.getColId(), col.getRealColNum());
				newCol.setPropertyByInfo(info);
				importCols.add(newCol);
			}
		} catch (Exception	e) {
			errors.add(e.getMessage());
		}
	
   }

	/**
	 * 导入单元格信息
	 * @param row
	 * @param col
	 * @param info
	 */
	@Override
	protected void setCellInfo(Row row, Col col, String info) {
		try {
			// Info equal to the default cell info is skipped, the same as empty info.
			if (StringUtils.isNotEmpty(info) && !StringUtils.equals(ReportDefine.DEFAULT_CELL_INFO, info)) {
				Cell cell = new Cell(row.getCaliberId(), row.getRowId(), col.getColId());
				cell.setPropertyByInfo(info);
				importCells.add(cell);
			}
		} catch (Exception	e) {
			errors.add(e.getMessage());
		}
		
	}

	/**
	 * 导入窗体信息
	 * 导入的过程：
	 * 1. 根据星位置的信息读取 行，列的主键，主键重复时返回错误，不导入。
	 * 2. 读取行，列，单元格对象的内容
	 */
	@Override
	public EasyResult4FormSubmit setInfoTo(Sheet sheet) {
		// The stars bound the style block. Without either star nothing is read or saved.
		Position topStar = ReportDesignService.getTopStar(sheet);
		Position bottomStar = ReportDesignService.getBottomStar(sheet);
		Set<String> seenIds = new LinkedHashSet<String>();
		boolean isNewId = true;
		
		// 标识位
		if (topStar == null) {
			return new EasyResult4FormSubmit(false, "请检查报表:style页，在空白处是否有单元格没有清除,请清除空白单元格!");
		}
		if (bottomStar == null) {
			return new EasyResult4FormSubmit(false, "请检查报表:style页，在空白处是否有单元格没有清除,请清除空白单元格!");
		}

		// 导入行
		for (int i = topStar.getRow() + 1; i < bottomStar.getRow(); i++) {
			String info = null;
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);
			if (row != null) {
				org.apache.poi.ss.usermodel.Cell excelCell = row.getCell(topStar.getCol());
				if (excelCell == null) {
					info = "";
				} else {
					info = Poi4ExcelUtil.getCellValue(excelCell).trim();
				}
				if (null != info && !"".equals(info)) {
					// The row id is the text before the first '#'.
					isNewId=seenIds.add(info.split("#")[0]);
					if(!isNewId){
						// The message shows POI's 0-based column and row indexes.
						return new EasyResult4FormSubmit(false,"第"+topStar.getCol()+"列第"+row.getRowNum()+"行出现重复主键插入，请修改主键！");
					}
					// The stored row number is 1-based. For example, sheet index 4 gives 5.
					Row newRow = new Row(caliberId, "", row.getRowNum()+1);
					setRowInfo(newRow, info);
				}
			}
		}

		// 导入列
		seenIds.clear();
		// Starts at the bottom star's own column and stops before the top star's column, reading
		// the bottom star's row.
		for (int i = bottomStar.getCol(); i < topStar.getCol(); i++) {
			String info = null;
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
			if (row != null) {
				org.apache.poi.ss.usermodel.Cell excelCell = row.getCell(i);
				if (excelCell == null) {
					info = "";
				} else {
					info = Poi4ExcelUtil.getCellValue(excelCell).trim();
				}
				// A cell holding only "**" marks no column and is skipped.
				if (StringUtil.isNotBlank(info) && !"**".equals(info)) {
					info = info.replace("&nbsp;", "");
					if (info.startsWith("**")) {
						info = info.substring(2);
					}
					// The column id is the text before the first '#', taken after "&nbsp;" and a
					// leading "**" are removed. For example, "**C1#..." gives "C1".
					String colId = info.split("#")[0];
					isNewId = seenIds.add(colId);
					if(!isNewId){
						return new EasyResult4FormSubmit(false,"第"+bottomStar.getRow()+"行第"+row.getCell(i).getColumnIndex()+"列出现重复主键插入，"+colId+" 请修改列ID！");
					}
					// Stored 1-based, so column index 2 gives 3.
					Col newCol = new Col(caliberId, "", row.getCell(i).getColumnIndex()+1);

					setColInfo(newCol, info);
				}
			}
		}

		// 导入单元格信息
		for (Row theRow : importRows) {
			for (Col theCol : importCols) {
				String info = null;
				// Converts the 1-based stored numbers back to POI's 0-based indexes.
				org.apache.poi.ss.usermodel.Row row = sheet.getRow(theRow.getRealRowNum() - 1);
				if (row != null) {
					org.apache.poi.ss.usermodel.Cell excelCell = row.getCell(theCol.getRealColNum() - 1);
					if (excelCell == null) {
						info = "";
					} else if (CellType.STRING == excelCell.getCellType()) {
						info = excelCell.getStringCellValue().trim();
					} else {
						info = "";
					}
				}
				setCellInfo(theRow, theCol, info);
			}
		}
		return saveInfo();
	}

	/**
	 * 列ID为普通标识符（字母、数字、_、$），列宽为数字时才可拼入DDL
	 */
	private static boolean isPlainColumnDef(String colId, String width) {
		// The check accepts colId "AMT_1" with width "20". It rejects "A-B", an empty value, or
		// width "-1", so only such values are put into the ALTER statements.
		if (StringUtil.isEmpty(colId) || StringUtil.isEmpty(width)) {
			return false;
		}
		for (char c : colId.toCharArray()) {
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
				return false;
			}
		}
		for (char c : width.toCharArray()) {
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	@Override
	protected EasyResult4FormSubmit saveInfo() {

		String reportId = reportDesignService.findReportIdByCaliberId(caliberId);
		// The main table name is the prefix plus the report id, in lower case. The second table
		// adds the suffix to that name.
		String phyTableId = (ReportGlobalConfig.REPORT_PHYSICAL_TABLE_PRE + reportId).toLowerCase();
		String phyTableIdInit = phyTableId + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF;

		// 只查询物理表的结构，一次取得所有列，用于判断待新增的列是否已存在
		String sql = "select * from  " + phyTableId + " where 1!=1";
		JdbcTemplate jdbcTemplate = JdbcSupportDAO.getJdbcTemplate();
		SqlRowSet rs;
		try {
			// Any exception from the query leaves rs null, so no column is added.
			rs = (SqlRowSet) SafeUtil.executeQuietly("jdbcTemplate.queryForRowSet(sql);",
					new Object[]{"jdbcTemplate", jdbcTemplate, "sql", sql});
		} catch (Exception e) {
			rs = null;
		}
		if(rs != null){	// 查询失败（如物理表不存在）时不补充列
			for (Col theCol : importCols) {
				String colId = theCol.getColId();
				if (StringUtil.isNotEmpty(colId)) {
					// The id is upper-cased before the lookup, so a column that exists as "C1"
					// matches an id read as "c1".
					colId = colId.toUpperCase();
				}

				boolean colExist = false;
				try {
					// findColumn throws when the row set has no such column. The empty catch below
					// leaves colExist false.
					rs.findColumn(colId);
					colExist = true;
				} catch (Exception e) {
				}

				// Each new column is added to both the main table and the second table, as VARCHAR
				// of the column width.
				if (!colExist && isPlainColumnDef(colId, String.valueOf(theCol.getColWidth()))) {
					String dbType = JdbcSupportDAO.getDbType().toString();
					// The ALTER syntax depends on the database type. For id "C1" and width 20, db2
					// gets "add  COLUMN C1 VARCHAR(20)", sqlserver gets "add C1 VARCHAR(20)", and
					// any other type gets "add (C1 VARCHAR(20))".
					if ("db2".equals(dbType)) {
						StringBuffer tsql = new StringBuffer("alter table ").append(phyTableId)
								.append(" add  COLUMN ");
						tsql.append(colId).append(" VARCHAR(").append(theCol.getColWidth()).append(")");
						SafeUtil.executeQuietly("jdbcTemplate.execute(tsql.toString());",
								new Object[]{"jdbcTemplate", jdbcTemplate, "tsql", tsql});
						StringBuffer alterInitValTabSql = new StringBuffer("alter table ").append(phyTableIdInit)
								.append(" add  COLUMN ");
						alterInitValTabSql.append(colId).append(" VARCHAR(").append(theCol.getColWidth()).append(")");

						SafeUtil.executeQuietly("jdbcTemplate.execute(alterInitValTabSql.toString());",
								new Object[]{"jdbcTemplate", jdbcTemplate, "alterInitValTabSql", alterInitValTabSql});
					} else if ("sqlserver".equals(dbType)) {
						StringBuffer tsql = new StringBuffer("alter table ").append(phyTableId).append(" add ");
						tsql.append(colId).append(" VARCHAR(").append(theCol.getColWidth()).append(")");
						SafeUtil.executeQuietly("jdbcTemplate.execute(tsql.toString());",
								new Object[]{"jdbcTemplate", jdbcTemplate, "tsql", tsql});

						StringBuffer alterInitValTabSql = new StringBuffer("alter table ").append(phyTableIdInit).append(" add ");
						alterInitValTabSql.append(colId).append(" VARCHAR(").append(theCol.getColWidth()).append(")");
						SafeUtil.executeQuietly("jdbcTemplate.execute(alterInitValTabSql.toString());",
								new Object[]{"jdbcTemplate", jdbcTemplate, "alterInitValTabSql", alterInitValTabSql});
					} else {
						StringBuffer tsql = new StringBuffer("alter table ").append(phyTableId).append(" add (");
						tsql.append(colId).append(" VARCHAR(").append(theCol.getColWidth()).append("))");

						SafeUtil.executeQuietly("jdbcTemplate.execute(tsql.toString());",
								new Object[]{"jdbcTemplate", jdbcTemplate, "tsql", tsql});

						StringBuffer alterInitValTabSql = new StringBuffer("alter table ").append(phyTableIdInit).append(" add (");
						alterInitValTabSql.append(colId).append(" VARCHAR(").append(theCol.getColWidth()).append("))");
						SafeUtil.executeQuietly("jdbcTemplate.execute(alterInitValTabSql.toString());",
								new Object[]{"jdbcTemplate", jdbcTemplate, "alterInitValTabSql", alterInitValTabSql});
					}
				}
			}
		}

		// Rows are saved before columns, then cells, in one transaction. A row failure returns
		// without saving columns or cells; a later failure takes back what was saved before it.
		PlatformTransactionManager transactionManager = transactionManager();
		// Spring treats a null definition as the default one.
		TransactionStatus transaction = transactionManager.getTransaction(null);
		try {
			reportDesignService.setRows(importRows, caliberId);
		} catch (Exception e) {
			transactionManager.rollback(transaction);
			return new EasyResult4FormSubmit(false, "行插入失败，请检查样式sheet页行定义是否存在错误！");
		}
		try {
			reportDesignService.setCols(importCols, caliberId);
		} catch (Exception e) {
			transactionManager.rollback(transaction);
			return new EasyResult4FormSubmit(false, "列插入失败，请检查样式sheet页列定义是否存在错误！");
		}
		// An exception from saving cells takes back the rows and columns and reaches the caller.
		try {
			reportDesignService.saveCells(importCells, caliberId);
		} catch (RuntimeException e) {
			transactionManager.rollback(transaction);
			throw e;
		}
		transactionManager.commit(transaction);
		// The commit has already happened, so parse errors do not undo the save. For example, 3
		// rows, 2 columns, 5 cells and 1 error give a failure message with these counts and the
		// error text on its own line.
		if (CollectionUtils.isEmpty(errors)) {
			return new EasyResult4FormSubmit();
		} else {
			StringBuffer errorView = new StringBuffer("导入样式：" + "行定义" + importRows.size() + "条，")
					.append("列定义" + importCols.size() + "条，").append("单元格定义" + importCells.size() + "条。")
					.append("忽略错误信息" + errors.size() + "条");
			for (String err : errors) {
				errorView.append("\n").append(err);
			}
			return new EasyResult4FormSubmit(false, errorView.toString());
		}
	}
}
