/*
 * Reads an OBO file one stanza at a time as an Iterator of OboElement, keeping the raw lines of
 * the next stanza buffered in next so hasNext is only a null check. Each next call builds an
 * element from the buffer and then reads ahead to the following header or end of input. readTree
 * drains the iterator and links elements through is_a and relationship values; the static helpers
 * walk that graph or re-read a file to copy out chosen stanzas. A reader is single pass, so
 * getElement and readTree consume what they read.
 */
package lmu.utils.obo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.CollectionIterator;
import lmu.utils.ExceptionManager;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;

/**
 * 
 * A class, that read an obo file as a stream, and provide an iterator
 *  that returns the obo elements.
 * 
 * As most obo file are jsut a list of obo elements, the obo objects don't form a tree,
 * the structure must be read extra, with readTree.
 * 
 *
 */
public class OboReader implements Iterator<OboElement> {
	Logger log=LogConfig.getLogger();
	BufferedReader bf;
	public OboReader(File input,Reader r) {init(r, input);}
	public OboReader(File input) {init(null, input);}
	public OboReader(Reader input)
	{
		init(input, null);
	}

	public void init(Reader input,File f)
	{
		next=null;
		nextTag=null;
		lastTag=null;
		try {
			// With no Reader the file is opened; with no File a placeholder is used so the error
			// message below still has a path.
			if (input==null)
				input=new FileReader(f);
			if (f==null)
				f=new File("unknown");
			bf = new BufferedReader(input);
			String line; 
			boolean firstTagSeen=false;
			Vector<String> savedLines=new Vector<String>();
			// Reads ahead: lines before the first header are skipped, and the first stanza is
			// buffered in next until the second header or the end of input appears.
			while ((next==null) &&((line = bf.readLine()) != null)) {
				
				Matcher m=tag.matcher(line);
				if (m.matches()) {
					if (!firstTagSeen) {
						firstTagSeen=true;
						savedLines.add(line);
						lastTag=m.group(1);
					}
					else
					{
						// The second header ends the first stanza and is kept so next() can start
						// the following stanza's lines with it.
						lastheader=line;
						nextTag=m.group(1);
						next=savedLines;
					}
				}
				else {
					if (!firstTagSeen)
						continue;
					savedLines.add(line);
				}
			}
			// A single stanza becomes next with lastElement set; with no header at all next stays
			// null and hasNext is false.
			if (next==null && firstTagSeen) {
				next=savedLines;
				lastElement=true;
			}
		} catch (IOException e) {
			throw new RuntimeException("exception:"+e.getMessage()+" while reading from "+f.getAbsolutePath(),e);
		}
	}
	
	Vector<String> next;
	String nextTag,lastTag;
	@Override
	public boolean hasNext() {
		return next!=null;
	}

	boolean lastElement=false;
	String lastheader=null;
	@Override
	public OboElement next() {
		// Call only while hasNext is true. For "[Term] a [Typedef] b" the first call builds Term
		// and buffers "[Typedef]", "b" with lastElement set; the second builds Typedef, reads
		// nothing and sets next to null.
		OboElement el=new OboElement(next,lastTag);		
		
		String line;
		boolean noTagYet=false;
		try {
			Vector<String> savedLines=new Vector<String>();
			if (lastheader!=null)
				savedLines.add(lastheader);
			while (!noTagYet && ((line = bf.readLine()) != null)) {
				Matcher m=tag.matcher(line);
				if (m.matches()) {
					lastTag=nextTag;
					noTagYet=true;
					nextTag=m.group(1);
					next=savedLines;
					lastheader=line;
				}
				else {					
					savedLines.add(line);
				}
			}
			if (!noTagYet)
			{
				// At end of input the lines since the last header form one final stanza; next
				// becomes null only on the call after that.
				if (!lastElement)
				{
					lastElement=true;
					next=savedLines;
					lastTag=nextTag;
				}
				else {
					next=null;
				}
			}
		} catch (IOException e) {
			ExceptionManager.throwRuntimeException("error while reading obo file");
		}		
		
		log.trace("read "+el.getTerm());
		return el;
	}

	Pattern tag=Pattern.compile("\\[(.+?)\\]");
	int nidx=0;	

	@Override
	public void remove() {
		throw new RuntimeException("not yet implemented");
	}
	
