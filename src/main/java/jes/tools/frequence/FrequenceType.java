package jes.tools.frequence;

/**
 * Report frequencies, by the code a report keeps in REPORT_FREQENCE: Y 年, H 半年, Q 季, M 月,
 * T 旬 (ten days: 1-10, 11-20, 21-end), W 周 (Monday to Sunday), D 日.
 */
public enum FrequenceType {
	Y("年"), H("半年"), Q("季"), M("月"), T("旬"), W("周"), D("日");

	private final String text;

	FrequenceType(String text) {
		this.text = text;
	}

	/** The Chinese name. */
	public String getText() {
		return text;
	}

	/** The type of a code (case and blanks ignored), or null for an unknown code. */
	public static FrequenceType getTypeByString(String code) {
		for (FrequenceType type : values()) {
			if (code != null && type.name().equalsIgnoreCase(code.trim())) {
				return type;
			}
		}
		return null;
	}
}
