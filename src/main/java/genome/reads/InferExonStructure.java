/*
 * Counts, for each region, the introns and transcripts supported by split-read evidence, and plots
 * how these counts are distributed under several quality thresholds. Split records from every file
 * in the list are assigned to overlapping regions on the same strand, then grouped per region by
 * their key into introns. For each combination of maximum mismatches (3 down to 0) and minimum
 * fragments (1, 2, 4, 8), cumulative histograms of intron and transcript counts per region are
 * plotted. The image and links for each combination are appended to index.html in the output
 * directory.
 */
package genome.reads;

import genome.reads.readcount.FileBasedIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;
import genome.reads.readcount.SplitInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DenseRegionLayouter;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.Tuple;
import lmu.utils.plotting.PlotCreator;

public class InferExonStructure {
	
	public static void main(String[] args) {
		SimpleOptionParser cmd=new SimpleOptionParser("regions","splitfilelist","od");
		cmd.setFile("regions","splitfilelist");
		cmd.setDir("od");
		if(!OptionParser.parseParams(args, true, false, true, true,cmd)) return;
		
		
		IsoformRegionGetter irg=new FileBasedIsoformRegionGetter(cmd.getFile("regions"),null,null);
		Logger log=LogConfig.getLogger();
		File od=cmd.getFile("od");
		
		// Evidence map from region to split file to split records; only regions hit by at least
		// one split appear as keys.
		HashMap<MultiIsoformRegion,HashMap<File,HashSet<SplitInfo>>> evidences=new HashMap<MultiIsoformRegion, HashMap<File,HashSet<SplitInfo>>>();
		
		
		for(File f:FileUtils.readPaths(cmd.getFile("splitfilelist"))){
			log.info("process: %s",f.getAbsolutePath());
			

			
			ObjectGetter.apply(SplitInfo.read(f),_sp->{
				// A split counts toward every overlapping region whose strand equals its own.
				ObjectGetter.filter_and_apply(irg.getRegions(_sp.chr,_sp.start,_sp.end),_g->_g.strand==_sp.strand, _g->{
					MapBuilder.updateMM(evidences,_g,f,_sp);
				});
			});

			
			
		}
		 

		Vector<MultiIsoformRegion> irgs=ObjectGetter.toVector(irg.getRegions());
		log.info("got split evidences for %d/%d genes",evidences.size(),irgs.size());
		
		// Intron evidence for one region: each key groups the split records that share it, and the
		// key's integer fields 2 and 3 give the intron span.
		class GeneIntronInfo{
			MultiIsoformRegion mir;
			HashMap<Tuple,HashSet<SplitInfo>> introns=new HashMap<Tuple, HashSet<SplitInfo>>();
			
			
			/**
			 * Estimates the transcript count as the number of rows the dense layout returns for
			 * introns that have at least one split passing the filter.
			 */
			public int getNumTrs(ObjectGetter.Filterer<SplitInfo> f){
				Vector<Tuple> fintrons=ObjectGetter.filter_and_map(introns.entrySet(),_e->ObjectGetter.filteredSize( _e.getValue(),f)>0, _e->_e.getKey());
				
				Vector<Region1D> regs=ObjectGetter.map(fintrons,_t->new Region1D(_t.getAsInt(2),_t.getAsInt(3)));
				
				return DenseRegionLayouter.getDenseLayout(0, regs.iterator()).size();
				
			}
			
			
			Vector<Vector<Region1D>> rows;
			
			GeneIntronInfo(MultiIsoformRegion mir){
				this.mir=mir;
			}
		}
		
		
		Vector<GeneIntronInfo> infos=new Vector<>();
		for(MultiIsoformRegion mir:evidences.keySet()){
			GeneIntronInfo gii=new GeneIntronInfo(mir);
			infos.add(gii);
			ObjectGetter.apply(evidences.get(mir).values(),_h->{
				ObjectGetter.apply(_h,_sp->{
					MapBuilder.update(gii.introns, _sp.key, _sp);
				});
			});
					
			Vector<Region1D> regs=ObjectGetter.map(gii.introns.keySet(),_t->new Region1D(_t.getAsInt(2),_t.getAsInt(3)));
			gii.rows=DenseRegionLayouter.getDenseLayout(0, regs.iterator());

		}
		PlotCreator pc=new PlotCreator();
		PrintWriter pw=FileUtils.getWriter(od, "index.html");
		
		for(int maxmm:ObjectGetter.toVector(new Integer[]{3,2,1,0})){
			for(int minfrag:ObjectGetter.toVector(new Integer[]{1,2,4,8})){
				
				// A split passes when mm2frags[maxmm] is at least minfrag. For example, maxmm 1
				// with minfrag 4 requires mm2frags[1] >= 4.
				ObjectGetter.Filterer<SplitInfo> _f=(_s)->{
					return _s.mm2frags[maxmm]>=minfrag;
				};
				
				// An intron counts when any of its splits passes the filter.
				Vector<Integer> nintrons=ObjectGetter.map(infos,_i->ObjectGetter.filteredSize(_i.introns.values(),
								_hs->ObjectGetter.filteredSize(_hs, _f)>0));
				Vector<Integer> ntrs=ObjectGetter.map(infos,_i->_i.getNumTrs(_f));
				
				
				
				File prefix=new File(od,String.format("mm_%d_minf_%d",maxmm,minfrag));
				pc.writeInMultipleFormats(prefix);
				pc.cumhist("num inferred. introns", nintrons, nintrons.size(),false,false);
				pc.cumhist("num inferred. transcripts", ntrs, ntrs.size(),false,false);
				pc.setLabels("num introns/transcripts", "intergenic regions","bottomright");
				// The title quotes the total number of regions, while the histograms cover only
				// the regions that have evidence.
				pc.setTitle("maxmm: %d minfrag: %d (total: %d intergenic regions)",maxmm,minfrag,irgs.size());
				pc.setLimits(0.0, 5.0, null, null);
				File png=new File(prefix.getAbsolutePath()+".png");
				ImageUtils.saveImage(pc.getImage(), png);
				pw.printf("<h2>maxmm: %d minfrag: %d</h2>\n<img src='%s'/><br>%s<br>\n",maxmm,minfrag,png.getName(),pc.getMultiLink(od));
				pw.flush();
			}
		}
		
		
		
		// The plot creator is released only after all 16 threshold combinations have been written.
		pc.destroy();
		pw.close();
	}
}
