package jes.queen.model;

/**
 * A 0-based (row, column) position in a sheet, e.g. of a star cell.
 */
public class Position {

	private final int row;
	private final int col;

	public Position(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}
}
