/*
 * Builds condition-consistent intronic regions from per-replicate prediction tables and writes
 * them out. A sample sheet read by read gives, per row, a condition, replicate, intron table and
 * BAM path; each row becomes an IntronInfo whose readRegVecs groups its table's predictions by
 * gene, strand and intron. makeConsistent then takes, for every intron key seen in any replicate,
 * the region vectors that each condition supports in enough replicates, merges them, and cuts the
 * merged vector into pieces along the predicted introns. writePredictions prints one line per
 * piece, and main runs these three steps in that order, with read filling the per-condition counts
 * that makeConsistent needs.
 */
package genome.reads.readcount;

import genome.GenomicUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.OverlapDetector;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.Tuple4;

public class IntronAnalyser {
	/**
	 * One predicted intronic region: the tuple holds chr, strand, start and end, while intron_key
	 * (gene, strand, intron) is what IntronInfo and makeConsistent group by, so predictions from
	 * different replicates with the same key end up compared together.
	 */
	public static class PredictedIntron extends Tuple4<String,Boolean,Integer,Integer>{
		String gene;
		Region1D intron;
		RegionVector rv;
		Tuple3<String,Boolean,Region1D> intron_key;
		public PredictedIntron(String gene, int intron_start, int intron_end,String chr,Boolean strand,Integer start,Integer end,RegionVector rv){
			super(chr,strand,start,end);
			this.gene=gene;	this.intron=new Region1D(intron_start, intron_end);	intron_key=Tuple3.create(gene, strand, intron);this.rv=rv;
		}
		
		public PredictedIntron(String chr,String gene,boolean strand,Region1D intron,RegionVector rv){
			super(chr,strand,intron.getX1(),intron.getX2());
			this.gene=gene; this.intron=intron;intron_key=Tuple3.create(gene, strand, intron);this.rv=rv;
		}
		
		@Override
		public String toString() {
			return String.format("%s::%s",intron,rv);
		}
	}
	
	public static class IntronInfo{
		public String condition;
		public int replicate;
		File table;
		File bam;
		public HashMap<Tuple3<String,Boolean,Region1D>,HashSet<PredictedIntron>> introns=null;
		
		IntronInfo(ObjectGetter og){
			this.condition=og.getString("condition");
			this.replicate=og.getInt("replicate");
			this.table=new File(og.getString("intronpath"));
			this.bam=new File(og.getString("bam"));
		}
		
		IntronInfo(IntronInfo p){
			this.condition=p.condition;
			this.replicate=p.replicate;
			this.table=p.table;
			this.bam=p.bam;
		}
		
		/**
		 * Replaces any earlier map and takes the table's first line as the header naming the
		 * columns. Rows below minreads are dropped before a PredictedIntron is built, then the
		 * optional filter (null keeps all) decides, and survivors are added to the set under their
		 * intron_key.
		 */
		public void readRegVecs(int minreads,ObjectGetter.Filterer<PredictedIntron> filter){
			introns=new HashMap<>();
			FileUtils.HeaderedReader hr=FileUtils.getHeaderedReader("\t").add("gene").add("chr").add("strand").add("start").add("end").add("nreads").add("regvec").add("intron_start").add("intron_end");
			Iterator<String> it=FileUtils.getLineIterator(table);
			hr.init(it.next());
			while(it.hasNext()){
				hr.setRecord(it.next());
				if(hr.getInt("nreads")<minreads)continue;
				PredictedIntron pi=new PredictedIntron(hr.getString("gene"),hr.getInt("intron_start"),hr.getInt("intron_end"),hr.getString("chr"), GenomicUtils.getStrand(hr.getString("strand")), hr.getInt("start"),hr.getInt("end"),RegionVector.parseSimpleRepresentation(hr.getString("regvec")));
				if(filter!=null && !filter.filter(pi))continue;
				MapBuilder.update(introns, pi.intron_key, pi);
				
			}
			
			
		}
	}
	
	/**
	 * A group of predictions around a central one, where rv is the common part of the members'
	 * vectors.
	 */
	public static class PredictedIntronRegion{
		PredictedIntron center;
		int maxidx=0;
		RegionVector rv;
		Vector<PredictedIntron> regvecs=new Vector<>();
		
		public PredictedIntronRegion(PredictedIntron pir, int idx){
			center=pir;
			rv=center.rv;
			regvecs.add(center);
			maxidx=idx;
		}
		
		/**
		 * Returns a new region centered on pr rather than changing base: its vector is pr's
		 * intersected with base's, its members are pr plus base's members, and maxidx is the
		 * larger index.
		 */
		public static PredictedIntronRegion merge(PredictedIntronRegion base,PredictedIntron pr,int idx){
			PredictedIntronRegion rv=new PredictedIntronRegion(pr,idx);
			rv.maxidx=Math.max(idx, base.maxidx);
			rv.regvecs.addAll(base.regvecs);
			rv.rv=rv.rv.intersect(base.rv);
			return rv;
		}
		
