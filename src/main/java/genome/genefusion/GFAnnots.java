/*
 * Collects gene pair annotation flags and answers which flags a given pair carries. In build mode
 * each listed file adds one flag, taken from its file name, to every tab-separated gene pair it
 * lists. The in-memory pair2flag can then be saved to a MapDB file. The MapDB constructor reopens
 * such a file for lookups through getFlags(String,String), while getFlags(GeneFusion) reads only
 * pair2flag, which only add fills.
 */
package genome.genefusion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import lmu.utils.CountUpdater;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * lookup for gene pair annotations
 * files expected as follows:
 * 
 * (fn) --> (g1) \t (g2)
 * 
 * fn will be the flag used for (g1,g2) pair
 * 
 */
public class GFAnnots {
	Logger log=LogConfig.getLogger();
	/**
	 * Filled by add; each input pair is stored under both gene orders, so a lookup works whichever
	 * gene comes first.
	 */
	HashMap<UPair<String>,HashSet<String>> pair2flag = new HashMap<UPair<String>,HashSet<String>>();
	
	Map<String,Integer> annot_types; // annotation_pair flag -> n
	Map<String,String> flags;        // gp1.gp2 -> flag string

	static final String SEPARATOR="|";
	FileUtils.StringSplitter SPLITTER=FileUtils.getRecordSplitter(SEPARATOR);
	public GFAnnots(File mapdbfile)
	{
		DB db = DBMaker.newFileDB(mapdbfile).make();
		annot_types= db.getHashMap("types");
		flags=db.getHashMap("flags");
	}
	public GFAnnots(){}
	public HashSet<String> getFlagTypes()
	{
		return ObjectGetter.toSet(annot_types.keySet());
	}
	public void writeMapDB(File outf)
	{
		// The old file is deleted first, so createHashMap starts from an empty database.
		outf.delete();
		DB db = DBMaker.newFileDB(outf).make();
		annot_types= db.createHashMap("types").make();
		flags=db.createHashMap("flags").make();
		HashMap<String,Integer> counts=new HashMap<String,Integer>();
		for(Map.Entry<UPair<String>,HashSet<String>> e:pair2flag.entrySet())
		{
			// Keys have the form "g1.g2" and values are the flags joined by "|", the form that
			// getFlags(String,String) splits back apart.
			String k=e.getKey().getFirst()+"."+e.getKey().getSecond();
			String _flags=StringUtils.join(SEPARATOR, e.getValue());
			flags.put(k,_flags);
			ObjectGetter.apply(e.getValue(),_f->MapBuilder.update(counts,_f));
		}
		// Example: a file with flag "known" listing A\tB yields two map entries, a count of 2 and
		// a stored type count of 1; an odd count is rounded down.
		ObjectGetter.apply(counts.entrySet(),_e->annot_types.put(_e.getKey(),(int)(_e.getValue()/2.0))); // each pair is stored in both orders
		
		// Only commit is called; the database stays open behind the annot_types and flags fields.
		db.commit();
	}
	
	public GFAnnots(File dir,File filelist)
	{
		this();
		for(String fn:FileUtils.readSet(filelist))
		{
			File f=new File(dir,fn);
			// The flag is the file name up to its first '.', or the whole name if it has none; for
			// example, "known.pairs.txt" gives "known".
			int lastdot=fn.indexOf('.');
			log.info("will read: %s : %s",fn,f.getAbsolutePath());
			int nc=add(fn.substring(0,lastdot<0?fn.length():lastdot),f);
			log.info("%s added %d entries",fn,nc);
		}
	}
	public int add(String flag,File pairlist)
	{
		int nc=0;
		for(String[] sp:FileUtils.readCols(pairlist,"\t",0,1))
		{
			MapBuilder.update(pair2flag, UPair.createU(sp[0],sp[1]),flag);
			MapBuilder.update(pair2flag, UPair.createU(sp[1],sp[0]),flag);
			// nc counts input lines, not map entries, because each line touches two keys.
			++nc;
		}
		return nc;
	}
	public HashSet<String> getFlags(String g1,String g2)
	{
		String _flags=flags.get(g1+"."+g2);
		// An unknown pair gives null rather than an empty set.
		return _flags==null?null:ObjectGetter.toSet(SPLITTER.split(_flags));
	}
	public HashSet<String> getFlags(GeneFusion gf)
	{
		return pair2flag.get(UPair.createU(gf.gn_5end,gf.gn_3end));
	}
	public static void main(String[] args) throws IOException {
		SimpleOptionParser cmd=new SimpleOptionParser("d","f","writemap","i");
		cmd.setDir("d");
		cmd.setFile("f","i");
		cmd.setOptional("i","d","f","writemap");
		if(!OptionParser.parseParams(args, true,false, true,cmd)) return;
		
		if(cmd.isOptionSet("i"))
		{
			GFAnnots gf=new GFAnnots(cmd.getFile("i"));
			
			BufferedReader bfr=new BufferedReader(new InputStreamReader(System.in));
			String line;
			System.out.printf(">");
			while(null!=(line=bfr.readLine()))
			{
				
				String[] sp=line.split("\\s+");
				// Each stdin line needs two whitespace-separated genes; the answer is printed,
				// followed by a new prompt.
				System.out.printf("%s\n>",gf.getFlags(sp[0],sp[1]));
			}
			return;
		}
		GFAnnots gf=new GFAnnots(cmd.getFile("d"),cmd.getFile("f"));
		CountUpdater cu=new CountUpdater();
		for(Map.Entry<UPair<String>,HashSet<String>> e:gf.pair2flag.entrySet())
		{
			// Each distinct pair is counted once per gene order, so these counts are twice those
			// that writeMapDB stores as types.
			for(String f:e.getValue()) cu.update(f,1);
		}
		cu.printBestN(-1);
		
		if(cmd.isOptionSet("writemap"))
		{
			gf.writeMapDB(cmd.getFile("writemap"));
		}
	}

}
