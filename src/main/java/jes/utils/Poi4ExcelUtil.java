/*
 * Reads an uploaded xls or xlsx workbook and renders its first sheet as an HTML table. getHtml
 * sizes a grid from the sheet's rows and merged regions, then finds the star markers with
 * getCellValue, which also gives every cell its text. Hidden rows and columns are marked, and each
 * merged region is indexed by the cells it covers. Cells are then emitted row by row. firstShown
 * and countShown place each merged region and set its spans, style gives alignment and bold, and
 * toHtml escapes the text. The optional row and cell handlers can add attributes or replace the
 * content.
 */
package jes.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import jes.tools.TDHandler;
import jes.tools.TRHandler;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;

public class Poi4ExcelUtil {

	/** Reads an xls or xlsx workbook. */
	public static Workbook getWorkbook(InputStream in) {
		try {
			// WorkbookFactory picks the format from the stream's content, not from a file name.
			return WorkbookFactory.create(in);
		} catch (IOException e) {
			throw new IllegalArgumentException("Not a readable xls/xlsx workbook: " + e.getMessage(), e);
		}
	}

	/** "xls" or "xlsx". */
	public static String getWorkbookFileType(Workbook wb) {
		// Every workbook that is not HSSF is reported as xlsx.
		return wb instanceof HSSFWorkbook ? "xls" : "xlsx";
	}

