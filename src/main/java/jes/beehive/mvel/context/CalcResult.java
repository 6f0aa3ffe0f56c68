/*
 * Records one failed check with a message. The formula's location and text are read once when it
 * is built, so later changes to that Formula object do not show here.
 */
package jes.beehive.mvel.context;

import jes.beehive.entity.design.Formula;

/** A verify formula that failed: where, which formula, and the message. */
public class CalcResult {

	private String rowId;
	private String colId;
	private String calcType;
	private String groupId;
	private String content;
	private String contentDesc;
	private String msg;

	/**
	 * formula must not be null. Engine.calc passes contentDesc as msg, or content when contentDesc
	 * is empty.
	 */
	public CalcResult(Formula formula, String msg) {
		this.rowId = formula.getRowId();
		this.colId = formula.getColId();
		this.calcType = formula.getCalcType();
		this.groupId = formula.getGroupId();
		this.content = formula.getContent();
		this.contentDesc = formula.getContentDesc();
		this.msg = msg;
	}

	public String getRowId() {
		return rowId;
	}

	public String getColId() {
		return colId;
	}

	public String getCalcType() {
		return calcType;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getContent() {
		return content;
	}

	public String getContentDesc() {
		return contentDesc;
	}

	public String getMsg() {
		return msg;
	}
}
