package jes.beehive.mvel.engine;

import jes.beehive.entity.design.Formula;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.TaskContext;

public class Engine {

	private static final ThreadLocal<CalcContext> CONTEXT = new ThreadLocal<CalcContext>();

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

	public static Object calc(Formula formula) {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}
}
