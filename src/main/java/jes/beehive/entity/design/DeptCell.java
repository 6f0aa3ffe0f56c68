/*
 * Links one department to one cell. ReportDefine appends each non-blank deptId to the cell at
 * rowId and colId, comma-joined, and ignores entries whose cell is not in the definition.
 */
package jes.beehive.entity.design;

/**
 * A department allowed to fill a cell (beehive_dept_cell), one row per department.
 */
public class DeptCell {

	private String caliberId;
	private String rowId;
	private String colId;
	private String deptId;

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

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
}
