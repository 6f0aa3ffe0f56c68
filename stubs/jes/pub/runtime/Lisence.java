// Stand-in for the licence check: no licence can be verified here, so whatever text is given,
// the licence has no mode and ReportControl falls back to the switches of plain use.
package jes.pub.runtime;

public class Lisence {

	public static Lisence valueOf(String text) {
		return new Lisence();
	}

	public String getMode() {
		return null;
	}
}
