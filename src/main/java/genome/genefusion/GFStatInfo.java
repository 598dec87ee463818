/*
 * Reads a sample list and, for each sample, loads three bitset statistics files (gf, STAR genome,
 * local bowtie transcriptome) and draws two grouped barplots from them. The first plot counts
 * gene-fusion read pairs with zero mismatches on both mates, and how many of those also map fully
 * to the genome or the transcriptome. The second plot gives mapping percentages per aligner,
 * computed by BasicInfo. Intersections across files only hold meaning if each bit position indexes
 * the same read pair in all three files.
 */
package genome.genefusion;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.BitSetXML;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.Tuple;
import lmu.utils.plotting.Barplot;

public class GFStatInfo {
	
	/**
	 * Precomputes read-pair bitsets from one statistics file. norm turns a cardinality into a
	 * percentage of getN(): with getN()=200, norm is 0.5, so 40 pairs report as 20.
	 */
	public static class BasicInfo {
		BitSetXML xml;
		double norm;
		BitSet mapped;
		BitSet pairmapped;
		BitSet smallclipped_fw, smallclipped_rw, smallclipped;
		BitSet nonclipped;
		BitSet clipped;
		Vector<BitSet> mms = new Vector<>();
		BasicInfo(BitSetXML xml) {
			this.xml=xml;
			norm=100.0/xml.getN();
			// The union holds pairs where at least one mate mapped, and the intersection holds
			// pairs where both mates mapped.
			mapped=SetInfo.union(xml.getBitSet("fw", "mapped"), xml.getBitSet("rw", "mapped"));
			pairmapped=SetInfo.intersect(xml.getBitSet("fw", "mapped"), xml.getBitSet("rw", "mapped"));

			// Keys qualify with more than two parts, a second part containing "fwclip" and a third
			// part parsed as a clip length of at most 5. Because && short-circuits, parseInt runs
			// only on tuples that pass the earlier tests.
			Vector<Tuple> smallclip_fw = ObjectGetter.filter(xml.getKeys(),
					t->t.cardinality()>2 && t.getAsString(1).contains("fwclip") &&  
					Integer.parseInt(t.getAsString(2))<=5
					);
			Vector<Tuple> smallclip_rw = ObjectGetter.filter(xml.getKeys(),
					t->t.cardinality()>2 && t.getAsString(1).contains("rwclip") &&  
					Integer.parseInt(t.getAsString(2))<=5
					);
			smallclipped_fw=SetInfo.bs_union(ObjectGetter.map(smallclip_fw,
					ck->xml.getBitSet(ck)));
			smallclipped_rw=SetInfo.bs_union(ObjectGetter.map(smallclip_rw,
					ck->xml.getBitSet(ck)));
			
			// A pair counts as small-clipped only when both mates appear in a small-clip set.
			smallclipped=SetInfo.intersect(smallclipped_fw, smallclipped_rw);
			
			// Any key whose second part contains "clip" with a length above 0 marks a pair as
			// clipped, so this covers both mates.
			Vector<Tuple> sclipkeys = ObjectGetter.filter(xml.getKeys(),
					t->t.cardinality()>2 && t.getAsString(1).contains("clip") &&
					Integer.parseInt(t.getAsString(2))>0
					);
			clipped=SetInfo.bs_union(ObjectGetter.map(sclipkeys, 
					ck->xml.getBitSet(ck)));
			
			final int MAX_MM=5;

			// Entry i is the set of mates with exactly i mismatches, for i from 0 to 4. Missing
			// entries are null and are skipped below.
			Vector<BitSet> fw_mms = ObjectGetter.mapIndex(MAX_MM, _i->xml.getBitSet("fw","mismatch",""+_i));
			Vector<BitSet> rw_mms = ObjectGetter.mapIndex(MAX_MM, _i->xml.getBitSet("rw","mismatch",""+_i));
			BitSet old = null;
			// mms.get(mm) collects pairs whose fw and rw mismatches sum to at most mm. The inner
			// loop runs once, with rw_mm = mm - fw_mm. For mm=2 it takes the pairs (0,2), (1,1)
			// and (2,0), then unions them with the level-1 set held in old.
			for (int mm = 0; mm < MAX_MM; mm++) {
				Vector<BitSet> t = new Vector<>();
				System.out.printf("will test mm : %d\n", mm);
				for (int fw_mm = 0; fw_mm <= mm; fw_mm++) {
					BitSet fwbs = fw_mms.get(fw_mm);
					if (fwbs == null) {
						continue;
					}
					for (int rw_mm = mm - fw_mm; rw_mm + fw_mm <= mm; rw_mm++) {
						BitSet rwbs = rw_mms.get(rw_mm);
						if (rwbs == null) {
							continue;
						}
						System.out.printf("\tcombi fw: %d rw: %d\n", fw_mm, rw_mm);
						t.add(SetInfo.intersect(fwbs, rwbs));
					}
				}
				if (old != null) {
					t.add(old);
				}
				old = t.size() == 1 ? t.get(0) : SetInfo.bs_union(t);
				mms.add(old);
			}
			
		}
		