	/**
	 * The cell's text: whole numbers without ".0", date-formatted numbers as 'yyyy-MM-dd', a
	 * formula's cached value, "" for a blank or error cell, null for a null cell.
	 */
	public static String getCellValue(Cell cell) {
		if (cell == null) {
			return null;
		}
		CellType type = cell.getCellType();
		if (type == CellType.FORMULA) {
			// A formula is not recalculated: its cached result type picks the branch, so a cached
			// string comes back as text.
			type = cell.getCachedFormulaResultType();
		}
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
				return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
			}
			// 12.0 gives "12" and 1.50 gives "1.5". toPlainString keeps 1000.0, which strips to
			// 1E+3, as "1000".
			return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			// Covers blank and error cells, and any other type.
			return "";
		}
	}

	public static String getHtml(InputStream in, TDHandler tdHandler, String tableId) {
		return getHtml(in, null, tdHandler, tableId);
	}

	/**
	 * Sheet 0 as an HTML table: merged regions as row/colspan; hidden rows and columns, the star
	 * column (the top star's: row keys) and the star row (the bottom star's: column keys) left out.
	 * Handlers get 0-based sheet positions (a merged region's first cell); either may be null.
	 */
	public static String getHtml(InputStream in, TRHandler trHandler, TDHandler tdHandler, String tableId) {
		Sheet sheet = getWorkbook(in).getSheetAt(0);
		// getLastRowNum is 0-based, hence the +1. getLastCellNum is already one past the last
		// cell, and is -1 for an empty row, which max ignores.
		int rows = sheet.getLastRowNum() + 1, cols = 0;
		for (Row row : sheet) {
			cols = Math.max(cols, row.getLastCellNum());
		}
		// Merged regions can reach past the rows and cells that exist, so the grid grows to cover
		// them; regionOf below would otherwise be indexed out of bounds.
		for (CellRangeAddress region : sheet.getMergedRegions()) {
			rows = Math.max(rows, region.getLastRow() + 1);
			cols = Math.max(cols, region.getLastColumn() + 1);
		}
		// Stars: top = rightmost ** of the first row having one, bottom =
		// in the last row having one (when that is another row).
		int starCol = -1, starRow = -1;
		boolean topFound = false;
		// Example: a header row with ** in column 3 and a last row starting with ** give starCol 3
		// and starRow 4. Every later row holding a star overwrites starRow, so the last one wins,
		// and a sheet with a single star row keeps starRow at -1.
		for (Row row : sheet) {
			int right = -1;
			for (Cell cell : row) {
				String text = getCellValue(cell);
				if (text != null && text.startsWith("**")) {
					right = cell.getColumnIndex();
				}
			}
			if (right >= 0 && !topFound) {
				topFound = true;
				starCol = right;
			} else if (right >= 0) {
				starRow = row.getRowNum();
			}
		}
		boolean[] hideRow = new boolean[rows];
		boolean[] hideCol = new boolean[cols];
		for (int r = 0; r < rows; r++) {
			Row row = sheet.getRow(r);
			// A row that does not exist is not hidden: it still renders as an empty tr, which
			// keeps positions aligned.
			hideRow[r] = r == starRow || (row != null && row.getZeroHeight());
		}
		for (int c = 0; c < cols; c++) {
			hideCol[c] = c == starCol || sheet.isColumnHidden(c);
		}
		// Every cell a region covers points to it, so each cell can look up its region directly
		// while rendering.
		CellRangeAddress[][] regionOf = new CellRangeAddress[rows][cols];
		for (CellRangeAddress region : sheet.getMergedRegions()) {
			for (int r = region.getFirstRow(); r <= region.getLastRow(); r++) {
				for (int c = region.getFirstColumn(); c <= region.getLastColumn(); c++) {
					regionOf[r][c] = region;
				}
			}
		}

		StringBuilder sb = new StringBuilder("<table id=\"").append(tableId)
				.append("\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\" style=\"border-collapse:collapse\"><colgroup>");
		for (int c = 0; c < cols; c++) {
			if (!hideCol[c]) {
				sb.append("<col style=\"width:").append(Math.round(sheet.getColumnWidthInPixels(c))).append("px\"/>");
			}
		}
		sb.append("</colgroup>\n");
		for (int r = 0; r < rows; r++) {
			if (hideRow[r]) {
				continue;
			}
			Row row = sheet.getRow(r);
			sb.append("<tr");
			String trAttribute = trHandler == null ? null : trHandler.getTRAttribute(sheet, r);
			if (StringUtils.isNotEmpty(trAttribute)) {
				sb.append(' ').append(trAttribute);
			}
			if (row != null) {
				// Points to pixels at 4/3, for example 15 pt gives 20 px.
				sb.append(" style=\"height:").append(Math.round(row.getHeightInPoints() * 4 / 3)).append("px\"");
			}
			sb.append('>');
			for (int c = 0; c < cols; c++) {
				if (hideCol[c]) {
					continue;
				}
				int fr = r, fc = c, rowspan = 1, colspan = 1;
				CellRangeAddress region = regionOf[r][c];
				if (region != null) {
					// The region shows in its first visible cell, spanning its visible rows and columns.
					if (r != firstShown(hideRow, region.getFirstRow(), region.getLastRow())
							|| c != firstShown(hideCol, region.getFirstColumn(), region.getLastColumn())) {
						// Every other cell of the region is skipped. firstShown's -1 is never
						// matched, since a cell of a fully hidden region was already skipped by
						// its hidden row or column.
						continue;
					}
					// Text, style and handler positions come from the region's top-left cell even
					// when that cell is hidden. For example, rows 2 to 4 with row 2 hidden render
					// at row 3 with rowspan 2, showing row 2's text.
					fr = region.getFirstRow();
					fc = region.getFirstColumn();
					rowspan = countShown(hideRow, fr, region.getLastRow());
					colspan = countShown(hideCol, fc, region.getLastColumn());
				}
				Row first = sheet.getRow(fr);
				Cell cell = first == null ? null : first.getCell(fc);
				String text = getCellValue(cell);
				// Escaping happens before the handler, and blank text reaches it as null.
				text = StringUtils.isEmpty(text) ? null : toHtml(text);
				// The handler's returned content and attribute are appended as given, without
				// escaping.
				String content = tdHandler == null ? text : tdHandler.getTDContent(sheet, fr, fc, text);
				String tdAttribute = tdHandler == null ? null : tdHandler.getTDAttribute(sheet, fr, fc);
				sb.append("<td");
				if (rowspan > 1) {
					sb.append(" rowspan=\"").append(rowspan).append('"');
				}
				if (colspan > 1) {
					sb.append(" colspan=\"").append(colspan).append('"');
				}
				sb.append(style(cell));
				if (tdAttribute != null) {
					sb.append(' ').append(tdAttribute);
				}
				sb.append('>').append(content == null ? "" : content).append("</td>");
			}
			sb.append("</tr>\n");
		}
		return sb.append("</table>").toString();
	}

	/**
	 * Returns the first index in from..to that is not hidden, or -1 when all of them are.
	 */
	private static int firstShown(boolean[] hidden, int from, int to) {
		for (int i = from; i <= to; i++) {
			if (!hidden[i]) {
				return i;
			}
		}
		return -1;
	}

	private static int countShown(boolean[] hidden, int from, int to) {
		int n = 0;
		for (int i = from; i <= to; i++) {
			n += hidden[i] ? 0 : 1;
		}
		return n;
	}

	/** Horizontal alignment and bold of the cell as a style attribute. */
	private static String style(Cell cell) {
		if (cell == null) {
			return "";
		}
		CellStyle cs = cell.getCellStyle();
		String s = "";
		HorizontalAlignment align = cs.getAlignment();
		// CENTER_SELECTION renders as center. Left, general and the other alignments add no style.
		if (align == HorizontalAlignment.CENTER || align == HorizontalAlignment.CENTER_SELECTION) {
			s += "text-align:center;";
		} else if (align == HorizontalAlignment.RIGHT) {
			s += "text-align:right;";
		}
		// The font is looked up in the cell's workbook by the style's font index.
		if (cell.getSheet().getWorkbook().getFontAt(cs.getFontIndex()).getBold()) {
			s += "font-weight:bold;";
		}
		return s.isEmpty() ? "" : " style=\"" + s + "\"";
	}

	/** HTML-escaped text; leading spaces (indents) as &amp;nbsp;, line breaks as &lt;br/&gt;. */
	private static String toHtml(String text) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// twice. Dropping \r turns CRLF into a single br.
		String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "");
		int i = 0;
		// Only leading plain spaces count, so "  a\nb" gives "&nbsp;&nbsp;a<br/>b". Tabs and inner
		// spaces stay as they are.
		while (i < s.length() && s.charAt(i) == ' ') {
			i++;
		}
		return StringUtils.repeat("&nbsp;", i) + s.substring(i).replace("\n", "<br/>");
	}
}
