package jes.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

/**
 * Dates are 'yyyy-MM-dd' texts in the data.
 */
public class DateUtil {

	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Now as 'yyyy-MM-dd HH:mm:ss'. */
	public static String getNowTime() {
		return getNow("yyyy-MM-dd HH:mm:ss");
	}

	/** Today as 'yyyy-MM-dd'. */
	public static String getToday() {
		return LocalDate.now().toString();
	}

	/** Today with the time, as 'yyyyMMddHHmmss', for file names. */
	public static String getNowYYYYMMDDHHMMSS() {
		return getNow("yyyyMMddHHmmss");
	}

	public static String getTodayYYYYMMDD() {
		return getNow("yyyyMMdd");
	}

	/** n days before today, 'yyyy-MM-dd'. */
	public static String getOffsetDay(int n) {
		return getOffsetDay(n, getToday());
	}

	/** n days before the 'yyyy-MM-dd' date. */
	public static String getOffsetDay(int n, String date) {
		return LocalDate.parse(date.trim()).minusDays(n).toString();
	}

	/** Parses text with the pattern. */
	public static Date formatJavaDateTime(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("'" + text + "' does not match " + pattern, e);
		}
	}
}
