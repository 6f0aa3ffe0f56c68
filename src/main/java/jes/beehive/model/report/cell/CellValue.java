package jes.beehive.model.report.cell;

/** A value of a cell as read from (or written to) the report's physical table. */
public class CellValue {

	private Cell cell;
	private String value;

	public CellValue(Cell cell) {
		this.cell = cell;
	}

	public Cell getCell() {
		return cell;
	}

	public String getValue() {
		return value;
	}

	public void setValueFromDb(String value) {
		this.value = value;
	}
}
