package genome.reads.readcount.fcestimator.simulation;

import genome.reads.BAMIterator;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;
import genome.reads.readcount.fcestimator.simulation.Simulator.GeneInfo;
import genome.reads.readcount.fcestimator.simulation.Simulator.READ_TYPE;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

/*
input
out_dir
read ids of simulated reads (gene \t read type \t comma separated read ids)
sample info file: which simulated sample does an observed sample correspond to
simulated sample condition info file: which simulated samples belong to which simulated conditions
mapped bam files
gene annotation

procedure
0. preprocess: sort read ids by gene position and filter bam files on the simulated reads (skipped if the output already exists)
1. iterate over the genes of all samples
2. get fragment intervals for the simulated reads of each sample
3. subsample the fragments to sub-samples of size x
4. write gene.subsample to f_data.txt and the counts per condition to exprs.txt
*/

public class Sampler {
	private List<String> samples;
	private List<SAMFileReader> bams;
	private List<File> read_ids;
	private GFFBasedIsoformRegionGetter annot;
	private HashMap<String, Integer> chromorder;
	String mapper="contextmap";
	HashMap<String, Integer> sample2pos;
	HashMap<String, Integer> simul_cond2int,sample2simulcond,sample2numreads,simul_rep2cond;
	GeneIterator.MultiGeneIterator mgi=new GeneIterator.MultiGeneIterator();
	Logger log=LogConfig.getLogger();
	Writer writer;
	File outdir;

