/*
 * Gathers the ids of singleton reads recorded in a transcript mapping for every transcript of both
 * genes in each row of a fusion table. It then reads the forward and reverse FASTQ files in
 * lockstep and keeps the sequence pair of each gathered read. Results are only reported as counts.
 */
package genome.genefusion;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GenomeSequenceExtractor;
import genome.Organism;
import genome.reads.FastQReader;
import genome.reads.FastQRecord;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

public class DetectFusionSplits 
{
	public static void detectSplitReads (File fw_fastq, File rw_fastq, File gf_table, File trmap, GenomeSequenceExtractor gex,  GTFAnnotation annot)
	{
		// The table needs a header naming columns g1 and g2, which hold gene ids that must exist
		// in the annotation.
		FileUtils.HeaderedReader hr=FileUtils.getHeaderedReader("\t", gf_table).add("g1","g1").add("g2","g2");
		Map<String, CheckFusionTranscripts.TranscriptMapping> tmap=CheckFusionTranscripts.readMap(trmap);
		Iterator<String> it=FileUtils.getLineIterator(gf_table);
		// The first line is consumed as the header before the records are read.
		hr.init(it.next());
		// The set is shared by all rows, so the size printed per row is a running total, not a
		// count for that pair.
		HashSet<Integer> reads=new HashSet<>();
		while (it.hasNext())
		{
			hr.setRecord(it.next());
			String g1=hr.getString("g1");
			String g2=hr.getString("g2");
			
			
			Vector<String> trans=new Vector<>();
			trans.addAll(annot.getGene(g1).transcripts.keySet());
			trans.addAll(annot.getGene(g2).transcripts.keySet());
			for (String t:trans)
			{
				CheckFusionTranscripts.TranscriptMapping tm=tmap.get(t);
				System.out.printf("%s: %s\n", t, tm);
				if (tm == null) continue;
				for (int fw_i= 0; fw_i<2; fw_i++)
				{
					// Takes both the forward and the reverse singleton lists; the first tuple
					// element is the read id.
					Vector<Tuple3<Integer, Boolean, Region1D>> src=fw_i==0 ? tm.fw_singletons: tm.rw_singletons;
					reads.addAll(ObjectGetter.map(src, _t->_t.get0()));
				}
			}
			System.out.printf("%s %s add: %d\n", g1, g2, reads.size());
		}
		System.out.printf("read all: %d\n", reads.size());
		FastQReader fqr=new FastQReader(fw_fastq);
		FastQReader fqr1=new FastQReader(rw_fastq);
		FastQRecord r1;
		FastQRecord r2=null;
		HashMap<Integer, UPair<String>> r2seq=new HashMap<>();
		// Stops as soon as either file runs out, and pairs records by position only, so both files
		// must list reads in the same order.
		while (null != (r1=fqr.next()) && null != (r2=fqr1.next()))
		{
			// The header minus its first character must be an integer id.
			int rid=Integer.parseInt(r1.header.substring(1));
			if (!reads.contains(rid)) continue;
			r2seq.put(rid, UPair.createU(r1.readseq.toString(), r2.readseq.toString()));
		}
		System.out.printf("reads: %d\n", r2seq.size());
	}
	
	public static void main(String args[])
	{
		SimpleOptionParser cmd=new SimpleOptionParser("org", "fw", "rw", "gf", "trmap");
		cmd.setFile("fw", "rw", "gf", "trmap");
		if (!OptionParser.parseParams(args, true, false, true, true, new OptionParser[]{cmd}))return;
		Organism o=ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		ConfigManager.getOrganismMapping(cmd.getValue("org"));
		DetectFusionSplits.detectSplitReads(cmd.getFile("fw"), cmd.getFile("rw"), cmd.getFile("gf"), cmd.getFile("trmap"), o.getGenome(), o.getAnnot());
	}
}
