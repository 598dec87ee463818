/*
 * Turns simulated paired-end read alignments into per-fragment counts for the two transcripts of
 * each benchmark gene, then scores every gene with several differential-splicing statistics and
 * plots how well each score separates genes with a real difference. getInfos reads one BED file
 * per gene and replicate and groups fragments by the genomic regions they cover, per compatible
 * transcript and under ALL_KEY. extractCounts sums these into count vectors per condition and
 * replicate, writes them as '>'-headed blocks and parses each block back into a CountInfo;
 * readCountInfos reads such blocks from a saved file instead. main builds scores from the
 * CountInfo values, collects them with the known truth per gene, and draws ROC and FDR curves.
 */
package genome.reads.readcount.asbenchmark;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.Organism;
import genome.Transcript;
import genome.reads.readcount.DiffAltSplicProbCalculator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PeakableIterator;
import lmu.utils.RegionVector;
import lmu.utils.Rsession;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.UTuple4;

import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;

/**
 * extracts fragment counts from simulated reads and compares the performance
 * of several differential splicing scores.
 */
public class FluxChecker {
	
	/**
	 * Splitters for the colon-separated BED name field, tab-separated records, and ", " or ","
	 * separated value lists.
	 */
	static FileUtils.StringSplitter SP = FileUtils.getRecordSplitter(":"); 
	static FileUtils.StringSplitter TSP = FileUtils.getRecordSplitter("\t"); 
	static FileUtils.StringSplitter CSP = FileUtils.getRecordSplitter(", ");
	static FileUtils.StringSplitter CSP2 = FileUtils.getRecordSplitter(",");
	
	/**
	 * Key in a getInfos result whose map counts every in-bounds fragment once, whatever
	 * transcripts it is compatible with.
	 */
	static final String ALL_KEY = "__ALL__"; 
	
	// gene regions covered by both mates of the fragment and the introns they span.
	static Pair<RegionVector, HashSet<UPair<Integer>>> getR(int s2, int e2, int l, Transcript t) { 
		// The first mate covers l bases from s2 and the second ends at e2; with s2=10, e2=309 and
		// l=100 the mates cover transcript positions 10 to 110 and 210 to 310, each clipped to the
		// transcript.
		HashSet<UPair<Integer>> splits = new HashSet<UPair<Integer>>(); 
		RegionVector r1 = new RegionVector(t.getGeneRegions(s2, Math.min(s2 + l, t.getLength())),true); 
		RegionVector r2 = new RegionVector(
				t.getGeneRegions(Math.max(0,e2+ 1 - l), e2 + 1),true); 
		
		// Gaps between the blocks of either mate are the introns the fragment spans; the set
		// removes a gap seen in both mates.
		for (int i=0; i<2;i++) { 
			RegionVector r = i == 0 ? r1 : r2; 
			splits.addAll(ObjectGetter.map(r.getInverseRegionVector().getRegions(), _r -> 
			UPair.createU(_r.getX1(), _r.getX2())));  
		}
		
		// The merged regions are the key under which fragments are counted, so two fragments
		// covering the same regions count as one key.
		return Pair.create(RegionVector.merge(r1, r2), splits); 
	}
	
	static void readDV(String line, HashMap<String, Vector<Double>> m) { 
		// A line such as "t1.c1\t[3.0, 5.0]" maps t1.c1 to [3.0, 5.0]: the first and last
		// characters of the second field are dropped and the rest is split on ", ", the form
		// Vector.toString produces.
		String[] sp =  TSP.split(line); 
		m.put(sp[0], 
			ObjectGetter.map(
				CSP.split(sp[1].substring(1, sp[1].length() - 1)), 
				dv -> Double.parseDouble(dv)
				)); 
	}
	
	/**
	 * Count vectors of one gene, one value per replicate; each pair holds condition 1 first and
	 * condition 2 second.
	 */
	static class CountInfo { 
		String gene;
		String tr1;
		String tr2;
		
		UPair<Vector<Double>> t1_info; 
		UPair<Vector<Double>> t2_info; 
		
		UPair<Vector<Double>> dt1_info; 
		UPair<Vector<Double>> dt2_info;
		
		UPair<Vector<Double>> merged_info;
		
		/**
		 * Consumes one block: a header ">gene tr1 tr2" and then every line up to the next '>';
		 * lines must not be empty, because the first character is checked.
		 */
		public CountInfo( PeakableIterator<String> lineIt ) { 
			String[] header = lineIt.next().split("\\s+");
			gene = header[0].substring(1); 
					
			tr1 = header[1]; 
			tr2 = header[2]; 
			
			HashMap<String, Vector<Double>> info = new HashMap<String, Vector<Double>>(); 
			while (lineIt.hasNext()&& lineIt.peak().charAt(0) != '>') { 
				String n = lineIt.next(); 
				// Body lines that contain the gene id are skipped; any key absent from the block
				// leaves a null vector in its pair.
				if (n.indexOf(gene) >= 0) 
					continue;
					
				readDV(n,info); 
			}
			t1_info = UPair.createU(info.get("t1.c1"), info.get("t1.c2")); 
			t2_info = UPair.createU(info.get("t2.c1"), info.get("t2.c2")); 
			
			dt1_info = UPair.createU(info.get("dt1.c1"), info.get("dt1.c2")); 
			dt2_info = UPair.createU(info.get("dt2.c1"), info.get("dt2.c2"));
			
			merged_info = UPair.createU(info.get("m.c1"), info.get("m.c2")); 
		
		}

		
	}
	
