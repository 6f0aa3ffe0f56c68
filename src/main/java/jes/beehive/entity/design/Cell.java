package jes.beehive.entity.design;

/**
 * A cell's style (beehive_cell). Info text: readOnly#precisionNum#unit#viewFormat#dataType#inReport;
 * a new cell holds the defaults, whose info is "N#-1#-1##N#Y".
 */
public class Cell {

	private String caliberId;
	private String rowId;
	private String colId;
	private String readOnly = "N";
	private int precisionNum = -1;
	private int unit = -1;
	private String viewFormat = "";
	private String dataType = "N";
	private String inReport = "Y";

	public Cell() {
	}

	public Cell(String caliberId, String rowId, String colId) {
		this.caliberId = caliberId;
		this.rowId = rowId;
		this.colId = colId;
	}

	public String getInfo() {
		return Info.join(readOnly, precisionNum, unit, viewFormat, dataType, inReport);
	}

	/** The info holds no ids, so it is the info itself. */
	public String getCompileInfo() {
		return getInfo();
	}

	/** Sets the properties from an info text; parts missing at the end leave them as they are. */
	public void setPropertyByInfo(String info) {
		String[] p = Info.split(info);
		readOnly = Info.get(p, 0, readOnly);
		precisionNum = Info.getInt(p, 1, precisionNum, "precisionNum");
		unit = Info.getInt(p, 2, unit, "unit");
		viewFormat = Info.get(p, 3, viewFormat);
		dataType = Info.get(p, 4, dataType);
		inReport = Info.get(p, 5, inReport);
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

	public String getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(String readOnly) {
		this.readOnly = readOnly;
	}

	public int getPrecisionNum() {
		return precisionNum;
	}

	public void setPrecisionNum(int precisionNum) {
		this.precisionNum = precisionNum;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public String getViewFormat() {
		return viewFormat;
	}

	public void setViewFormat(String viewFormat) {
		this.viewFormat = viewFormat;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getInReport() {
		return inReport;
	}

	public void setInReport(String inReport) {
		this.inReport = inReport;
	}
}
