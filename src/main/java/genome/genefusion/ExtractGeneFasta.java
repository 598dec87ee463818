/*
 * Emits one FASTA record named chrI holding either all protein-coding genes or the two genes given
 * by symbol. The output is wrapped at 80 characters, and characters left over from one gene stay
 * in a buffer for the next. The map gets one line per written gene.
 */
package genome.genefusion;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Organism;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;

import mapping.MappedEntity;
import mapping.OrganismMapping;

public class ExtractGeneFasta 
{
	/*
	 * Writes the gene sequences, separated by N spacers, as a single FASTA record
	 * and a map of each gene's offset and length.
	 */
	public static void main(String[] args)
	{
		SimpleOptionParser cmd=new SimpleOptionParser("org", "o", "map", "g1", "g2");
		cmd.setOptional("g1", "g2");
		if (!OptionParser.parseParams(args, true,false, true,true, new OptionParser[]{cmd})) return;
		Organism org=ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		GTFAnnotation annot=org.getAnnot();
		PrintWriter pw=cmd.getWriter("o");
		pw.printf(">chrI\n");
		PrintWriter pwmap=cmd.getWriter("map");
		final int STEP=80;
		long fp=0;
		StringBuffer sb=new StringBuffer();
		// The spacer is 1000 Ns.
		String SPACER=StringUtils.multiply("NNNNN", 200);
		
		Collection<String> genes=annot.getGenesByType("protein_coding");
		if (cmd.isOptionSet("g1"))
		{
			OrganismMapping om=ConfigManager.getOrganismMapping(org);
			Vector<MappedEntity> vme=om.getEntities();
			Vector<MappedEntity> sel=new Vector<>();
			// When g1 is given, g2 must also name a symbol; each picks one mapped entity.
			sel.add(ObjectGetter.filterOne(vme, me->me.getSymbol().equals(cmd.getValue("g1"))));
			sel.add(ObjectGetter.filterOne(vme, me->me.getSymbol().equals(cmd.getValue("g2"))));
			System.out.printf("%s\n", sel);
			genes=ObjectGetter.map(sel, me->me.getStableId());		
		}
		for (String gid : genes)
		{
			GTFAnnotation.GeneLookupInfo gli=annot.getGeneInfo(gid);
			// The end is inclusive, so start 100 and end 199 give a length of 100.
			int length=gli.end+1-gli.start;
			String gseq=org.getGenome().getGenomeSeq(gli.chr, gli.start, gli.end+1, gli.strand);
			if (gseq.length() != length) 
			{
				System.err.printf("%d vs %d\n", gseq.length(), length);
				continue;
			}
			// Genes shorter than one line are left out of both the sequence and the map.
			if (gseq.length()<STEP) continue;
			sb.append(gseq);
			sb.append(SPACER);

			// For example, a buffer of 2530 characters writes 2480 in 31 lines and carries 50 to
			// the next gene.
			int towrite=sb.length()-sb.length()%STEP;
			String remaining=sb.substring(towrite);
			if (remaining.length()!= sb.length()%STEP)
			{
				System.err.printf("buff rem : %d vs %d\n", remaining.length(), sb.length()%STEP);
				continue;
			}
			
			for (int i=0; i<towrite;  i+=STEP)
			{
				pw.print(sb.substring(i,i+STEP));
				pw.print('\n');
			}
			sb.setLength(0); sb.append(remaining);
			// The offset is the 0-based position of the gene's first base in the record; it grows
			// by gene length plus 1000 for the spacer.
			pwmap.printf("%d\t%s\t%d\n", fp, gid, gseq.length());
			fp+=gseq.length()+SPACER.length();
		}
		// Writes the last partial line.
		if (sb.length()>0)	pw.printf(sb.toString()+"\n"); 
		pw.close();
		pwmap.close();
	}
}
