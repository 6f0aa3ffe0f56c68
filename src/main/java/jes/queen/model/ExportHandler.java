/*
 * Base for the sheet exporters. Subclasses supply the text for each row head, column head and grid
 * cell, and setInfoTo writes it at positions found in the sheet. The default setInfoTo writes only
 * the grid cells and the two "**" star markers; it never calls getRowInfo or getColInfo, so
 * subclasses that need head text override it.
 */
package jes.queen.model;

import java.util.List;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;

public abstract class ExportHandler {
    /**
     * Private, so subclasses keep their own references to the same lists.
     */
    private List<Row> rows;
    private List<Col> cols;
    /**
     * Not read by the setInfoTo here. Subclass overrides that check it hide the star column and
     * the star row after writing.
     */
    protected boolean hiddenFlag = false;
	/**
	 * When true, the default setInfoTo blanks each grid cell before writing, so cells without info
	 * end up empty instead of keeping their template values.
	 */
	protected boolean clearCell = true;

    /**
     * 获得行首描述文字
     * @param row
     * @return
     */
    protected abstract String getRowInfo(Row row);

    /**
     * 获得列首描述文字
     * @param col
     * @return
     */
    protected abstract String getColInfo(Col col);

    /**
     * 获得单元格描述文字
     * @param rowId
     * @param colId
     * @return
     */
    protected abstract String getCellInfo(String rowId, String colId);

    public ExportHandler(List<Row> rows, List<Col> cols) {
        this.rows = rows;
        this.cols = cols;
    }

    /**
     * 把行首，列首，单元格描述文字输出到目标单元格
     * @param sheet
     */
    public void setInfoTo(Sheet sheet) {
        //get the row head star and col head star,
        //defaulting to just past the used area when missing
        Position topStar = ReportDesignService.getTopStar(sheet);
        // Needs row 0 to exist in the sheet. getLastCellNum is one past the last cell, so the
        // default column lies just right of row 0's cells.
        if (topStar == null) {
            topStar = new Position(0, sheet.getRow(0).getLastCellNum());
        }
        Position bottomStar = ReportDesignService.getBottomStar(sheet);
        if (bottomStar == null) {
            bottomStar = new Position(sheet.getLastRowNum() + 1, 0);
        }

        // set cell value
        for (Row theRow : rows) {
            for (Col theCol : cols) {
                // Design numbers are 1-based and POI indexes are 0-based. Missing rows and cells
                // are created before writing.
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(theRow.getRealRowNum() - 1);
                if (row == null) {
                    row = sheet.createRow(theRow.getRealRowNum() - 1);
                }
                Cell theCell = row.getCell(theCol.getRealColNum() - 1);
                if (theCell == null) {
                    theCell = row.createCell(theCol.getRealColNum() - 1);
                }
                //clear
                if (clearCell){
	                theCell.setCellType(CellType.STRING);
	                theCell.setCellValue("");
                }

                String info = getCellInfo(theRow.getRowId(), theCol.getColId());
                // Empty info leaves the cell as it stood after the optional clearing step.
                if (StringUtils.isNotEmpty(info)) {
                    theCell.setCellType(CellType.STRING);
                    theCell.setCellValue(info);
                }
            }
        }

        // Both stars are non-null after the defaults. The star column is unhidden before its
        // marker is written, so "**" shows even if the template hid that column.
        if (topStar != null) {
            //set row head top star
            sheet.setColumnHidden(topStar.getCol(), false);
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(topStar.getRow());

            Cell cell = row.getCell(topStar.getCol());
            if (cell == null) {
                cell = row.createCell(topStar.getCol());
            }
            cell.setCellType(CellType.STRING);
            cell.setCellValue("**");
        }

        if (bottomStar != null) {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
            if (row == null) {
                row = sheet.createRow(bottomStar.getRow());
            }
            // Restores the height of the star row, which the template may have collapsed to zero.
            row.setZeroHeight(false);

            Cell cell = row.getCell(bottomStar.getCol());
            if (cell == null) {
                cell = row.createCell(bottomStar.getCol());
            }

            cell.setCellType(CellType.STRING);
            cell.setCellValue("**");
        }

    }
}
