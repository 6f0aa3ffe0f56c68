package jes.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * commons-lang's StringUtils plus the project's text helpers.
 */
public class StringUtil extends StringUtils {

	/** Matches ${name}; group 1 is the name. */
	public static final Pattern pMakeTruthString = Pattern.compile("\\$\\{([^}]*)\\}");

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Replaces each ${name} whose name is in the map (a null value as ""), and leaves the rest. */
	public static String makeTruthString(String text, Map<String, String> values) {
		if (text == null || values == null) {
			return text;
		}
		Matcher m = pMakeTruthString.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			m.appendReplacement(sb, Matcher.quoteReplacement(values.containsKey(name) ? nvl(values.get(name), "") : m.group()));
		}
		return m.appendTail(sb).toString();
	}

	/** a + "." + b, nulls as "". */
	public static String safeJoin(String a, String b) {
		return defaultString(a) + "." + defaultString(b);
	}

	/** [id]name, nulls as "". */
	public static String idNameText(String id, String name) {
		return "[" + defaultString(id) + "]" + defaultString(name);
	}

	/** 32 hex digits. */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The value, or the default when the value is null or empty. */
	public static String nvl(String value, String defaultValue) {
		return isEmpty(value) ? defaultValue : value;
	}

	/** At most max characters; null as "". */
	public static String safeCut(String text, int max) {
		return text == null ? "" : text.length() > max ? text.substring(0, max) : text;
	}

	/** Digits only, and at least one. */
	public static boolean isNumeric(String text) {
		return isNotEmpty(text) && StringUtils.isNumeric(text);
	}

	/** The text of a value (numbers plain, not in E notation); null stays null. */
	public static String convertToStr(Object value) {
		if (value == null) {
			return null;
		}
		if ((value instanceof Double || value instanceof Float) && value.toString().contains("E")) {
			return new BigDecimal(value.toString()).toPlainString();
		}
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	public static String collectionToDelimitedString(Collection<?> items, String delimiter) {
		return join(items, delimiter);
	}

	public static int countOccurrencesOf(String text, String sub) {
		return countMatches(text, sub);
	}

	public static String fillStringBefore(String text, int length, char fill) {
		return leftPad(text, length, fill);
	}

	public static String jsonFromObject(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Not writable as JSON: " + e.getMessage(), e);
		}
	}
}
