/*
 * Holds JSON object members in insertion order; setting an existing key replaces its value in
 * place.
 */
package json;

import java.util.LinkedHashMap;

public class ObjectValue extends Value {
	private LinkedHashMap<String, Value> values = new LinkedHashMap<String, Value>();

	/**
	 * A missing key gives null.
	 */
	@Override
	public Value get(String key) {
		return values.get(key);
	}
	@Override
	public void set(String key, Value value) {
		values.put(key, value);
	}
	@Override
	public String toString() {
		String ret = "";
		for (String key : values.keySet())
			ret += (ret.equals("") ? "" : ",") + new StringValue(key) + ":" + values.get(key);
		return "{" + ret + "}";
	}
}
