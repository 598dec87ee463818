/*
 * Names the three stanza header kinds; get maps bracket text such as "Term" to a constant through
 * EnumGetter.
 */
package lmu.utils.obo;

import lmu.utils.EnumGetter;

public enum OboElementType {
	TERM("Term"),
	INSTANCE("Instance"),
	TYPEDEF("Typedef")
	;
	
	String name;
	
	OboElementType(String name)
	{
		this.name=name;
		EnumGetter.add(name, this);
	}
	
	public static OboElementType get(String name)
	{
		return (OboElementType) EnumGetter.get(name);
	}
}