		/**
		 * Returns rows of ((sample, label), percent). Every row is scaled by norm, so each value
		 * is a percentage of all reads in this file.
		 */
		Vector<Pair<Pair<String,String>, Object>> getInfos(String s, String prefix) {
			Vector<Pair<Pair<String,String>,Object >> rv = new Vector<>();
			rv.add(Pair.create(Pair.create(""+s,prefix+" at least one mate mapped"), 
					mapped.cardinality()*norm));

			rv.add(Pair.create(Pair.create(""+s,prefix+" mapped pairs"), 
					pairmapped.cardinality()*norm));

			// Unclipped pairs are those where both mates mapped and neither mate has any clip, so
			// the clip <= 5 row above is not a subset of this one.
			BitSet nonclipped=SetInfo.minus(pairmapped,clipped);
			rv.add(Pair.create(Pair.create(""+s,prefix+" mapped clip <= 5 pairs"), 
					smallclipped.cardinality()*norm));

			rv.add(Pair.create(Pair.create(""+s,prefix+" mapped unclipped pairs"), 
					nonclipped.cardinality()*norm));

			// Adds one row per cumulative mismatch level, each restricted to unclipped mapped
			// pairs.
			for (int mm = 0; mm<mms.size();mm++) {
			rv.add(Pair.create(Pair.create(""+s,prefix+" mapped unclipped pairs max MM="+mm), 
					SetInfo.intersect(nonclipped, mms.get(mm)).cardinality()*norm));
			}
			
			return rv;
		}
	}
	
	/**
	 * Draws the bars for each row label side by side. The width grows by 20 pixels per entry, so
	 * 60 entries give an image 1200 wide and 1000 high.
	 */
	public static BufferedImage getBarPlotImage(String title, 
			Vector<Pair<Pair<String,String>,Object >>
			col2row2value, String ylabel) {
		
		Rplot.RPlotConfiguration config = new Rplot.RPlotConfiguration();
		int nbars = col2row2value.size();
		Barplot bar = new Barplot("barplot",config, col2row2value);
		bar.setBesides(true);
		config.configureLegend("bottomleft");
		config.setYlabel(ylabel);
		config.setXlabel("");
		config.setWidth(nbars*20);
		config.setHeight(1000);
		config.setTitle(title);
		Rplot rp = new Rplot(config);
		rp.plot(false);
		return rp.getBufferedImage(true);
	}
	
