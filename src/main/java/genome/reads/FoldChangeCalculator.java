package genome.reads;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.Organism;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.ImageUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.RegionVector;
import lmu.utils.Rplot;
import lmu.utils.SimpleOptionParser;
import lmu.utils.plotting.Line;

import mapping.MappedEntity;
import mapping.OrganismMapping;

public class FoldChangeCalculator {
	/*
	 * Design:
	 * 
	 * In order to calculate fold changes, different settings have to be considered.
	 * Specifically calculating log2-fold changes for genes is tricky, because you
	 * have to cope with the genes input bams as well as the merged gene transcript
	 * region vector in order to determine the overlap-compatible reads. The tricky
	 * part:
	 * the selection of the compatible reads requires the three previously mentioned input parts
	 * 
	 */
	static final double log2 = Math.log(2.0);
	/**
	 * @return true for "+", false for "-", null otherwise
	 */
	static Boolean parseStrand(String strandText){
		// Only the first character counts, so "+1" also parses as true; empty or null text gives
		// null.
		if(strandText==null || strandText.length()==0) return null;
		char c = strandText.charAt(0);
		if(c=='+') return true;
		if(c=='-') return false;
		return null;
	}
	/**
	 * calculates fold changes of read counts
	 *
	 */
	public static class FCCalculator{
		BAMSource bamSource1;
		BAMSource bamSource2;
		ReadSelector rs1;
		ReadSelector rs2;
		/**
		 * first: strand specific or not,
		 * second: true for sense, false for antisense
		 */
		Pair<Boolean,Boolean> first_strand_specificity = Pair.create(false,false);
		/**
		 * first: strand specific or not,
		 * second: true for sense, false for antisense
		 */
		Pair<Boolean,Boolean> second_strand_specificity = Pair.create(false,false);
		
