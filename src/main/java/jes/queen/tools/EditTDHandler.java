/*
 * Turns each in-report cell of the sheet into an empty HTML input for data entry. CSS classes and
 * attributes are set from the cell definition, a per-subsystem alignment setting and the
 * department check. Cells outside the report keep their original content.
 */
package jes.queen.tools;

import java.util.Map;

import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.pub.runtime.JesConfig;
import jes.tools.TDHandler;

import org.apache.poi.ss.usermodel.Sheet;

public class EditTDHandler implements TDHandler {

    private String reportDeptId;
    private String userDeptId;
    private Report report;
    private Map<CellKey, Cell> cells;

    public EditTDHandler(String reportDeptId, String userDeptId, Report report) {
    	// The cell map is fetched once at construction, so later changes to the report definition
    	// are not seen.
    	this.cells = report.getReportDefine().getNumKeyOfCells();
    	this.reportDeptId = reportDeptId;
	this.userDeptId = userDeptId;
	this.report = report;
    }

    public String getTDContent(Sheet sheet, int r, int c, String content) {

	String replacement = null;
	// Lookup keys are 1-based, so the 0-based sheet position (r, c) maps to (r+1, c+1).
	Cell cell = cells.get(new CellKey(r + 1, c + 1));
	if (null != cell && cell.isInReport()) {
	    String css = " i";
    	    String attr = " dtype=" + cell.getDataType();
    	    
    	    // The key is the subsystem id followed by ".REPORT_NUMERIC_ALIGN_INHERIT" and defaults
    	    // to "N"; when it is "Y", every cell gets jc and the numeric rt class is never added.
    	    if("Y".equals(JesConfig.getConfigValue(report.getSsId()+".REPORT_NUMERIC_ALIGN_INHERIT", "N"))){
    		css = css + " jc";
    	    } else if(cell.isNumeric()){
    		css = css + " rt";
    	    }
    	    
    	    // Cells flagged read-only, or those for which deptFlag returns false for the report
    	    // and user departments, get class ro and the readOnly attribute; all other cells get
    	    // class it.
    	    if(cell.isReadOnly() || !cell.isInReport() || !cell.deptFlag(reportDeptId, userDeptId)){
    		css = css + " ro";
    		attr = attr + " readOnly";
    	    } else {
    	    	css = css + " it";
    	    }
    	    //百分比样式
    	    String style = "";	    
    	    if (cell.isPercentage()) {
    		style = "style='display:inline;width:90%;'";
    	    }
    	    
    	    //千分比输入框绑定焦点事件
    	    if (cell.isThousandth()){
    		attr = attr+" onblur=missFocus(this) onfocus=getFocus(this)";
    	    }
	      
    	    //拼装字符串
    	    replacement = "<input " + attr +" class='"+css+"' "+style+" type='text' value=''/>";
    	    if (cell.isPercentage()) {
    		replacement += "%";
    	    } 
	} else {
	    //非表内的内容保持不变
	    replacement = content;
	}

	return replacement;

    }

    public String getTDAttribute(Sheet sheet, int rowIndex, int columnIndex) {
	return null;
    }
}
