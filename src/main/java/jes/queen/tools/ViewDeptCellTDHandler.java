/*
 * Shows, for each in-report cell, its department ids with any known id replaced by that
 * department's name. Cells outside the report keep their content.
 */
package jes.queen.tools;

import java.util.List;
import java.util.Map;

import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.tools.TDHandler;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Sheet;

public class ViewDeptCellTDHandler implements TDHandler {

    Map<CellKey, Cell> cells;
    List<Map<String, String>> deptList;

    public ViewDeptCellTDHandler(Map<CellKey, Cell> cells, List<Map<String, String>> deptList){
	this.cells = cells;
	this.deptList = deptList;
    }

	@Override
	public String getTDContent(Sheet sheet, int r, int c, String content) {
		CellKey key = new CellKey(r + 1, c + 1);
		 
		   Cell cellDefine = cells.get(key);
			if (cellDefine != null && ! "N".equals(cellDefine.getInReport())) {
			    String result = "";
			    // A cell with no department id shows as empty, not with its original content.
			    if(!StringUtils.isEmpty(cellDefine.getDeptId())){
			    	result = cellDefine.getDeptId();
					// Replacement is plain substring replacement in list order; for example,
					// "01,02" with dept 01 named Finance becomes "Finance,02".
					for(Map<String, String> dept : deptList){
				    	result = result.replace(dept.get("deptId")+"", dept.get("deptName")+"");
				    }
				}
			    return result;
			}
			return content;
	}

	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int columnIndex) {
		return null;
	}
}
