/*
 * Holds one condition on a named variable: either a free-valued filter with a list of allowed
 * operators, or a SELECTION or MULTISELECTION filter over fixed values. set or set(Element) stores
 * the chosen operator and value, and getFilterExpression renders them as a "(${var} op value)"
 * term. The static helpers join several such terms with && for the expression evaluator. toXML and
 * set(Element) save and restore the variable, operator and value.
 */
package lmu.utils.filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jdom.Element;

public class VarFilter <A> {
	public static Vector<String> NUMBEROPERATORS=ObjectGetter.toVector(new String[]{">",">=","<","<=","==","!="});
	String var;
	Vector<String> operators;
	FilterType ft;
	Vector<String> values;
	String sel_operator;
	String filter_value=null;
	boolean escape_strings=false;
	A user_object;
	/**
	 * Created only for MULTISELECTION; for every other type it stays null.
	 */
	Vector<String> filter_values=null; //for multi-selection
	public static final String VARFILTER_NAME="vf";
	
	public VarFilter(A obj,String variable,Vector<String> operators,FilterType ft) {
		this(obj,variable, operators,false,ft);
	}
	public VarFilter(A obj,String variable,Vector<String> operators,boolean escape_strings,FilterType ft) {
		this.user_object=obj;
		this.var=variable;
		this.operators=operators;
		this.ft=ft;
		this.escape_strings=escape_strings;
	}
	
	public VarFilter(A obj,String variable,Vector<String> operators,boolean multi, String ... values) {
		this(obj,variable,operators,multi,false,values);
	}
	public VarFilter(A obj,String variable,Vector<String> operators,boolean multi,boolean escape_strings, String ... values) {
		this(obj,variable,operators,multi,escape_strings,ObjectGetter.toVector(values));
	}
	public VarFilter(A obj,String variable,Vector<String> operators,boolean multi, Collection<String> values) {
		this(obj,variable,operators,multi,false,values);
	}
	/**
	 * Selection constructor: multi fixes the type, and only the multi case gets an empty
	 * filter_values list to fill.
	 */
	public VarFilter(A obj,String variable,Vector<String> operators,boolean multi,boolean escape_strings, Collection<String> values) {
		this.user_object=obj;
		this.ft=multi?FilterType.MULTISELECTION:FilterType.SELECTION;
		this.var=variable;
		this.escape_strings=escape_strings;
		this.operators=operators;
		this.values=ObjectGetter.toVector(values);
		if (multi) filter_values=new Vector<String>();
	}
	
	public String toString() {
		return String.format("%s (type: %s) op: %s value: %s", var,ft,sel_operator,filter_value);
	}
	public VarFilter<A> clone() {
		// Copies the configuration but not the chosen operator or value.
		return ft==FilterType.MULTISELECTION || ft==FilterType.SELECTION ?
			new VarFilter<A>(user_object,var,operators,ft==FilterType.MULTISELECTION,escape_strings, values):
				new VarFilter<A>(user_object,var,operators,escape_strings,ft);
	}
	public A getObj() {return user_object;}
	
	public String getValue() {
		return filter_value;
	}
	public String getOperator() {
		return sel_operator;
	}
	public void reset() { 
		filter_value=null;
		sel_operator=null;
	}
	public VarFilter set(String value, String operator) {
		this.filter_value=value;
		this.sel_operator=operator;
		return this;
	}
	public boolean isSet() {
		// A multi-selection counts as set once a value has been chosen. Other types count as set
		// once filter_value is non-null, whatever the operator.
		return ft==FilterType.MULTISELECTION?(this.filter_values!=null && filter_values.size()>0):filter_value!=null;
	}
	public FilterType getType() {
		return ft;
	}
	public String getVarName() {
		return var;
	}
	public Vector<String> getValues() {
		return values;
	}
	public Vector<String> getOperators() {
		return operators;
	}
	public String getFilterExpression() {
		if (this.ft==FilterType.MULTISELECTION) throw new FRuntimeException("not yet implemented!");
		// For example, var n1, operator ">" and value "2.0" give (${n1} > 2.0). With
		// escape_strings the value is quoted, giving (${n1} > "2.0").
		return String.format("(${%s} %s %s)", var,sel_operator,escape_strings?("\""+getValue()+"\""):filter_value);
	}

	public void set(Element e) {
		// var is read as required. op is XML-unescaped to undo toXML's escaping of characters such
		// as < and >.
		this.var=XMLUtils.getAttrib(e, "var", null, true);
		this.sel_operator=StringEscapeUtils.unescapeXml(XMLUtils.getAttrib(e, "op", null, false));
		this.filter_value=XMLUtils.getAttrib(e, "val", null, false);
	}
	public Element toXML() {
		Element e=new Element(VARFILTER_NAME);
		e.setAttribute("var",var);
		// A null operator or value is left out, so set(Element) reads it back as null.
		if (sel_operator!=null) e.setAttribute("op",StringEscapeUtils.escapeXml10(sel_operator));
		if (filter_value!=null) e.setAttribute("val",filter_value);
		return e;
	}

	public static String getAndExp(Vector<VarFilter> filters) {
		// Returns null for no filters, which LinkedDataTableFilter.filter treats as no
		// restriction.
		if (filters==null || filters.size()==0) return null;
		return StringUtils.join(" && ", filters, vf->vf.getFilterExpression());
	}
	public static String getFiltAndExp(Vector<VarFilter> filters,HashSet<String> ks) {
		// Keeps only the set filters whose variable is in ks, or all set filters when ks is null;
		// if none remain, the result is null.
		return VarFilter.getAndExp(ObjectGetter.filter(filters, f->f.isSet() && (ks==null || ks.contains(f.getVarName()))));
	}
	
}
