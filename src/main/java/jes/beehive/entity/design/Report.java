/*
 * Holds one report row as plain properties with a single derived test, isRowLength. The runtime
 * report extends this class and fills itself from an instance with Spring's
 * BeanUtils.copyProperties, which copies by matching getter and setter names. A field without both
 * accessors is therefore not carried over. The runtime reads reportId to name its data and init
 * tables. When baseReport is not blank, the runtime uses it to choose the report whose definition
 * applies.
 */
package jes.beehive.entity.design;

/**
 * A report (beehive_report): the fields ReportConstant.reportHashMap lists, plus its subsystem.
 */
public class Report {

	/**
	 * Lower-cased after the table prefix to name the runtime tables: reportId ABC gives data table
	 * beehive_rpt_abc and init table beehive_rpt_abc_init.
	 */
	private String reportId;
	private String reportName;
	private String ssId;
	private String reportFreqence;
	/**
	 * Boxed, so an unset batch stays null rather than 0.
	 */
	private Short reportBatch;
	private String systemFlag;
	/**
	 * Primitive numbers here start at 0 (tolerance at 0.0) when never set, so a fresh or copied
	 * report cannot tell unset from zero.
	 */
	private int baseUnit;
	private String lengthFlag;
	private double tolerance;
	private String analyzeOnline;
	private String auotPages;
	private String saveType;
	/**
	 * When this is not blank, getVirtualReportId of the runtime report returns it instead of
	 * reportId, so the derived report takes the base report's definition.
	 */
	private String baseReport;
	private String brPara1;
	private String brPara2;
	private String createUser;
	private String modifyUser;
	private String modifyTime;
	private String currModifyUser;
	private String canForceSubmit;
	private String needTotalVerify;
	private String usingFlag;
	/**
	 * Starts at 0, unlike a cell's precisionNum, whose default is -1.
	 */
	private int precisionNum;
	private String startDate;
	private String endDate;
	private int fixCols;
	private int fixRows;
	private int maxCols;
	private int maxRows;
	private String status1;
	private String status2;
	private String status8;

	/** Rows grow (lengthFlag R: rows, A: rows and columns). */
	public boolean isRowLength() {
		// A case-sensitive literal test in which only R and A count, so r, null or any other flag
		// gives false; with no setter behind it, bean copying writes nothing for it.
		return "R".equals(lengthFlag) || "A".equals(lengthFlag);
	}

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

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getReportFreqence() {
		return reportFreqence;
	}

	public void setReportFreqence(String reportFreqence) {
		this.reportFreqence = reportFreqence;
	}

	public Short getReportBatch() {
		return reportBatch;
	}

	public void setReportBatch(Short reportBatch) {
		this.reportBatch = reportBatch;
	}

	public String getSystemFlag() {
		return systemFlag;
	}

	public void setSystemFlag(String systemFlag) {
		this.systemFlag = systemFlag;
	}

	public int getBaseUnit() {
		return baseUnit;
	}

	public void setBaseUnit(int baseUnit) {
		this.baseUnit = baseUnit;
	}

	public String getLengthFlag() {
		return lengthFlag;
	}

	/**
	 * The value is not checked here; any flag other than R or A reads as fixed rows in
	 * isRowLength.
	 */
	public void setLengthFlag(String lengthFlag) {
		this.lengthFlag = lengthFlag;
	}

	public double getTolerance() {
		return tolerance;
	}

	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}

	public String getAnalyzeOnline() {
		return analyzeOnline;
	}

	public void setAnalyzeOnline(String analyzeOnline) {
		this.analyzeOnline = analyzeOnline;
	}

	public String getAuotPages() {
		return auotPages;
	}

	public void setAuotPages(String auotPages) {
		this.auotPages = auotPages;
	}

	public String getSaveType() {
		return saveType;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}

	public String getBaseReport() {
		return baseReport;
	}

	public void setBaseReport(String baseReport) {
		this.baseReport = baseReport;
	}

	public String getBrPara1() {
		return brPara1;
	}

	public void setBrPara1(String brPara1) {
		this.brPara1 = brPara1;
	}

	public String getBrPara2() {
		return brPara2;
	}

	public void setBrPara2(String brPara2) {
		this.brPara2 = brPara2;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getCurrModifyUser() {
		return currModifyUser;
	}

	public void setCurrModifyUser(String currModifyUser) {
		this.currModifyUser = currModifyUser;
	}

	public String getCanForceSubmit() {
		return canForceSubmit;
	}

	public void setCanForceSubmit(String canForceSubmit) {
		this.canForceSubmit = canForceSubmit;
	}

	public String getNeedTotalVerify() {
		return needTotalVerify;
	}

	public void setNeedTotalVerify(String needTotalVerify) {
		this.needTotalVerify = needTotalVerify;
	}

	public String getUsingFlag() {
		return usingFlag;
	}

	public void setUsingFlag(String usingFlag) {
		this.usingFlag = usingFlag;
	}

	public int getPrecisionNum() {
		return precisionNum;
	}

	public void setPrecisionNum(int precisionNum) {
		this.precisionNum = precisionNum;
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

	public int getFixCols() {
		return fixCols;
	}

	public void setFixCols(int fixCols) {
		this.fixCols = fixCols;
	}

	public int getFixRows() {
		return fixRows;
	}

	public void setFixRows(int fixRows) {
		this.fixRows = fixRows;
	}

	public int getMaxCols() {
		return maxCols;
	}

	public void setMaxCols(int maxCols) {
		this.maxCols = maxCols;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public String getStatus1() {
		return status1;
	}

	public void setStatus1(String status1) {
		this.status1 = status1;
	}

	public String getStatus2() {
		return status2;
	}

	public void setStatus2(String status2) {
		this.status2 = status2;
	}

	public String getStatus8() {
		return status8;
	}

	public void setStatus8(String status8) {
		this.status8 = status8;
	}
}
