package jes.beehive.model.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.utils.StringUtil;

/**
 * The definition of a report in one caliber: its rows and columns (in the order given, i.e. by
 * real number), a cell for every row x column (the stored one, else the default cell), and the
 * formulas.
 */
public class ReportDefine {

	/** Info text of a cell with no beehive_cell row (readOnly#precision#unit#format#type#inReport). */
	public static final String DEFAULT_CELL_INFO = "N#-1#-1##N#Y";

	private Caliber caliber;
	private Map<String, Row> rows = new LinkedHashMap<String, Row>();
	private Map<String, Col> cols = new LinkedHashMap<String, Col>();
	private Map<CellKey, Cell> cells = new LinkedHashMap<CellKey, Cell>();
	private Map<CellKey, Cell> numKeyOfCells = new LinkedHashMap<CellKey, Cell>();
	private List<Formula> formulas;

	public ReportDefine(Caliber caliber, List<Row> rowList, List<Col> colList,
			List<jes.beehive.entity.design.Cell> cellList, List<Formula> formulas, List<DeptCell> deptCells) {
		this.caliber = caliber;
		this.formulas = formulas == null ? new ArrayList<Formula>() : formulas;
		for (Row row : rowList) {
			rows.put(row.getRowId(), row);
		}
		for (Col col : colList) {
			cols.put(col.getColId(), col);
		}
		Map<CellKey, jes.beehive.entity.design.Cell> stored = new HashMap<CellKey, jes.beehive.entity.design.Cell>();
		if (cellList != null) {
			for (jes.beehive.entity.design.Cell c : cellList) {
				stored.put(new CellKey(c.getRowId(), c.getColId()), c);
			}
		}
		for (Row row : rows.values()) {
			for (Col col : cols.values()) {
				CellKey key = new CellKey(row.getRowId(), col.getColId());
				// Copied through the info text, which holds every style property of a cell.
				jes.beehive.entity.design.Cell storedCell = stored.get(key);
				Cell cell = new Cell();
				cell.setPropertyByInfo(storedCell != null ? storedCell.getInfo() : DEFAULT_CELL_INFO);
				cell.setCaliberId(caliber.getCaliberId());
				cell.setRowId(row.getRowId());
				cell.setColId(col.getColId());
				cells.put(key, cell);
				numKeyOfCells.put(new CellKey(row.getRealRowNum(), col.getRealColNum()), cell);
			}
		}
		if (deptCells != null) {
			for (DeptCell d : deptCells) {
				Cell cell = cells.get(new CellKey(d.getRowId(), d.getColId()));
				if (cell != null && StringUtil.isNotBlank(d.getDeptId())) {
					cell.setDeptId(StringUtil.isBlank(cell.getDeptId()) ? d.getDeptId() : cell.getDeptId() + "," + d.getDeptId());
				}
			}
		}
		for (Formula f : this.formulas) {
			Cell cell = cells.get(new CellKey(f.getRowId(), f.getColId()));
			if (cell != null) {
				List<Formula> cellFormulas = cell.getFormulas().get(f.getCalcType());
				if (cellFormulas == null) {
					cellFormulas = new ArrayList<Formula>();
					cell.getFormulas().put(f.getCalcType(), cellFormulas);
				}
				cellFormulas.add(f);
			}
		}
	}

	public Caliber getCaliber() {
		return caliber;
	}

	public Map<String, Row> getRows() {
		return rows;
	}

	public Map<String, Col> getCols() {
		return cols;
	}

	public Collection<Row> getRowValues() {
		return rows.values();
	}

	public Collection<Col> getColValues() {
		return cols.values();
	}

	/** All formulas of the caliber, cell, row-head (blank colId) and column-head (blank rowId). */
	public List<Formula> getFormulas() {
		return formulas;
	}

	public Cell getCell(String rowId, String colId) {
		return cells.get(new CellKey(rowId, colId));
	}

	/** Cells by CellKey(realRow, realCol), 1-based sheet positions. */
	public Map<CellKey, Cell> getNumKeyOfCells() {
		return numKeyOfCells;
	}

	/** The cell at a 1-based sheet position, or null when none is there or it is not in the report. */
	public Cell testCell(int realRow, int realCol) {
		Cell cell = numKeyOfCells.get(new CellKey(realRow, realCol));
		return cell != null && cell.isInReport() ? cell : null;
	}

	/** The column after colId, or null when colId is the last (or unknown). */
	public Col getNextCol(String colId) {
		for (Iterator<String> it = cols.keySet().iterator(); it.hasNext();) {
			if (it.next().equals(colId)) {
				return it.hasNext() ? cols.get(it.next()) : null;
			}
		}
		return null;
	}

	/**
	 * The formulas of one operate by row id, rows in order and each row's formulas by column
	 * (row-head formulas first, on the first column); column-head formulas (blank row id) are not included.
	 */
	public Map<String, List<Formula>> getFormulaAsRow(String operId) {
		final Map<String, Integer> colIndex = new HashMap<String, Integer>();
		for (String colId : cols.keySet()) {
			colIndex.put(colId, colIndex.size());
		}
		Map<String, List<Formula>> byRow = new HashMap<String, List<Formula>>();
		for (Formula f : formulas) {
			if (operId.equals(f.getCalcType()) && rows.containsKey(f.getRowId())) {
				List<Formula> rowFormulas = byRow.get(f.getRowId());
				if (rowFormulas == null) {
					byRow.put(f.getRowId(), rowFormulas = new ArrayList<Formula>());
				}
				rowFormulas.add(f);
			}
		}
		Map<String, List<Formula>> result = new LinkedHashMap<String, List<Formula>>();
		for (String rowId : rows.keySet()) {
			List<Formula> l = byRow.get(rowId);
			if (l != null) {
				Collections.sort(l, new Comparator<Formula>() {
					public int compare(Formula a, Formula b) {
						return Integer.compare(index(a), index(b));
					}

					private int index(Formula f) {
						Integer i = colIndex.get(f.getColId());
						return StringUtil.isBlank(f.getColId()) ? -1 : i == null ? Integer.MAX_VALUE : i;
					}
				});
				// previewInit stores a result in the formula's cell (a MultiColMaps from there across the
				// next columns): a row-head formula (blank colId, no cell) acts on the row's first column.
				for (int i = 0; i < l.size() && !cols.isEmpty(); i++) {
					if (StringUtil.isBlank(l.get(i).getColId())) {
						Formula copy = new Formula();
						org.springframework.beans.BeanUtils.copyProperties(l.get(i), copy);
						copy.setColId(cols.keySet().iterator().next());
						l.set(i, copy);
					}
				}
				result.put(rowId, l);
			}
		}
		return result;
	}
}
