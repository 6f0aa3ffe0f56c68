/*
 * Adds row attributes to the release template's table rows: the row id and, for rows marked
 * expandable, expand="Y". Rows are found by "key_" plus their 1-based position.
 */
package jes.queen.tools;

import java.util.Map;

import jes.beehive.entity.design.Row;
import jes.tools.TRHandler;

import org.apache.poi.ss.usermodel.Sheet;

public class ReleaseTRHandler implements TRHandler {

    private Map<String, Row> rows;

    public ReleaseTRHandler(Map<String, Row> rows) {
	this.rows = rows;
    }

    @Override
    public String getTRAttribute(Sheet sheet, int r) {
	Row row = rows.get("key_" + (r + 1));

	StringBuilder sb = new StringBuilder();

	if (null != row) {
	    sb.append(" id=\"" + row.getRowId() + "\"");
	    if ("Y".equals(row.getExpendFlag())) {
		sb.append(" expand=\"Y\" ");
	    }
	}

	// Sheet rows with no matching row definition get an empty string, not null.
	return sb.toString();
    }

}
