package jes.tools;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * Fills the td cells of {@link jes.utils.Poi4ExcelUtil#getHtml}; r and c are 0-based sheet positions.
 */
public interface TDHandler {

	/** The td's content; content is the cell's HTML text, or null when the cell is empty. */
	String getTDContent(Sheet sheet, int r, int c, String content);

	/** Extra attribute text for the td, or null for none. */
	String getTDAttribute(Sheet sheet, int rowIndex, int columnIndex);
}