	/**
	 * Breadth-first walk up parent links returning each visited element with its distance from e,
	 * e itself at 0; an element reached by several paths appears once per path.
	 */
	static LinkedList<Pair<Integer,OboElement>> getRootPaths(OboElement e)
	{
		//breath first search
		LinkedList<Pair<Integer,OboElement>> rv=new LinkedList<Pair<Integer,OboElement>>();
		LinkedList<Pair<Integer,OboElement>> q=new LinkedList<Pair<Integer,OboElement>>();
		q.add(new Pair<Integer, OboElement>(0, e));
		while (!q.isEmpty()) {
			Pair<Integer,OboElement> p=q.poll();
			rv.add(p);
			if (p.getSecond().parents==null || p.getSecond().parents.size()==0)
				continue;
			int l=p.getFirst()+1;
			for (OboElement pe: p.getSecond().parents)
				q.add(new Pair<Integer, OboElement>(l, pe));
		}
		
		return rv;
	}
	
	public static OboElement lca(OboElement e1,OboElement e2)
	{
		
		LinkedList<Pair<Integer, OboElement>> p1 = getRootPaths(e1);
		LinkedList<Pair<Integer, OboElement>> p2 = getRootPaths(e2);
		
		// Larger than any depth in either list, so the first shared element always replaces it.
		int best=p1.size()+p2.size();
		OboElement rv=null;
		for (int i=0; i<p1.size();i++)
		{
			int l1=p1.get(i).getFirst();
			OboElement o1=p1.get(i).getSecond();
			for (int j=0; j<p2.size();j++)
			{
				int l2=p2.get(j).getFirst();
				OboElement o2=p2.get(j).getSecond();
				// Keeps the shared element, compared by identity, whose larger distance from e1
				// and e2 is smallest; ties keep the first found. If e1 is a parent of e2 the
				// result is e1 with 1. Null when nothing is shared.
				if (o1==o2 && Math.max(l1, l2) < best)
				{
					best=Math.max(l1, l2);
					rv=o1;
				}
			}
		}
		
		return rv;
	}
	
	
	public static Iterator<OboElement> getTreeIterator(OboElement root)
	{
		return IteratorUtils.getDAGIterator(root, r -> r.children);
	}
	
	public static Collection<OboElement> getTreeElems(OboElement root)
	{
		Vector<OboElement> rv=new Vector<OboElement>();
		Iterator<OboElement> it=getTreeIterator(root);
		ObjectGetter.apply(it, oe-> rv.add(oe));
		return rv;
	}
	

	public static HashSet<String> getTagValues(HashSet<OboElement> TreeElems,OboField type)
	{
		HashSet<String> values = new HashSet<String>();
	    for(OboElement act_ele: TreeElems)
	    {    	
	    	if(act_ele.entries.containsKey(type))
	    	{ 
	    		Vector<String> val = act_ele.entries.get(type);
	    		values.addAll(val);
	    	}
	    }  
	    return values;
	}
	
	/**
	 * Elements passed over are lost to this reader; null means the input ran out.
	 */
	public OboElement getElement(String name)
	{
		while (hasNext())
		{
			OboElement ele=next();
			if (ele.id.equalsIgnoreCase(name) || ele.name.equalsIgnoreCase(name)) {
				return ele;
			}
		}
		return null;
	}
	/**
	 * extract a subtree of a obo file (that is not yet read into memory)
	 * @param f - the file to read
	 * @param pw - the writer to write to
	 * @param nodes - the subtree nodes to extract
	 */
	public static void extractSubTree(File f,PrintWriter pw,OboElement... nodes)
	{
		extractSubTree(f, pw, new CollectionIterator<OboElement>(nodes));
	}
	
	public static void extractSubTree(File f,PrintWriter pw,Collection<OboElement> nodes)
	{
		extractSubTree(f, pw, nodes.iterator());
	}
	public static  void extractSubTree(File f,PrintWriter pw,Iterator<OboElement> nodes)
	{
		
		LinkedList<OboElement> q=new LinkedList<OboElement>();
		while (nodes.hasNext())
			q.add(nodes.next());
		HashSet<OboElement> toextract=new HashSet<OboElement>();
		
		// Closes the starting nodes upward over parent links, so their ancestors up to the roots
		// are copied too.
		while (!q.isEmpty())
		{
			OboElement oe=q.poll();
			toextract.add(oe);
			if (oe.parents==null)
				continue;
			for (OboElement p:oe.parents)
			{
				if (toextract.contains(p))
					continue;
				q.add(p);
			}
		}
		
		HashSet<String> ids=new HashSet<String>();
		ids.add("root");
		for (OboElement oe: toextract)
			ids.add(oe.getId());
		extractIds(f, ids, pw);
	}
	
