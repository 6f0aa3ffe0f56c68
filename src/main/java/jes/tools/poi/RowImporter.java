package jes.tools.poi;

/**
 * Receives the rows that {@link jes.utils.BigExcelImporter} reads, then {@link #finish()} once.
 */
public interface RowImporter {

	/** One sheet row: its cell texts (null for a missing cell) and its 0-based row number. */
	void deal(String[] cellValues, int currentRow);

	void finish();
}