	/**
	 * One block of per-fragment counts, holding the transcripts and the counts of both conditions
	 * for each fragment.
	 */
	static class DetailCountInfo { 
		String gene; 
		// all transcripts found in this element.
		Vector<String> trs; 
		HashMap<RegionVector, HashSet<String>> transcripts = new HashMap<RegionVector, HashSet<String>>();
		HashMap<RegionVector, UPair<Vector<Double>>> counts = new HashMap<RegionVector, UPair<Vector<Double>>>();;
		
		
		static Vector<Double> getCounts(String sp) { 
			return ObjectGetter.map(CSP2.split(sp), s -> Double.parseDouble(s)); 
		}
		
		public DetailCountInfo( PeakableIterator<String> lineIt ) { 
			// The header is ">gene"; each body line is split on ':' into the region
			// representation, a comma list of transcripts and comma lists of the counts of
			// condition 1 and condition 2.
			gene = lineIt.next().substring(1);
			HashSet<String> tset = new HashSet<String>(); 
			while (lineIt.hasNext() && lineIt.peak().charAt(0) != '>') {
				String[] sp = SP.split(lineIt.next()); 
				// sp[0] should be the representation. 
				RegionVector rv = RegionVector.parseSimpleRepresentation(sp[0]); 
				for (String tr : CSP2.split(sp[1])) {
					tset.add(tr); 
					MapBuilder.update(transcripts,rv, tr); 
				}
				counts.put(rv,UPair.createU(
						getCounts(sp[2]),getCounts(sp[3]))); 
			}
			// trs holds each transcript named on any line of the block once.
			trs = ObjectGetter.toVector(tset); 
		}
	
		public void evalTrPair(String tr1, String tr2) { 
			Vector<UPair<Vector<Double>>> unique = new Vector<UPair<Vector<Double>>>(); 
			for (RegionVector rv : counts.keySet()) { 
				HashSet<String> ts = transcripts.get(rv);
				if (ts.contains(tr1) || ts.contains(tr2)) {
					// ignore
				} else { 
				}
			}
		}
	}
	
	
	public static Vector<CountInfo> readCountInfos(File f) { 
		// The file must begin with a '>' header line, since each CountInfo consumes exactly one
		// block.
		PeakableIterator<String> pit = new PeakableIterator<String>(FileUtils.getLineIterator(f)); 
		Vector<CountInfo> rv = new Vector<CountInfo>();
		while (pit.hasNext()) 
			rv.add(new CountInfo(pit));
		
		System.out.printf("got %d infos\n", rv.size()); 
		
		return rv; 		
	}
	
