package jes.utils;

import java.io.InputStream;

import jes.tools.poi.RowImporter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class BigExcelImporter {

	/**
	 * Hands each row of the first sheet (xls or xlsx) to the importer as the texts of its first
	 * columnCount cells (null for a missing cell), with its 0-based row number, then calls finish.
	 * Rows without any text are skipped.
	 */
	public static void importExcel(InputStream in, RowImporter importer, int columnCount) {
		Sheet sheet = Poi4ExcelUtil.getWorkbook(in).getSheetAt(0);
		for (Row row : sheet) {
			String[] values = new String[columnCount];
			boolean any = false;
			for (int c = 0; c < columnCount; c++) {
				values[c] = Poi4ExcelUtil.getCellValue(row.getCell(c));
				any |= StringUtils.isNotEmpty(values[c]);
			}
			if (any) {
				importer.deal(values, row.getRowNum());
			}
		}
		importer.finish();
	}
}
