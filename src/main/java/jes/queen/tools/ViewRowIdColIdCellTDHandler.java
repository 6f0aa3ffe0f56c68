/*
 * Shows each in-report cell's model ids as "rowId#colId", so a design can be checked against the
 * model; other cells keep their content.
 */
package jes.queen.tools;

import java.util.Map;

import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.tools.TDHandler;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * 查看单元格在模型中对应的cellTDHandler
 */
public class ViewRowIdColIdCellTDHandler implements TDHandler {

    Map<CellKey, Cell> cells;

    public ViewRowIdColIdCellTDHandler(Map<CellKey, Cell> cells){
	this.cells = cells;
    }

	@Override
	public String getTDContent(Sheet sheet, int r, int c, String content) {
		// The sheet position (r, c) is looked up as the 1-based key (r+1, c+1).
		CellKey key = new CellKey(r + 1, c + 1);
		   Cell cellDefine = cells.get(key);
			if (cellDefine != null && ! "N".equals(cellDefine.getInReport())) {
			    // Example: rowId 12 and colId 4 display as "12#4".
			    return cellDefine.getRowId()+"#"+cellDefine.getColId();
			}
			return content;
	}

	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int columnIndex) {
		return null;
	}

}
