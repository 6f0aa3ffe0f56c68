/*
 * Holds one column of a caliber and turns its editable properties into a '#'-joined info text and
 * back through Info. ReportDefine keys columns by colId in list order and places each cell at the
 * column's realColNum, which the info text leaves out.
 */
package jes.beehive.entity.design;

/**
 * A column of a caliber (beehive_column). Info text: colId#colName#colWidth#dataType#expendFlag.
 */
public class Col {

	private String caliberId;
	private String colId;
	private String colName;
	private int realColNum;
	private int colWidth;
	private String dataType;
	private String expendFlag;

	public Col() {
	}

	public Col(String caliberId, String colId, int realColNum) {
		this.caliberId = caliberId;
		this.colId = colId;
		this.realColNum = realColNum;
	}

	/**
	 * Joins colId with the already joined compile info, giving five parts, e.g. C1#Amount#120#N#Y;
	 * a null name or flag comes out as an empty part.
	 */
	public String getInfo() {
		return Info.join(colId, getCompileInfo());
	}

	/** The info without the column id. */
	public String getCompileInfo() {
		return Info.join(colName, colWidth, dataType, expendFlag);
	}

	/** Sets the properties from an info text; parts missing at the end leave them as they are. */
	public void setPropertyByInfo(String info) {
		// Empty parts are kept, so C1#Amount### keeps colWidth (its part is blank) but sets
		// dataType and expendFlag to empty text; a width that is not an integer throws
		// IllegalArgumentException.
		String[] p = Info.split(info);
		colId = Info.get(p, 0, colId);
		colName = Info.get(p, 1, colName);
		colWidth = Info.getInt(p, 2, colWidth, "colWidth");
		dataType = Info.get(p, 3, dataType);
		expendFlag = Info.get(p, 4, expendFlag);
	}

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getColId() {
		return colId;
	}

	public void setColId(String colId) {
		this.colId = colId;
	}

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public int getRealColNum() {
		return realColNum;
	}

	public void setRealColNum(int realColNum) {
		this.realColNum = realColNum;
	}

	public int getColWidth() {
		return colWidth;
	}

	public void setColWidth(int colWidth) {
		this.colWidth = colWidth;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getExpendFlag() {
		return expendFlag;
	}

	public void setExpendFlag(String expendFlag) {
		this.expendFlag = expendFlag;
	}
}
