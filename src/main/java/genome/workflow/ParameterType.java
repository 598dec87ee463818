/*
 * Names the kinds of parameter values and says how each is type-checked, written to and read from
 * a parameter XML element. Numbers and strings use one "value" attribute; file-like types store
 * their (base, path) pair as "base" and "path" attributes. STRUCT can be type-checked but encode
 * and decode throw for it.
 */
package genome.workflow;

import java.util.HashMap;
import java.util.Vector;
import java.util.function.Consumer;

import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public enum ParameterType{
	INTEGER,
	DOUBLE,
	STRING,
	STRUCT,
	FILE,
	FILELIST_FILE,
	DIRECTORY

	;
	
	ParameterType(){EnumGetter.add(""+this, this);}
	
	/**
	 * Ignores its arguments and returns true; the instance checkType(Object, StringBuffer) does
	 * the real checking.
	 */
	public static boolean checkType(Parameter p, String value) {
		return true;
	}
	
	public static ParameterType get(String n) {
		return (ParameterType) EnumGetter.get(n,true);
	}
	
	static Vector<String> FILE_ATTRIBS=StringUtils.toVector("base","path");
	static Vector<String> STATTRIBS=StringUtils.toVector("value");

	private Element encodeSimple(Element e,String p) {
		XMLUtils.encodeAttrib(e, "value", p);
		return e;
	}
	
	/**
	 * The converter only casts, so a ClassCastException or a NullPointerException from unboxing
	 * becomes false, with the message appended when sb is given.
	 */
	boolean checkCast(Object o,Consumer<Object> converter,StringBuffer sb) {
		try {
			converter.accept(o);
			return true;
		}catch (Exception e) {
			if (sb==null) return false;
			sb.append(String.format("error: %s while checking type %s",e.getMessage(),this));
			return false;
		}
	}
	
	/**
	 * For example, INTEGER accepts Integer 5 but rejects the String "5". The generic casts for
	 * STRUCT and file types are unchecked, so only HashMap or UPair is verified, not their element
	 * types.
	 */
	public boolean checkType(Object o,StringBuffer sb) {
		switch (this) {
		case INTEGER:
			return checkCast(o, v->{int i=(Integer)v;},sb);
		case DOUBLE:
			return checkCast(o, v->{double i=(Double)v;},sb);
		case STRING:
			return checkCast(o, v->{String i=(String) v;},sb);
		case STRUCT:
			return checkCast(o, v->{HashMap<String,Object> i=(HashMap<String, Object>) v;},sb);
		case FILE:
		case DIRECTORY:
		case FILELIST_FILE:
			return checkCast(o, v->{UPair<String> i=(UPair<String>) v;}, sb);
		}
		throw new FRuntimeException("checktype not yet implemented for "+this);
	}
	
	public Element encode(Element e,Object param) {
		switch (this) {
		case INTEGER:
		case DOUBLE:
		case STRING:
			return encodeSimple(e,""+param);
		case FILE:
		case DIRECTORY:
		case FILELIST_FILE:
			UPair<String> p=(UPair<String>)param;
			e.setAttribute("base", p.getFirst());
			e.setAttribute("path", p.getSecond());
			return e;
		}
		throw new FRuntimeException("encode for param type "+this+" not yet implemented!");
	}

	/**
	 * True only when every required attribute is present: "value" for simple types (STRUCT
	 * included through default), and both "base" and "path" for file types.
	 */
	public boolean areParamsSet(Element e) {
		Vector<String> toset=STATTRIBS;
		switch (this) {
		case FILE:
		case DIRECTORY:
		case FILELIST_FILE:
			toset=FILE_ATTRIBS;
			break;
		default:
			break;
		}
		return ObjectGetter.filteredSize(toset, s->null==e.getAttribute(s))==0;
	}
	
	public Object decode(Element e) {
		// Missing attributes give null, so a parameter saved without a value (getXML skips encode
		// for null) reads back unset.
		if (!areParamsSet(e)) return null;
		switch (this) {
		case INTEGER:
			return XMLUtils.getIntAttrib(e, "value", null, true);
		case DOUBLE:
			return XMLUtils.getDoubleAttrib(e, "value", null);
		case STRING:
			return XMLUtils.decodeAttrib(e, "value");
		case FILE:
		case DIRECTORY:
		case FILELIST_FILE:
			return UPair.createU(
				XMLUtils.getAttrib(e, "base", null, true),
				XMLUtils.getAttrib(e, "path", null, true));
		}
		throw new FRuntimeException("decode not yet implemented for param type "+this);
	}

}
