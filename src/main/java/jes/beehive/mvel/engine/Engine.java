package jes.beehive.mvel.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.function.ExpressEngine;
import jes.ioc.s.beehive.ReportService;
import jes.utils.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** A bean only to keep the ReportService the formulas read other reports through. */
@Component
public class Engine {

	private static final ThreadLocal<CalcContext> CONTEXT = new ThreadLocal<CalcContext>();

	// The operates whose formulas are checks: a false result is a failed check.
	private static final List<String> VERIFY_TYPES = Arrays.asList("verify", "warning", "abnormity");

	private static ReportService reportService;

	@Autowired
	public void setReportService(ReportService service) {
		reportService = service;
	}

	public static ReportService getReportService() {
		return reportService;
	}

	/** A new context over the report data, bound to the current thread. */
	public static CalcContext getContextInstance(TaskContext task, ReportData reportData) {
		CalcContext context = new CalcContext(task, reportData);
		CONTEXT.set(context);
		return context;
	}

	/** The context bound to the current thread, or null. */
	public static CalcContext getContext() {
		return CONTEXT.get();
	}

	/** The formula's value in the thread's context, its cell being the formula's. */
	@SuppressWarnings("unchecked")
	public static Object calc(Formula formula) {
		CalcContext context = getContext();
		ReportDefine define = context.getReportData().getReport().getReportDefine();
		context.setFormula(formula);
		context.setCell(define.getCell(formula.getRowId(), formula.getColId()));
		Row row = define.getRows().get(formula.getRowId());
		context.setRowNum(row == null ? 0 : row.getRealRowNum());
		Object o = ExpressEngine.calc(formula.getContent());
		if (Boolean.FALSE.equals(o) && VERIFY_TYPES.contains(formula.getCalcType())) {
			String name = Constant.CALC_CONTEXT_ATTR.calcResult.name();
			if (context.get(name) == null) {
				context.putValue(name, new ArrayList<CalcResult>());
			}
			((List<CalcResult>) context.get(name)).add(new CalcResult(formula, StringUtil.nvl(formula.getContentDesc(), formula.getContent())));
		}
		return o;
	}
}
