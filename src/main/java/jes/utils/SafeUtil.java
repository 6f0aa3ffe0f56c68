package jes.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mvel2.MVEL;

public class SafeUtil {

	private static final Logger logger = Logger.getLogger(SafeUtil.class);

	/**
	 * Evaluates the MVEL expression with the variables given as name, value, name, value, …
	 * A failure is logged and gives null.
	 */
	public static Object executeQuietly(String expression, Object[] namesAndValues) {
		Map<String, Object> vars = new HashMap<String, Object>();
		for (int i = 0; namesAndValues != null && i + 1 < namesAndValues.length; i += 2) {
			vars.put(String.valueOf(namesAndValues[i]), namesAndValues[i + 1]);
		}
		try {
			return MVEL.eval(expression, vars);
		} catch (Exception e) {
			logger.warn("Failed: " + expression + " (" + e.getMessage() + ")");
			return null;
		}
	}
}
