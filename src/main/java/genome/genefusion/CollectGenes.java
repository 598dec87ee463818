/*
 * Turns transcript-level fusion results into a list of distinct gene ids. Each transcript id in
 * the first two tab-separated columns is mapped to its gene through the chosen organism's GTF
 * annotation, and the distinct non-null ids are written one per line.
 */
package genome.genefusion;

import config.ConfigManager;

import genome.GTFAnnotation;

import java.io.PrintWriter;
import java.util.HashSet;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

public class CollectGenes
{
	public static void main(String[] args) 
	{
		SimpleOptionParser cmd=new SimpleOptionParser("i","o","org");
		cmd.setOptional(new String[] {"org"});
		cmd.setDefault("org", "human");
		cmd.setFile("i");
		
		if(!OptionParser.parseParams(args, true, false, true, new OptionParser[] {cmd}))return;
		
		FileUtils.StringSplitter SP=FileUtils.getRecordSplitter(";");
		FileUtils.StringSplitter SP2=FileUtils.getRecordSplitter(":");
		
		GTFAnnotation annot=ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot();
		
		HashSet<String> genenames=new HashSet<String>();
		
		for(String []sp:FileUtils.readCols(cmd.getFile("i"), "\t", 0,1))
		{
				for(int i=0;i<sp.length;i++)
				{
					// A cell may hold several ';'-separated entries, and only the part before the
					// first ':' of each entry is looked up as a transcript id.
					for(String tn:SP.split(sp[i]))
					{
						genenames.add(annot.getGeneIdByTranscriptId(SP2.split(tn)[0]));						
					}
				}
		}
		
		PrintWriter pw=cmd.getWriter("o");
		// Null gene ids are dropped here, and lines come out in HashSet iteration order rather
		// than input order.
		ObjectGetter.apply(
				ObjectGetter.filter(genenames, _n->_n!=null), _s->pw.println(_s));
		pw.close();
	}
}
