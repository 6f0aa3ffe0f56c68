package jes.tools.frequence;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

/**
 * A date seen in a report frequency.
 */
public class Frequence {

	private final LocalDate date;
	private final FrequenceType type;

	private Frequence(LocalDate date, FrequenceType type) {
		this.date = date;
		this.type = type;
	}

	/** date is 'yyyy-MM-dd'; a null type (unknown code) keeps the date as it is. */
	public static Frequence getInstance(String date, FrequenceType type) {
		return new Frequence(LocalDate.parse(date.trim()), type);
	}

	/** The data date of the period holding the date: its last day, 'yyyy-MM-dd'. */
	public String getDataDate() {
		LocalDate d = date;
		if (type != null) {
			switch (type) {
			case Y:
				d = d.with(TemporalAdjusters.lastDayOfYear());
				break;
			case H:
				d = LocalDate.of(d.getYear(), d.getMonthValue() <= 6 ? 6 : 12, 1).with(TemporalAdjusters.lastDayOfMonth());
				break;
			case Q:
				d = LocalDate.of(d.getYear(), (d.getMonthValue() + 2) / 3 * 3, 1).with(TemporalAdjusters.lastDayOfMonth());
				break;
			case M:
				d = d.with(TemporalAdjusters.lastDayOfMonth());
				break;
			case T:
				d = d.getDayOfMonth() <= 10 ? d.withDayOfMonth(10)
						: d.getDayOfMonth() <= 20 ? d.withDayOfMonth(20) : d.with(TemporalAdjusters.lastDayOfMonth());
				break;
			case W:
				d = d.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
				break;
			default:
			}
		}
		return d.toString();
	}
}
