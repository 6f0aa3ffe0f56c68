/*
 * Writes formula definitions into an exported sheet as text, so each grid cell, row head and
 * column head shows its formulas. The constructor groups the formulas by row id and column id,
 * using "-" for a blank id, so row-level, column-level and cell-level formulas sit under different
 * keys of one map. setInfoTo then fills every row-by-column cell from getCellInfo, writes each
 * row's text into the top-star column and each column's text into the bottom-star row, and marks
 * both star cells with "**". Entries are written one per line, with their fields joined by "#".
 */
package jes.queen.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.cell.CellKey;
import jes.ioc.s.queen.ReportDesignService;
import jes.utils.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.springframework.util.CollectionUtils;

public class ExportFormula extends ExportHandler {
	
    private static final String NULL_ID = "-";
    
    /**
     * Formulas grouped by row and column id. Each key keeps its formulas in input-list order, and
     * duplicates are kept side by side rather than merged.
     */
    private Map<CellKey, List<Formula>> formulaMap = new HashMap<>();
    
    private List<Row> rows;
   
    private List<Col> cols;

	public ExportFormula(List<Row> rows, List<Col> cols,List<Formula> formulaList) {
        super(rows,cols);
        this.rows = rows;
        this.cols = cols;

        // A blank id becomes "-". A formula with only a column id lands under ("-", colId), which
        // getColInfo reads, and one with only a row id lands under (rowId, "-"), which getRowInfo
        // reads.
        for (Formula formula : formulaList) {
            String rowId = formula.getRowId();
            if (StringUtil.isBlank(rowId)) {
                rowId = NULL_ID;
            }
            String colId = formula.getColId();
            if (StringUtil.isBlank(colId)) {
                colId = NULL_ID;
            }
            CellKey key = new CellKey(rowId,colId);

            List<Formula> cellFormulas = formulaMap.get(key);
            if (null == cellFormulas) {
                cellFormulas = new ArrayList<>();
                formulaMap.put(key,cellFormulas);
            }

            cellFormulas.add(formula);
        }
	}
	
	@Override
    protected String getRowInfo(Row row) {
        CellKey key = new CellKey(row.getRowId(),NULL_ID);

        return getNoDescInfo(key);
    }
	
	@Override
    protected String getColInfo(Col col) {
	    CellKey key = new CellKey(NULL_ID,col.getColId());

	    return getNoDescInfo(key);
    }

    /**
     * Joins each formula as groupId#content, one per line, without its description; two formulas
     * in groups "2" and "3" give "2#a\n3#b". Returns null rather than an empty string when the key
     * has no formulas, so setInfoTo skips that head.
     */
    private String getNoDescInfo(CellKey key) {
        StringBuffer fInfo = new StringBuffer();
        List<Formula> formulas = formulaMap.get(key);
        if (null != formulas) {
            for (Formula f:formulas) {
                fInfo.append(f.getGroupId()).append("#").append(f.getContent()).append("\n");
            }
        }

        if (fInfo.length() > 0) {
            return fInfo.substring(0,fInfo.length()-1);
        } else {
            return null;
        }
    }

    /**
     * Returns an empty string, not null, when the cell has no formulas, so setInfoTo still
     * overwrites the cell with "".
     */
    @Override
    protected String getCellInfo(String rowId, String colId) {
        StringBuffer fInfo = new StringBuffer();
        List<Formula> cellFormulas = formulaMap.get(new CellKey(rowId,colId));
        if (null != cellFormulas) {
            for (Formula f:cellFormulas) {
                // Group "1" entries carry a marker in place of the group id: "0" when the system
                // flag is "Y", otherwise "1". They never carry a description.
                if (f.getGroupId().equals("1")) {
                    if (f.getSystemFlag().equals("Y")) {
                        fInfo.append("0").append("#").append(f.getContent()).append("\n");
                    } else {
                        fInfo.append("1").append("#").append(f.getContent()).append("\n");
                    }
                } else {
                    fInfo.append(f.getGroupId()).append("#").append(f.getContent());

                    String desc = f.getContentDesc();
                    if (StringUtil.isNotBlank(desc)) {
                        // Carriage returns, line feeds and "#" are removed because they are the
                        // entry and field separators. A description "sum#x" on group "2" with
                        // content "A+B" yields "2#A+B#sumx".
                        desc = desc.replaceAll("\r|\n|#","");
                        fInfo.append("#").append(desc);
                    }
                    fInfo.append("\n");
                }
            }
        }
        //去掉最后的换行
        if (fInfo.length() > 0) {
            return fInfo.substring(0,fInfo.length()-1);
        }

        return fInfo.toString();
    }

