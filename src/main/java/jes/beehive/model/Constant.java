package jes.beehive.model;

public class Constant {

	public static enum WHETHER {
		Y, N
	}

	/** Names of the values a CalcContext holds (context.get(x.name())). */
	public static enum CALC_CONTEXT_ATTR {
		/** List<String> of the errors met while recording. */
		errorMsg,
		/** List<CalcResult> of the verify formulas that failed. */
		calcResult,
		/** The banks of a calculation, quoted for SQL: 'b1','b2'. */
		bankIds
	}
}