		@Override
		public String toString() {
			return String.format("gene: %s %s(%c) %d-%d (%d vecs)",center.gene,center.get0(),GenomicUtils.getStrand(center.get1()),rv.getX1(),rv.getX2(),regvecs.size());
		}
		
	}
	
	public static Vector<IntronInfo> read(File f, int min_reads,HashMap<String,Integer> cond2replicate){
		return read(f, min_reads, null,cond2replicate);
	}
	
	/**
	 * cond2replicate gets one MapBuilder.update per sample sheet row, keyed by condition, and
	 * makeConsistent later uses its values as the replicate count a condition must reach. Every
	 * IntronInfo has read its table before the vector is returned.
	 */
	public static Vector<IntronInfo> read(File f, int min_reads,ObjectGetter.Filterer<PredictedIntron> filter,HashMap<String,Integer> cond2replicate){
		DataTable dt=DataTable.readFile(f);
		ObjectGetter.apply(dt.data, _og->MapBuilder.update(cond2replicate,_og.getString("condition")));
		Vector<IntronInfo> igs=ObjectGetter.map(dt.data, og->new IntronInfo(og));
		ObjectGetter.apply(igs, _i->_i.readRegVecs(min_reads, filter));
		return igs;
	}
	
	
	/**
	 * Each region is tagged with the index of its source vector before overlap detection, so each
	 * overlap segment carries a set that is checked against minsupport; segments with a smaller
	 * set are dropped and the rest form the result.
	 */
	static RegionVector intersect(Collection<RegionVector> vectors,final int minsupport){
		Vector<Region1D> allregions=new Vector<>();
		int idx=0;
		for(RegionVector r:vectors){final int IDX=idx++;
			allregions.addAll(ObjectGetter.map(r.getRegions(), _r->new Region1D(_r.getX1(),_r.getX2(),IDX)));
		}
		
		Vector<Region1D<HashSet>> ovs=OverlapDetector.getOverlaps(allregions);
		Vector<Region1D<HashSet>> fovs = ObjectGetter.filter(ovs, _r->_r.getObject().size()>=minsupport);
		RegionVector rv=new RegionVector();
		ObjectGetter.apply(fovs, _r->rv.addRegion(_r));
		return rv;
	}
	
	
	
	
	/**
	 * cond2count gives, per condition, how many replicates must contain an intron's prediction,
	 * and only conditions listed there are tested. The IntronInfos must already have read their
	 * tables, since introns is dereferenced for each of them.
	 */
	public static Vector<PredictedIntronRegion> makeConsistent(Vector<IntronInfo> igs, HashMap<String,Integer> cond2count){
		final HashMap<String,HashSet<IntronInfo>> conds=ObjectGetter.buildReverseMultiMap(igs, (IntronInfo _ig)->_ig.condition);
		Set<Tuple3<String, Boolean,Region1D>> allintrons=SetInfo.union(ObjectGetter.map(igs, _k->_k.introns.keySet()));
		System.out.printf("%d introninfo got %d conds, in %d introns\n",igs.size(),conds.size(),allintrons.size());
		Vector<PredictedIntronRegion> RES=new Vector<>();
		HashMap<Tuple3<String,Boolean,Region1D>,Integer> intron2condcount=new HashMap<>();
		int nintron_processed=0;
		
		for(Tuple3<String,Boolean, Region1D> intron:allintrons){
			
			HashMap<Integer,HashSet<PredictedIntron>> DEB=new HashMap<>();
			Vector<PredictedIntron> allregs=new Vector<>();
			Vector<HashSet<PredictedIntron>> BL = ObjectGetter.map_and_filter(igs, _q->_q.introns.get(intron), _s->_s!=null && _s.size()>0);
			// BASE is the first prediction of the first nonempty set; it supplies gene, chr and
			// strand for every region emitted for this intron.
			PredictedIntron BASE=ObjectGetter.first(ObjectGetter.first(BL));
			Vector<RegionVector> valids=new Vector<>();
			for(Map.Entry<String, Integer> c: cond2count.entrySet()){
				// Predictions of a condition go into allregs even when the condition fails the
				// replicate test below, so they still steer the splitting.
				Vector<Vector<PredictedIntron>> regions = ObjectGetter.map_and_filter(conds.get(c.getKey()), _ii->ObjectGetter.toVector(_ii.introns.get(intron)),_v->_v.size()!=0);
				ObjectGetter.apply(regions, _p->allregs.addAll(_p));
				int MINREP=c.getValue();
				// Example: with a required count of 3 and the intron predicted in only 2
				// replicates, this condition adds nothing to valids.
				if(regions.size()<MINREP)continue;
				Vector<RegionVector> allvecs=new Vector<>();
				
				ObjectGetter.apply(regions, _r->allvecs.addAll(ObjectGetter.map(_r, _pi->_pi.rv)));
				// Support must reach the number of replicates that carry the intron, so only
				// segments shared that widely survive.
				RegionVector cons = intersect(allvecs,regions.size());
				if(cons.getRegions().size()==0)continue;
				MapBuilder.update(intron2condcount, intron);
				valids.add(cons);
				
			}
			 nintron_processed++;
			 if(nintron_processed%100==0)System.out.printf("after processing %d/%d introns, got %d consistent\n",nintron_processed,allintrons.size(),intron2condcount.size());
			if(valids.size()==0)continue;
			
			// Sorted by intron length, largest first, so large introns claim pieces before small
			// ones.
			NumUtils.sort(allregs, _pir->_pir.intron.getLength(),true);
			RegionVector merged = RegionVector.merge(valids);
			System.out.printf("got merged vector of size: %d pred introns alltogether: %d\n",merged.getRegions().size(),allregs.size());
			// split the merged vector along the predicted introns, largest first
			Vector<RegionVector> toexplain=ObjectGetter.toVector(merged);
			Vector<RegionVector> result=new Vector<>();
			// Each prediction takes the pending piece it overlaps most. If every region of that
			// piece overlaps the intron the piece is kept whole; otherwise only its overlapping
			// regions become a result and the parts before and after go back to be claimed by
			// later, smaller introns. Example: piece 100-200,300-400,500-600 and intron 250-450
			// give result 300-400, with 100-200 and 500-600 left pending. Pieces still pending
			// when the predictions run out are not emitted.
			for(int i=0;i<allregs.size() && toexplain.size()>0;i++){
				Region1D src=allregs.get(i).intron;
				Vector<Pair<RegionVector,Integer>> overlaps=ObjectGetter.map(toexplain,_r->Pair.create(_r, src.getOverlap(_r)));
				NumUtils.sort(overlaps, _p->_p.getSecond(), true);
				System.out.printf("\t%d src: %s best overlap: %s\n",i,src,overlaps.get(0).getSecond());
				
				
				if(overlaps.get(0).getSecond()!=0){
					RegionVector sel = overlaps.get(0).getFirst();
					toexplain.remove(sel);
					Vector<Region1D> pre=ObjectGetter.filter(sel.getRegions(), _r->_r.getX2()<src.getX1());
					Vector<Region1D> post=ObjectGetter.filter(sel.getRegions(), _r->_r.getX1()>src.getX2());
					Vector<Region1D> ov=ObjectGetter.filter(sel.getRegions(), _r->_r.getX2()>=src.getX1() && _r.getX1()<=src.getX2());
					System.out.printf("split pre: %d ov: %d post: %d\n", pre.size(),ov.size(),post.size());
					if(pre.size()==0 && post.size()==0){
						result.add(sel);
					}else {
						result.add(new RegionVector(ov,true));
						if(pre.size()>0)toexplain.add(new RegionVector(pre,true));
						if(post.size()>0)toexplain.add(new RegionVector(post,true));
					}
				}
				
			}
			System.out.printf("result: %d\n",result.size());
			
			
			for(RegionVector rv:result){
				// The region keeps BASE as center, so its regvecs holds only BASE, but its vector
				// is replaced by the piece.
				PredictedIntronRegion pir=new PredictedIntronRegion(BASE, 0);
				pir.rv=rv;
				RES.add(pir);
			}
		}
		
		
		return RES;
	}
	
