/*
 * Builds an ENCODE bar chart from a table with name, replicate and path columns. It only uses
 * directories that hold both ctx.xml and gf.bam. For each of these it unions the genome and
 * transcriptome mismatch-level-3 sets into a context set. It then counts the distinct read ids in
 * gf.bam and how many of them lie outside that context, and adds both counts as a pair of bars
 * labelled name[replicate]. The chart is saved to o.
 */
package genome.genefusion;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.BitSetXML;
import lmu.utils.DataTable;
import lmu.utils.ImageUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.plotting.Barplot;
import lmu.utils.plotting.PlotConfiguration;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

/**
 * takes a path file for encode samples
 */
public class GFContextPlot {
	
	/**
	 * Bars are drawn side by side at 20 pixels of width per entry, so 30 samples give 60 entries
	 * and a width of 1200; the height is fixed at 1000.
	 */
	public static BufferedImage getBarPlotImage(String title, Vector<Pair<Pair<String, String>, Object>> col2row2value,
			String ylabel) {
		Rplot.RPlotConfiguration config = new Rplot.RPlotConfiguration();
		int nbars = col2row2value.size();
		Barplot bar = new Barplot("barplot", config, col2row2value);
		bar.setBesides(true);
		bar.setLabelRotation(PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS);
		config.configureLegend("bottomleft");
		config.setYlabel(ylabel);
		config.setXlabel("");
		config.setWidth(nbars * 20);
		config.setHeight(1000);
		config.setTitle(title);

		Rplot rp = new Rplot(config);
		rp.plot(false);
		return rp.getBufferedImage(true);

	}
	
	
	
	public static void main(String [] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("pathes","o");
		cmd.setFile("pathes");
		if (!OptionParser.parseParams(args,true,false,true,true,  cmd))
			return;
			
		Vector<Pair<Pair<String, String>, Object>> col2row2value = new Vector<Pair<Pair<String, String>, Object>>();


		DataTable dt = DataTable.readFile(cmd.getFile("pathes"));
		
		for (int i=0;i<dt.getSize();i++) {
			ObjectGetter og = dt.getDataAt(i);
			
			String name = og.getString("name");
			int repl = og.getInt("replicate");
			
			
			File dir = new File(og.getString("path"));
			File f = new File(dir,"ctx.xml");
			
			// A directory missing ctx.xml, or missing gf.bam, adds no bars and prints nothing.
			if (f.exists())  {
				
				BitSetXML bxml = new BitSetXML(f);
				int n = bxml.getN();
				
				BitSet bs = bxml.getBitSet("genome","mm","3");
				BitSet bs2 = bxml.getBitSet("transcriptome","mm","3");
				
				BitSet ctx = SetInfo.union(bs, bs2);
				
				
				
				File bam = new File(dir,"gf.bam");
				if (bam.exists()) {
					// A read id with several alignments sets one bit, so csn counts distinct reads
					// and not alignments.
					BitSet cs = new BitSet(n);
					SAMFileReader sam_reader = new SAMFileReader(bam);
					sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);

					Iterator<SAMRecord> it =sam_reader.iterator();

					while (it.hasNext()) {
						SAMRecord sr = it.next();
						int rid = Integer.parseInt(sr.getReadName());
						
						
						cs.set(rid);
						
					}
					
					int csn = cs.cardinality();
					// This counts the gf.bam reads not covered by the context. For example, 120
					// reads of which 100 are in ctx give fcsn 20, printed as "120/20".
					int fcsn = SetInfo.minus(cs, ctx).cardinality();
					
					System.out.printf("%s:%d %d/%d\n",name,repl,csn,fcsn);
					
					// Both bars use the same column label, so the unfiltered and the filtered
					// counts sit next to each other for each replicate.
					col2row2value.add(Pair.create(Pair.create(String.format("%s[%d]",name,repl),"CS"), csn));
					col2row2value.add(Pair.create(Pair.create(String.format("%s[%d]",name,repl),"CS (ctx filtered)"), fcsn));
				
				}
						
				
			}
			
		}
		ImageUtils.saveImage(getBarPlotImage("ENCODE", col2row2value,"num. readpairs"), cmd.getFile("o"));
		
		
	}

}
