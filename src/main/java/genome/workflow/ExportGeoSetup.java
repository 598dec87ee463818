/*
 * Prepares a workflow output directory from a GEO-based experiment setup. It first writes
 * config.xml from a template whose target basepath and name are set from the output path. It then
 * maps each replicate's GSM id to an SRA experiment and its runs through an SRA database,
 * recording them on the setup XML. Conditions named in diffreg pairs get numeric indices. The
 * pairs go to condition.pairs, and the runs of those conditions go to samplemapping.tsv and
 * sample.table, with the annotated setup.xml saved alongside.
 */
package genome.workflow;

import config.ConfigManager;

import extsource.sra.SRAExperimentParser;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.DbConnection;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class ExportGeoSetup {
	public static void main(String[] args) 
	{
		SimpleOptionParser cmd=new SimpleOptionParser(
				"setup","geo2sra","od","db","taxid","templatexml"
				);
		cmd.setFile("setup","geo2sra","templatexml");
		cmd.setDir("od");
		cmd.setInt("taxid");
		// The taxid value, -1 by default, is passed to getRunsByExp for every experiment.
		cmd.setDefault("taxid", "-1");
		if(!OptionParser.parseParams(args, true,false,true,true, cmd)){return;}
		DbConnection db=ConfigManager.getConnection(cmd.getValue("db"));
		File nfsdir=ConfigManager.getNFSDir();
		int taxid=cmd.getInt("taxid");
		SRAExperimentParser.SRADB sdb=new SRAExperimentParser.SRADB(nfsdir,db);
		File od=cmd.getFile("od");
		Element troot=XMLUtils.getRootElement(cmd.getFile("templatexml"));
		// The template must contain a basepath named target; its path attribute is replaced by the
		// output directory.
		Element basepath=ObjectGetter.filterOne(XMLUtils.getDescendantsByName(troot, "basepath"),
				(e)-> XMLUtils.getAttrib(e, "name", null, true).equals("target"));
		if(basepath==null)
		{
			System.err.printf("template xml has no basepath:\n%s\n",XMLUtils.prettyXML(troot));
			return;
		}
		basepath.setAttribute("path",od.getAbsolutePath());
		String []paths=od.getAbsolutePath().split(java.util.regex.Pattern.quote(File.separator));
		// Uses the last two path components: /data/proj/run1 splits to ["", "data", "proj",
		// "run1"] and gives "proj.run1".
		String name=paths.length==1?paths[0]:(paths[paths.length-2]+"."+paths[paths.length-1]);
		Element nelem=ObjectGetter.first(XMLUtils.getChildren(troot, "name"));
		if (nelem==null)
		{
			nelem=new Element("name");
			nelem.setAttribute("value", name);
			troot.addContent(nelem);
		}
		else
		{
			nelem.setAttribute("value", name);
		}
		// config.xml is written before any setup processing, so it exists even if a later step
		// exits or throws.
		XMLUtils.writeXML(troot, new File(od,"config.xml"));
		Element root=XMLUtils.getResolvedRootElement(cmd.getFile("setup"));
		// geo2sra maps column 0 (GSM id) to column 1 (SRA experiment id).
		HashMap<String,String> gsm2sra=FileUtils.readMap(cmd.getFile("geo2sra"), "\t",0, 1);
		HashMap<String,HashMap<String,Pair<String,Integer>>> cond2rep2sra=new HashMap<String,HashMap<String,Pair<String,Integer>>>();
		
		Logger log=LogConfig.getLogger();
		for(Element cond:XMLUtils.getChildren(root, "condition"))
		{
			String clabel=XMLUtils.getAttrib(cond, "label", null, true);
			for(Element rep:XMLUtils.getDescendantsByName(cond, "replicate"))
			{
				String pre_rlabel=XMLUtils.getAttrib(rep, "label", null, false);
			    String gsm=XMLUtils.getAttrib(rep, "id", null, true);
			    // Replicates without a label are keyed by their GSM id.
			    String rlabel=pre_rlabel!=null?pre_rlabel:gsm;
			    String srx=gsm2sra.get(gsm);
			    // An unmapped GSM is skipped with a warning, but a mapped one with no runs aborts
			    // the tool.
			    if (srx==null)
			    {
			    	log.warn("unknown sra mapping to gsm: >%s< cond: %s replicate: %s\n", gsm,clabel,rlabel);
			    	continue;
			    }
			    Vector<Pair<SRAExperimentParser.SRAExpInfo,String>> srasample= sdb.getRunsByExp(srx,taxid);
			    if  (srasample==null||srasample.size()==0)
			    {
			    	throw new FRuntimeException("no sra sample(s) found for sra: %s to gsm: >%s< cond: %s replicate: %s\n", srx,gsm,clabel,rlabel);
			    }
			    rep.setAttribute("sra_id", srx);
				rep.setAttribute("sra_samples", StringUtils.joinObjects(",", srasample,_s->_s.getSecond()));
				// Runs are keyed by replicate label, with the run id appended when a replicate
				// has several runs, so every run is kept.
				ObjectGetter.apply(srasample, 
						(_p)->MapBuilder.updateM(cond2rep2sra, clabel,srasample.size()==1?rlabel:rlabel+"."+_p.getSecond(), Pair.create(_p.getSecond(),_p.getFirst().taxid)));
			}
		}
		if (cond2rep2sra.size()==0)
		{
			System.err.printf("no conditions with sra found, exiting...\n");
			return;
		}
		// Only conditions with at least one run get an index, so a diffreg naming any other
		// condition throws below.
		HashMap<String,Integer> cond2idx=ObjectGetter.buildIndexMap(ObjectGetter.toVector(cond2rep2sra.keySet()));
		HashSet<Integer> needed_conds=new HashSet<Integer>();
		PrintWriter cpw=FileUtils.getWriter(od,"condition.pairs");
		for(Element diff:XMLUtils.getChildren(root, "diffreg"))
		{
			String c1=XMLUtils.getAttrib(diff, "cond1", null, true);
			String c2=XMLUtils.getAttrib(diff, "cond2", null, true);
			Integer c1idx=cond2idx.get(c1);
			Integer c2idx=cond2idx.get(c2);
			if (c1idx==null||c2idx==null)
			{
				throw new FRuntimeException("cannot map condition pair to idx: %s: %s %s: %s\n",c1,c1idx,c2,c2idx);
			}
			// Each line holds cond1's and cond2's codes, for example c3, tab, c1 for indices 3 and
			// 1.
			cpw.printf("c%d\tc%d\n",c1idx,c2idx);
			needed_conds.add(c1idx);
			needed_conds.add(c2idx);
			
		}
		cpw.close();
		// condition.pairs has already been written, possibly empty, when this exit happens.
		if(needed_conds.size()==0)
		{
			System.err.printf("no differential conditions, exiting...\n");
			return;
		}
		
		System.out.printf("%s\n",cond2rep2sra);
		// The saved setup.xml includes the sra_id and sra_samples attributes added above.
		XMLUtils.writeXML(root, new File(od,"setup.xml"));
		PrintWriter pw=FileUtils.getWriter(od,"samplemapping.tsv");
		PrintWriter pws=FileUtils.getWriter(od,"sample.table");
		pws.printf("sra\tcondition\ttaxid\n");
		pw.printf("cond\tcondlabel\treplicate\tsraid\n");
		for(Map.Entry<String,Integer> e:cond2idx.entrySet())
		{
			// Conditions not used in any diffreg pair are left out of both tables.
			if(!needed_conds.contains(e.getValue())) {continue;}
			HashMap<String,Pair<String,Integer>> m=cond2rep2sra.get(e.getKey());
			for(Map.Entry<String,Pair<String,Integer>> e2:m.entrySet())
			{
				// sample.table gets run id, condition code and run taxid; samplemapping.tsv gets
				// condition label, code, replicate key and run id.
				pws.printf("%s\tc%d\t%d\n", e2.getValue().getFirst(),e.getValue(),e2.getValue().getSecond());
				pw.printf("%s\tc%d\t%s\t%s\n", e.getKey(),e.getValue(),e2.getKey(),e2.getValue().getFirst());
			}
		}
		pws.close();
		pw.close();

	}

}
