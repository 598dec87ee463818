/*
 * Builds per-gene positional coverage from the reads of several BAM files, stores it in a binary
 * file and can browse that file in table windows. prepare streams all BAMs together while a read
 * handler files each gene's reads into a ReadCollection held in rcs and ordered in pq. Every
 * 300000 paired reads, and once at the end, a Callback flushes the genes the stream has passed. In
 * main that callback turns each flushed collection into a Coverage, adds synthetic samples drawn
 * at random from one sample's reads, and appends the record to the stat table; the info mode reads
 * those records back, and sort_and_filter_reads rewrites the per-read detail file ordered by
 * chromosome and gene end.
 */
package genome.reads;

import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;
import genome.reads.readcount.ReadCountAnalyzer;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.swing.JFrame;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.index.StringBasedDoubleRAFIndex;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;

public class CoverageModifier {
	/**
	 * Sample name to BAM file; the same map passed to the constructor, and prepare looks each file
	 * up through inputs.
	 */
	HashMap<String,File> input2file;
	/**
	 * Sample names in the iteration order of the BAM map's key set; a name's position here is the
	 * sample index used in every coverage column and read collection.
	 */
	Vector<String> inputs = new Vector<String>();
	public HashMap<String, Integer> inputs2idx = null;
	/**
	 * Names of synthetic samples, which take the column indices after the real inputs.
	 */
	Vector<String> shifted_inputs = new Vector<String>();
	GFFBasedIsoformRegionGetter annotation;
	
	/**
	 * Each pair is (target index, dummy index); every pair adds n synthetic columns built from the
	 * dummy's reads.
	 */
	Vector<UPair<Integer>> target2dummy = new Vector<UPair<Integer>>();
	
	/**
	 * Read collections of genes still being filled, keyed by gene id; an entry is removed once its
	 * gene has been flushed.
	 */
	HashMap<String,ReadCollection> rcs = new HashMap<String,ReadCollection>();
	public HashMap<String,ReadCollection> getRcs(){return rcs;}
	public Vector<String> getInputs(){return inputs;}
	/**
	 * Orders collections by chromosome name as a string, then by gene end, so the head is the gene
	 * that ends first on the lowest-sorting chromosome and is the first candidate to flush.
	 */
	PriorityQueue<ReadCollection> pq=new PriorityQueue<ReadCollection>((rc1,rc2)->{if(rc1.gene.chr.equals(rc2.gene.chr)){
		return Integer.compare(rc1.gene.end, rc2.gene.end);
	} else{ return rc1.gene.chr.compareTo(rc2.gene.chr);} });
	
	Vector<Vector<BAMIterator.AnnotatedRead>> inconsistencies = null;
	Boolean is_stranded = null;
	
	public PriorityQueue<ReadCollection> getPq() {
		return pq;
	}

	public CoverageModifier(File gtf_file, HashMap<String,File> bams){
		this(gtf_file, bams, null);
	}
	
	/**
	 * The annotation is parsed here once; is_stranded stays null unless given and is passed on to
	 * every BAM in prepare. One empty inconsistency list is made per sample.
	 */
	public CoverageModifier(File gtf_file, HashMap<String,File> bams, Boolean is_stranded){
		annotation = new GFFBasedIsoformRegionGetter(gtf_file, null, null);
		ObjectGetter.apply(bams.keySet(), s->this.inputs.add(s));
		
		this.inputs2idx =  ObjectGetter.buildIndexMap(inputs);
		input2file = bams;
		
		this.inconsistencies = ObjectGetter.mapIndex(inputs.size(), i->{return new Vector<BAMIterator.AnnotatedRead>();});
		this.is_stranded = is_stranded;
	}
	
	/**
	 * Indices below inputs.size() name real samples, higher ones name synthetic samples; with 3
	 * inputs, index 4 gives shifted_inputs[1].
	 */
	public String getSampleName(int idx) {
		if(idx<inputs.size())return inputs.get(idx);
		return shifted_inputs.get(idx-inputs.size());
	}
	
	/**
	 * Appends n names of the form target_dummy_i; with inputs "A" and "B" and n=2 this adds A_B_0
	 * and A_B_1. The names must line up with the columns the flush step creates, n per pair and in
	 * pair order.
	 */
	public void addShift(int target, int dummy, Integer n) {
		target2dummy.add(UPair.createU(target,dummy));
		for(int i=0;i<n;++i) {
			shifted_inputs.add(String.format("%s_%s_%d", inputs.get(target), inputs.get(dummy),i));
		}
	}
	
	/**
	 * Holds coverage per position (rows) and per sample (columns) for one gene, plus a read count
	 * per sample. Until compile runs, the rows hold start and end deltas rather than depths.
	 */
	public static class Coverage {
		int num_samples;
		int length;
		public int[][] coverages;
		public int[] num_reads; 
		public MultiIsoformRegion gene;
		
		/**
		 * The row count is the covered length of the gene's merged transcript, so positions are
		 * local to that transcript.
		 */
		public Coverage(int num_samples, MultiIsoformRegion gene) {
			this.gene = gene;
			this.num_samples = num_samples;
			length = gene.getMergedTranscript().getCoveredLength();
			coverages = new int[length][num_samples];
			num_reads = new int[num_samples];
			Arrays.fill(num_reads,0);
			ObjectGetter.apply(coverages, row->Arrays.fill(row, 0));
		}
		
		/**
		 * Leaves gene null; read and merge use this form and set the gene only when an annotation
		 * is available.
		 */
		public Coverage(int num_samples, int length) {
			this.num_samples = num_samples;
			this.length = length;
			this.coverages = new int[length][num_samples];
			ObjectGetter.apply(coverages, row->Arrays.fill(row, 0));
			
			this.num_reads = new int[num_samples];
			Arrays.fill(num_reads,0);
		}
		