	public static void writePredictions(File out, Vector<PredictedIntronRegion> v){
		writePredictions(out, v.iterator());
	}
	
	/**
	 * Each region gets a running id starting at INR000001; start and end come from the span of the
	 * region's vector, not from the center. The writer is closed at the end, so the file is
	 * complete only once the iterator is exhausted.
	 */
	public static void writePredictions(File out, Iterator<PredictedIntronRegion> it){
		PrintWriter pw=FileUtils.getWriter(out);
		pw.printf("regionid\tregiontype\tgene\tchr\tstrand\tstart\tend\trvid\trvtype\tregvec\n");
		
		int igc_idx=0;
		int igv_idx=0;

		while(it.hasNext()){
			PredictedIntronRegion igc=it.next();
			igc_idx++;
			
			pw.printf( "INR%06d\tINTRONIC\t%s\t%s\t%c\t%d\t%d\tINGRV%06d\tintronic\t%s\n",igc_idx,igc.center.gene,igc.center.get0(),GenomicUtils.getStrand(igc.center.get1()),igc.rv.getX1(),igc.rv.getX2(),igv_idx, igc.rv.getSimpleRepresentation());
			
			
		}
		
		pw.close();
	}
	
	
	
	public static void main(String[] args) {
		SimpleOptionParser cmd=new SimpleOptionParser("table","minreads","o");
		cmd.setFile("table");
		cmd.setInt("minreads");
		cmd.setDefault("minreads", "100");
		
		
		if(!OptionParser.parseParams(args, true, false, true, cmd)) return;
		
		HashMap<String,Integer> cond2replicate=new HashMap<>();
		DataTable.readFile(cmd.getFile("table"));
		Vector<IntronInfo> igs = read(cmd.getFile("table"),cmd.getInt("minreads"),cond2replicate);
		
		Vector<PredictedIntronRegion> preds = makeConsistent(igs,cond2replicate);
		writePredictions(cmd.getFile("o"), preds);
	}
}
