package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.Operate;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The operates (beehive_operate) and running an operate's formulas over report data. */
@Service
public class ReportOperateService {

	@Autowired
	private ReportService reportService;

	/** In the seeded order (calc, verify, warning, abnormity, init, total, trace), others after. */
	public List<Operate> getAllOperateList() {
		return getOperateList(true);
	}

	/**
	 * The operates a preview can run (all = false): all but total (汇总, it needs the lower banks'
	 * data) and trace (明细追溯, detail queries), which previewCalc/Verify/Init have no use for.
	 */
	public List<Operate> getOperateList(boolean all) {
		return JdbcSupportDAO.getJdbcTemplate().query("select * from beehive_operate where ? or OPER_ID not in ('total', 'trace')"
				+ " order by field(OPER_ID, 'trace', 'total', 'init', 'abnormity', 'warning', 'verify', 'calc') desc, OPER_ID",
				(rs, i) -> {
					Operate o = new Operate(); // by hand: isSaveVerify() and setSaveVerify(String) make no bean property
					o.setOperId(rs.getString("OPER_ID"));
					o.setOperName(rs.getString("OPER_NAME"));
					o.setSimpleName(rs.getString("SIMPLE_NAME"));
					o.setMaxGroup(rs.getString("MAX_GROUP"));
					o.setStartGroup(rs.getString("START_GROUP"));
					o.setSystemFlag(rs.getString("SYSTEM_FLAG"));
					o.setSaveVerify(rs.getString("SAVE_VERIFY"));
					return o;
				}, all);
	}

	/** The operates by operId. */
	public Map<String, Operate> getAllOperateMap() {
		Map<String, Operate> map = new LinkedHashMap<String, Operate>();
		for (Operate o : getAllOperateList()) {
			map.put(o.getOperId(), o);
		}
		return map;
	}

	/**
	 * Runs in the thread's context when it holds this report, date and bank, else in a new one. save:
	 * no caller here saves, so the results stay in the returned report data.
	 */
	public ReportData calc(String operId, Report report, String dataDate, String bankId, boolean save) {
		ReportData data = context(report, dataDate, bankId).getReportData();
		for (Formula f : formulasInOrder(operId, report)) {
			Object o = Engine.calc(f);
			if (o != null) {
				CellValue cv = new CellValue(report.getReportDefine().getCell(f.getRowId(), f.getColId()));
				cv.setValueFromDb(StringUtil.convertToStr(o instanceof Map ? ((Map<?, ?>) o).get(bankId) : o));
				data.put(cv);
			}
		}
		return data;
	}

	private CalcContext context(Report report, String dataDate, String bankId) {
		CalcContext context = Engine.getContext();
		ReportData data = context == null ? null : context.getReportData();
		if (data == null || data.getReport() != report || !dataDate.equals(data.getDataDate()) || !bankId.equals(data.getBankId())) {
			context = Engine.getContextInstance(new TaskContext(),
					reportService.buildReportDataNoCache(report, dataDate, bankId, new HashMap<String, String>()));
		}
		return context;
	}

	/**
	 * The operate's enabled formulas cell by cell, rows then columns in order: a cell's own, else its
	 * row's (blank colId), else its column's (blank rowId), those two copied onto the cell.
	 */
	private List<Formula> formulasInOrder(String operId, Report report) {
		ReportDefine define = report.getReportDefine();
		List<Formula> result = new ArrayList<Formula>();
		for (Row row : define.getRowValues()) {
			for (Col col : define.getColValues()) {
				List<Formula> own = define.getCell(row.getRowId(), col.getColId()).getFormulas().get(operId);
				List<Formula> inherited = new ArrayList<Formula>();
				for (int head = 0; head < 2 && own == null && inherited.isEmpty(); head++) {
					for (Formula f : define.getFormulas()) {
						if (operId.equals(f.getCalcType()) && (head == 0 ? row.getRowId().equals(f.getRowId()) && StringUtil.isBlank(f.getColId())
								: col.getColId().equals(f.getColId()) && StringUtil.isBlank(f.getRowId()))) {
							Formula copy = new Formula();
							BeanUtils.copyProperties(f, copy);
							copy.setRowId(row.getRowId());
							copy.setColId(col.getColId());
							inherited.add(copy);
						}
					}
				}
				for (Formula f : own != null ? own : inherited) {
					if (!"N".equals(f.getEnabled())) {
						result.add(f);
					}
				}
			}
		}
		return result;
	}

	/** The failed verify formulas. */
	public Map<String, CalcResult> verify(String operId, Report report, String dataDate, String bankId, boolean save) {
		CalcContext context = context(report, dataDate, bankId);
		List<CalcResult> failed = new ArrayList<CalcResult>();
		context.putValue(Constant.CALC_CONTEXT_ATTR.calcResult.name(), failed);
		for (Formula f : formulasInOrder(operId, report)) {
			Engine.calc(f);
		}
		// keyed rowId#colId#groupId
		Map<String, CalcResult> result = new LinkedHashMap<String, CalcResult>();
		for (CalcResult r : failed) {
			result.put(r.getRowId() + "#" + r.getColId() + "#" + r.getGroupId(), r);
		}
		return result;
	}
}
