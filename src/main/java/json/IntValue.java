/*
 * Wraps a whole number, read by asInt and printed as decimal digits.
 */
package json;

public class IntValue extends Value {
	private int value;

	public IntValue(int value) {
		this.value = value;
	}
	@Override
	public int asInt() {
		return value;
	}
	@Override
	public String toString() {
		return "" + value;
	}
}
