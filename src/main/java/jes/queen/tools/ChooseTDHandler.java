/*
 * Prepares sheet cells for click-to-choose selection. Empty cells get a non-breaking space so the
 * cell still renders. Every cell with a definition gets a choose attribute that carries its row
 * and column ids, prefixed by the report id when the choice can come from another report.
 */
package jes.queen.tools;

import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.Cell;
import jes.tools.TDHandler;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Sheet;

public class ChooseTDHandler implements TDHandler {

    private Report report;
    private boolean isSelf;

    public ChooseTDHandler(Report report, boolean isSelf) {
	this.report = report;
	this.isSelf = isSelf;
    }

    @Override
    public String getTDContent(Sheet sheet, int r, int c, String content) {
	if (StringUtils.isEmpty(content)) {
	    content = "&nbsp;";
	}
	return content;
    }

    @Override
    public String getTDAttribute(Sheet sheet, int rowIndex, int columnIndex) {
	// The sheet's 0-based indices are shifted to the definition's 1-based positions.
	Cell cell = report.getReportDefine().testCell(rowIndex + 1, columnIndex + 1);
	if (cell != null){
	    StringBuilder sb = new StringBuilder("choose='$");
	    // Example: report R1 with rowId 10 and colId 20 gives choose='$R1$10$20', or
	    // choose='$10$20' when isSelf is true.
	    if(!isSelf){
		sb.append(report.getReportId()).append("$");
	    }
		return sb.append(cell.getRowId()).append("$").append(cell.getColId()).append("'").toString();
	} else {
	    return null;
	}
    }

}
