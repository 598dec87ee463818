package lmu.utils;

/** converts a string into a typed value */
public interface StringConverter {

	/**
	 * The result may be null. The converters of SimpleTypeConverter map null input to null.
	 */
	Object convert(String s);
}