	public static void extractIds(File f,HashSet<String> ids,PrintWriter pw)
	{
		OboReader or=new OboReader(f);
		Vector<String> v=new Vector<String>();
		while (or.hasNext())
		{
			v.clear();
			// Copied before next() because next() replaces or.next with the following stanza; the
			// copy keeps the stanza text as read, header included.
			v.addAll(or.next);
			OboElement ele=or.next();
			if (!ids.contains(ele.id))
				continue;
			for (String l:v)
				pw.println(l);
		}
	}
	
	
	/**
	 * 
	 * construct a tree
	 * 
	 * @return a collection of root nodes
	 */
	public Vector<OboElement> readTree()
	{
		// A later element with an equal id replaces the earlier one in the map.
		HashMap<String,OboElement> id2elem=new HashMap<String, OboElement>();
		ObjectGetter.apply(this, ele1 -> { OboElement element = id2elem.put(ele1.id, ele1);});
		
		int missing_refs=0;
		
		for (OboElement ele: id2elem.values())
		{
			Vector<String> parents=ele.getEntries(OboField.IS_A);
			Vector<String> relations = ele.getEntries(OboField.RELATIONSHIP);
			// Relationship values are appended to the element's own is_a vector, so
			// getEntries(IS_A) includes them afterwards.
			if (parents==null && relations==null)
				continue;
			else if(parents==null && relations!=null)
				parents=relations;
			else if (parents!=null && relations!=null)
				parents.addAll(relations);
			ele.parents=new Vector<OboElement>();
		
			for (String p: parents)
			{
				// Relationship values carry the relation first, so "part_of X:1" yields "X:1".
				if (p.contains(" "))
					p=p.split(" ")[1].trim();
				OboElement oe=id2elem.get(p);
				if (oe==null) {
					// Retried with backslashes removed; if that also fails the reference is
					// counted and skipped.
					String test = unescape(p);
					System.out.println("missing: "+p+" escaped: "+test);
					 if (null == (oe=id2elem.get(test))) {
						 missing_refs++;
						 continue;
					 }
					 
				}
				if (oe.children==null)
					oe.children=new Vector<OboElement>();
				oe.children.add(ele);
				ele.parents.add(oe);
			}
		}
		log.warn("got "+missing_refs+" missing references");
		Vector<OboElement> rv=new Vector<OboElement>();
		// Roots are only elements with neither is_a nor relationship values; one whose references
		// all failed has an empty parents list and is not returned.
		for (OboElement oe: id2elem.values())
		{
			if (oe.parents!=null)
				continue;
			rv.add(oe);
		}
		return rv;				
	}
	
	/**
	 * Drops every backslash, so a\:b becomes a:b.
	 */
	static String unescape(String s)
	{
		StringBuffer sb=new StringBuffer();
		for (int i=0; i < s.length(); i++)
			if (s.charAt(i)!='\\')
				sb.append(s.charAt(i));
		return sb.toString();
	}
	
	public static void main(String[] args) {
		SimpleOptionParser cmdline=new SimpleOptionParser("obo","o");
		cmdline.setFile("obo");
		cmdline.setOptional("o");
		
		String p="test \"wjat\"";
		unescape(p);
		if (!OptionParser.parseParams(args,true,false,true,cmdline))
			return;
		
		Logger log=LogConfig.getLogger();
		log.info("start reading obo");
		cmdline.getWriter("o");
		OboReader read=new OboReader(new File(cmdline.getValue("obo")));
		Vector<OboElement> v=read.readTree();
		System.out.printf("got %d roots\n",v.size());		
		for (OboElement oe: v)
		{
			System.out.printf("read from %s\n",oe.getName());
			getTreeElems(oe);
		}
		
		log.info("finished reading obo");
	}
}
