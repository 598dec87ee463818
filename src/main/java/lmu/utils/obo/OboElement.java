/*
 * Holds one parsed OBO stanza: its header kind, id and name, the values of known tags in entries
 * keyed by OboField, and the values of any other tag in additionalTags, each in file order. The
 * stanza constructor turns raw lines into these maps and write prints them back as a stanza. The
 * parents and children lists start null and are filled in from outside by OboReader.readTree;
 * isAncestorOf then walks the parent links upward.
 */
package lmu.utils.obo;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * a single obo element
 *
 */
public class OboElement {
	/**
	 * Null until readTree links this element; non-null but empty when every parent reference of
	 * this element failed to resolve.
	 */
	public Vector<OboElement> parents=null;
	public Vector<OboElement> children=null;
	
	@Override
	public String toString() {
		return name+":"+id+"::"+type;
	}

	/**
	 * 
	 * check, if e is a descendant of this node
	 * 
	 */
	public boolean isAncestorOf(OboElement e)
	{
		// An element without parent links gives false even when it is this element; otherwise e
		// itself is tested first, so isAncestorOf(this) is true.
		if (e.parents==null)
			return false;
		//breath first search
		LinkedList<OboElement> q=new LinkedList<OboElement>();
		q.add(e);
		while (!q.isEmpty()) {
			OboElement test=q.poll();
			if (test==this)
				return true;
			if (test.parents==null || test.parents.size()==0)
				continue;
			// No visited set is kept, so an ancestor reached by several paths is queued once per
			// path.
			q.addAll(test.parents);
		}
		return false;
	}
	
	
	public OboElement(String id, String name, OboElementType type)
	{
		this.id=id;
		this.name=name;
		this.type=type;		
	}
	
	public void addEntry(OboField field,String entry)
	{
		Vector<String> v=entries.get(field);
		if (v==null)
			entries.put(field,(v=new Vector<String>()));
		v.add(entry);		
	}
	
	/**
	 * 
	 * create a obo element from a stanza
	 * 
	 * @param stanza_lines
	 * @param type
	 */
	public OboElement(Vector<String> stanza_lines,String type)
	{
		this.type=OboElementType.get(type);		
		for (String line: stanza_lines)		
		{
			// find rather than matches: a line is used if it contains "key: value" anywhere, and a
			// header line such as "[Term]" has no ": " and is passed over.
			Matcher m= idvalue.matcher(line);
			if (m.find())
			{	
				OboField field=OboField.get(m.group(1));
				if (field==null)
				{
					String key=m.group(1);
					if (!additionalTags.containsKey(key))
						additionalTags.put(key, new Vector<String>());
					additionalTags.get(key).add(m.group(2));
				}
				else
				{
					String value=m.group(2);
					// A repeated name or id line overwrites the earlier value; every other known
					// tag appends.
					if (field==OboField.NAME)
						name=value;
					else
					{			
						if (field==OboField.ID)
							id=value;
						else
						{
							
							if (entries.get(field)==null)
								entries.put(field, new Vector<String>());
							entries.get(field).add(value);
						}
					}	
				}
			}
		}		
	}
	
	public void write(PrintWriter pw)
	{
		// Known tags come out in HashMap order and before unknown ones, so tag order need not
		// match the input; the trailing blank line separates stanzas.
		pw.printf("[%s]\nid: %s\nname: %s\n",type.name,id,name);		
		for (Map.Entry<OboField, Vector<String>> o : entries.entrySet()) {
			String on=o.getKey().name;
			for (String sub:o.getValue())
				pw.printf("%s: %s\n",on,sub);
		}
		for (Map.Entry<String, Vector<String>> a : additionalTags.entrySet()) {
			for (String sub:a.getValue())
				pw.printf("%s: %s\n",a.getKey(),sub);
		}
		pw.println();
	}
	
	/**
	 * Key is the text before the first ": "; the value runs lazily to end of line or to a " !"
	 * comment, so "is_a: X:1 ! label" gives key "is_a" and value "X:1".
	 */
	private Pattern idvalue=Pattern.compile("(.+?): (.+?)($|( \\!))");
	String name;
	String id;
	OboElementType type;
	public void setName(String name) {this.name=name;}
	public String getName() {return name;}
	public String getTerm(){return id;}
	HashMap<OboField	,Vector<String>> entries=new HashMap<OboField	,Vector<String>>();
	/**
	 * Null for an absent tag, otherwise the live vector, which readTree extends with relationship
	 * values.
	 */
	public Vector<String> getEntries(OboField f) {return entries.get(f);}	
	public HashMap<OboField	,Vector<String>> getEntries() {return entries;}
	HashMap<String,Vector<String>> additionalTags=new HashMap<String,Vector<String>>(); 
	public Set<String> getAdditonalTagTypes() {return additionalTags.keySet();}
	public Vector<String> getAdditionalEntry(String key){return additionalTags.get(key);}
	public OboElementType getType(){return type;}
	public String getId() {return id;}
}
