/*
 * Parses JSON text into the Value subclasses, and declares accessors that throw
 * UnsupportedOperationException unless a subclass overrides them. Parse, skip and next share one
 * cursor, kept in a one-element array so that each call moves it.
 */
package json;

/**
 * A JSON value. Each subclass answers the members that fit it; the others throw.
 */
public abstract class Value {
	/**
	 * Reads objects, arrays, strings with backslash escapes and whole numbers, with whitespace
	 * between tokens.
	 */
	public static Value fromString(String text) {
		int[] at = {0};
		Value v = parse(text, at);
		// Only whitespace may follow; for "1 2" parsing stops at index 1 and this throws at 2.
		if (skip(text, at) < text.length())
			throw new IllegalArgumentException("Unexpected text at " + at[0]);
		return v;
	}
	private static int skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0])))
			at[0]++;
		return at[0];
	}
	private static char next(String s, int[] at, String expected) {
		if (skip(s, at) >= s.length() || expected.indexOf(s.charAt(at[0])) == -1)
			throw new IllegalArgumentException("Expected one of " + expected + " at " + at[0]);
		return s.charAt(at[0]++);
	}
	private static Value parse(String s, int[] at) {
		char c = next(s, at, "[{\"-0123456789");
		if (c == '[' || c == '{') {
			Value v = c == '[' ? new ArrayValue() : new ObjectValue();
			char close = c == '[' ? ']' : '}';
			// An empty container closes here, before the loop expects a value.
			if (skip(s, at) < s.length() && s.charAt(at[0]) == close) {
				at[0]++;
				return v;
			}
			do {
				if (c == '[') {
					v.append(parse(s, at));
				} else {
					String key = parse(s, at).asString();
					next(s, at, ":");
					v.set(key, parse(s, at));
				}
			} while (next(s, at, "," + close) == ',');
			return v;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			// A backslash is dropped and the next character kept as is, so an escaped quote does
			// not end the string.
			for (; s.charAt(at[0]) != '"'; at[0]++) {
				if (s.charAt(at[0]) == '\\')
					at[0]++;
				b.append(s.charAt(at[0]));
			}
			at[0]++;
			return new StringValue(b.toString());
		}
		// The sign or first digit is already consumed, hence minus one; a lone minus makes
		// parseInt throw.
		int start = at[0] - 1;
		while (at[0] < s.length() && Character.isDigit(s.charAt(at[0])))
			at[0]++;
		return new IntValue(Integer.parseInt(s.substring(start, at[0])));
	}
	public int length() {
		throw new UnsupportedOperationException();
	}
	public Value get(int index) {
		throw new UnsupportedOperationException();
	}
	public Value get(String key) {
		throw new UnsupportedOperationException();
	}
	public int asInt() {
		throw new UnsupportedOperationException();
	}
	public String asString() {
		throw new UnsupportedOperationException();
	}
	public void append(Value value) {
		throw new UnsupportedOperationException();
	}
	public void set(String key, Value value) {
		throw new UnsupportedOperationException();
	}
}