	public static void main(String[] args) {
		// Fixing the default locale keeps number formatting the same on every host.
		Locale.setDefault(Locale.UK);
		LogConfig lc = LogConfig.configureLog(null, true);
		SimpleOptionParser cmd = new SimpleOptionParser("prepsamples","gfout","mout");
		cmd.setFile("prepsamples");
		if (!OptionParser.parseParams(args, true, false, true,
				new OptionParser[] {cmd,lc}))
			return;
		
		// readSamples yields one map of samples per key, and these maps are flattened into a
		// single list.
		Vector<HashMap<Integer,GFSample>> v = ObjectGetter.toVector(GFSample.
				readSamples(cmd.getFile("prepsamples"), null, null).values());
		
		Vector<GFSample> samples = new Vector<>();
		ObjectGetter.apply(v, s->samples.addAll(s.values()));

		// for each sample in samples: read star and ltbt2 statxml
		// and generate genome and transcriptome gfpair vals
		System.out.printf("got %d samples\n",samples.size());


		Vector<Pair<Pair<String,String>,Object >> col2row2value = new Vector<>();
		Vector<Pair<Pair<String,String>,Object >> mappin2r2v = new Vector<>();
		for (GFSample s : samples) {
			// read gf.statxml
			File gfstat = new File(s.dir,"gf.statxml");
			BitSetXML bxml = new BitSetXML(gfstat);
			System.out.printf("%s gfstat keys: %s\n", s , bxml.getKeys());
			
			// Only the fw mate is used here, so the "gf pairs" count printed below is based on fw
			// mapping alone.
			BitSet mapped = bxml.getBitSet("fw", "mapped");
			BitSet fw_nomm = bxml.getBitSet("fw","mismatch","0");
			BitSet rw_nomm = bxml.getBitSet("rw","mismatch","0");
			BitSet nomm =SetInfo.intersect(fw_nomm, rw_nomm);

			System.out.printf("all: %d gf pairs: %d nomm: %d\n", 
					bxml.getN(), mapped.cardinality(), nomm.cardinality());
			// read gen matches
			File starstat = new File(s.dir,"star_raw.statxml");
			BitSetXML sxml = new BitSetXML(starstat);
			BitSet starmapped=SetInfo.intersect(sxml.getBitSet("fw", "mapped"), sxml.getBitSet("rw", "mapped"));
			
			// Zero-mismatch GF pairs whose mates both map to the genome.
			BitSet gen_alt_expl = SetInfo.intersect(starmapped, nomm);
			
			File ltbt2stat = new File(s.dir,"ltbt2_raw.statxml");
			BitSetXML lbtxml = new BitSetXML(ltbt2stat);

			// Clips of length 1 to 3 are tolerated, and only clips longer than 3 mark a pair as
			// clipped.
			final int MAXCLIP=3;
			
			// Here only clips longer than MAXCLIP count as clipped.
			Vector<Tuple> clipkeys = ObjectGetter.filter(lbtxml.getKeys(),
					t->t.cardinality()>2 && t.getAsString(1).contains("clip") &&
					Integer.parseInt(t.getAsString(2))>MAXCLIP);
			System.out.println("clipkeys: "+clipkeys);
			BitSet clipped = SetInfo.bs_union(ObjectGetter.map(clipkeys, 
							ck->lbtxml.getBitSet(ck)));
			
			BitSet btmapped=SetInfo.intersect(lbtxml.getBitSet("fw", "mapped"), lbtxml.getBitSet("rw", "mapped"));


			BitSet btmapped_nonclipped = SetInfo.minus(btmapped, clipped);
									
			BitSet trans_alt_expl = SetInfo.intersect(btmapped, nomm);
			BitSet trans_alt_expl2 = SetInfo.intersect(btmapped_nonclipped, nomm);
				
			// Zero-mismatch GF pairs explained by either the genome or the transcriptome. The
			// second union uses only transcriptome hits without long clips.
			BitSet all_alt=SetInfo.union(trans_alt_expl, gen_alt_expl);						
			BitSet all_alt_nontcl=SetInfo.union(trans_alt_expl2, gen_alt_expl);						
			
			BasicInfo starinfo = new BasicInfo(sxml);
			BasicInfo ltbtinfo = new BasicInfo(lbtxml);
			mappin2r2v.addAll(starinfo.getInfos(""+s, "genome"));
			mappin2r2v.addAll(ltbtinfo.getInfos(""+s, "transcriptome"));

			System.out.printf("no mm gf-pairs: %d genome alt: %d ltbt: %d "
					+ "non-clipped: %d all alt: %d (non-clip: %d)\n", 
					nomm.cardinality(),
					gen_alt_expl.cardinality(), 
					trans_alt_expl.cardinality(),
					trans_alt_expl2.cardinality(),
					all_alt.cardinality(),
					all_alt_nontcl.cardinality()
					);
			
			double norm=100.0/sxml.getN();
			// prepare for R plot
			col2row2value.add(Pair.create(Pair.create(""+s, "0-mm GF-pairs"), 
					nomm.cardinality()));
			col2row2value.add(Pair.create(Pair.create(""+s, "genome-mapped GF-pairs (STAR)"), 
					gen_alt_expl.cardinality()));
			col2row2value.add(Pair.create(Pair.create(""+s, "transcriptome-mapped GF-pairs (local bowtie)"), 
					trans_alt_expl.cardinality()));
			col2row2value.add(Pair.create(Pair.create(""+s, "non-or-short clipped transcriptome-mapped GF-pairs"), 
					trans_alt_expl2.cardinality()));
			
			col2row2value.add(Pair.create(Pair.create(""+s, "alt explained GF-pairs (all)"), 
					all_alt.cardinality()));
			col2row2value.add(Pair.create(Pair.create(""+s, "alt explained GF-pairs (max clip < 3)"), 
					all_alt_nontcl.cardinality()));
			
			
		}
		
		
		ImageUtils.saveImage(getBarPlotImage("gene fusion transcript pairs", 
				col2row2value, "#reads"), cmd.getFile("gfout"));
		ImageUtils.saveImage(getBarPlotImage("mapping infos", 
				mappin2r2v, "%% reads"), cmd.getFile("mout"));
		
		
	}
	
}
