/*
 * Describes one dated design of a report: its template workbook, its frozen and maximum row and
 * column counts, and an id built from reportId and startDate. makeCaliberId builds that id and
 * getReportIdByCaliberId takes it apart, and ReportDefine stamps this caliberId on every cell it
 * builds.
 */
package jes.beehive.entity.design;

/**
 * A caliber (beehive_caliber): a report's design from startDate to endDate, with its template
 * workbook. Its id is reportId + "@" + startDate.
 */
public class Caliber {

	private String caliberId;
	private String reportId;
	private String startDate;
	private String endDate;
	/**
	 * The getter returns this array itself, so a caller's changes to it show in the caliber.
	 */
	private byte[] excelTemplate;
	private int fixRows;
	private int fixCols;
	private int maxRows;
	private int maxCols;

	/**
	 * Call this after setReportId and setStartDate: a null part is concatenated as the text null,
	 * so reportId R01 with no start date gives R01@null.
	 */
	public void makeCaliberId() {
		caliberId = reportId + "@" + startDate;
	}

	/** The part of a caliber id before "@" (the whole id when it has none). */
	public static String getReportIdByCaliberId(String caliberId) {
		if (caliberId == null) {
			return null;
		}
		// Splits at the first '@', so R01@S1 gives R01, A@B@C gives A, and an id with no '@' is
		// returned whole.
		int i = caliberId.indexOf('@');
		return i < 0 ? caliberId : caliberId.substring(0, i);
	}

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public byte[] getExcelTemplate() {
		return excelTemplate;
	}

	public void setExcelTemplate(byte[] excelTemplate) {
		this.excelTemplate = excelTemplate;
	}

	public int getFixRows() {
		return fixRows;
	}

	public void setFixRows(int fixRows) {
		this.fixRows = fixRows;
	}

	public int getFixCols() {
		return fixCols;
	}

	public void setFixCols(int fixCols) {
		this.fixCols = fixCols;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public int getMaxCols() {
		return maxCols;
	}

	public void setMaxCols(int maxCols) {
		this.maxCols = maxCols;
	}
}
