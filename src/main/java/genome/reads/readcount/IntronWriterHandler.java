/*
 * Writes one table row per intronic coverage region of a gene, acting as a handler that receives
 * each MultiIsoformRegionCount. For a gene, handle assigns intronic fragments to the gaps between
 * merged coding parts, builds per-base fragment and read coverage over the gene, splits each
 * intron's fragments into regions through IntergenicUpdater, and prints peaks and medians for
 * region, intron and flanking coding parts. The constructor writes the header, counters kept
 * across calls feed progress logs, and close must be called to finish the file.
 */
package genome.reads.readcount;

import genome.GenomicUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;

public class IntronWriterHandler implements ObjectGetter.Handler<MultiIsoformRegionCount>{
	Logger log=LogConfig.getLogger();
	
	PrintWriter i_w;
	/**
	 * Minimum peak fragment coverage that an intron, and then each region within it, needs to be
	 * written.
	 */
	int max_peak_lower_treshold=4;
	
	int nintron_written=0;
	int nregion_written=0;
	
	public IntronWriterHandler(File f) {
		i_w=FileUtils.getWriter(f);
		i_w.print(HEADER.getFirst());
	}
	
	/**
	 * Header and row format come from the same list, so a column added here needs a matching
	 * argument, in the same position, in the printf of handle.
	 */
	static Pair<String, String> HEADER=FileUtils.getHeaderAndFormat("\t",
			"chr","%s",
			"strand","%c",
			"start","%d",
			"end","%d",
			"intron_start","%d",
			"intron_end","%d",
			"length","%d",
			"covered","%d",
			"gene","%s",
			"nreads","%d",
			"nfrags","%d",
			"peak_reads","%d",
			"peak_frags","%d",
			
			"intron_peak_reads","%d",
			"intron_peak_frags","%d",
			
			"peak_pre_coding_reads","%d",
			"peak_pre_coding_frags","%d",
			
			"peak_post_coding_reads","%d",
			"peak_post_coding_frags","%d",
			
			"median_reads","%d",
			"median_frags","%d",
			
			
			"intron_median_reads","%d",
			"intron_median_frags","%d",
			
			"median_pre_coding_reads","%d",
			"median_pre_coding_frags","%d",
			
			"median_post_coding_reads","%d",
			"median_post_coding_frags","%d",
			"regvec","%s"
			);
	
