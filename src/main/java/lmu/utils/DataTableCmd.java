/*
 * Merges two data tables read from the t and t2 files into one CSV written to o, with the rows of
 * the first table before those of the second. Both tables must have the same set of header names.
 * Columns follow the first table's header order, and each value is looked up by its header name.
 */
package lmu.utils;

import java.util.HashSet;
import java.util.Vector;

public class DataTableCmd {

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser(  "t","t2" , "concat" , "o");
		cmd.setFile("t","t2");
		cmd.setSwitches("concat");
		if ( !OptionParser.parseParams(args,true,false,true,true,cmd) )
			return;
		
		
		DataTable dt1 = DataTable.readFile(cmd.getFile("t"));
		DataTable dt2 = DataTable.readFile(cmd.getFile("t2"));
		HashSet<String> s1 = ObjectGetter.toSet(dt1.header.getHeaderNames());
		HashSet<String> s2 = ObjectGetter.toSet(dt2.header.getHeaderNames()); 
		// Equal sizes plus an intersection of full size mean the sets are equal. For example,
		// {a,b} against {a,c} gives the intersection {a} of size 1, so this check fails.
		if ( s1.size() != s2.size() || s1.size() != SetInfo.intersect(s1, s2).size() ) {
			SetInfo<String> si = new SetInfo<String>(s1, s2, SetInfo.ALL_FLAGS);
			throw new FRuntimeException("the headers of the data tables are not the same: only in %s: %s only in %s: %s\n", cmd.getFile("t").getName(), 
					si.exl_set1, cmd.getFile("t2").getName(), si.exl_set2);
		}
		DataTable.HeaderGetterManager<ObjectGetter> hgm = new DataTable.HeaderGetterManager<ObjectGetter>();
		for( String h : dt1.header.getHeaderNames() ) {
			hgm.add(h, (_og) -> _og.get(h));			
		}
		
		Vector<ObjectGetter> objects = new Vector<ObjectGetter>();
		objects.addAll(dt1.data);
		objects.addAll(dt2.data);
		DataTable merged = DataTable.buildTable(objects, hgm);
		merged.writeCSV(cmd.getFile("o"));
	}
}
