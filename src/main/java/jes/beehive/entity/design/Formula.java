/*
 * Holds one formula of a caliber, tied to a cell by rowId and colId. ReportDefine files a formula
 * under its cell's list for calcType only when both ids name a cell. Row-head and column-head
 * formulas stay only in the definition's full list, and getFormulaAsRow hands out row-head ones as
 * copies moved to the first column.
 */
package jes.beehive.entity.design;

/**
 * A formula (beehive_formula) of a cell, or of a row head (blank colId) or column head (blank
 * rowId); calcType is the operate id.
 */
public class Formula {

	private String caliberId;
	private String rowId;
	private String colId;
	/**
	 * Used as the key of a cell's formula lists and compared with the operate id in
	 * getFormulaAsRow, so it must equal the operate id exactly.
	 */
	private String calcType;
	private String groupId;
	private String type;
	private String needMemo;
	private String systemFlag;
	private String enabled;
	private String content;
	private String contentDesc;

	/**
	 * The empty constructor lets getFormulaAsRow create a copy and fill it by bean property
	 * copying.
	 */
	public Formula() {
	}

	public Formula(String caliberId, String rowId, String colId) {
		this.caliberId = caliberId;
		this.rowId = rowId;
		this.colId = colId;
	}

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getColId() {
		return colId;
	}

	public void setColId(String colId) {
		this.colId = colId;
	}

	public String getCalcType() {
		return calcType;
	}

	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNeedMemo() {
		return needMemo;
	}

	public void setNeedMemo(String needMemo) {
		this.needMemo = needMemo;
	}

	public String getSystemFlag() {
		return systemFlag;
	}

	public void setSystemFlag(String systemFlag) {
		this.systemFlag = systemFlag;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentDesc() {
		return contentDesc;
	}

	public void setContentDesc(String contentDesc) {
		this.contentDesc = contentDesc;
	}
}
