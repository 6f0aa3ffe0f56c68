package jes.beehive.model.report.cell;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Formula;
import jes.utils.StringUtil;

/**
 * A cell of the runtime model: the design cell plus its own formulas (by operate id, i.e. the
 * formula's calcType; row- and column-head formulas stay in ReportDefine) and the ids of its
 * departments, comma-joined.
 */
public class Cell extends jes.beehive.entity.design.Cell {

	private Map<String, List<Formula>> formulas = new LinkedHashMap<String, List<Formula>>();
	private String deptId;

	public Map<String, List<Formula>> getFormulas() {
		return formulas;
	}

	public void setFormulas(Map<String, List<Formula>> formulas) {
		this.formulas = formulas;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public boolean isNumeric() {
		return "N".equals(getDataType());
	}

	// As the handlers read them: only "N" means no (read-only, in-report); view format "T" is
	// thousandth, any other non-blank format percentage.
	public boolean isReadOnly() {
		return !"N".equals(getReadOnly());
	}

	public boolean isInReport() {
		return !"N".equals(getInReport());
	}

	public boolean isThousandth() {
		return "T".equals(getViewFormat());
	}

	public boolean isPercentage() {
		return StringUtil.isNotBlank(getViewFormat()) && !isThousandth();
	}

	/**
	 * Whether a user of department userDeptId may edit the cell: the cell's own departments when
	 * it has some, else the report's department(s) (comma-joined) when set, else anyone.
	 */
	public boolean deptFlag(String reportDeptId, String userDeptId) {
		String depts = StringUtil.isNotBlank(deptId) ? deptId : reportDeptId;
		if (StringUtil.isBlank(depts)) {
			return true;
		}
		for (String d : depts.split(",")) {
			if (d.trim().equals(userDeptId)) {
				return true;
			}
		}
		return false;
	}
}
