package lmu.utils.filter;

/**
 * The kind of value a VarFilter compares: a number, a string, or one or several of given values.
 */
public enum FilterType {
	/**
	 * IVarFilter uses INTEGER together with the number operators.
	 */
	DOUBLE, INTEGER, STRING, SELECTION, MULTISELECTION
}
