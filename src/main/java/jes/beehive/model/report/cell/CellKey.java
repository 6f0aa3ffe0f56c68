package jes.beehive.model.report.cell;

import org.apache.commons.lang.ObjectUtils;

/**
 * A cell's key: either its sheet position (1-based real row and column numbers) or its
 * (rowId, colId). The two kinds never equal each other.
 */
public class CellKey {

	private final int realRow;
	private final int realCol;
	private final String rowId;
	private final String colId;

	public CellKey(int realRow, int realCol) {
		this.realRow = realRow;
		this.realCol = realCol;
		this.rowId = null;
		this.colId = null;
	}

	public CellKey(String rowId, String colId) {
		this.realRow = -1;
		this.realCol = -1;
		this.rowId = rowId;
		this.colId = colId;
	}

	public int getRealRow() {
		return realRow;
	}

	public int getRealCol() {
		return realCol;
	}

	public String getRowId() {
		return rowId;
	}

	public String getColId() {
		return colId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CellKey)) {
			return false;
		}
		CellKey k = (CellKey) o;
		return realRow == k.realRow && realCol == k.realCol && ObjectUtils.equals(rowId, k.rowId)
				&& ObjectUtils.equals(colId, k.colId);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * (31 * realRow + realCol) + ObjectUtils.hashCode(rowId)) + ObjectUtils.hashCode(colId);
	}

}