		/**
		 * Builds deltas only; call compile before reading depths.
		 */
		public static Coverage fromReadCollection(ReadCollection rc) {
			Coverage co = new Coverage(rc.read_positions.size(), rc.gene);
			
			for(int i=0; i<rc.read_positions.size();++i) {
				for(RegionVector rv : rc.read_positions.get(i)) {
					co.addRegionVector(i, rv);
				}
			}
			return co;
		}
		
		/**
		 * Joins the samples of all given coverages side by side; the receiver itself is not read.
		 * With inputs of 2 and 3 samples the result has 5 columns, and the second input's sample 0
		 * lands in column 2. Different lengths throw, and the result has no gene set.
		 */
		public Coverage merge(Coverage ... cvs) {
			// check all length
			int len = ObjectGetter.first(cvs).length;
			int total_ns = 0;
			for(int i=0; i<cvs.length;++i) {
				if(cvs[i].length!=len) {
					throw new FRuntimeException("can only merge coverage objects of same length!");
				}
				total_ns+=cvs[i].num_samples;
			}
			Coverage res = new Coverage(total_ns, len);
			for(int k=0; k< len;++k) {
				int offset = 0;
				for(int i=0;i<cvs.length;++i) {
					for(int j=0;j<cvs[i].num_samples;++j) {
						res.coverages[k][j+offset] = cvs[i].coverages[k][j];
					}
					offset+=cvs[i].num_samples;
				}
			}
			
			int offset = 0;
			for(int i=0;i<cvs.length;++i) {
				for(int j=0;j<cvs[i].num_samples;++j) {
					res.num_reads[j+offset] = cvs[i].num_reads[j];
				}
				offset+=cvs[i].num_samples;
			}
			return res;
		}
		
		public void addRead(BAMIterator.AnnotatedRead ar, Integer sample) {
			addRead(ar,sample,false);
		}
		
		/**
		 * Writes the byte length of the text, as encoded by the PrintWriter's default charset,
		 * followed by those bytes, so a reader can size its buffer before reading the string.
		 */
		public static void writeString(int idx, DataOutputStream raf, String data) throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream os =baos;
			PrintWriter pw = new PrintWriter(os);
			pw.print(data);
			pw.close();
			
			raf.writeInt(baos.size());
			raf.write(baos.toByteArray());
		}
		
		public Vector<Vector<Integer>> linearize(){
			return linearize(null);
		}
		
		/** linearize the coverages into one integer vector per sample,
		 * e.g. for plotting
		 * @param filter only keep positions where all samples have at least this coverage
		 */
		public Vector<Vector<Integer>> linearize(Integer filter){
			Vector<Vector<Integer>> results = ObjectGetter.mapIndex(num_samples, idx->new Vector<Integer>());
			
			for(int j=0; j<length; ++j) {
				boolean to_filter = false;
				for(int i=0; i<num_samples; ++i) {
					if(null!=filter && coverages[j][i]<filter) {
						to_filter=true;
						break;
					}	
				}
				if(to_filter)continue;
				for(int i=0;i<num_samples;++i) {
					results.get(i).add(coverages[j][i]);
				}
			}
			
			return results;
		}
		
		/**
		 * Reads from the current file pointer, which lets a caller read records one after another.
		 */
		public static Coverage read(RandomAccessFile raf, Long start)throws IOException {
			System.out.println("unparameterized read");
			return read(raf,start,null);
		}
		
		/**
		 * Record layout: id string, sample count, length, then the per-sample read counts and
		 * length rows of sample values, all big-endian ints. With 2 samples and length 3 the int
		 * block is (3*2+2)*4 = 32 bytes. A null start keeps the current pointer, and with a null
		 * annotation gene stays null.
		 */
		public static Coverage read(RandomAccessFile raf, Long start, GFFBasedIsoformRegionGetter annotation)throws IOException{
			if(null!=start) {
				System.out.printf("seeking to %d to read coverage!\n", start);
				try {
					raf.seek(start);
				} catch (IOException e) {
					throw new FRuntimeException("could not seek "+e.getMessage());
				}
				System.out.println("file pointer!");
				System.out.println(raf.getFilePointer());
				System.out.println("yes");
			}
			Coverage co = null;
			// The gene id leads the record.
			String id = StringBasedDoubleRAFIndex.readString(-1,raf, false);
			int num_samples = raf.readInt();
			int length = raf.readInt();
			co =  new Coverage(num_samples, length);
			if(null!=annotation) {
				co.gene = annotation.getRegionById(id);
			}
			byte[] data = new byte[(length*num_samples+num_samples)*4];
			raf.read(data);
			IntBuffer ib = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
			
			// read values from buffer
			for(int i=0;i<co.num_samples;++i) {
				co.num_reads[i] = ib.get();
			}
			
			int curr_sample = 0;
			int curr_location = 0;
			
			// Values are stored row by row: the sample index wraps at num_samples and the position
			// then advances, so with 2 samples the fourth value lands at position 1, sample 1.
			while(ib.hasRemaining()) {
				int cov = ib.get();
				co.coverages[curr_location][curr_sample] = cov;
				
				curr_sample+=1;
				curr_sample%=co.num_samples;
				if(curr_sample==0) {
					curr_location+=1;
				}
			}
			
			return co;
		}
		
