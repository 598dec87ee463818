package lmu.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/** converters from strings and sql results to the simple types */
public class SimpleTypeConverter {

	/** reads the value at a column position of the current row, null for sql NULL */
	public interface SQLConverter {
		Object get(ResultSet rs, int pos) throws SQLException;
	}

	public enum SIMPLETYPE {
		INT("int", true, Integer.class, int.class),
		LONG("long", true, Long.class, long.class),
		DOUBLE("double", true, Double.class, double.class),
		FLOAT("float", true, Float.class, float.class),
		BOOLEAN("boolean", false, Boolean.class, boolean.class),
		STRING("string", false, String.class, String.class);

		String name;
		boolean numerical;
		Class<?> boxed;
		Class<?> primitive;

		SIMPLETYPE(String name, boolean numerical, Class<?> boxed, Class<?> primitive) {
			this.name = name;
			this.numerical = numerical;
			this.boxed = boxed;
			this.primitive = primitive;
		}

		public boolean isNumerical() {
			return numerical;
		}

		/**
		 * INT and LONG throw even when strict is false. getConverter turns that into null.
		 */
		Object parse(String s, boolean strict) {
			switch (this) {
			case INT: return Integer.parseInt(s.trim());
			case LONG: return Long.parseLong(s.trim());
			case DOUBLE: return strict ? Double.parseDouble(s.trim()) : toDouble(s);
			case FLOAT: return strict ? Float.parseFloat(s.trim()) : toDouble(s).floatValue();
			case BOOLEAN:
				// When strict is false, any text other than "true" (ignoring case) reads as false.
				if (!strict || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
					return Boolean.parseBoolean(s.trim());
				throw new FRuntimeException("not a boolean: %s", s);
			default: return s;
			}
		}

		public SQLConverter getSQLConverter() {
			switch (this) {
			// getInt returns 0 for sql NULL, so wasNull is needed to tell NULL apart from 0.
			case INT: return (rs, p) -> { int v = rs.getInt(p); return rs.wasNull() ? null : v; };
			case LONG: return (rs, p) -> { long v = rs.getLong(p); return rs.wasNull() ? null : v; };
			case DOUBLE: return (rs, p) -> { double v = rs.getDouble(p); return rs.wasNull() ? null : v; };
			case FLOAT: return (rs, p) -> { float v = rs.getFloat(p); return rs.wasNull() ? null : v; };
			case BOOLEAN: return (rs, p) -> { boolean v = rs.getBoolean(p); return rs.wasNull() ? null : v; };
			default: return (rs, p) -> rs.getString(p);
			}
		}
	}

	/**
	 * strict converters throw on a value they cannot parse, the others return null and also read
	 * inf, nan and a decimal comma for floating point numbers. null is converted to null.
	 */
	static StringConverter getConverter(SIMPLETYPE t, boolean strict) {
		return s -> {
			if (s == null)
				return null;
			try {
				return t.parse(s, strict);
			} catch (RuntimeException e) {
				if (strict)
					throw new FRuntimeException("cannot convert >%s< to %s", e, s, t.name);
				return null;
			}
		};
	}

	public static StringConverter getConverter(String type, boolean strict) {
		for (SIMPLETYPE t : SIMPLETYPE.values()) {
			// Both "int" and "Integer" match, ignoring case.
			if (t.name.equalsIgnoreCase(type) || t.boxed.getSimpleName().equalsIgnoreCase(type))
				return getConverter(t, strict);
		}
		throw new FRuntimeException("no converter for type: %s", type);
	}

	public static StringConverter getConverter(Class<?> c, boolean strict) {
		for (SIMPLETYPE t : SIMPLETYPE.values()) {
			// Both the primitive and the boxed class match.
			if (t.boxed == c || t.primitive == c)
				return getConverter(t, strict);
		}
		throw new FRuntimeException("no converter for class: %s", c);
	}

	/** parses a double, also inf, -inf, nan, NA and a decimal comma; null if it is no number */
	public static Double toDouble(String s) {
		if (s == null)
			return null;
		String t = s.trim();
		String l = t.toLowerCase();
		boolean neg = l.startsWith("-");
		// The sign matters only for infinity, so "-nan" is also NaN.
		String u = (neg || l.startsWith("+")) ? l.substring(1) : l;
		if (u.equals("inf") || u.equals("infinity"))
			return neg ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		if (u.equals("nan") || u.equals("na"))
			return Double.NaN;
		try {
			return Double.parseDouble(t);
		} catch (NumberFormatException e) {
			// A decimal comma is accepted only when there is no dot, so "1,5" gives 1.5 but
			// "1,000.5" gives null.
			if (t.indexOf(',') >= 0 && t.indexOf('.') < 0) {
				try {
					return Double.parseDouble(t.replace(',', '.'));
				} catch (NumberFormatException e2) {
				}
			}
			return null;
		}
	}
}
