/*
 * Renders each in-report cell of a sheet as a read-only text box that describes the cell's style.
 * The box shows precision, data type, read-only flag, unit and display format, with labels taken
 * from the message bundle. Cells that are not in the report keep their original HTML content.
 */
package jes.queen.tools;

import java.util.Map;

import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.subsystem.s.MessagesSupport;
import jes.tools.TDHandler;
import jes.utils.StringUtil;

import org.apache.poi.ss.usermodel.Sheet;

public class CellStyleTDHandler implements TDHandler {

    private Map<CellKey, Cell> cellMap;

    public CellStyleTDHandler(Map<CellKey, Cell> cellMap) {
	this.cellMap = cellMap;
    }

    @Override
    public String getTDContent(Sheet sheet, int r, int c, String content) {
	// Sheet indices start at 0 but CellKey starts at 1, so sheet cell (0,0) looks up key (1,1).
	CellKey cellKey = new CellKey(r + 1, c + 1);
	Cell cell = cellMap.get(cellKey);
	// Cells with no definition, and cells marked "N" for in-report, are passed through unchanged.
	if (cell != null && !"N".equals(cell.getInReport())) {
	    String result = "";
	    result += getStyleMsgByKey("jd", "精度:") + cell.getPrecisionNum() + ", ";
	    // Only data type "N" counts as numeric; any other value, including null, is shown as
	    // character.
	    String type = "N".equals(cell.getDataType()) ? getStyleMsgByKey("sz", "数值")
		    : getStyleMsgByKey("zf", "字符");
	    result += getStyleMsgByKey("sjlx", "数据类型:") + type + ", ";

	    String readOnly = "N".equals(cell.getReadOnly()) ? getStyleMsgByKey("fou", "否") : getStyleMsgByKey("shi", "是");
	    result += getStyleMsgByKey("sfzd", "是否只读:") + readOnly + ", ";
	    // 单位 0-使用表定义 1-元 4-万元 8-亿
	    if (0 == cell.getUnit()) {
		result += getStyleMsgByKey("dw", "单位:") + getStyleMsgByKey("sybdy", "使用表定义") + ", ";
	    } else if (1 == cell.getUnit()) {
		result += getStyleMsgByKey("dw", "单位:") + getStyleMsgByKey("y", "元") + ", ";
	    } else if (4 == cell.getUnit()) {
		result += getStyleMsgByKey("dw", "单位:") + getStyleMsgByKey("wy", "万元")+", ";
	    } else if (8 == cell.getUnit()) {
		result += getStyleMsgByKey("dw", "单位:") + getStyleMsgByKey("yi", "亿")+", ";
	    }
	    if (StringUtil.isNotBlank(cell.getViewFormat())) {
		// "T" means per-mille; any other non-blank format is shown as percentage.
		String format = "T".equals(cell.getViewFormat()) ? getStyleMsgByKey("qfb", "千分比") : getStyleMsgByKey("bfb", "百分比");
		result += getStyleMsgByKey("xsgs", "显示格式:") + format+" ";
	    }
	    // The same text goes into both the tooltip and the value, so the full description shows
	    // even when the box is narrow.
	    return "<input type='text' onclick='getCellStyleValue(this)'   title='" + result + "' value='" + result + "'/>";
	}
	return content;
    }

    /**
     * Looks up the key under the Row message prefix and falls back to the built-in Chinese label
     * when the key is missing.
     */
    private String getStyleMsgByKey(String key, String defaultMsg) {
	return MessagesSupport.getMessage("jes.beehive.entity.design.Row." + key, null, defaultMsg, null);
    }

    @Override
    public String getTDAttribute(Sheet sheet, int rowIndex, int columnIndex) {
	return null;
    }

}
