package jes.beehive.model.report;

public class ReportGlobalConfig {

	public static final String REPORT_BATCH_OPERATE_TYPE_CALC = "calc";
	public static final String REPORT_BATCH_OPERATE_TYPE_VERIFY = "verify";
	public static final String REPORT_BATCH_OPERATE_TYPE_SUM = "total";

	// No caller fixes these: data table = lower(PRE + reportId), init table = data table + SUF.
	public static final String REPORT_PHYSICAL_TABLE_PRE = "beehive_rpt_";
	public static final String REPORT_PHYSICAL_TABLE_SUF = "_init";
}