		/**
		 * Both BAM inputs are restricted to paired reads; the other constructor leaves the given
		 * selectors untouched.
		 */
		public FCCalculator(File  bam1, File bam2){
			rs1 = new ReadSelector(new BAMSource(bam1));
			rs2 = new ReadSelector(new BAMSource(bam2));
			rs1.setOnlyPairs(true);
			rs2.setOnlyPairs(true);
		}
		public FCCalculator(ReadSelector rs1, ReadSelector rs2){
			this.rs1 = rs1;
			this.rs2 = rs2;
		}
		/**
		 * Marks the chosen sample as strand specific; it cannot be switched back to unstranded
		 * here.
		 */
		public void setStrandSpecificity(boolean first, boolean sense){
			Pair<Boolean, Boolean> t = first ? first_strand_specificity : second_strand_specificity;
			t.setFirst(true);
			t.setSecond(sense);
		}
		/**
		 * Strand selection is set on the shared selectors before each call, so every gene
		 * overwrites the strand left by the previous one. Antisense mode flips the gene strand.
		 */
		public Pair<Double, Double> getFC(Gene g, int min_total_reads){
			if(first_strand_specificity.getFirst()){
				rs1.setStrand(first_strand_specificity.getSecond() ? g.strand : !g.strand);
			}
			if(second_strand_specificity.getFirst()){
				rs2.setStrand(second_strand_specificity.getSecond() ? g.strand : !g.strand);
			}
			return FoldChangeCalculator.getFC(g, rs1, rs2, min_total_reads);
		}
		/**
		 * A null strand only works when neither sample is strand specific, since the antisense
		 * branch unboxes it with !strand.
		 */
		public Pair<Double, Double> getFC(String chr, Boolean strand, RegionVector rv, int min_total_reads){
			if(first_strand_specificity.getFirst()){
				rs1.setStrand(first_strand_specificity.getSecond() ? strand : !strand);
			}
			if(second_strand_specificity.getFirst()){
				rs2.setStrand(second_strand_specificity.getSecond() ? strand : !strand);
			}
			// Regions are set on the stored selectors, but the static getFC wraps them in new
			// ReadSelectors with their own within-region setting.
			rs1.setRegions(rv);
			rs2.setRegions(rv);
			return FoldChangeCalculator.getFC(chr, rv, rs1, rs2, min_total_reads);
		}
		public int getNumReads(boolean first){
			return first ? rs1.getNumReads() : rs2.getNumReads();
		}
		public ReadSelector getSelector(boolean first){
			return first ? rs1 : rs2;
		}
	}
	/**
	 * calculates a log2fold change plus the raw fold change for a gene.
	 * A pair with (log2fc, raw value of fc) is returned.
	 * null is returned if requirements are not met
	 */
	public static Pair<Double, Double> getFC(Gene g, ReadSource irs1, ReadSource irs2, int min_total_reads){
		RegionVector target = g.getMergedTranscript(true);
		return getFC(g.chr, target, irs1, irs2, min_total_reads);
	}
	/**
	 * calculates a log2fold change plus the raw fold change for a region vector.
	 * A pair with (log2fc, raw value of fc) is returned.
	 * null is returned if requirements are not met
	 */
	public static Pair<Double, Double> getFC(String chr, RegionVector rv, ReadSource irs1, ReadSource irs2, int min_total_reads){
		/*
		 * in general, we do not want to select all overlap reads in a merged region
		 * but all next to this region... so selecting reads within regions instead of overlap
		 */
		ReadSelector rs1 = new ReadSelector(irs1);
		// Within instead of overlap: only reads lying inside the region vector are counted, not
		// reads that merely touch it.
		rs1.setOnlyWithin(true).setRegions(rv);
		ReadSelector rs2 = new ReadSelector(irs2);
		rs2.setOnlyWithin(true).setRegions(rv);
		rs1.update(chr, rv.getX1(), rv.getX2());
		rs2.update(chr, rv.getX1(), rv.getX2());
		// Both arrays are assumed to span the same update window; N is taken from the first sample
		// only.
		int[] cov1 = rs1.readstarts();
		int[] cov2 = rs2.readstarts();
		int N = cov1.length;
		int ntotal = 0;
		double sum1 = 0;
		double sum2 = 0;
		int raw1 = 0;
		int raw2 = 0;
		for(int i=0; i < N; ++i){
			int n1 = cov1[i];
			int n2 = cov2[i];
			// Positions without reads in either sample are skipped, which also keeps the division
			// by max(n1,n2) below from ever hitting zero.
			if(n1==n2 && n1==0) continue;
			raw1 += n1;
			raw2 += n2;
			/*
			 * in order to compensate for magnitude, a position contributes
			 * at most log2(1+max(n1,n2)) instead of its raw counts
			 */
			double scalefactor = NumUtils.logN(1+Math.max(n1, n2), 2);
			/*
			 * weaken this scaleup for higher values...
			 */
			scalefactor /= Math.max(n1, n2);
			sum1 += n1*scalefactor;
			sum2 += n2*scalefactor;
			++ntotal;
		}
		// The read threshold is checked on raw counts of both samples together, not on the
		// weighted sums, so a region with few reads yields null rather than a noisy ratio.
		if(raw1+raw2 < min_total_reads){
			return null;
		}
		// A pseudocount of 1 on both sides keeps the ratio finite when one sample has no reads;
		// zero reads in both samples gives fc=1, i.e. log2fc=0.
		double fc = (sum1+1)/(sum2+1);
		// Raw fold change over the unweighted counts, with the same pseudocount. Example: raw1=7,
		// raw2=1 gives 8/2=4, log2 value 2.
		double rawfc = (raw1+1.0)/(raw2+1.0);
		return Pair.create(NumUtils.logN(fc,2), NumUtils.logN(rawfc,2));
	}
	public static void main(String[] args){
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd = new SimpleOptionParser(	"i", "org", "i2", "o", "genes", "minreads", "regvecs", "plot", "normalize","strand1","strand2");
		cmd.setFile("i","i2", "regvecs", "plot");
		cmd.setInt("minreads","strand1","strand2");
		cmd.setSwitches("genes");
		cmd.setOptional("o", "minreads","regvecs","plot","i","i2","org", "normalize","strand1","strand2");
		if(!OptionParser.parseParams(args, true, false, true, cmd)) return;
		int minreads = cmd.getOptionalInt("minreads", 100);
		if(cmd.isOptionSet("normalize")){
			DataTable dt = DataTable.readFile(cmd.getFile("normalize"));
			Vector<Double> data = dt.getColumn("lfc", false);
			NumUtils.BasicNumberInfo<Double> info = NumUtils.getNumInfo(data);
			System.out.println("info: "+info);
			// Centres log2 fold changes on the mean of the whole column, so the average gene gets
			// a normalized value of 0.
			Vector<Double> normalized = ObjectGetter.map(data, d -> d-info.mean);
			dt.addData("norm. fc", new ReflectedObject(true), normalized);
			HashMap<String, Vector<ObjectGetter>> m = dt.getMultiLookup("biotype");
			Rplot.RPlotConfiguration conf = new Rplot.RPlotConfiguration();
			/*
			 * in order to produce freq lines, we have to produce binned data
			 */
			Vector<Double> vl = ObjectGetter.map(m.get("protein_coding"), og -> (double) og.get("lfc"));
			Vector<Double> lrna = new Vector<>();
			// Listed lncRNA biotypes that are missing from the table are skipped.
			for(String s : GTFAnnotation.LNCRNA_TYPES){
				if(m.get(s) == null) continue;
				lrna.addAll( ObjectGetter.map(m.get(s), og -> (double) og.get("lfc")) );
			}
			Collections.sort(vl);
			Collections.sort(lrna);
			// Bins are built from sorted values with width 0.1 for protein coding and 0.5 for the
			// smaller lncRNA set.
			Pair<Vector<Double>, Vector<Integer>> bl_data = NumUtils.calcBins(vl, 0.1, true);
			Pair<Vector<Double>, Vector<Integer>> lbl_data = NumUtils.calcBins(lrna, 0.5, true);
			
			Line l = new Line("protein coding", conf, null, bl_data.getFirst(), bl_data.getSecond());
			Rplot.RPlotConfiguration conf2 = new Rplot.RPlotConfiguration();
			Line ll = new Line("lincRNA", conf2, null, lbl_data.getFirst(), lbl_data.getSecond());
			Iterator<Color> cit = ColorManager.getColorIterator();
			l.setColor(cit.next());
			ll.setColor(cit.next());
			
			conf.configureLegend("topright");
			conf.setXlabel("log2 foldchange");
			conf.setYlabel("frequency");
			conf2.configureLegend("topright");
			conf2.setXlabel("log2 foldchange");
			conf2.setYlabel("frequency");
			Rplot rp = new Rplot(conf);
			Rplot rp2 = new Rplot(conf2);
			rp.plot(false);
			rp2.plot(false);
			ImageUtils.showImage("fc", rp.getBufferedImage(true));
			ImageUtils.showImage("linc-fc", rp2.getBufferedImage(true));
			
			dt.writeCSV(cmd.getFile("o"));
			return;
		}
		if(cmd.isOptionSet("plot")){
			DataTable dt = DataTable.readFile(cmd.getFile("plot"));
			Rplot.RPlotConfiguration conf = new Rplot.RPlotConfiguration();
			Vector<Double> lfcs = new Vector<>();
			Vector<Double> raw_fcs = new Vector<>();
			for(int i=0; i < dt.getSize(); ++i){
				ObjectGetter og = dt.getDataAt(i);
				lfcs.add((double) og.get("lfc"));
				raw_fcs.add((double) og.get("rawfc"));
			}
			conf.setXlimits(Pair.create(-10.0, 10.0));
			System.out.printf("lfc: %s\n", NumUtils.getNumInfo(lfcs));
			System.out.printf("rfc: %s\n", NumUtils.getNumInfo(raw_fcs));
			Collections.sort(lfcs);
			Collections.sort(raw_fcs);
			Pair<Vector<Double>, Vector<Integer>> l_data = NumUtils.calcBins(lfcs, 0.01, true);
			Pair<Vector<Double>, Vector<Integer>> r_data = NumUtils.calcBins(raw_fcs, 0.01, true);
			new Line("local fc", conf, null, l_data.getFirst(), l_data.getSecond());
			Line l2 = new Line("raw fc", conf, null, r_data.getFirst(), r_data.getSecond());
			l2.setColor(Color.RED);
			conf.configureLegend("topright");
			Rplot rp = new Rplot(conf);
			rp.plot(false);
			ImageUtils.showImage("fc", rp.getBufferedImage());
			rp.destroy();
			return;
		}
		if(
			cmd.isOptionSet("i") && cmd.isOptionSet("i2") && cmd.isOptionSet("org"))
		{
			PrintWriter pw = cmd.getOptionalWriter("o", System.out);
			Organism o = ConfigManager.getGenomicOrganism(cmd.getValue("org"));
			GTFAnnotation  gtf = o.getAnnot();
			OrganismMapping    om = ConfigManager.getOrganismMapping(o);
			FCCalculator fc = new FCCalculator(cmd.getFile("i"), cmd.getFile("i2"));
			if(cmd.isOptionSet("strand1")){
				// A strand value of 1 means sense; any other integer means antisense.
				fc.first_strand_specificity = Pair.create(true, cmd.getInt("strand1")==1);
			}
			if(cmd.isOptionSet("strand2")){
				fc.second_strand_specificity = Pair.create(true, cmd.getInt("strand2")==1);
			}
			if(cmd.isSet("genes")){
				pw.printf("gene\tsymbol\tchr\tbiotype\tlfc\trawfc\trn1\trn2\n");
				Iterator<Gene> it = gtf.getGenes();
				while(it.hasNext()){
					Gene g = it.next();
					// Genes whose biotype mentions rRNA are skipped before counting,
					// case-insensitively.
					if(g.biotype.toLowerCase().contains("rrna")){
						System.out.printf("skip %s:%s :: %s\n", g.id, g.chr, g.biotype);
						continue;
					}
					Pair<Double, Double> p = fc.getFC(g, minreads);
					if(p == null) continue;
					MappedEntity me = om.getMapping().getEntity(g.id);
					String symbol = me==null ? g.id : me.getSymbol();
					// The read numbers come from the selectors' last state, not from the counts
					// inside getFC.
					pw.printf(			"%s\t%s\t%s\t%s\t%2.3f\t%2.3f\t%d\t%d\n",
								g.id, symbol, g.chr, g.biotype, p.getFirst(), p.getSecond(),fc.getNumReads(true), fc.getNumReads(false));
					pw.flush();
				}
				pw.close();
				return;
			}
			if(cmd.isOptionSet("regvecs")){
				DataTable dt = DataTable.readFile(cmd.getFile("regvecs"));
				Vector<DataHeader> v = dt.header.headers;
				for(int i=0;i < v.size(); ++i){
					if(i > 0) pw.printf("\t");
					pw.printf("%s", v.get(i).getName());
				}
				pw.printf("\tlfc\trawfc\n");
				for(int i=0; i < dt.getSize(); ++i){
					ObjectGetter og = dt.getDataAt(i);
					// The string concatenation turns a non-string chr column, such as a number,
					// into text.
					String chr = ""+og.get("chr");
					Boolean strand = parseStrand((String) og.get("strand"));
					String regvec = (String) og.get("regvec");
					RegionVector rv = RegionVector.parseSimpleRepresentation(regvec);
					Pair<Double, Double> p = fc.getFC(chr, strand, rv, minreads);
					if(p==null) continue;
					// Input columns are echoed unchanged and the fold changes are appended; rows
					// below the read threshold are dropped.
					for(int j=0;j < v.size(); ++j){
						if(j > 0) pw.printf("\t");
						pw.printf("%s", v.get(j).getFormatted(og));
					}
					pw.printf("\t%2.4f\t%2.4f\n", p.getFirst(), p.getSecond());
				}
				pw.close();
			}
			
		} else	{
			System.out.println(cmd.getHelp());
		}
	}
}
