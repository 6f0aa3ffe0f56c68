/*
 * Turns a designed sheet into a release template. Each cell that maps to a known row and column is
 * replaced by a ${rowId#colId} placeholder, unless its definition excludes it from the report.
 * Columns also add expend and dataType markers to the cell tag. Rows and columns are looked up by
 * the key "key_" plus their 1-based position.
 */
package jes.queen.tools;

import java.util.Map;

import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.cell.CellKey;
import jes.tools.TDHandler;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Sheet;

public class ReleaseTDHandler implements TDHandler {

    private Map<String, Row> rowMap;

    private Map<String, Col> colMap;

    private Map<CellKey, Cell> cellsMap;

    public ReleaseTDHandler(Map<String, Row> rowMap, Map<String, Col> colMap, Map<CellKey, Cell> cellsMap) {
	this.rowMap = rowMap;
	this.colMap = colMap;
	this.cellsMap = cellsMap;
    }

    public String getTDContent(Sheet sheet, int r, int c, String content) {

	// Empty content becomes &nbsp; so that cells left unchanged still render.
	if (StringUtils.isEmpty(content)) {
	    content = "&nbsp;";
	}

	Row row = rowMap.get("key_" + (r + 1));
	Col col = colMap.get("key_" + (c + 1));

	if (row == null || col == null) {
	    return content;
	} else {

	    // 通过rowId和colId找对应的cell
	    Cell cell = cellsMap.get(new CellKey(row.getRowId(), col.getColId()));

	    // Only an explicit "N" keeps the content; a missing cell definition still gets a
	    // placeholder, such as "${10#3}" for rowId 10 and colId 3.
	    if (null != cell && "N".equals(cell.getInReport())) {
		return content;
	    } else {
		return "${" + row.getRowId() + "#" + col.getColId() + "}";
	    }
	}
    }

    public String getTDAttribute(Sheet sheet, int r, int c) {
	Col col = colMap.get("key_" + (c + 1));
	if (col != null) {
	    StringBuilder sb = new StringBuilder();
	    if ("Y".equals(col.getExpendFlag())) {
		sb.append("\" expend=\"Y\" ");
	    }
	    if ("ALY".equals(col.getDataType())) {
		sb.append("\" dataType=\"ALY\" ");
	    }
	    // A known column with neither flag returns an empty string; an unknown column returns
	    // null.
	    return sb.toString();
	} else {
	    return null;
	}

    }
}