	/**
	 * counts the fragments of a bed file per compatible transcript and overall (ALL_KEY).
	 * @param g the gene
	 * @param f the bed file of the gene
	 * @param l the read length
	 * @return fragment counts per transcript id
	 */
	public static HashMap<String, HashMap<RegionVector, Integer>> getInfos(Gene g, File f, int l)   {  
		// A replicate without a BED file for the gene yields an empty map, which later counts as
		// zero for every fragment.
		if (!f.exists())
			return new HashMap<String,HashMap<RegionVector,Integer>>();
		Organism org = g.organism;
		Iterator<String> it = FileUtils.getLineIterator(f); 
		FileUtils.Converter c = new FileUtils.Converter(); 
		        
        String  trseq  = null; 
        Transcript t = null;
        
        String  line = null;
                
        int outof_b = 0; 
        
        Vector<Integer> nsf = new Vector<Integer>(); 
        
        // Intron coordinates mapped to the transcripts that contain them, used to test whether a
        // spliced fragment fits a transcript.
        HashMap<UPair<Integer>, HashSet<Transcript>> introns = 
                    g.getIntrons(false); 
        
        // Built once so the region vector of each transcript is not rebuilt for every fragment.
        HashMap<Transcript, RegionVector> rmap = ObjectGetter.buildMap(g.transcripts.values(), 
                tt1 -> tt1.getRegionVector(false)); 
                    
        HashMap<String, HashMap<RegionVector, Integer>> result = 
        	new HashMap<String, HashMap<RegionVector, Integer>>(); 
        
        HashMap<RegionVector, Integer> ALLMAP = new HashMap<RegionVector, Integer>(); 
        		result.put(ALL_KEY, ALLMAP); 
        int nvalid = 0;
        while (it.hasNext()) {
            String[] sp = TSP.split(line = it.next());
            
            // The fourth BED column carries colon-separated fields: field 2 is the transcript id
            // and fields 5 and 6 are fragment start and end in transcript coordinates.
            String[] info = SP.split(sp[3]);
        
            String trid = info[2];
            // Every transcript id in the file must belong to g; otherwise t is null and
            // t.getLength() fails.
            t = g.transcripts.get(trid);
            boolean strand = sp[5].charAt(0) == '+';
        
            // get coordinates.
            c.set(info);
            c.toInt(3);
            c.toInt(4);
            int s2 = c.toInt(5);
            int e2 = c.toInt(6);
            
            int TL =  t.getLength();

            // Fragments starting at or past the transcript end are dropped without being counted
            // in nvalid.
            if (s2 >= TL)
            	continue; 
            
            
            
            // clip fragments reaching past the transcript.
            if (s2 < 0 || e2 >= TL) {
            	// With length 1500, s2=-5 and e2=1520 become 0 and 1499; clipped fragments are
            	// still counted, and outof_b reports how many were clipped.
            	outof_b++;
            	s2 = Math.max(0, s2); 
            	e2 = Math.min(e2, TL -1);
            } 
            
        
            nvalid++; 
           
            Pair<RegionVector, HashSet<UPair<Integer>>> r = null;
            try {
                // Any failure while mapping the coordinates is rethrown with the range and the
                // transcript length, to show which fragment did not fit.
                r = getR(s2, e2, l, t); 
            } catch (Exception e) {
                throw new FRuntimeException("error: %s at requesting %d-%d from %s(%d)",e,e.getMessage(), s2, e2, trid,t.getLength()); 
            }
            
            RegionVector RV = r.getFirst();
            	
            // ALLMAP counts each fragment once, before the compatibility checks, so fragments
            // fitting no transcript still appear under ALL_KEY.
            MapBuilder.update(ALLMAP, RV);
            
            HashSet<Transcript> matching = new HashSet<Transcript>(); 
            for (Transcript tt : g.transcripts.values()) {
                RegionVector rtv = rmap.get(tt); 
                // A transcript is a candidate only if its regions contain all regions the fragment
                // covers.
                if (!rtv.containsRV(RV))
                    continue;
                
                // An unspliced fragment fits every transcript that contains its regions.
                if (r.getSecond().size() == 0) { 
                    MapBuilder.update(result.computeIfAbsent(tt.id, _k -> new HashMap<RegionVector,Integer>()), RV);
                    matching.add(tt);
                    continue;
                }
                    
       
                // all spanned introns must belong to the transcript.
                boolean valid = true;
                for (UPair<Integer> up : r.getSecond()) {
                    HashSet<Transcript> hs = introns.get(up);
                    // An intron that no transcript has, or that only other transcripts have,
                    // excludes this transcript.
                    if (hs == null || !hs.contains(tt)) { 
                        valid = false; 
                        break;
                    }
                }
                
                if (valid) {
                	// Compatibility depends only on RV and the transcript, so each transcript's
                	// count for RV equals the ALL_KEY count whenever it fits.
                	HashMap<RegionVector, Integer> rm = result.get(tt.id); 
                    
                    if (rm == null)
                       result.put(tt.id, (rm = new HashMap<RegionVector,Integer>()));
                   
                   MapBuilder.update(rm, RV); 
                   matching.add(tt); 
                }
            }
                                                
            
            
        }
        
        System.err.printf("%s outof: %d/%d\n", g.id, outof_b, nvalid); 
      
        return result; 
        
	}
	 
	static Set<RegionVector> df(HashMap<RegionVector, Integer> m) { 
		// A transcript absent from a replicate gives an empty set, so the unions in extractCounts
		// need no null checks.
		return m != null ? m.keySet() : new HashSet<RegionVector>(); 
	}
	
	/**
	 * Returns one sum per replicate, taken from the ALL_KEY map; with fragments {A, B} and ALL_KEY
	 * counts {A:3, C:2} a replicate gives 3.0, and a replicate without ALL_KEY gives 0.0.
	 */
	public static Vector<Double> getCounts(Vector<HashMap<String, HashMap<RegionVector, Integer>>> data, Set<RegionVector> fragments) { 
		Vector<Double> rv = new Vector<Double>();
		Vector<HashMap<RegionVector, Integer>> data2 =ObjectGetter.map(data, 
				_d -> _d.get(ALL_KEY)); 
		
		for (HashMap<RegionVector, Integer> d  : data2) { 
			if (d == null) {
				rv.add(0.0);
				continue;
			}
			
			Integer s = NumUtils.sum(ObjectGetter.map(fragments, f ->  
				NumUtils.getDefault(d.get(f), 0))); 
			rv.add(s == null ? 0.0 : 0.0 + s); 
		}
		return rv; 
	}
	
