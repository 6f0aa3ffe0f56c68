/*
 * Marks a template sheet for export by writing "**" into two marker cells: the top star heads the
 * row-formula column, and the bottom star starts the column-formula row. The markers are found
 * through ReportDesignService or, when absent, placed just past the sheet's used area. The
 * constructor sets the inherited hiddenFlag and clearCell switches. Rows and columns are labelled
 * with their plain ids, while cells get null.
 */
package jes.queen.model;

import java.util.List;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * 导出模板
 */
public class ExportTemplate extends ExportHandler {

	public ExportTemplate(List<Row> rows, List<Col> cols) {
		super(rows, cols);
		hiddenFlag = true;
		clearCell = false;
	}

	@Override
	protected String getRowInfo(Row row) {
		return row.getRowId();
	}

	@Override
	protected String getColInfo(Col col) {
		return col.getColId();
	}

	@Override
	protected String getCellInfo(String rowId, String colId) {
		return null;
	}

	@Override
	public void setInfoTo(Sheet sheet) {
		// With no marker found, the top star falls in row 0 just past its last cell, since POI's
		// getLastCellNum is one beyond the last index: a row 0 filled A to C puts it at column 3.
		Position topStar = ReportDesignService.getTopStar(sheet);
		if (topStar == null)
			topStar = new Position(0, sheet.getRow(0).getLastCellNum());

		// With no marker, the bottom star takes column 0 of the row below the last used one, so a
		// sheet ending at row index 9 gets it in row 10.
		Position bottomStar = ReportDesignService.getBottomStar(sheet);
		if (bottomStar == null)
			bottomStar = new Position(sheet.getLastRowNum() + 1, 0);

		if (topStar != null) {
			// The row-formula column may be hidden in the template, so it is shown before the
			// marker is written.
			sheet.setColumnHidden(topStar.getCol(), false);

			org.apache.poi.ss.usermodel.Row row = sheet.getRow(topStar.getRow());
			Cell cell = row.getCell(topStar.getCol());
			if (cell == null)
				cell = row.createCell(topStar.getCol());
			cell.setCellType(CellType.STRING);
			// POI cell styles are workbook objects that cells share, so the marker gets its own copy
			// and the alignment applies to it alone.
			CellStyle theCellStyle = sheet.getWorkbook().createCellStyle();
			theCellStyle.cloneStyleFrom(cell.getCellStyle());
			theCellStyle.setAlignment(HorizontalAlignment.LEFT);
			theCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
			cell.setCellStyle(theCellStyle);
			cell.setCellValue("**");
		}

		if (bottomStar != null) {
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
			// The default bottom row lies past the sheet's end, so it usually has to be created
			// here.
			if (row == null) {
				row = sheet.createRow(bottomStar.getRow());
			}
			// Unhides the row so the column-formula row is visible to whoever fills the template.
			row.setZeroHeight(false);
			Cell cell = row.getCell(bottomStar.getCol());
			if (cell == null)
				cell = row.createCell(bottomStar.getCol());
			cell.setCellType(CellType.STRING);
			CellStyle theCellStyle = sheet.getWorkbook().createCellStyle();
			theCellStyle.cloneStyleFrom(cell.getCellStyle());
			theCellStyle.setAlignment(HorizontalAlignment.LEFT);
			theCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
			cell.setCellStyle(theCellStyle);
			// ImportFormula.getValue strips this leading "**" when it reads column formulas back
			// from the bottom-star row.
			cell.setCellValue("**");
		}
	}
}
