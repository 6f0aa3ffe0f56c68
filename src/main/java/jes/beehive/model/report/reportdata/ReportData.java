/*
 * Holds one report's cell values for one data date and bank. put and get both build a CellKey from
 * (rowId, colId), so a value stored by its cell is found by the same ids.
 */
package jes.beehive.model.report.reportdata;

import java.util.LinkedHashMap;
import java.util.Map;

import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;

/** The values of one report for one data date and bank, by CellKey(rowId, colId). */
public class ReportData {

	private Report report;
	private String dataDate;
	private String bankId;
	/**
	 * LinkedHashMap keeps the order values were put; a second put for the same rowId and colId
	 * replaces the first value but keeps its place.
	 */
	private Map<CellKey, CellValue> values = new LinkedHashMap<CellKey, CellValue>();

	public ReportData(Report report, String dataDate, String bankId) {
		this.report = report;
		this.dataDate = dataDate;
		this.bankId = bankId;
	}

	public void put(CellValue cv) {
		// The key is always the id kind, never a sheet position, so looking up by (realRow,
		// realCol) finds nothing.
		values.put(new CellKey(cv.getCell().getRowId(), cv.getCell().getColId()), cv);
	}

	public CellValue get(String rowId, String colId) {
		return values.get(new CellKey(rowId, colId));
	}

	public Map<CellKey, CellValue> getValues() {
		return values;
	}

	public Report getReport() {
		return report;
	}

	public String getDataDate() {
		return dataDate;
	}

	public String getBankId() {
		return bankId;
	}
}
