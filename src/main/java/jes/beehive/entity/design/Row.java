package jes.beehive.entity.design;

/**
 * A row of a caliber (beehive_row). Info text: rowId#rowName#expendFlag.
 */
public class Row {

	private String caliberId;
	private String rowId;
	private String rowName;
	private int realRowNum;
	private String expendFlag;

	public Row() {
	}

	public Row(String caliberId, String rowId, int realRowNum) {
		this.caliberId = caliberId;
		this.rowId = rowId;
		this.realRowNum = realRowNum;
	}

	public String getInfo() {
		return Info.join(rowId, getCompileInfo());
	}

	/** The info without the row id. */
	public String getCompileInfo() {
		return Info.join(rowName, expendFlag);
	}

	/** Sets the properties from an info text; parts missing at the end leave them as they are. */
	public void setPropertyByInfo(String info) {
		String[] p = Info.split(info);
		rowId = Info.get(p, 0, rowId);
		rowName = Info.get(p, 1, rowName);
		expendFlag = Info.get(p, 2, expendFlag);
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

	public String getRowName() {
		return rowName;
	}

	public void setRowName(String rowName) {
		this.rowName = rowName;
	}

	public int getRealRowNum() {
		return realRowNum;
	}

	public void setRealRowNum(int realRowNum) {
		this.realRowNum = realRowNum;
	}

	public String getExpendFlag() {
		return expendFlag;
	}

	public void setExpendFlag(String expendFlag) {
		this.expendFlag = expendFlag;
	}
}
