package jes.beehive.entity.design;

/**
 * A row of the formula query list: a formula with the report it belongs to.
 */
public class QueryFormula extends Formula {

	private String reportId;
	private String reportName;

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
}
