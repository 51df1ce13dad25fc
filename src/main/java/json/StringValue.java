package json;

public class StringValue extends Value {
	private String value;

	public StringValue(String value) {
		this.value = value;
	}
	@Override
	public String asString() {
		return value;
	}
	/**
	 * Quotes the text, with a backslash before each quote and backslash.
	 */
	@Override
	public String toString() {
		// Backslashes are doubled first, so the ones added before quotes are not doubled again.
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