    @Override
    public void setInfoTo(Sheet sheet) {

        // With no top star, row heads go in row 0 at getLastCellNum, which POI reports as one past
        // the last used cell. With no bottom star, column heads go in the row after the last row,
        // starting at column 0.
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
                // Real row and column numbers are 1-based and POI indexes are 0-based, hence the
                // minus one. Missing rows and cells are created so every design cell exists in the
                // sheet.
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(theRow.getRealRowNum() - 1);
                if (row == null) {
                    row = sheet.createRow(theRow.getRealRowNum() - 1);
                }
                Cell theCell = row.getCell(theCol.getRealColNum() - 1);
                if (theCell == null) {
                    theCell = row.createCell(theCol.getRealColNum() - 1);
                }


                // Every grid cell is overwritten, even with an empty string, so template values in
                // the grid are replaced.
                theCell.setCellType(CellType.STRING);
                theCell.setCellValue(getCellInfo(theRow.getRowId(), theCol.getColId()));

            }
        }

        // Both stars were given defaults above, so this block and the bottom-star block run on
        // every call.
        if (topStar != null) {
            //set row head row info
            for (Row theRow : rows) {
                String info = getRowInfo(theRow);
                if (StringUtil.isNotBlank(info)) {
                    org.apache.poi.ss.usermodel.Row row = sheet.getRow(theRow.getRealRowNum() - 1);
                    Cell cell = row.getCell(topStar.getCol());
                    if (cell != null) {
                        // The old cell is removed and recreated so its earlier type and style do
                        // not carry over. Rows whose info is blank keep whatever the star column
                        // already held.
                        row.removeCell(cell);
                    }
                    cell = row.createCell(topStar.getCol());
                    setCellStyle(cell);
                    cell.setCellValue(info);
                }
            }

            //set row head top star
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(topStar.getRow());
            Cell cell = row.getCell(topStar.getCol());
            if (cell == null) {
                cell = row.createCell(topStar.getCol());
            }

            setCellStyle(cell);
            cell.setCellValue("**");
        }

        if (bottomStar != null) {

            org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());

            if (row == null) {
                row = sheet.createRow(bottomStar.getRow());
            }

            //set col head col info
            for (Col theCol : cols) {
                String info = getColInfo(theCol);
                if (StringUtil.isNotBlank(info)) {
                    Cell cell = row.getCell(theCol.getRealColNum() - 1);
                    if (cell != null) {
                        row.removeCell(cell);
                    }
                    cell = row.createCell(theCol.getRealColNum() - 1);
                    setCellStyle(cell);
                    cell.setCellValue(info);
                }
            }

            //set col head bottom star
            Cell cell = row.getCell(bottomStar.getCol());
            if (cell == null) {
                cell = row.createCell(bottomStar.getCol());
            }
            setCellStyle(cell);
            //+"**"
            if (!CollectionUtils.isEmpty(cols) && 1 == cols.get(0).getRealColNum()) {
                // Reached when the first design column is sheet column 1. In that case the star
                // cell at column 0 can be the cell that just received that column's formulas, so
                // "**" is prefixed to its text instead of replacing it. A value already equal to
                // "**" is left as is rather than becoming "****".
                String val = cell.getStringCellValue();
                if (!"**".equals(val)) {
                    cell.setCellValue("**" + val);
                }
            } else {
                cell.setCellValue("**");
            }
        }
    }

    /**
     * Creates a new left- and top-aligned workbook style on every call, and forces the cell to
     * string type before the caller sets its text.
     */
    private void setCellStyle(Cell cell) {
        CellStyle theCellStyle;
        theCellStyle = cell.getSheet().getWorkbook().createCellStyle();
        theCellStyle.setAlignment(HorizontalAlignment.LEFT);
        theCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

        cell.setCellStyle(theCellStyle);
        cell.setCellType(CellType.STRING);
    }
}
