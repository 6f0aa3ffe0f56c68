/*
 * Prefixes every cell with a ${rRcC} placeholder built from its 1-based position; for example, r=0
 * and c=2 gives "${r1c3}" before the content.
 */
package jes.queen.tools;

import jes.tools.TDHandler;

import org.apache.poi.ss.usermodel.Sheet;

public class ReportEditHandler implements TDHandler {

	@Override
	public String getTDContent(Sheet sheet, int r, int c, String content) {
		return "${r" + (r + 1) + "c" + (c + 1) + "}" + content;
	}

	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int columnIndex) {
		return null;
	}

}