	/**
	 * extracts counts for the fragments and transcripts belonging to this gene.
	 * @param m
	 * @param BD
	 * @param org
	 * @param f
	 * @param l
	 * @return
	 */
	public static Vector<CountInfo> extractCounts(HashMap<String, ASBenchmark.DiffGene> m, 
			File BD,
			Organism org, 
			File f, int l, PrintWriter pw, boolean detailed) { 
		GTFAnnotation gtf = org.getAnnot(); 

		// The first line of f lists the replicate directories of condition 1 and the second line
		// those of condition 2, tab-separated and relative to BD.
		Vector<Vector<File>> splitdirs = 
			ObjectGetter.map(FileUtils.getLines(f), 
					_l -> ObjectGetter.map(TSP.split(_l), _f -> new File(BD, _f))); 
		
		Vector<CountInfo> rv = new Vector<CountInfo>(); 
		for (ASBenchmark.DiffGene dg : m.values()) { 
			Gene g = gtf.getGene(dg.gene); 
			
			Vector<HashMap<String, HashMap<RegionVector, Integer>>> cond1 = 
				ObjectGetter.map(splitdirs.get(0), 
						_f -> getInfos(g, new File(_f, g.id + ".bed"), l)); 
			Vector<HashMap<String, HashMap<RegionVector, Integer>>> cond2 = 
				ObjectGetter.map(splitdirs.get(1),
						_f -> getInfos(g, new File(_f, g.id + ".bed"), l));
 
			if (detailed) {
				HashSet<RegionVector> allfrags = new HashSet<RegionVector>(); 
				// Every fragment key from every transcript map and ALL_KEY, across all replicates
				// of both conditions.
				ObjectGetter.apply(cond1, _m -> ObjectGetter.apply(_m.values(), m2 -> allfrags.addAll(m2.keySet()))); 	
				ObjectGetter.apply(cond2, _m -> ObjectGetter.apply(_m.values(), m2 -> allfrags.addAll(m2.keySet()))); 
				HashMap<RegionVector, HashSet<String>> transcripts = new HashMap<RegionVector, HashSet<String>>();  
			
				HashMap<RegionVector, Vector<Integer>> c1counts = ObjectGetter.buildMap(allfrags, 
						_f -> new Vector<Integer>()); 
				HashMap<RegionVector, Vector<Integer>> c2counts = ObjectGetter.buildMap(allfrags, 
						_f ->new Vector<Integer>());	
				
				System.out.printf("%s got %d allfrags\n", g.id, allfrags.size()); 
				
				for (int i=0; i<2; i++) { 
					Vector<HashMap<String, HashMap<RegionVector, Integer>>> src= i == 0 ? cond1 : cond2; 
					// For each fragment, target gets one count per replicate, in replicate order.
					HashMap<RegionVector, Vector<Integer>> target = i == 0 ? c1counts : c2counts;
					
					// per replicate, merge the fragment counts of all transcripts, skipping ALL_KEY.
					for (int ri = 0; ri < src.size(); ri++) { 
						HashMap<RegionVector, Integer> merged = new HashMap<RegionVector, Integer>();
						HashMap<String, HashMap<RegionVector, Integer>> srcm = src.get(ri); 
						
						for (Map.Entry<String, HashMap<RegionVector, Integer>> e : srcm.entrySet()) { 
							if (e.getKey().equals(ALL_KEY)) 
								continue; 
						
							for (Map.Entry<RegionVector, Integer> rvc : e.getValue().entrySet()) {
								MapBuilder.update(transcripts, rvc.getKey(),e.getKey()); 
								// Overwriting is consistent because every compatible transcript
								// carries the same count for a fragment; fragments fitting no
								// transcript are left out of merged.
								merged.put(rvc.getKey(), rvc.getValue()); 
							}
						}
						
						System.out.printf("\tcond: %d ri: %d got %d merged common: %d\n", i, ri,merged.size(), 
								SetInfo.intersect(merged.keySet(), allfrags).size()); 	
						for (RegionVector _rv : allfrags)
							target.get(_rv).add(NumUtils.getDefault(merged.get(_rv), 0)); 
						
					}
					
					
				}
		
			
				System.out.printf("%s all frags: %d\n",g.id, allfrags.size());
				
				if (pw != null) {
				pw.printf(">%s\n", g.id);
				// write out all entries.
				for (RegionVector _rv : allfrags) 
					pw.printf("%s\t%s\t%s\t%s\n", _rv.getSimpleRepresentation(), StringUtils.join(",", transcripts.get(_rv)),
							StringUtils.joinObjects(",", c1counts.get(_rv)), StringUtils.joinObjects(",", c2counts.get(_rv)));
				}
							
			} else { 
				// Fragments compatible with the first transcript in any replicate of either
				// condition.
				Set<RegionVector> c1t1set=  SetInfo.union(ObjectGetter.map(cond1, _m -> df(_m.get(dg.src1.trname))));
				Set<RegionVector> c2t1set=  SetInfo.union(ObjectGetter.map(cond2, _m -> df(_m.get(dg.src1.trname))));
				Set<RegionVector> t1frags = SetInfo.union(c1t1set, c2t1set);
									
				Set<RegionVector> c1t2set=  SetInfo.union(ObjectGetter.map(cond1, _m -> df(_m.get(dg.src2.trname))));
				Set<RegionVector> c2t2set=  SetInfo.union(ObjectGetter.map(cond2, _m -> df(_m.get(dg.src2.trname))));
				Set<RegionVector> t2frags = SetInfo.union(c1t2set, c2t2set);
						
						
				// SetInfo splits the two fragment sets into exl_set1, exl_set2 and union_set,
				// which the distinct and merged counts below are taken from.
				SetInfo<RegionVector> SI = new SetInfo<RegionVector>(t1frags, t2frags, 15); 
				
				System.out.printf("%s got %s:%d, %s:%d distinct: %d,%d merged: %d\n", g.id, 
						
						 dg.src1.trname, t1frags.size(), dg.src2.trname, t2frags.size(),
						SI.exl_set1.size(),SI.exl_set2.size(),SI.union_set.size()); 
						
				// Count vectors are summed over ALL_KEY counts, so a fragment compatible with both
				// transcripts adds its full count to each.
				Vector<Double> t1c1 = getCounts(cond1, t1frags); 
				Vector<Double> t1c2 = getCounts(cond2, t1frags); 
				Vector<Double> t2c1 = getCounts(cond1, t2frags); 
				Vector<Double> t2c2 = getCounts(cond2, t2frags); 
				
				Vector<Double> dt1c1 = getCounts(cond1, SI.exl_set1); 
				Vector<Double> dt1c2 = getCounts(cond2, SI.exl_set1); 
				Vector<Double> dt2c1 = getCounts(cond1, SI.exl_set2); 
				Vector<Double> dt2c2 = getCounts(cond2, SI.exl_set2); 
				
				Vector<Double> mc1 = getCounts(cond1, SI.union_set); 
				Vector<Double> mc2 = getCounts(cond2, SI.union_set); 
				
				// This block layout, and the key names, must match what CountInfo and readDV
				// parse.
				// The block is written when pw is given and parsed back for the returned CountInfo.
				Vector<String> block = ObjectGetter.toVector(
						String.format(">%s %s %s", g.id, dg.src1.trname, dg.src2.trname),
						"infos\t" + ObjectGetter.toVector(t1frags.size(), t2frags.size(),
						SI.exl_set1.size(), SI.exl_set2.size(), SI.union_set.size()),
						"t1.c1\t" + t1c1, "t1.c2\t" + t1c2, "t2.c1\t" + t2c1, "t2.c2\t" + t2c2,
						"dt1.c1\t" + dt1c1, "dt1.c2\t" + dt1c2, "dt2.c1\t" + dt2c1, "dt2.c2\t" + dt2c2,
						"m.c1\t" + mc1, "m.c2\t" + mc2);
				if (pw != null)
					for (String _l : block) pw.printf("%s\n", _l);
				// Parsing the block back keeps the returned CountInfo identical to one that
				// readCountInfos would read from the written file.
				rv.add(new CountInfo(new PeakableIterator<String>(block.iterator())));
			}
		}	
		// The writer passed in is closed here, so callers must not write to it afterwards.
		if (pw != null)
			pw.close(); 
		return rv; 
	}	
	
	
	/**
	 * Credibility levels used by addFCs; each adds two interval bounds per fold change.
	 */
	static Vector<Double> creds = ObjectGetter.toVector(0.05, 0.1, 0.15, 0.2);
	
