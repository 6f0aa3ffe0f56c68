package jes.beehive.model.report;

import jes.utils.StringUtil;

import org.springframework.beans.BeanUtils;

/** A report as the runtime uses it: the design report, its definition and its table names. */
public class Report extends jes.beehive.entity.design.Report {

	private ReportDefine reportDefine;

	public Report() {
	}

	public Report(jes.beehive.entity.design.Report report, ReportDefine reportDefine) {
		BeanUtils.copyProperties(report, this);
		this.reportDefine = reportDefine;
	}

	public ReportDefine getReportDefine() {
		return reportDefine;
	}

	public void setReportDefine(ReportDefine reportDefine) {
		this.reportDefine = reportDefine;
	}

	/**
	 * The report whose definition this one uses: the base report of a derived report (baseReport
	 * with $p1/$p2), else the report itself.
	 */
	public String getVirtualReportId() {
		return StringUtil.isNotBlank(getBaseReport()) ? getBaseReport() : getReportId();
	}

	/** The data table: lower(REPORT_PHYSICAL_TABLE_PRE + reportId). */
	public String getPhysicalTableName() {
		return (ReportGlobalConfig.REPORT_PHYSICAL_TABLE_PRE + getReportId()).toLowerCase();
	}

	/** The init-value table: the data table + REPORT_PHYSICAL_TABLE_SUF. */
	public String getPhysicalInitTableName() {
		return getPhysicalTableName() + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF;
	}
}
