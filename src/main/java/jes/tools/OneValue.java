package jes.tools;

/**
 * A holder for one value, e.g. a result handed out of an anonymous class.
 */
public class OneValue<T> {

	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