	/**
	 * adds the fold change and the bounds of its credibility intervals to the vector. 
	 * @param v
	 * @param f
	 */
	static void addFCs(Vector<Double> v, DiffAltSplicProbCalculator.FCInfo f) { 
		// Each FCInfo adds 9 values: the fold change, then the first and third elements of the
		// interval tuple for each of the four levels.
		v.add(f.fc_infos.get1()); 
		for (Double d : creds) { 
			Tuple3<Double,Double,Double> t = DiffAltSplicProbCalculator.getCredibilityFC(f.alpha, f.beta, d); 
			v.add(t.get0()); 
			v.add(t.get2()); 
		}
	}
	
	public static <A> Vector<UPair<Double>> getFDRInfo(Vector<Pair<Double, Boolean>> data ) { 
		Vector<UPair<Double>> rv = new Vector<UPair<Double>>(); 
		// Rows are sorted by score, in the order set by the false flag, before the running false
		// rate is taken.
		NumUtils.sort(data, m -> m.getFirst(), false);
		
		double num_real_fp = 0.; 
		int num_seen = 0;
		for (Pair<Double,Boolean> p : data) { 
			// Rows labelled false are counted as false positives; labels true, false, true give
			// rates 0/1, 1/2 and 1/3, each paired with its score.
			num_real_fp += p.getSecond() ?  0. : 1.;
			num_seen++;
			rv.add(UPair.createU(num_real_fp / (double) num_seen, p.getFirst())); 
		}
		return rv; 
	}
	
