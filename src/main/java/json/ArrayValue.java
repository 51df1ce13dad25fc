/*
 * Holds a JSON array as an ordered list and prints it as bracketed, comma-separated elements.
 */
package json;

import java.util.ArrayList;
import java.util.List;

public class ArrayValue extends Value {
	private List<Value> values = new ArrayList<Value>();

	@Override
	public int length() {
		return values.size();
	}
	@Override
	public Value get(int index) {
		return values.get(index);
	}
	@Override
	public void append(Value value) {
		values.add(value);
	}
	@Override
	public String toString() {
		String ret = "";
		for (Value v : values)
			ret += (ret.equals("") ? "" : ",") + v;
		return "[" + ret + "]";
	}
}