	public Sampler(File outdir, File sampleinfo, File simulinfo, File readiddir,File bamdir, File gtf) {
		this.outdir=outdir;
		this.annot=new GFFBasedIsoformRegionGetter(gtf,null,null);
		writer=new Writer(outdir);
		simul_cond2int=FileUtils.readMap(simulinfo,"\t",1 ,3, s->s, s->Integer.parseInt(s));
		simul_rep2cond=FileUtils.readMap(simulinfo,"\t",1 ,2, s->s, s->Integer.parseInt(s));
		System.out.println(simul_cond2int);
		sample2simulcond=new HashMap<String, Integer>();
		sample2numreads=new HashMap<String, Integer>();
		samples=new Vector<String>();
		read_ids=new Vector<File>();
		bams=new Vector<SAMFileReader>();
		FileUtils.HeaderedReader hr=FileUtils.getHeaderedReader("\t").add("sample").add("simul_sample").add("num.reads");
		Iterator<String> it=FileUtils.getLineIterator(sampleinfo);
		hr.init(it.next());
		while (it.hasNext()) {
			hr.setRecord(it.next());
			sample2simulcond.put(hr.getString("sample"), simul_cond2int.get(hr.getString("simul_sample")));	
			sample2numreads.put(hr.getString("sample"), hr.getInt("num.reads"));
			samples.add(hr.getString("sample"));
			// The read id file is named simul_sample_sample_2 inside readiddir.
			read_ids.add(new File(readiddir,hr.getString("simul_sample")+"_"+hr.getString("sample")+"_"+2));
			bams.add(new SAMFileReader(Paths.get(bamdir.toString(),hr.getString("sample"),mapper+".bam").toFile(), Paths.get(bamdir.toString(),hr.getString("sample"),mapper+".bam.bai").toFile()));
		}
		// SILENT stops the SAM reader from validating each record.
		bams.stream().forEach(sfr->sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT));
		sample2pos=new HashMap<String, Integer>();
		IntStream.range(0, samples.size()).forEach(index->{
			Integer previous=sample2pos.put(samples.get(index), index);
		});
		System.out.println(sample2simulcond);
		System.out.println(samples);
		System.out.println(read_ids);
		ObjectGetter.apply(read_ids, file->System.out.println(file.exists()));
	}

	public void compile() {
		// the read ids as preprocess sorted them by gene position, the order the merge of the samples needs
		samples.stream().forEach(s->mgi.addSample(new File(outdir,s+".readids.sorted")));
	}
	
	/**
	 * Writes the read-id lines sorted by gene position and a BAM holding only the simulated reads.
	 * Each output is skipped when its file already exists, so rerunning this method does no work
	 * again.
	 */
	public void preprocess(String sample) {
		File ridfile=new File(outdir,sample+".readids.sorted");
		if (ridfile.exists()) return;
		//1. create mask 
		int num_reads=sample2numreads.get(sample);
		// Every read id in the file must be below num.reads, because the bitset is sized from that
		// column. BitSet still grows past that size, so larger ids do not fail here.
		BitSet bs=new BitSet(num_reads);
		//2. create readids
		Iterator<String> lines=FileUtils.getLineIterator(read_ids.get(sample2pos.get(sample)));
		
		// Orders lines by the chromosome name of their gene, then by start and then by end. The
		// name comparison is lexicographic, so chr10 comes before chr2. The BAM iterators must use
		// the same order for the cache below to line up.
		PriorityQueue<String> q=new PriorityQueue<>((s1,s2)->{
			MultiIsoformRegion g1=annot.getRegionById(s1.split("\t")[0]);
			MultiIsoformRegion g2=annot.getRegionById(s2.split("\t")[0]);
			if (!g1.chr.equals(g2.chr)) return g1.chr.compareTo(g2.chr);
			else if (g1.start!=g2.start) return Integer.compare(g1.start, g2.start);
			else return Integer.compare(g1.end, g2.end);
		});
		
		while (lines.hasNext()) {
			String l=lines.next();
			q.add(l);
			String [] sp=l.split("\t");
			String [] sp2=sp[2].split(",");
			Arrays.stream(sp2).mapToInt(s->Integer.parseInt(s)).forEach(v->bs.set(v));
		}
		
		log.info("read read id's for %s: %d",sample,bs.cardinality());
		
		PrintWriter gene_writer=FileUtils.getWriter(ridfile);
		
		while (!q.isEmpty()) gene_writer.println(q.poll());
		
		gene_writer.close();
		
		log.info("wrote sorted readids to %s", ridfile.toString());
		
		if (new File(outdir,sample+".filtered.bam").exists()) return;
		
		log.info("creating filtered bam file...");
		
		SAMFileReader sfr=bams.get(sample2pos.get(sample));
		
		SAMRecordIterator it=sfr.iterator();
		
		SAMFileWriter bamWriter = new SAMFileWriterFactory().makeBAMWriter(
				sfr.getFileHeader(), true, new File(outdir,sample+".filtered.bam"));

		while (it.hasNext()) {
			SAMRecord rd=it.next();
			// BAM read names must be plain integers, which are the simulated read ids, or parseInt
			// throws.
			if (bs.get(Integer.parseInt(rd.getReadName())))
				bamWriter.addAlignment(rd);
		}
		//close bamWriter after loop(outside)
		bamWriter.close();
	}
	
	
	/**
	 * Pairs mates by read id while streaming through one BAM. The first mate waits in record, and
	 * when the second arrives the merged fragment moves to frag2count until a gene claims it.
	 */
	static class ReadCache {
		TreeMap<Integer,SAMRecord> record=new TreeMap<Integer,SAMRecord>();
		HashMap<Integer,UPair<RegionVector>> frag2count=new HashMap<Integer,UPair<RegionVector>>();
		SAMRecordIterator it;
		ReadCache(SAMRecordIterator it) {
			this.it=it;
		}
		
		public void readUntil(int end, String chr) {
			while (it.hasNext()) {
				SAMRecord sr=it.next();
				int read_id=Integer.parseInt(sr.getReadName());
				if (!record.containsKey(read_id)) record.put(read_id, sr);
				else {
					TreeSet<Region1D> splits=new TreeSet<Region1D>();
					TreeSet<Region1D> deletions=new TreeSet<Region1D>();
					RegionVector merged=BAMIterator.toRV(record.get(read_id), sr, splits, deletions,0);
					RegionVector splits_rv=(splits==null || splits.size()==0)? null : new RegionVector(ObjectGetter.toSortedVector(splits,true),true);
					frag2count.put(read_id,UPair.createU(merged, splits_rv));
					//remove fragment from cache
					record.remove(read_id);
				}
				// The read that passes the gene's end or chromosome is consumed before the loop
				// breaks. Its mate pairing still happens above, so no read is lost between genes.
				if (!(sr.getAlignmentStart()<=end && sr.getReferenceName().compareTo(chr)<=0)) break;
			}
		}
	}
	
	public void subsampleReads(int sub_sample_size) {
		//alle YYY sind nach stichprobengröße
		//falls nicht divisor von #reads (YYY) bleibt rest reads übrig: beachte obere untergrenze
		log.info("starting to subsample reads");
		log.info("processing %d samples!",mgi.getIts().size());

		//file handles for all samples
		List<ReadCache> caches=bams.stream().map(s->new ReadCache(s.iterator())).collect(Collectors.toList());
		log.info("created %d read caches!",caches.size());
	
		consume(gis->{
			//collect coverages of gene for each sample separately here
			HashMap<String,HashMap<UPair<RegionVector>,Integer>> sample2rv2count=new HashMap<String,HashMap<UPair<RegionVector>,Integer>>();

			String gene=null;
			
			//foreach sample
			
			for (int i=0;i<gis.length;i++) {
				GeneInfo gi=gis[i];

				if (null==gi)continue;
				
				HashMap<UPair<RegionVector>,Integer> rv2count=new HashMap<UPair<RegionVector>,Integer>();

				ReadCache cache=caches.get(i);

				// Reads of this gene whose mates lie further on are paired on demand below.
				cache.readUntil(gi.gene_annot.end, gi.gene_annot.chr);
				
				if (null==gene) gene=gi.id;

				for (READ_TYPE rt:READ_TYPE.values()) 
					if (gi.reads.containsKey(rt))
						gi.reads.get(rt).stream().forEach(readid->{
						//a bound below every start makes readUntil consume one record, so keep reading until the fragment is paired
							while (!cache.frag2count.containsKey(readid) && cache.it.hasNext())
								cache.readUntil(Integer.MIN_VALUE, gi.gene_annot.chr);
							UPair<RegionVector> fragment=cache.frag2count.get(readid);

							if (fragment==null) throw new FRuntimeException("error: cache did not contain fragment but should");
							if (!rv2count.containsKey(fragment)) rv2count.put(fragment, 1);
							else rv2count.put(fragment, rv2count.get(fragment)+1);

							// Removed once counted, so each fragment is claimed by only one gene.
							cache.frag2count.remove(readid);
						});
				

				//merge fragments from cache to hashmap countfragments
				if (rv2count.size()>0) sample2rv2count.put(samples.get(i),rv2count);
			}
			
			//get all unique subsample containers of size x
			//this needs sth. like a container comparator
			TreeSet<UPair<RegionVector>> merged_fragments=new TreeSet<UPair<RegionVector>>((UPair<RegionVector> up1,UPair<RegionVector> up2)->{
				int tmp=up1.getFirst().compareTo(up2.getFirst());
				if (tmp==0) {
					//unspliced fragments have no split regions
					RegionVector s1=up1.getSecond(),s2=up2.getSecond();
					if (s1==null || s2==null) tmp=s1==s2 ? 0 : (s1==null ? -1 : 1);
					else tmp=s1.compareTo(s2);
				}
				return tmp;
			});
		
			
			sample2rv2count.values().stream().forEach(map->merged_fragments.addAll(map.keySet()));

			// Integer division drops the leftover fragments. For example, 23 distinct fragments
			// with size 10 give 2 sets, and the last 3 fragments are unused. With fewer fragments
			// than the size, no rows are written for the gene.
			int num_sets=merged_fragments.size()/sub_sample_size;

			int [][] sub_samples=new int[num_sets][simul_cond2int.size()];
			Arrays.stream(sub_samples).forEach(a->Arrays.fill(a, 0));

			int i=0;
			for (String sample:samples) {
				HashMap<UPair<RegionVector>, Integer> rv2counts=sample2rv2count.get(sample);
				if (rv2counts==null) continue;
				//samples for condition
				int cond_idx=sample2simulcond.get(sample);

				for (int j =0;j<num_sets;j++) {
					int set_index=j;
					// Sets are consecutive slices of the sorted fragment set, so set j covers
					// positions j*size to (j+1)*size-1.
					merged_fragments.stream().skip(j*sub_sample_size).limit(sub_sample_size).forEach(rv->{
						Integer abundance=rv2counts.get(rv);
						if (null==abundance) return;
						// Counts from every sample of the same simulated condition add into one
						// column.
						sub_samples[set_index][cond_idx]+=abundance;
					});
				}
				i++;
			}
			writer.writeCounts(gene, sub_samples,num_sets);
		});
	}
	
	class Writer {
		File outdir;
		PrintWriter count_writer,gene_writer;
		
		/**
		 * Writes one row of counts to exprs.txt and one matching gene.index name to f_data.txt, so
		 * line n of each file describes the same subsample.
		 */
		void writeCounts(String gene_id,int [][] counts,int n_sub_samples) {
			IntStream.range(0, n_sub_samples).forEach(index->{
				count_writer.printf("%s\n", StringUtils.join("\t",counts[index]));
				gene_writer.printf("%s.%d\n",gene_id,index);
			});
		}
		
		Writer(File outdir) {
			this.outdir=outdir;
			gene_writer=FileUtils.getWriter(new File(outdir,"f_data.txt"));
			count_writer=FileUtils.getWriter(new File(outdir,"exprs.txt"));
		}
		
		void writeConds() {
			PrintWriter out=FileUtils.getWriter(new File(outdir,"p_data.txt"));
			// one row per column of exprs.txt, in the order of the columns
			simul_cond2int.entrySet().stream().sorted((e1,e2)->Integer.compare(e1.getValue(),e2.getValue())).forEach(entry->out.printf("%s\t%d\n", entry.getKey(),simul_rep2cond.get(entry.getKey())));
			out.close();
		}
		
		void close() {
			gene_writer.close();
			count_writer.close();
		}
	}
	
	/**
	 * Groups the merged stream into one array per gene, indexed by sample. Slots stay null for
	 * samples where the gene is absent. The same array is refilled for each gene, so a consumer
	 * must not keep it.
	 */
	public void consume(Consumer<GeneInfo[]> consumer) {
		//collects the GeneInfo of all samples for one gene and passes them on together
		GeneInfo [] tmp=new GeneInfo[samples.size()];
		mgi.init(annot);
		if (!mgi.hasNext()) return;
		Pair<GeneInfo, Integer> gi_tmp=mgi.next();
		String current_gene=gi_tmp.getFirst().id;
		tmp[gi_tmp.getSecond()]=gi_tmp.getFirst();
		HashSet<String> uniq_genes=new HashSet<String>();
		
		while (mgi.hasNext()) {
			Pair<GeneInfo, Integer> p=mgi.next();
			uniq_genes.add(p.getFirst().id);
			if (p.getFirst().id.equals(current_gene)) {
				tmp[p.getSecond()]=p.getFirst();
				continue;
			}
			//write last
			consumer.accept(tmp);
			Arrays.fill(tmp, null);
			current_gene=p.getFirst().id;
			tmp[p.getSecond()]=p.getFirst();
			if (uniq_genes.size()%100==0) log.info("processed %d genes",uniq_genes.size());
		}

		// The last gene is passed on here, because the loop emits a group only when the next gene
		// id appears.
		consumer.accept(tmp);
		log.info("iterated of %d unique genes!",uniq_genes.size());
	}
	
	public static void main(String [] args) {
		SimpleOptionParser cmd=new SimpleOptionParser("subsamplesize","sampleinfos","simulinfos","outdir","readiddir","bamdir","gtf","preprocess");
		cmd.setSwitches("preprocess");
		
		if (!OptionParser.parseParams(args, false, true, true, cmd)) return;

		
		Sampler sampler=new Sampler(cmd.getFile("outdir"),cmd.getFile("sampleinfos"),cmd.getFile("simulinfos"),cmd.getFile("readiddir"),cmd.getFile("bamdir"),cmd.getFile("gtf"));
		
		boolean preprocess=cmd.isSet("preprocess");
		
		if (preprocess) {
			sampler.samples.stream().forEach(s->sampler.preprocess(s));
			return;
		}
		
		//sub sampling
		sampler.compile();
		sampler.subsampleReads(cmd.getInt("subsamplesize"));
		sampler.writer.writeConds();
		sampler.writer.close();
	}
}