	public static Vector<Pair<Double,Boolean>> getPvals(Vector<Pair<Double,Boolean>> stats, int df1,int df2) { 
		Rsession rs = new Rsession(); 
		rs.setUseCommandFile(true); 
		// bp returns the log10 upper tail of a Pearson type VI distribution with shapes df2/2 and
		// df1/2-df2/2; for df1=11 and df2=3 these are 1.5 and 4.0.
		rs.invokeCommand("require(PearsonDS);  bp<-function(stat, df1, df2) { log(1-ppearsonVI(stat,df2/2, df1/2-df2/2, 0, 1), 10) }");
		// Statistics are capped at 1e10 and sent to R in slices of 50000 values.
		double MAX = Math.pow(10., 10.);
		int STEP = 50000;
		Vector<Pair<Double,Boolean>> pvals = new Vector<Pair<Double,Boolean>>();
		for (int i=0; i < stats.size(); i+= STEP) {
			Vector<Pair<Double,Boolean>> slice = VectorUtils.slice(stats, i, i + STEP);
			rs.assignVector("statv", ObjectGetter.map(slice, 
					x -> Math.min(x.getFirst(), MAX)));
			String cmd = String.format("bp(statv, %d, %d);",  df1,df2); 
			Vector<Double> sliceP = rs.getDoubleResult(cmd,5000);
			// A result whose length differs from the slice would misalign p-values with labels, so
			// the session is closed and the run stops.
			if (sliceP.size() != slice.size()) { 
				rs.destroy(); 
				throw new FRuntimeException("R.session ERROR got %d result, wanted %d\n", sliceP.size(), slice.size()); 
			}
			// R returns log10 p-values.
			pvals.addAll(ObjectGetter.map(IteratorUtils.rangev(sliceP),
					_i -> Pair.create(Math.pow(10.0, sliceP.get(_i)), slice.get(_i).getSecond())));
		
		}
		// The R session must be closed once all slices are done.
		rs.destroy();
		
		return pvals; 
	}
	
