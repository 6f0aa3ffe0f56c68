package jes.beehive.mvel.function;

/** What a formula gives when it has done its work itself and no value is to be stored. */
public final class Void {

	public static final Void VOID = new Void();

	private Void() {
	}
}
