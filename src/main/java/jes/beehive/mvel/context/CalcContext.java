package jes.beehive.mvel.context;

import java.util.HashMap;
import java.util.Map;

import jes.beehive.entity.design.Formula;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.reportdata.ReportData;

/**
 * What a calculation sees: the report data, the formula and cell being calculated, and named
 * values (Constant.CALC_CONTEXT_ATTR). With record on, errors are collected under errorMsg
 * instead of thrown.
 */
public class CalcContext {

	private final TaskContext task;
	private final ReportData reportData;
	private final Map<String, Object> values = new HashMap<String, Object>();
	private Formula formula;
	private Cell cell;
	private int rowNum;
	private boolean record;

	public CalcContext(TaskContext task, ReportData reportData) {
		this.task = task;
		this.reportData = reportData;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void putValue(String name, Object value) {
		values.put(name, value);
	}

	public TaskContext getTask() {
		return task;
	}

	public ReportData getReportData() {
		return reportData;
	}

	public Formula getFormula() {
		return formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
	}

	public Cell getCell() {
		return cell;
	}

	public void setCell(Cell cell) {
		this.cell = cell;
	}

	/** The real (1-based sheet) row number of the formula's row. */
	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public boolean isRecord() {
		return record;
	}

	public void setRecord(boolean record) {
		this.record = record;
	}
}