		/**
		 * Writes the same layout that read expects, using the current coverages as they are, so a
		 * record written before compile holds deltas. The buffer holds exactly one row, and
		 * ByteBuffer's default big-endian order matches the order read uses. IO errors surface as
		 * FRuntimeException.
		 */
		public void write(DataOutputStream dos) {
			ByteBuffer bb = ByteBuffer.allocate(num_samples*4);
			IntBuffer ib = bb.asIntBuffer();
			
			try {
				writeString(-1, dos, this.gene.id);
				dos.writeInt(num_samples);
				dos.writeInt(length);
				ib.put(num_reads);
				dos.write(bb.array());
				// Putting through the IntBuffer advances only its own position; both buffers are
				// reset so the next row starts again at offset 0.
				ib.clear();
				bb.clear();			
				
				ObjectGetter.apply(coverages, row -> {
					ib.put(row);
					try {
						dos.write(bb.array());
					} catch (IOException e) {
						throw new FRuntimeException("Error while writing coverage array for %s",this.gene.id);
					}
					ib.clear();
					bb.clear();
				});
			} catch (IOException e) {
				throw new FRuntimeException("error while writing Coverage for %s", this.gene.id);
			}
		}
		
		/**
		 * Marks +1 at start and -1 at end, so after compile the positions start..end-1 gain one.
		 * An end at or past length has nothing to cancel, and coverage then runs to the last
		 * position. On the minus strand both ends move up by one and swap: local 7 and 4 become
		 * start 5 and end 8.
		 */
		public void add(int sample_id, int start, int end) {
			if(!gene.strand) { start+=1;end+=1;int tmp = end;end=start;start=tmp;}
			coverages[start][sample_id] +=1;
			if(end<length) {
				coverages[end][sample_id] -=1;
			}
		}
		
		/**
		 * Counts one read per call and adds each block of the read separately, so the gaps between
		 * the blocks get no coverage.
		 */
		public void addRegionVector(int sample_id, RegionVector rv) {
			RegionVector merged_region = gene.getMergedTranscript();
			num_reads[sample_id] +=1;
			for(Region1D reg : rv.getRegions()) {
				// Positions are mapped into the gene's merged transcript, reversed for
				// minus-strand genes.
				int start = merged_region.toLocalPosition(reg.getX1(), !gene.strand);
				int end = merged_region.toLocalPosition(reg.getX2(), !gene.strand);
				add(sample_id, start, end);
			}
		}
		
		/**
		 * Does nothing without a gene or when full is true. A null sample falls back to the sample
		 * index stored in the read.
		 */
		public void addRead(BAMIterator.AnnotatedRead ar, Integer sample, boolean full) {
			if(this.gene==null) return;
			this.gene.getMergedTranscript();
			if(!full) {
				int sample_id = sample==null?(int)(Integer)ar.obj:sample;
				num_reads[sample_id] +=1;
				addRegionVector(sample_id, ar.merged);
			}
		}
		
		/**
		 * Folds the values of each sample over all positions, starting from def; with Integer::max
		 * and 0 on compiled data it gives each sample's maximum depth.
		 */
		public Vector<Integer> sample_statistics(BiFunction<Integer, Integer, Integer> accum, Integer def){
			int[] tmp = new int[num_samples];
			Arrays.fill(tmp, def);
			for(int j=0;j < length;++j) {
				for(int i=0;i<num_samples;++i) {
					tmp[i] = accum.apply(tmp[i], coverages[j][i]);
				}
			}
			
			return ObjectGetter.toVector(tmp);
		}
		
