/*
 * Writes each design cell's info text into an exported sheet, with each row's and column's info
 * placed in the head positions beside the grid. setInfoTo overwrites every grid cell, using an
 * empty string where a cell has no entry or no text. It then rewrites the top-star column and the
 * bottom-star row, sets the "**" markers, and hides both when hiddenFlag is set. One cell style is
 * created per call and shared by all head and star cells.
 */
package jes.queen.model;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.springframework.util.CollectionUtils;

public class ExportStyle extends ExportHandler {
	
	/**
	 * Design cells keyed by StringUtil.safeJoin of row id and column id, matching the join used in
	 * each lookup.
	 */
	private Map<String, Cell> cellMap;
	
    private List<Row> rows;
    
    private List<Col> cols;

	public ExportStyle(List<Row> rows, List<Col> cols, Map<String, Cell> cellMap) {
        super(rows,cols);
        this.cellMap = cellMap;
        this.rows = rows;
        this.cols = cols;
	}
	
	@Override
    protected String getRowInfo(Row row) {
        return row.getInfo();
    }
	
    protected String getCompileRowInfo(Row row) {
        return row.getCompileInfo();
    }
	
	@Override
    protected String getColInfo(Col col) {
		return col.getInfo();
    }
	
    /**
     * Any design cell present in the map returns its info, whatever its in-report flag; this
     * differs from getCellCompileInfo. Absent cells give null.
     */
    @Override
    protected String getCellInfo(String rowId, String colId) {
        Cell cell = cellMap.get(StringUtil.safeJoin(rowId, colId));
        if (cell != null) {
            return cell.getInfo();
        } else {
            return null;
        }
    }
    
    /**
     * Returns compile info only for cells that are present and not flagged "N". A null flag passes
     * the test.
     */
    protected String getCellCompileInfo(String rowId, String colId) {
        Cell cell = cellMap.get(StringUtil.safeJoin(rowId, colId));
        if (cell != null && !"N".equals(cell.getInReport())) {
            return cell.getCompileInfo();
        } else {
            return null;
        }
    }

    @Override
    public void setInfoTo(Sheet sheet) {

        Position topStar = ReportDesignService.getTopStar(sheet);
        if (topStar == null) {
            topStar = new Position(0,sheet.getRow(0).getLastCellNum());
        }
        Position bottomStar = ReportDesignService.getBottomStar(sheet);
        if (bottomStar == null) {
            bottomStar = new Position(sheet.getLastRowNum() + 1,0);
        }

        //set cell info
        for (Row theRow : rows) {
            for (Col theCol : cols) {
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(theRow.getRealRowNum() - 1);
                if (row == null) {
                    row = sheet.createRow(theRow.getRealRowNum() - 1);
                }
                org.apache.poi.ss.usermodel.Cell theCell = row.getCell(theCol.getRealColNum() - 1);
                if (theCell == null) {
                    theCell = row.createCell(theCol.getRealColNum() - 1);
                }

                String info = getCellInfo(theRow.getRowId(), theCol.getColId());
                // Null or empty info becomes "", so every grid cell is overwritten and no template
                // value in the grid survives the export.
                if (StringUtils.isEmpty(info)){
                	info = "";
                }
                theCell.setCellType(CellType.STRING);
                theCell.setCellValue(info);
            }
        }
        
        // One shared style for all head and star cells. setCellStyle applies the same alignment
        // each time, so only one style is added to the workbook per call.
        CellStyle theCellStyle = sheet.getWorkbook().createCellStyle();
        
        if (topStar != null) {
            //row head row info
            sheet.setColumnHidden(topStar.getCol(),false);
            for (Row theRow : rows) {
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(theRow.getRealRowNum() - 1);
                // The old star-column cell is removed even when the new info is empty, so rows
                // without info end with no cell in that column.
                org.apache.poi.ss.usermodel.Cell cell = row.getCell(topStar.getCol());
                if (cell != null) {
                    row.removeCell(cell);
                }
                
                String info = getRowInfo(theRow);
                if (StringUtils.isNotEmpty(info)){
    				cell = row.createCell(topStar.getCol());
    				setCellStyle(cell, theCellStyle);
    				cell.setCellValue(info);
                }
            }

            //row head top star
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(topStar.getRow());
            org.apache.poi.ss.usermodel.Cell cell = row.getCell(topStar.getCol());
            if (cell == null) {
                cell = row.createCell(topStar.getCol());
            }

            setCellStyle(cell, theCellStyle);
            cell.setCellValue("**");
        }

        if (bottomStar != null) {

            org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
            if (row == null) {
                row = sheet.createRow(bottomStar.getRow());
            }
            // Restores the star row's height before writing. hiddenFlag may collapse it again at
            // the end.
            row.setZeroHeight(false);

            for (Col theCol : cols) {
                org.apache.poi.ss.usermodel.Cell cell = row.getCell(theCol.getRealColNum() - 1);
                if (cell != null) {
                    row.removeCell(cell);
                }
                String info = getColInfo(theCol);
                if (StringUtils.isNotEmpty(info)){
                	cell = row.createCell(theCol.getRealColNum() - 1);
                    setCellStyle(cell, theCellStyle);
                    cell.setCellValue(info);
                }
            }

            //col head bottom star
            org.apache.poi.ss.usermodel.Cell cell = row.getCell(bottomStar.getCol());
            if (cell == null) {
                cell = row.createCell(bottomStar.getCol());
            }
            setCellStyle(cell, theCellStyle);
            // When the first design column is sheet column 1, the star cell at column 0 can hold
            // that column's head text written above, which is kept after "**": "Name" becomes
            // "**Name".
            if (!CollectionUtils.isEmpty(cols) && 1 == cols.get(0).getRealColNum()) {
                cell.setCellValue("**" + cell.getStringCellValue());
            } else {
                cell.setCellValue("**");
            }
        }

        // Runs after all writes, so hidden parts still hold their markers and heads. The
        // bottom-star block above ensured the star row exists.
        if (hiddenFlag) {
            if (topStar != null) {
                sheet.setColumnHidden(topStar.getCol(), true);
            }

            if (bottomStar != null) {
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
                row.setZeroHeight(true);
            }
        }

    }
    
    /**
     * Sets left and top alignment on the shared style and forces string type before the caller
     * writes its text.
     */
    private void setCellStyle(org.apache.poi.ss.usermodel.Cell cell, CellStyle theCellStyle) {
        theCellStyle.setAlignment(HorizontalAlignment.LEFT);
        theCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
        
        cell.setCellStyle(theCellStyle);
        cell.setCellType(CellType.STRING);
    }
}
