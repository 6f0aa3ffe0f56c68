/*
 * Reads row and column ids, with their names, from a generated template sheet and saves them for
 * one caliber. setInfoTo takes row ids down the top star's column and row names from the bottom
 * star's column. It takes column ids along the bottom star's row and column names from the top
 * star's row, building Row and Col objects directly. saveInfo then stores both lists in one
 * transaction, and the base class's row, column and cell hooks do nothing here.
 */
package jes.queen.model;

import java.util.ArrayList;
import java.util.List;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.CollectionUtils;

/**
 * 生成模板时，用来导入Excel对应的*列样式，用于生成的excel导入到 行列样式表中
 * @see ImportStyle 导入行列样式表
 */
public class ImportTemplateRange extends ImportHandler {

	private List<Row> importRows;
	private List<Col> importCols;
	private String caliberId;
	private ReportDesignService reportDesignService;


	/**
	 *
	 * @param caliberId 口径ID
	 * @param reportDesignService 报表设计服务
	 */
	public ImportTemplateRange(String caliberId, ReportDesignService reportDesignService) {
		// No lists go to the base class. This class keeps its own lists, created below.
		super(null,null);
		this.reportDesignService=reportDesignService;
		this.caliberId=caliberId;
		importRows=new ArrayList<>();
		importCols=new ArrayList<>();
	}
	@Override
	public EasyResult4FormSubmit setInfoTo(Sheet sheet) {
		// Row ids come from the top star's column, for rows strictly between the stars (to the
		// last row without a bottom star). The stored row number is 1-based (i+1).
		Position topStar = ReportDesignService.getTopStar(sheet);
		Position bottomStar = ReportDesignService.getBottomStar(sheet);
		if (topStar != null) {
			for (int i = topStar.getRow() + 1; i < (bottomStar != null ? bottomStar.getRow() : sheet.getLastRowNum() + 1); i++) {
				String rowId;
				Row newRow = null;
				org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);
				if (row != null) {
					rowId = Poi4ExcelUtil.getCellValue(row.getCell(topStar.getCol()));
					if (StringUtils.isNotEmpty(rowId)) {
						// The cell text is used as the row id as it stands, with no split on '#'.
						newRow = new Row(caliberId, rowId, i+1);
						// 当开始行被读到后，并且当前为对应的行号时，
						// 可以把Excel中的列记录的行名称放入到行样式中
						if (bottomStar != null) {
							String rowName = Poi4ExcelUtil.getCellValue(row.getCell(bottomStar.getCol()));
							if (StringUtils.isNotEmpty(rowName)) {
								newRow.setRowName(rowName);
							}
						}
						importRows.add(newRow);
					}
				}
			}
		}
		if (bottomStar != null) {
			String colId;
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
			org.apache.poi.ss.usermodel.Row nameOfRow = null;
			if (topStar != null) {
				nameOfRow = sheet.getRow(topStar.getRow());
			}
			// Reads the columns strictly between the two stars on the bottom star's row, storing
			// 1-based numbers. For example, index 3 gives 4.
			for (int i = bottomStar.getCol() + 1; i < topStar.getCol(); i++) {
				Col newCol = null;
				colId = Poi4ExcelUtil.getCellValue(row.getCell(i));
				if (StringUtils.isNotEmpty(colId)) {
					newCol = new Col(caliberId, colId,i+1);
					if (nameOfRow != null) {
						String colName = Poi4ExcelUtil
								.getCellValue(nameOfRow.getCell(i));
						if (StringUtils.isNotEmpty(colName)) {
							newCol.setColName(colName);
						}
						// A column is added only when the top star's row exists, since that row is
						// where names are read from.
						importCols.add(newCol);
					}
				}
			}
		}
		return saveInfo();
	}

	/**
	 * Rows, columns and cells are built directly in setInfoTo, so these hooks are left empty.
	 */
	@Override
	protected void setRowInfo(Row row, String info) {
	}

	@Override
	protected void setColInfo(Col col, String info) {
	}

	@Override
	protected void setCellInfo(Row row, Col col, String info) {
		
	}

	@Override
	protected EasyResult4FormSubmit saveInfo() {

		PlatformTransactionManager transactionManager = transactionManager();
		TransactionStatus transaction = transactionManager.getTransaction(null);
		try {
			// Empty lists are not passed on. Any failure in either save gives one message, and
			// takes back the rows saved before it.
			if(!CollectionUtils.isEmpty(importRows)) {
				reportDesignService.setRows(importRows, caliberId);
			}
			if(!CollectionUtils.isEmpty(importCols)) {
				reportDesignService.setCols(importCols, caliberId);
			}
		} catch (Exception e) {
			transactionManager.rollback(transaction);
			return new EasyResult4FormSubmit(false, "导入失败，请检查行列ID是否唯一");
		}
		// The result is success only when both saves finish without throwing, including when both
		// lists are empty.
		transactionManager.commit(transaction);
		return new EasyResult4FormSubmit();

	}
}
