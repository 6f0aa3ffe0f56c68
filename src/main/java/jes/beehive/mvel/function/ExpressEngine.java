package jes.beehive.mvel.function;

import java.util.List;

/** Evaluates formula text in the CalcContext bound to the thread (Engine.getContextInstance). */
public class ExpressEngine {

	public static Object calc(String express) {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}

	public static List<ExpressModel> getFunctionList() {
		throw new UnsupportedOperationException("Report designer: lists, report and caliber edits, rows, columns, cells, views of the template");
	}
}
