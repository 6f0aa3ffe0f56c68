/*
 * Shows, for each in-report cell, the keys of its formula map joined by commas, with each operate
 * id replaced by its simple name. Other cells keep their content.
 */
package jes.queen.tools;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.Operate;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.tools.TDHandler;
import jes.utils.StringUtil;

import org.apache.poi.ss.usermodel.Sheet;

public class ViewFormulaTDHandler implements TDHandler {

    Map<CellKey, Cell> cells;
    List<Operate> operateList;

    public ViewFormulaTDHandler(Map<CellKey, Cell> cells, List<Operate> operateList){
	this.cells = cells;
	this.operateList = operateList;
    }

	@Override
	public String getTDContent(Sheet sheet, int r, int c, String content) {
		CellKey key = new CellKey(r + 1, c + 1);
		   Cell cellDefine = cells.get(key);
			if (cellDefine != null && ! "N".equals(cellDefine.getInReport())) {
			    String result = StringUtil.collectionToDelimitedString(cellDefine.getFormulas().keySet(), ",");
			    // Ids are replaced as plain substrings in list order; for example, "7,9" with
			    // operate 7 named sum becomes "sum,9".
			    for(Operate oper : operateList){
			    	result = result.replace(oper.getOperId()+"", oper.getSimpleName()+"");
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
