package jes.tools;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * Gives the extra attribute text of each tr of {@link jes.utils.Poi4ExcelUtil#getHtml}; r is 0-based.
 */
public interface TRHandler {

	String getTRAttribute(Sheet sheet, int r);
}