	@Override
	public void handle(MultiIsoformRegionCount gc) {
	
		RegionVector coding_part = gc.isoform_region.getMergedTranscript();
		RegionVector intron_parts = coding_part.getInverseRegionVector();
		// Genes without introns, or with fewer than 100 distinct intronic fragments, produce no
		// rows.
		if(intron_parts.getNumRegions()==0)return;
		if(gc.intron_fragments.counts.size()<100)return;
		
		Vector<Region1D> codings=coding_part.getRegions();
		Vector<Region1D> intronics=intron_parts.getRegions();
		
		
		HashMap<Region1D,HashSet<RegionVector>> intron2frags=new HashMap<>();
		// Fragments touching any coding part are ignored; the rest go to every intron whose span
		// contains the fragment's whole span.
		for(RegionVector rv:gc.intron_fragments.counts.keySet()){
			if(coding_part.isRVOverlapping(rv))continue;
			for(Region1D r:intronics){
				if(rv.getX1()>=r.getX1() && rv.getX2()<=r.getX2()){
					MapBuilder.update(intron2frags, r, rv);}
			}
		}
		
		log.debug("gene: %s %d fragments per intron fragment: %s",gc.isoform_region.id,gc.fragments.counts.size(),ObjectGetter.map(intronics, _r->ObjectGetter.csize(intron2frags.get(_r))));
		
		MultiIsoformRegion g=gc.isoform_region;
		int L=g.end+1-g.start;

		int[] gene_cov=new int[L];
		int[] gene_cov_reads=new int[L];
		
		// coverage as difference arrays, summed up afterwards
		for(RegionVector rv:gc.fragments.counts.keySet()){
			RegionVector lrv=GenomicUtils.toLocal(rv, g.start, g.end, g.strand);
			// Fragments reaching outside the gene are left out, which also keeps the X2 index
			// inside the arrays.
			if(lrv.getX1()<0 || lrv.getX2()>=L)continue;
			int count=gc.fragments.counts.get(rv);
			for(Region1D r:lrv.getRegions()){
				try{
				// Positions run from X1 up to but not including X2: region 3-6 adds 1 at index 3
				// and subtracts 1 at 6, so after the prefix sums below positions 3, 4 and 5 rise
				// by 1. gene_cov counts distinct fragments, while gene_cov_reads adds each
				// fragment's count.
				gene_cov[r.getX1()]++;	
				gene_cov[r.getX2()]--;
				gene_cov_reads[r.getX1()]+=count;	
				gene_cov_reads[r.getX2()]-=count;
				}catch(ArrayIndexOutOfBoundsException aie){
					log.error("invalid region : %s L: %d g: %d-%d(%c) rv: %s lrv: %s",r,L,g.start,g.end,GenomicUtils.getStrand(g.strand),rv,lrv);
					throw aie;
				}
			}
			
		}
		for(int i=1;i<L;i++){
			gene_cov[i]+=gene_cov[i-1];
			gene_cov_reads[i]+=gene_cov_reads[i-1];
		}
		Vector<Region1D> coding_local=ObjectGetter.map(codings, _c->GenomicUtils.toLocal(_c, g.start, g.end, g.strand));
		
		String FMT=HEADER.getSecond();
		int nwritten=0;
		for(Region1D r:intronics){
			if(intron2frags.get(r)==null)continue;
			Region1D local=GenomicUtils.toLocal(r, g.start, g.end, g.strand);
			// pre is the last coding part starting before the intron in local coordinates and post
			// the first starting after it; either may be absent, which makes its coverage info
			// null and its columns -1.
			Vector<Region1D> prev = ObjectGetter.filter(coding_local, _cr->_cr.getX1()<local.getX1());
			Region1D pre=prev.size()==0?null: VectorUtils.get(prev, -1);
			Vector<Region1D> postv = ObjectGetter.filter(coding_local, _cr->_cr.getX1()>local.getX1());
			Region1D post=postv.size()==0?null: postv.get(0);
			
			NumUtils.BasicNumberInfo<Integer> cov=getCovInfo(local, gene_cov);
			if(cov.max<max_peak_lower_treshold)continue;
			
			NumUtils.BasicNumberInfo<Integer> cov_reads=getCovInfo(local, gene_cov_reads);
			
			
			
			Vector<InterGenicInfo> intron_regions=new Vector<>();

			IntergenicUpdater igu=new IntergenicUpdater(g.strand,_ig->intron_regions.add(_ig));
			HashSet<UPair<Integer>> split=new HashSet<>();
			for(RegionVector rv: ObjectGetter.toSortedVector(intron2frags.get(r), true)){ // in start order, as IntergenicUpdater needs
				igu.add(0, 0,g.chr , g.strand, rv,split);
			}
			igu.reset(); // hands over the last open region
			
			if(intron_regions.size()==0)continue;
			

			NumUtils.BasicNumberInfo<Integer> precov=getCovInfo(pre,gene_cov);
			NumUtils.BasicNumberInfo<Integer> postcov=getCovInfo( post,gene_cov);
			
			NumUtils.BasicNumberInfo<Integer> precov_reads=getCovInfo(pre,gene_cov_reads);
			NumUtils.BasicNumberInfo<Integer> postcov_reads=getCovInfo( post,gene_cov_reads);
			
			log.debug("%s %d regions, cov: %s pre: %s post: %s",r,intron_regions.size(),toPeakInfo(cov),toPeakInfo(precov),toPeakInfo(postcov));
			
			for(InterGenicInfo igi:intron_regions){
				RegionVector igrv=igi.region;
				
				RegionVector lgrv=GenomicUtils.toLocal(igrv, g.start, g.end, g.strand);
				// A region vector is measured over its whole span, gaps included.
				NumUtils.BasicNumberInfo<Integer> igcov=getCovInfo(lgrv,gene_cov);
				
				if(igcov.max<max_peak_lower_treshold)continue;
				
				NumUtils.BasicNumberInfo<Integer> igcov_reads=getCovInfo(lgrv,gene_cov_reads);
				log.debug("\tgot %s L: %d with %s (fragments) %s (reads)",igrv,igrv.getLength(),toPeakInfo(igcov),toPeakInfo(igcov_reads));
				
				nwritten++;
				// Peak and median columns come in read-then-fragment pairs taken from
				// gene_cov_reads and gene_cov; nreads sums the region's counts and nfrags is the
				// number of its distinct fragments.
				i_w.printf(FMT, 
						g.chr,
						GenomicUtils.getStrand(g.strand),
						igrv.getX1(),
						igrv.getX2(),
						
						r.getX1(),
						r.getX2(),
						
						
						igrv.getLength(),
						igrv.getCoveredLength(),
						g.id,
						
						
						
						NumUtils.sum(igi.counts.values()),
						igi.counts.size(),
						
						igcov_reads.max,
						igcov.max,
						cov_reads.max,
						cov.max,
						
						precov_reads==null?-1:precov_reads.max,
						precov==null?-1:precov.max,
						postcov_reads==null?-1:postcov_reads.max,
						postcov==null?-1:postcov.max,
						
						igcov_reads.median,
						igcov.median,
						cov_reads.median,
						cov.median,

						precov_reads==null?-1:precov_reads.median,
						precov==null?-1:precov.median,
						postcov_reads==null?-1:postcov_reads.median,
						postcov==null?-1:postcov.median,
						
						igrv.getSimpleRepresentation());
			}
			
			
		}
		// Only introns with at least one written row count toward the progress numbers.
		if(nwritten>0){
			nintron_written++;
			nregion_written+=nwritten;
			if(nintron_written%100==0){
				log.info("wrote infos for %d introns with %d peaks",nintron_written,nregion_written);
			}
		}
	}
	
	
	
	String toPeakInfo(NumUtils.BasicNumberInfo<Integer> info){
		if(info==null)return " <missing> ";
		return String.format("max: %d median: %d", info.max,info.median);
	}
	
	/**
	 * Collects coverage from X1 up to X2 exclusive, matching the coverage arrays; a null region
	 * gives null.
	 */
	NumUtils.BasicNumberInfo<Integer> getCovInfo(Region1D local, int[] gene_cov){
		Vector<Integer> c=new Vector<>();
		if(local==null)return null;
		int i=local.getX1();
		while(i<local.getX2()){c.add(gene_cov[i++]);}
		return NumUtils.getNumInfo(c);
	}

	/**
	 * Must follow the last handle call so the rows reach the file.
	 */
	public void close() {
		
		i_w.close();
		
	}

}