		/**
		 * Turns deltas into depths by a running sum down each sample's column. Running it a second
		 * time would sum the depths again, so call it once per record.
		 */
		public void compile() {
			for(int i=0;i<num_samples;++i) {
				int acc = 0;
				for(int j=0;j<length;++j) {
					acc += coverages[j][i];
					coverages[j][i] = acc;
				}
			}
		}
	}
	
	
	/**
	 * Collects one gene's reads per sample: each read's blocks in read_positions, an optional
	 * index per read in read_infos, and in exact_reads a copy count per distinct block set.
	 */
	public static class ReadCollection {
		public MultiIsoformRegion gene;
		public Vector<Vector<RegionVector>> read_positions = null;
		Vector<Vector<Integer>> read_infos = null;
		public Vector<HashMap<RegionVector,Integer>> exact_reads = null;
		
		public void addExactRead(int sample, RegionVector rv) {
			addExactRead(sample, rv, 1);
		}
		
		/**
		 * A block set already present adds copies to its count; a new one starts at copies.
		 */
		public void addExactRead(int sample, RegionVector rv, int copies) {
			
			if(!exact_reads.get(sample).containsKey(rv)) {
				exact_reads.get(sample).put(rv, copies);
			}
			else {
				exact_reads.get(sample).put(rv, exact_reads.get(sample).get(rv)+copies);
			}
			return;
		}
		
		public ReadCollection(MultiIsoformRegion gene, int num_samples){
			this.gene = gene;
			read_positions =ObjectGetter.mapIndex(num_samples, i->new Vector<RegionVector>());
			read_infos = ObjectGetter.mapIndex(num_samples, i->new Vector<Integer>());
			exact_reads = ObjectGetter.mapIndex(num_samples, i->new HashMap<RegionVector,Integer>());
		}
		
		public void addReadPosition(int sample, RegionVector rv) {
			addReadPosition(sample, rv, null);
			
		}
		
		/**
		 * The index is stored only when given, so read_infos can hold fewer entries than
		 * read_positions.
		 */
		public void addReadPosition(int sample, RegionVector rv, Integer idx) {
			this.read_positions.get(sample).add(rv);
			if(null==idx)return;
			this.read_infos.get(sample).add(idx);
		}
	
		/**
		 * Puts all reads into a single sample; read_infos and exact_reads are not carried over.
		 */
		public ReadCollection collapse() {
			ReadCollection rc = new ReadCollection(gene, 1);
			for(Vector<RegionVector> v : this.read_positions) {
				rc.read_positions.get(0).addAll(v);
			}
			return rc;
		}
		
		/**
		 * The result takes its gene from the first collection.
		 */
		public static ReadCollection merge(ReadCollection ... rcs) {
			int num_samples = 0;
			for(ReadCollection rc : rcs) {
				num_samples+= rc.read_positions.size();
			}
			
			ReadCollection result = new ReadCollection(rcs[0].gene, num_samples);
			for(ReadCollection rc : rcs) {
				result.read_positions.addAll(rc.read_positions);
			}
			return result;
		}
		
		
		public ReadCollection split(int target) {
			return split(target, 0.5);
		}
		
		/**
		 * Shuffles the target's read list in place, so this collection's order changes too. The
		 * first (int)(ratio*size) reads go to sample 0 and the rest to sample 1; 7 reads at ratio
		 * 0.5 give a cutoff of 3, so 3 and 4.
		 */
		public ReadCollection split(int target, double ratio){
			Random rand = new Random();
			
			ReadCollection rc = new ReadCollection(gene,2);
			Collections.shuffle(read_positions.get(target));
			int cutoff = (int)(ratio*read_positions.get(target).size());
			for(int i=0; i<cutoff;++i) {
				rc.addReadPosition(0, read_positions.get(target).get(i));
			}
			
			for(int i=cutoff;i<read_positions.get(target).size();++i) {
				rc.addReadPosition(1, read_positions.get(target).get(i));
			}
			return rc;
		}
		
		/**
		 * Gene id followed by the read count of each sample, separated by tabs.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(gene.id);
			ObjectGetter.apply(read_positions, vec->sb.append(String.format("\t%d",vec.size())));
			return sb.toString();
		}
	}
	
	
	
	public void prepare(Callback callback) {
		prepare(callback, null);
	}
	
	/**
	 * The handler decides which reads go into rcs and pq; the loop below only counts reads and
	 * drives the callback.
	 */
	public void prepare(Callback callback, BiConsumer<BAMIterator.AnnotKey, BAMIterator.ReadAnnotInfo<Integer>> pcr_handler) {
		BAMIterator<Integer> bam_it = new BAMIterator<Integer>(annotation);
		if(pcr_handler!=null) {
			bam_it.pcr_handler = pcr_handler;
		}
		else {
			// The default handler skips reads with no gene, with more than one gene, or without a
			// PCR index. For the rest it adds the stored value plus one as the copy count per
			// sample, to the exact reads and as that many read positions, and stops at the first
			// null entry.
			bam_it.pcr_handler = (key, rai) -> {
				// Reads with no gene, more than one gene, or no PCR index are skipped.
				if(rai.TR_GENES==null) return;
				if(rai.TR_GENES.size()>1) return;
				if(rai.pcr_index==null) return;
				
				ObjectGetter.apply(rai.TR_GENES.keySet(),mir->{
					// A gene's collection is created and put into pq only once, when its first
					// read arrives.
					ReadCollection rc = rcs.get(mir.id);
					if(rc==null) {
						rc = new ReadCollection(mir, inputs.size());
						rcs.put(mir.id,rc);
						pq.add(rc);
					}
					// count the exact read copies per sample
					for(Map.Entry<Integer, Integer> me : rai.pcr_index.entrySet()) {
						// The map key is the sample index and the value a count; a value of 2
						// yields 3 read positions.
						Integer sample = me.getKey();
						Integer copies = me.getValue();
						// A null key or value ends the handling of this gene and skips its
						// remaining entries.
						if(sample==null || copies==null) { return;}
						copies+=1;
						rc.addExactRead(sample, rai.merged, copies);
						for(int c=0;c<copies;++c) rc.addReadPosition(sample, rai.merged);
					}
				});
			};
		}
		
		// add all bams at once
		ObjectGetter.applyIndex(inputs.size(), idx->{
			bam_it.addBAM(idx, input2file.get(inputs.get(idx)),null, is_stranded);
		});
		
		Iterator<BAMIterator.AnnotatedRead> it = bam_it.getMultiBamIterator();
		
		HashMap<String, Integer> total_reads_processed = ObjectGetter.buildMap(inputs, s->s,s->0);  
		HashMap<String, Integer> multi_mapped = ObjectGetter.buildMap(inputs, s->s,s->0);
		HashMap<String, Integer> mapped = ObjectGetter.buildMap(inputs, s->s,s->0);
		int processed = 0;
		
		while(it.hasNext()) {
			BAMIterator.AnnotatedRead ar = it.next();
			// Each read's sample is found from the index that was given to addBAM.
			String sample = inputs.get((Integer)ar.obj);
			total_reads_processed.put(sample, total_reads_processed.get(sample)+1);
			// The NH tag is read from whichever mate is present; a value above 1 counts the read
			// as multi-mapped.
			Integer nh = (ar.fw!=null?ar.fw:ar.rw).getIntegerAttribute("NH");
			if(nh!=null && nh>1) multi_mapped.put(sample, multi_mapped.get(sample)+1);
			// Only reads with both mates count as mapped and move the callback counter.
			if(ar.fw==null || ar.rw==null)continue;
			mapped.put(sample, mapped.get(sample)+1);
			processed+=1;
			// The callback's position is the leftmost mate's alignment start at every 300000th
			// mapped pair.
			if(processed%300000==0) {
				int current_pos = Math.min(ar.fw.getAlignmentStart(), ar.rw.getAlignmentStart());
				callback.execute(ar.chr, current_pos);
			}
		}
		
		// A chromosome name no gene carries makes the flush condition true for every gene left in
		// pq, so all remaining genes are written.
		callback.execute("last_chr_ever", -1);
		
		System.out.println("TOTAL READS PROCESSED:");
		ObjectGetter.apply(total_reads_processed.entrySet(), me->System.out.printf("%s: %d\n",me.getKey(),me.getValue()));
		System.out.println("MULTI MAPPED:");
		ObjectGetter.apply(multi_mapped.entrySet(), me->System.out.printf("%s: %d\n",me.getKey(),me.getValue()));
		System.out.println("SUCCESSFUL:");
		ObjectGetter.apply(mapped.entrySet(), me->System.out.printf("%s: %d\n",me.getKey(),me.getValue()));
		
	}
	
	/**
	 * Reads the per-read detail file fully into memory, keeps genes on the chromosomes in
	 * ReadCountAnalyzer.STD_CHR, sorts them and writes the same layout to outfile. Each record is
	 * an id string and then, for each input, an int count followed by that many ints.
	 */
	public void sort_and_filter_reads(File infile, File outfile)throws IOException{
		Vector<Pair<MultiIsoformRegion,Vector<Vector<Integer>>>> all_data = new Vector<Pair<MultiIsoformRegion,Vector<Vector<Integer>>>>();
		
		// first read data from infile into memory
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(infile, "rwd");
		} catch (FileNotFoundException e) {
			throw new FRuntimeException("could not find %s", infile); 
		}
		
		try {
			int counter=0;
			// The loop only ends on EOFException; running out of bytes mid-record ends it the same
			// way.
			while(true) {
				String id = StringBasedDoubleRAFIndex.readString(-1, raf, false);
				System.out.println(id);
				counter += 1;
				System.out.println(counter);
				MultiIsoformRegion gene = annotation.getRegionById(id);
				Vector<Vector<Integer>> tmp = new Vector<Vector<Integer>>();
				// A record must have one vector per input, so inputs must match those of the run
				// that wrote the file.
				for(int i=0; i< inputs.size(); ++i) {
					Vector<Integer> vdata = new Vector<Integer>();
					int size = raf.readInt();
					byte[] data = new byte[size*4];
					raf.read(data);
					IntBuffer ib = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
					while(ib.hasRemaining()) {
						vdata.add(ib.get());
					}
					tmp.add(vdata);
				}
				if(!ReadCountAnalyzer.STD_CHR.contains(gene.chr))continue;
				all_data.add(Pair.create(gene,tmp));
			}
		}
		catch (EOFException e) {
			System.out.printf("successfully iterated over: %s\n", infile);
		}
		finally {
			raf.close();
		}
		
		// Chromosome names are parsed as integers, so 2 sorts before 10, unlike the string order
		// of pq; a kept name that is not a number throws NumberFormatException.
		Collections.sort(all_data, (p1,p2)->{
			MultiIsoformRegion g1 = p1.getFirst();
			MultiIsoformRegion g2 = p2.getFirst();
			int chr1 = Integer.parseInt(g1.chr);
			int chr2 = Integer.parseInt(g2.chr);
			
			if(chr1==chr2) {
				return Integer.compare(g1.end, g2.end);
			}
			else {
				return Integer.compare(chr1,chr2);
			}
			
		});
		
		// recompile data as bytes 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		// prepare data
		for(Pair<MultiIsoformRegion,Vector<Vector<Integer>>> p : all_data) {
			// write name
			Coverage.writeString(-1, dos, p.getFirst().id);
			// write data
			for(Vector<Integer> v : p.getSecond()) {
				dos.writeInt(v.size());
				for(Integer i : v) {
					dos.writeInt(i);
				}
			}
		}
		RandomAccessFile raf_out;
		try {
			// The file is truncated before the sorted bytes are written, so a shorter result
			// leaves no old tail.
			raf_out = new RandomAccessFile(outfile, "rwd");
			raf_out.setLength(0);
			raf_out.write(baos.toByteArray());
		} catch (FileNotFoundException e) {
			throw new FRuntimeException("could not create outfile: %s", outfile);
		}
		raf_out.close();
	}
	
	/**
	 * Options: the BAM table, the GTF, n synthetic samples, the keep probability percent_diff and
	 * the stat table. With sort set the detail file is only sorted; with info the stat table is
	 * browsed; otherwise the BAMs are processed and the stat table is rewritten.
	 */
	public static void main(String[] args) {
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd = new SimpleOptionParser("mapper","bamtable","gtf", "percent_diff","n", "stattable", "info","exportreads","readdetails","sort", "stranded");
		cmd.setOptional("info","exportreads","readdetails","sort", "stranded","mapper");
		if(!OptionParser.parseParams(args, true, false,true,cmd)) return;
		
		// "yes" means stranded, any other value unstranded, and an absent option leaves it null.
		Boolean is_stranded = cmd.isOptionSet("stranded")?cmd.getValue("stranded").equals("yes"):null;
		Logger log = LogConfig.getLogger();
		
		// The BAM table maps column 0 (sample name) to column 1 (file path), split on tabs.
		HashMap<String,File> bams = FileUtils.readMap(cmd.getFile("bamtable"), "\t", 0, 1, s->s, s->new File(s));
		CoverageModifier cm = new CoverageModifier(cmd.getFile("gtf"), bams, is_stranded);
		
		System.out.println(cm.inputs);
		
		if(cmd.isOptionSet("sort")) {
			System.out.println("would sort");
			try {
				cm.sort_and_filter_reads(cmd.getFile("readdetails"), cmd.getFile("sort"));
			}
			catch(IOException e) {
				throw new FRuntimeException("error while sorting readdetails: %s", e.getMessage());
			}
			return;
		}
		
		int n = cmd.getInt("n");
		// The first two samples in inputs order act as target and dummy; in info mode n must equal
		// the n of the writing run so that the sample names match the stored columns.
		cm.addShift(0,1, n);
		log.info("inputs: %s", cm.inputs);
		
		double percent_diff = cmd.getDouble("percent_diff");
	
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(cmd.getFile("stattable"), "rwd");
			// The stat table is cleared only when it is about to be rewritten.
			if(!cmd.isOptionSet("info")) raf.setLength(0);
		} catch (IOException e) {
			throw new FRuntimeException("Error while opening RAF: %s", cmd.getOption("stattable"));
		}
		
		if(cmd.isOptionSet("info")) {
			
			System.out.printf("Starting to read infos from %s\n", cmd.getValue("stattable"));
			int entries=0;
			Vector<Pair<String,Long>> data = new Vector<Pair<String,Long>>();
			HashMap<String,Vector<Integer>> co_stats = new HashMap<String,Vector<Integer>>();
			HashMap<String,int[]> num_reads = new HashMap<String,int[]>();
			
			// Library sizes are summed per stored column, real and synthetic.
			int[] lib_sizes = new int[cm.inputs.size()+cm.shifted_inputs.size()];
			Arrays.fill(lib_sizes, 0);
			try {
				
				while(true) {
					// The offset of each record is kept so the details view can seek straight back
					// to it.
					long start = raf.getFilePointer();
					Coverage co = Coverage.read(raf, null, cm.annotation); // TODO: maybe read only max coverage
					co.compile();
					
					// Max depth per sample needs compiled depths, which is why compile runs first.
					co_stats.put(co.gene.id, co.sample_statistics(Integer::max, 0));
					num_reads.put(co.gene.id, co.num_reads);
					ObjectGetter.applyIndex(co.num_reads.length, idx->lib_sizes[idx] += co.num_reads[idx]);
					
					data.add(Pair.create(co.gene.id, start));
					entries+=1;
					
					if(entries%1000==0) {
						log.info("loaded %d genes", entries);
					}
					
				}
			} catch(EOFException e) {
				System.out.println("reached end of RAF!");
				System.out.printf("read %d entries!\n" ,entries);
			}
			catch (IOException e) {
				System.out.println("error while reading from RAF");
			}
			
			try {
				raf.close();
			} catch (IOException e) {
				throw new FRuntimeException("Error while closing RAF %s", cmd.getOption("stattable"));
			}
			
			System.out.printf("data size: %d\n",data.size());
			
			// mean_max_coverage averages the per-sample maximum depths; the start column stays
			// hidden but feeds the details view.
			DataTable.HeaderGetterManager<Pair<String,Long>> hgm = DataTable.<Pair<String,Long>>buildHeader("id",pair->pair.getFirst())
					.add("mean_max_coverage", pair->NumUtils.mean(co_stats.get(pair.getFirst())))
					.add("start", pair->pair.getSecond());
			
			for(int i=0; i<cm.inputs.size()+cm.shifted_inputs.size();++i) {
				String sname=cm.getSampleName(i);
				int ii = i;
				// A copy of i is needed because the lambda can capture only effectively final
				// locals.
				hgm = hgm.add(sname+"_num_reads", pair->num_reads.get(pair.getFirst())[ii]);
			}
			
			DataTable dt = DataTable.buildTable(data, hgm);
			dt.header.setVisible(false, new String[] {"start"});
			PagedDataTable.MJFrame detail_frame = PagedDataTable.getDetailViewFrame(dt, null, null);
			detail_frame.setPreferredSize(new Dimension(1200,675));
			detail_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			detail_frame.addMenu("details", og->{
				RandomAccessFile raf2;
				Coverage coverage;
				try {
					// The file is opened again read-only because the sequential reader has already
					// been closed.
					raf2 = new RandomAccessFile(cmd.getFile("stattable"), "r");
					
					coverage = Coverage.read(raf2, og.getLong("start"), cm.annotation);
					coverage.compile();
					
					raf2.close();
				} catch (IOException e) {
					throw new FRuntimeException("error retrieving coverage data for %s from %s\n%s", og.getString("id"), cmd.getValue("stattable"), e.getMessage());
				}
				System.out.println("would build detail data table now...");
				
				Vector<UPair<Integer>> sample_pairs = new Vector<UPair<Integer>>();
				
				// Every unordered pair of distinct columns, first index lower; 4 columns give 6
				// pairs.
				for(int first_idx=0; first_idx < cm.inputs.size()+cm.shifted_inputs.size(); ++first_idx) {
					for(int second_idx =first_idx+1;second_idx<cm.inputs.size()+cm.shifted_inputs.size(); ++second_idx) {
						sample_pairs.add(UPair.createU(first_idx, second_idx));
					}
				}
				
				DataTable.HeaderGetterManager<UPair<Integer>> hgm2 = DataTable.<UPair<Integer>>buildHeader("sample1",p->p.getFirst()<cm.inputs.size()?cm.inputs.get(p.getFirst()):cm.shifted_inputs.get(p.getFirst()-cm.inputs.size()))
				.add("sample2",p->p.getSecond()<cm.inputs.size()?cm.inputs.get(p.getSecond()):cm.shifted_inputs.get(p.getSecond()-cm.inputs.size()))
				.add("sample1_idx",p->p.getFirst())
				.add("sample2_idx",p->p.getSecond())
				.add("contains_shift", p->(p.getFirst()>=cm.inputs.size() || p.getSecond()>=cm.inputs.size()));
				DataTable detail_dt = DataTable.buildTable(sample_pairs, hgm2);
				detail_dt.header.setVisible(false, new String[] {"sample1_idx","sample2_idx"});
				
				PagedDataTable.MJFrame dt_frame = PagedDataTable.getDetailViewFrame(detail_dt, null, null);
				dt_frame.addMenu("details", o->{
					
					Vector<BufferedImage> imgs = new Vector<BufferedImage>();
					PlotCreator pc = new PlotCreator();
					int s1 = o.getInt("sample1_idx"), s2=o.getInt("sample2_idx");
					// Filtering at 1 keeps only positions that every sample covers, so the two
					// samples' vectors align and no ratio below divides by zero.
					Vector<Vector<Integer>> linearized = coverage.linearize(1);
					pc.idxline(o.getString("sample1"), linearized.get(s1));
					pc.idxline(o.getString("sample2"), linearized.get(s2));
					pc.idxline("merged",ObjectGetter.mapIndex(linearized.get(s1).size(),  idx->{
						return linearized.get(s1).get(idx)+linearized.get(s2).get(idx);
					}));
					// The correlation is shown multiplied by 100.
					pc.setTitle("coverages, correlation: %.3f",NumUtils.corr(linearized.get(s1),linearized.get(s2))*100);
					pc.setLabels("postition", "coverage", "topright");
					imgs.add(pc.getImage());
					Vector<Double> lfcs = new Vector<Double>();
					Vector<Double> merged_lfcs = new Vector<Double>();
					for(int idx=0;idx<ObjectGetter.first(linearized).size();++idx) {
						if(linearized.get(s1).get(idx)<1 || linearized.get(s2).get(idx)<1)continue;
						
						// Per-position log2 ratio of the two depths; depths 4 and 2 give 1.
						double lfc = NumUtils.logN(linearized.get(s1).get(idx)/(double)linearized.get(s2).get(idx), 2);
						if(!Double.isFinite(lfc)) { System.out.println("non finite LFC!"); continue; }
						lfcs.add(lfc);
						
						// Share of the first sample in the summed depth on a log2 scale, always at
						// most 0; depths 4 and 2 give log2(4/6), about -0.585.
						double merged_lfc = NumUtils.logN(((double)linearized.get(s1).get(idx))/(linearized.get(s1).get(idx)+linearized.get(s2).get(idx)), 2);
						if(!Double.isFinite(merged_lfc))System.out.println("non finite LFC!");
						else merged_lfcs.add(merged_lfc);
					}
					log.info("number of foldchanges: %d",lfcs.size());
					log.info("number of merged foldchanges: %d", merged_lfcs.size());
					log.info(NumUtils.getNumInfo(lfcs));
					pc.cumhist("what", lfcs, lfcs.size(), false, false);
					// The expected line is drawn only when both samples have reads for this gene,
					// which avoids a zero ratio or a division by zero.
					if(num_reads.get(coverage.gene.id)[s1]>0 && num_reads.get(coverage.gene.id)[s2]>0) {
						double efc = (double)num_reads.get(coverage.gene.id)[s1]/num_reads.get(coverage.gene.id)[s2];
						pc.abline("expected", NumUtils.logN(efc, 2), null,null,null);
					}
			
					// The line for library sizes uses the totals over all genes loaded from the
					// table.
					pc.abline("lib_FC", NumUtils.logN((double)lib_sizes[s1]/lib_sizes[s2],2), null,null,null);
					pc.setTitle("positional fold changes (cumulative, nreads: %d vs %d", num_reads.get(coverage.gene.id)[s1],num_reads.get(coverage.gene.id)[s2]);
					pc.setLabels("log2FC", "frequency",null);
					imgs.add(pc.getImage());
					
					pc.cumhist("merged", merged_lfcs, merged_lfcs.size(), false, false);
					if(num_reads.get(coverage.gene.id)[s1]>0 && num_reads.get(coverage.gene.id)[s2]>0) {
						double efc = (double)num_reads.get(coverage.gene.id)[s1]/(num_reads.get(coverage.gene.id)[s2]+num_reads.get(coverage.gene.id)[s1]);
						pc.abline("expected", NumUtils.logN(efc, 2), null,null,null);
					}
					
					pc.abline("lib_FC", NumUtils.logN((double)lib_sizes[s1]/(lib_sizes[s1]+lib_sizes[s2]),2), null,null,null);
					pc.setTitle("merged (cumulative), nreads: %d vs %d", num_reads.get(coverage.gene.id)[s1],num_reads.get(coverage.gene.id)[s2]);
					pc.setLabels("log2FC", "frequency",null);
					imgs.add(pc.getImage());
					
					pc.hist("what", lfcs, lfcs.size(), false, false);
					if(num_reads.get(coverage.gene.id)[s1]>0 && num_reads.get(coverage.gene.id)[s2]>0) {
						double efc = (double)num_reads.get(coverage.gene.id)[s1]/num_reads.get(coverage.gene.id)[s2];
						pc.abline("expected", NumUtils.logN(efc, 2), null,null,null);
					}
					pc.abline("lib_FC", NumUtils.logN((double)lib_sizes[s1]/lib_sizes[s2],2), null,null,null);
					pc.setTitle("positional fold changes, nreads: %d vs %d", num_reads.get(coverage.gene.id)[s1],num_reads.get(coverage.gene.id)[s2]);
					pc.setLabels("log2FC", "frequency",null);
					imgs.add(pc.getImage());
					ImageUtils.showImage("summary", ImageUtils.concat(imgs), false);
					
				});
				dt_frame.setPreferredSize(new Dimension(1200,900));
			});
			return;
		}
		
		
		// Optional table of per-gene read counts for the real samples, one row per flushed gene.
		PrintWriter read_writer = cmd.isOptionSet("exportreads")?FileUtils.getWriter(cmd.getFile("exportreads")):null;
		RandomAccessFile read_details;
		try {
			read_details = cmd.isOptionSet("readdetails")?new RandomAccessFile(cmd.getFile("readdetails"), "rwd"):null;
		} catch (FileNotFoundException e) {
			throw new FRuntimeException("could not create file: %s", cmd.getValue("readdetails"));
		}
		
		if(read_writer!=null) {
			read_writer.printf("gene_id");
			for(String s : cm.inputs) {
				read_writer.printf("\t%s",s);
			}
			read_writer.printf("\n");
		}
		
		// Runs once per callback: genes whose end the stream has passed, or which lie on another
		// chromosome, are turned into records and written in one block per file.
		cm.prepare((chr,pos)->{
			Vector<String> to_remove = new Vector<String>();
			Random rand = new Random();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			ByteArrayOutputStream baos_details = null;
			DataOutputStream dos_details = null;
			if(read_details!=null) {
				baos_details = new ByteArrayOutputStream();
				dos_details = new DataOutputStream(baos_details);
			}
			
			// A head gene counts as finished when its chromosome differs from the reported one or
			// it ends before the reported position; flushing stops at the first head that does not
			// qualify.
			while(cm.pq.peek()!=null && (!cm.pq.peek().gene.chr.equals(chr) || (cm.pq.peek().gene.chr.equals(chr) && cm.pq.peek().gene.end<pos))) {
				ReadCollection rc = cm.pq.poll();
				
				if(read_writer!=null) {
					read_writer.printf("%s",rc.gene.id);
					for(int i=0;i<cm.inputs.size();++i) {
						read_writer.printf("\t%d", rc.read_positions.get(i).size());
					}
					read_writer.printf("\n");
				}
				
				if(read_details!=null) {
					try {
						Coverage.writeString(-1, dos_details, rc.gene.id);
						// Detail records follow the layout sort_and_filter_reads reads: gene id,
						// then per sample a count and that many read indices.
						for(Vector<Integer> v : rc.read_infos) {
							dos_details.writeInt(v.size());
							for(Integer info : v) {
								dos_details.writeInt(info);
							}
						}
					} catch (IOException e) {
						throw new FRuntimeException("Error while writing detail read file: %s", dos_details.toString());
					}
				}
				
				
				// Columns: the real samples first, then n synthetic ones per target/dummy pair,
				// matching getSampleName.
				Coverage gene_cov = new Coverage(cm.inputs.size()+n*cm.target2dummy.size(), rc.gene);	
				for(int i=0;i<cm.inputs.size();++i) {
					 for(RegionVector rv : rc.read_positions.get(i)) {
						 gene_cov.addRegionVector(i, rv);
					 }
				}
				
				// shifted samples: random subsamples of the dummy's reads
				int j = cm.inputs.size();
				for(UPair<Integer> p : cm.target2dummy) {
					for(int i=0;i<n;++i) {
						for(RegionVector rv : rc.read_positions.get(p.getSecond())) {
							// Each of the dummy's reads is kept with probability percent_diff; at
							// 0.3 each replicate keeps about 30% of them, drawn independently for
							// every replicate.
							if(rand.nextDouble()>percent_diff)continue;
							gene_cov.addRegionVector(j, rv);
						}
						j+=1;
					}
				}
				// Written as deltas; the info mode compiles after reading.
				gene_cov.write(dos);
				to_remove.add(rc.gene.id);
			}
			
			try {
				raf.write(baos.toByteArray());
			} catch (IOException e1) {
				throw new FRuntimeException("Error while writing to raf %s", cmd.getOption("stattable"));
			}
			
			if(read_details!=null) {
				try {
					read_details.write(baos_details.toByteArray());
				} catch (IOException e1) {
					throw new FRuntimeException("Error while writing to read_details file: %s", read_details.toString());
				}
			}
			
			// With the queue empty the callback returns here, before the removal from rcs below.
			if(cm.pq.size()==0) { log.info("currently no objects..."); return; }
			
			log.info("removing %d of %d (%d) genes",to_remove.size(), cm.rcs.size(), cm.pq.size() );
			log.info("current pos: %s (%d)",chr,pos );
			log.info("current reads: %d", NumUtils.sum(cm.rcs.values(), col->NumUtils.sum(col.read_positions, vec->vec.size())));
			
			log.info("next gene: %s (%d)",cm.pq.peek().gene.id, cm.pq.peek().gene.getMergedTranscript().getCoveredLength());
			log.info("pos: %d, %d", cm.pq.peek().gene.start, cm.pq.peek().gene.end);
			// Flushed genes leave rcs, so a later read with the same gene id makes a new
			// collection that re-enters pq.
			ObjectGetter.apply(to_remove, s->{ReadCollection collection = cm.rcs.remove(s);
			});
			ObjectGetter.apply(cm.inconsistencies, vec->vec.clear());
			
		});
		
		if(read_writer!=null) {
			read_writer.flush();
			read_writer.close();
		}
		try {
			raf.close();
			if(read_details!=null) read_details.close();
		} catch (IOException e) {
			throw new FRuntimeException("Error while closing RAF");
		}
		log.info("successfully finished");
	}
	
	/**
	 * Receives the chromosome and position the read stream has reached, or a sentinel name with -1
	 * once all reads are done.
	 */
	public interface Callback{
		public void execute(String chr, int pos);
	}
}