	public static void main(String[] args) { 
		// UK locale keeps a dot as decimal separator in formatted numbers.
		Locale.setDefault(Locale.UK); 
		SimpleOptionParser cmd = new SimpleOptionParser("conditions","org","l","bd","reals","simul","o", "counts",
				"dexseq","detail"); 
		cmd.setInt("l");
		cmd.setDefault("org","3702"); 
		cmd.setDefault("l","100");
		cmd.setFile("conditions","reals","simul","counts","dexseq"); 
		cmd.setDir("bd");
		cmd.setOptional("conditions","counts","bd","o","dexseq"); 
		cmd.setSwitches("detail"); 
		if (!OptionParser.parseParams(args,true,false,true,cmd))
			return;
		
		ASBenchmark.DiffAsSetup s 
			= new ASBenchmark.DiffAsSetup(cmd.getFile("simul"), 
					cmd.getFile("reals")); 
		HashMap<String,Double> dexseq = new HashMap<String,Double>();
		
		if (cmd.isOptionSet("dexseq"))
			dexseq = ObjectGetter.buildMap(PairwiseResultReader.readDEXSEQ(cmd.getFile("dexseq")),
					_p -> _p.getFirst(), _p -> _p.getSecond()); 
		
		// Only the first condition pair of the setup is evaluated; reals holds the genes with a
		// true difference for it.
		UPair<String>  condpair = ObjectGetter.first(s.getCondPairs()); 
		HashSet<String> reals = s.getReals(condpair);
		HashMap<String, ASBenchmark.DiffGene> m = s.get(condpair);

		File BD = cmd.getFile("bd"); 
		Organism org1 = ConfigManager.getGenomicOrganism(cmd.getValue("org")); 
		GTFAnnotation gtf = org1.getAnnot(); 
		
		Vector<CountInfo> countinfos = null;
		
		// If both conditions and counts are given, counts read from the file replace the extracted
		// ones.
		if (cmd.isOptionSet("conditions"))
			countinfos = extractCounts(m,  cmd.getOptionalFile("bd"), org1, cmd.getFile("conditions"), cmd.getInt("l"), 
					cmd.getOptionalWriter("o"),cmd.isSet("detail"));
		
		if (cmd.isOptionSet("counts")) 
			countinfos = readCountInfos(cmd.getFile("counts")); 
		
		// Maps each gene id to its CountInfo.
		HashMap<String,CountInfo> cm = ObjectGetter.buildReverseMap(countinfos, c -> c.gene); 
		
		UPair<Vector<Double>> sizes = ReplConsSplicing.getSizes(m);
	
		PlotCreator pc = new PlotCreator(); 
		
		Vector<UPair<Double>> sc = new Vector<UPair<Double>>(); 
		Vector<UPair<Double>> sc2 = new Vector<UPair<Double>>();
		/* all performances. */ 
		Vector<Pair<Double,Boolean>> perf1 = new Vector<Pair<Double,Boolean>>(); 
		Vector<Pair<Double,Boolean>> perf2 = new Vector<Pair<Double,Boolean>>();
		Vector<Pair<Double,Boolean>> perf3 = new Vector<Pair<Double,Boolean>>();
		Vector<Pair<Double,Boolean>> perf4 = new Vector<Pair<Double,Boolean>>();
		Vector<Pair<Double,Boolean>> dperf = new Vector<Pair<Double,Boolean>>();
		Vector<Pair<Double,Boolean>> tperf = new Vector<Pair<Double,Boolean>>();
		Vector<Pair<Double,Boolean>> ksperf = new Vector<Pair<Double,Boolean>>();
		Vector<Pair<Double,Boolean>> permperf = new Vector<Pair<Double,Boolean>>();
		
		// Scores per method, each paired with the truth label, for the ROC curves.
		HashMap<String, Vector<Pair<Double, Boolean>>> p = 
			MapBuilder.build("simul", perf1).
			add("dt1 vs dt2", perf2).
			add("t1 vs t2", perf4).
			add("m(t1/c  t2/c)", perf3).
			add("dexseq",dperf).
			add("ttest",tperf).
			add("perm",permperf);
		
		new KolmogorovSmirnovTest(); 
		Vector<Pair<Double,Boolean>> ttest_p = new Vector<Pair<Double,Boolean>>();
		Vector<Pair<Double,Boolean>> permtest_t = new Vector<Pair<Double,Boolean>>();
		
		Vector<Pair<Double,Boolean>> dex_p = new Vector<Pair<Double,Boolean>>(); 
		// P-value-like lists per method for the FDR curves.
		HashMap<String, Vector<Pair<Double, Boolean>>> fdr = 
				MapBuilder.build("dexseq", dex_p).
				add("ttest_p", ttest_p).add("permt",permtest_t);
		
		for (String g : cm.keySet()) { 
			ASBenchmark.DiffGene dg = m.get(g); 
			// Genes whose two transcripts are the same object are skipped.
			if (dg.src1 == dg.src2) 
				continue; 
			
			ASBenchmark.RCalculator rc1 = new ASBenchmark.RCalculator(sizes, dg); 
			CountInfo  ci = cm.get(g);
			// Each calculator gets counts ordered condition 1 first value, condition 1 second
			// value, condition 2 first value, condition 2 second value; rc2 to rc5 test one set
			// against the merged counts, and rc6 tests dt1 against dt2.
			ASBenchmark.RCalculator rc2 = new ASBenchmark.RCalculator(sizes, 
					UTuple4.createU(ci.t1_info.getFirst(), ci.merged_info.getFirst(),
							ci.t1_info.getSecond(), ci.merged_info.getSecond())); 
			ASBenchmark.RCalculator rc3 = new ASBenchmark.RCalculator(sizes, 
					UTuple4.createU(ci.t2_info.getFirst(), ci.merged_info.getFirst(),
							ci.t2_info.getSecond(), ci.merged_info.getSecond())); 
			ASBenchmark.RCalculator rc4 = new ASBenchmark.RCalculator(sizes, 
					UTuple4.createU(ci.dt1_info.getFirst(), ci.merged_info.getFirst(),
							ci.dt1_info.getSecond(), ci.merged_info.getSecond())); 
			ASBenchmark.RCalculator rc5 = new ASBenchmark.RCalculator(sizes, 
					UTuple4.createU(ci.dt2_info.getFirst(), ci.merged_info.getFirst(),
							ci.dt2_info.getSecond(), ci.merged_info.getSecond()));	
			ASBenchmark.RCalculator rc6 = new ASBenchmark.RCalculator(sizes, 
					UTuple4.createU(ci.dt1_info.getFirst(), ci.dt2_info.getFirst(),
							ci.dt1_info.getSecond(), ci.dt2_info.getSecond()));
			
			boolean real = reals.contains(dg.gene);
			
			// A gene missing from the DEXSeq results gets 0, which gives 1 in dex_p.
			dex_p.add(Pair.create(1.- NumUtils.getDefault(dexseq.get(g),0.), real)); 
			dperf.add(Pair.create(NumUtils.getDefault(dexseq.get(g),0.), real)); 
			
			perf1.add(Pair.create(rc1.score,real));
			perf2.add(Pair.create(rc6.score, real));
			
			double dt1_sum = NumUtils.sum(ci.dt1_info.getFirst()) + NumUtils.sum(ci.dt1_info.getSecond());
			double dt2_sum = NumUtils.sum(ci.dt2_info.getFirst()) +	NumUtils.sum(ci.dt2_info.getSecond());
			
			Vector<UPair<Vector<Double>>> infos 
				= ObjectGetter.toVector(ci.dt1_info, ci.dt2_info, ci.merged_info); 
			Vector<Vector<DiffAltSplicProbCalculator.FCInfo>> fcinfos = new Vector<Vector<DiffAltSplicProbCalculator.FCInfo>>();
			
			
			
			for (int i=0; i<3; i++) { 
				Vector<DiffAltSplicProbCalculator.FCInfo> v = new Vector<DiffAltSplicProbCalculator.FCInfo>(); 
				UPair<Vector<Double>> src = infos.get(i);
				fcinfos.add(v); 
				// One FCInfo for every pairing of a condition 1 replicate with a condition 2
				// replicate; 3 and 2 replicates give 6, or 54 values after addFCs.
				for (int j=0; j < src.getFirst().size(); j++)
					for (int k=0; k < src.getSecond().size(); k++)
						v.add(new DiffAltSplicProbCalculator.FCInfo(src.getFirst().get(j), src.getSecond().get(k)));
			}
			
			Vector<Double> ttest = new Vector<Double>(); 
			Vector<Double> kstest = new Vector<Double>(); 
			
			Vector<Double> pt = new Vector<Double>();
			Vector<Double> permt = new Vector<Double>(); 
			for (int i=0; i<2; i++) {
				Vector<Double> m_values = new Vector<Double>(); 
				Vector<Double> t_values = new Vector<Double>(); 
				
				ObjectGetter.apply(fcinfos.get(i), f -> addFCs(t_values, f)); 
				ObjectGetter.apply(fcinfos.get(2), f -> addFCs(m_values, f)); 
				// Compares the merged fold-change values with those of dt1 (i=0) or dt2 (i=1).
				double dt = NumUtils.getTTestStat(m_values,t_values); 
				pt.add(NumUtils.getTTestPvalue(m_values, t_values));
				
				// permutation test on the t statistic.
				Vector<Double> mixed = VectorUtils.join(m_values, t_values);
				
				int N = m_values.size();; 
								
				Vector<Double> stats = new Vector<Double>();
				int NPERM = 50; 
				for (int perm =0; perm < NPERM; perm++) {
					// Each of 50 shuffles splits the joined values into the first N and the rest,
					// matching the sizes of the real comparison.
					Collections.shuffle(mixed); 
					stats.add(NumUtils.getTTestStat(VectorUtils.slice(mixed, 0,N), 
							VectorUtils.slice(mixed, N, mixed.size()))); 
				}
				// If 9 of 50 shuffled statistics are below dt, the value is (1+9)/50 = 0.2.
				double better = 1.0+ ObjectGetter.filteredSize(stats, _s -> _s < dt);
				permt.add(better / (double) NPERM);
				
				
				kstest.add(1.);
				// A NaN statistic becomes 0 so it cannot break max and min.
				ttest.add(Double.isNaN(dt) ? 0. : dt); 			
			}
			
			// Each gene keeps the lower of its two t-test p-values and the larger statistic,
			// negated so that larger scores come first.
			ttest_p.add(Pair.create(NumUtils.min(pt), real)); 
			double dt = NumUtils.max(ttest); 
			double kst = NumUtils.min(kstest); 
			ksperf.add(Pair.create(- (Double.isNaN(kst) ? 0. : kst), real)); 
			tperf.add(Pair.create(- (Double.isNaN(dt) ? 0. : dt), real)); 
			permtest_t.add(Pair.create(NumUtils.min(permt), real)); 
			permperf.add(Pair.create(1.0 - NumUtils.min(permt), real)); 
			
			
			// rc6 joins the maximum only when the product of both distinct count sums is at least
			// 1; dt1_sum = 0 gives 0, and only rc4 and rc5 are used.
			if (dt1_sum * dt2_sum >= 1.0) {
				perf3.add(Pair.create(NumUtils.max(rc4.score, rc5.score, rc6.score),real));
			}
			else 
				perf3.add(Pair.create(NumUtils.max(rc4.score, rc5.score), real));
			
			perf4.add(Pair.create(Math.max(rc2.score, rc3.score), real));
						
			sc.add(UPair.createU(rc1.score, Math.max(rc2.score, rc3.score)));
			sc2.add(UPair.createU(rc1.score, rc6.score)); 
			
			System.out.printf("%s check %2.3f  vs %2.3f , %2.3f\n", g, rc1.score,rc2.score, rc3.score); 
			System.out.printf("\tinput: %s\n\tt1: %s\n\tt2: %s\n", rc1.data, rc2.data, rc3.data);
			
		}
				
		RocInfo ri = new RocInfo(); 

		for (String sn : p.keySet()) { 
			// Each method in p gets its own ROC line, with its AUROC in the label and printed.
			ri.calc_roc(p.get(sn), false); 
			pc.line(String.format("%s AUROC: %2.4f", sn, ri.getAUROC()), ri.getData(), _p -> _p.getFirst(), _p -> _p.getSecond()); 
			System.out.printf("%s: %2.3f\n",sn, ri.getAUROC()); 
		}
		pc.setLabels("TPR", "FPR","bottomright");
		
		// perf3 scores are turned into p-values with degrees of freedom 11 and 3 before the FDR
		// curves are drawn.
		fdr.put("dirich", getPvals(perf3, 11,3)); 
		// The ROC image is taken before the FDR lines are added to the same plot creator.
		BufferedImage rocIm = pc.getImage(false); 

		for (String sn : fdr.keySet()) { 
			pc.line(sn, getFDRInfo(fdr.get(sn)), _p -> _p.getFirst(), _p -> _p.getSecond()); 			
		}
		pc.setLabels("real", "calced", "bottomright"); 
		
		BufferedImage fdrIm = pc.getImage(false); 
		// Both images are shown side by side.
		ImageUtils.showImage("test", ImageUtils.concat(rocIm,fdrIm)); 
		pc.destroy(); 
	}
	
}
