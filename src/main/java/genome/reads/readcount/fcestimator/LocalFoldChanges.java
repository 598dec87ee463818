/*
 * Loads per-gene count records from a binary random-access file and derives fold changes between
 * two samples from them. read parses one record, sums the read totals, computes per-fragment log2
 * ratios and sorts them. The getters summarize these arrays as read-based, fragment-based, median,
 * width or resampled fold changes, and as a binned count matrix. readBlind and readIndex step over
 * records to report their start offsets.
 */
package genome.reads.readcount.fcestimator;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.index.StringBasedDoubleRAFIndex;
import lmu.utils.tuple.UTuple3;

/**
 * the main object representing the local fold changes at a gene
 */
public class LocalFoldChanges {
	/**
	 * The first block of doubles in a record, sorted ascending by read.
	 */
	double[] fold_changes;
	/**
	 * log2(shared_s1[i]/shared_s2[i]) per shared fragment, or null if the record has none. It is
	 * sorted afterwards, so position i no longer matches the count arrays.
	 */
	double[] fragment_based_foldchanges;
	/**
	 * Counts for fragments seen in both samples; shared_s1[i] and shared_s2[i] belong to the same
	 * fragment.
	 */
	int[] shared_s1;
	int[] shared_s2;
	/**
	 * Counts for fragments seen in only one sample, or null if there are none; the other sample's
	 * count is treated as 0.
	 */
	int [] uniq_s1, uniq_s2;
	int num_reads_s1=0, num_reads_s2=0;
	
	String id;
	
	/**
	 * Start offset of the record, set by read; stays -1 if the object was not read from a file.
	 */
	long raf_index = -1;
	
	public LocalFoldChanges(String id) {
		this.id=id;
	}
	
	/**
	 * reads the next gene record from the RAF
	 * @return offset where the gene record starts
	 */
	public long readIndex(RandomAccessFile raf) throws IOException {
		// Parses the whole record only to move the pointer past it; the returned offset can later
		// be passed to read(raf, offset).
		LocalFoldChanges lfc = read(raf);
		return lfc.raf_index;
	}
	
	// maximal bin to have exact information, every bin larger contains data
	// will be binned into exponentially growing size
	// then the bin width for any number x is calculated as: ( (int)log2(x) ) - 3 + MAX_NON_LOG
	// where for MAX_NON_LOG = 8, we have for log2(x) = 4 - bin-width 1
	//												 5 - bin-width 2 ...
	static int MAX_NON_LOG = 8;
	/**
	 * For example, l=10 gives "0" to "8" followed by 16, 32 and 64, twelve labels in all; l=5
	 * gives "0" to "5".
	 */
	public Vector<String> getBinnedCountMatrixLabels(int l) {
		int start = l>MAX_NON_LOG?MAX_NON_LOG:l; 
		Vector<String> labels = ObjectGetter.mapIndex(start+1, index -> ""+index);
		if (l<=MAX_NON_LOG) {
			return labels;
		} else {
			int remaining = l-MAX_NON_LOG+1;
			for(int i=0;i<remaining;i++) {
				labels.add(String.format("%.0f", Math.pow(2,i+4)));
			}
			return labels;
		}
	}

	public int[][] getBinnedCountMatrix() {
		int max_s1 = shared_s1==null?0:NumUtils.maxInt(shared_s1);
		int max_s2 = shared_s2==null?0:NumUtils.maxInt(shared_s2);
		if (uniq_s1!=null) max_s1 = Math.max(max_s1, NumUtils.maxInt(uniq_s1));
		if (uniq_s2!=null) max_s2 = Math.max(max_s2, NumUtils.maxInt(uniq_s2));
		int max = Math.max(max_s1,max_s2);
		int maxl = (int) Math.ceil(FCComparator.log2(max));

		// The size is ceil(log2(max))+6 once that log exceeds 3, otherwise 9. For max 20 this
		// gives 11 rows, and 20 lands in row floor(4.32)+5=9.
		int size = maxl>3?8+ (maxl-3) +1 :9;
		int[][] res = new int[size][size];
		ObjectGetter.apply(res, array -> Arrays.fill(array, 0));

		for(int i=0; shared_s1!=null && i<shared_s1.length; i++)  {
			int c1 = shared_s1[i];
			int c2 = shared_s2[i];
			// Counts 1 to 7 keep their own index, and larger counts go to floor(log2(c))+5, so
			// 8..15 share index 8 and 16..31 share index 9. Index 0 holds a zero count; rows are
			// sample 1 and columns are sample 2.
			int idx1 = c1<8?c1-1+1: ( (int)FCComparator.log2(c1) +7-3)+1;
			int idx2 = c2<8?c2-1+1: ( (int)FCComparator.log2(c2) +7-3)+1;
			res[idx1][idx2]++;
		}

		if (uniq_s1!=null) {
			for(int i=0; i<uniq_s1.length; i++) {
				int c = uniq_s1[i];
				int idx = c<8?c-1+1: ( (int)FCComparator.log2(c) +7-3)+1;
				res[idx][0]++; // zero bin at second index
			}
		}

		if (uniq_s2!=null) {
			for(int i=0; i<uniq_s2.length; i++) {
				int c = uniq_s2[i];
				int idx = c<8?c-1+1: ( (int)FCComparator.log2(c) +7-3)+1;
				res[0][idx]++; // zero bin at first index
			}
		}

		return res;
	}

	public Double sampleFoldChanges() {
		return null;
	}

	/**
	 * log fold change for all (p-b)fragments
	 * @return
	 */
	public Double getFragmentFoldChange() {
		// Counts fragments, not reads. For example, 3 shared, 2 unique to sample 1 and 0 unique to
		// sample 2 give log2(5/3). Returns null if either side has no fragment.
		int shared = fragment_based_foldchanges==null?0:fragment_based_foldchanges.length;
		int c1 = shared+ (uniq_s1==null?0:uniq_s1.length);
		int c2 = shared+(uniq_s2==null?0:uniq_s2.length);
		return c1==0||c2==0?null:FCComparator.log2((double)c1/c2);
	}

	/**
	 * log fold change for all reads
	 * @return
	 */
	public Double getReadBasedFoldChange() {
		// Uses the read totals summed in read, so each fragment is weighted by its count.
		return num_reads_s1==0||num_reads_s2==0?null:FCComparator.log2((double)num_reads_s1/num_reads_s2);
	}

	/**
	 * median fold change
	 */
	public Double getMedianLocalFoldChange() {
		if (fragment_based_foldchanges==null)  {
			return null;
		}
		// Relies on the sort in read and picks index ceil(n/2)-1: the 2nd of 4 values or the 3rd
		// of 5.
		return fragment_based_foldchanges[((int)Math.ceil(fragment_based_foldchanges.length/2.0)-1)];
	}

	/**
	 * fold changes for shared, uniq, and total
	 * @return
	 */
	public UTuple3<Double> getReadBasedFoldChanges() {
		// Ratios of summed counts; a slot is null if its arrays are missing.
		Double shared = shared_s1==null?null:FCComparator.log2((double)NumUtils.sum(shared_s1)/NumUtils.sum(shared_s2));
		Double uniq = uniq_s1==null||uniq_s2==null?null:FCComparator.log2((double)NumUtils.sum(uniq_s1)/NumUtils.sum(uniq_s2));
		Double total = getReadBasedFoldChange();
		
		return UTuple3.createU(shared,uniq,total);
	}
	
	public Double percentShared() {
		if (shared_s1==null ) {
			return 0.0;
		}
		Double s1 = 0.0;
		s1+= uniq_s1==null?0:uniq_s1.length;
		s1+= uniq_s2==null?0:uniq_s2.length;
		// For example, 6 shared fragments with 2 and 2 unique give 6/10 = 0.6.
		return shared_s1.length/(s1+shared_s1.length);
	}
	
	public Vector<Double> subsampleFoldchanges() {
		return subsampleFoldchanges(50);
	}
	
	public Double getWidth(){ 
		if (fragment_based_foldchanges==null) {
			return null;
		};
		// Smallest-to-largest spread; this is valid because read sorts the array.
		return fragment_based_foldchanges[fragment_based_foldchanges.length-1]-fragment_based_foldchanges[0];
	}
	Double getIntervalWidth() {
		return getIntervalWidth(0.95);
	}
	
	Double getIntervalWidth(Double interval) {
		if (fragment_based_foldchanges==null) {
			return null;
		}
		
		UPair<Double> iv = LFCViewer.smallestIntervalContaining(fragment_based_foldchanges, interval);
		if (iv==null) {
			return null;
		}
		return iv.getSecond()-iv.getFirst();
	}
	
	/**
	 * draw samplesize shared and unique reads per sample to attempt resampling
	 * @param samplesize
	 */
	public Vector<Double> subsampleFoldchanges(int samplesize) {
		// Pools every fragment as a (sample 1, sample 2) count pair, with 0 on the side a unique
		// fragment lacks.
		Vector<UPair<Double>> all_count_pairs = new Vector<UPair<Double>>();
		if (shared_s1!=null) {
			for(int i=0; i<shared_s1.length; i++) {
				all_count_pairs.add(UPair.createU((double)shared_s1[i], (double)shared_s2[i]));
			}
		}
		if (uniq_s1!=null) {
			for(int i=0; i<uniq_s1.length; i++) {
				all_count_pairs.add(UPair.createU((double)uniq_s1[i], 0.0));
			}
		}
		if (uniq_s2!=null) {
			for(int i=0; i<uniq_s2.length; i++) {
				all_count_pairs.add(UPair.createU(0.0, (double)uniq_s2[i]));
			}
		}
		if (all_count_pairs.size()==0) { return null;}
		Vector<Double> fold_changes = new Vector<Double>();
		
		Collections.shuffle(all_count_pairs);
		// The shuffled pool is cut into floor(n/samplesize) consecutive blocks, or a single block
		// of all n pairs if n < samplesize. For example, 120 pairs with size 50 give two blocks
		// and leave 20 pairs out.
		int num_fcs = (all_count_pairs.size()<samplesize?1:(int)Math.floor((all_count_pairs.size()/(double)samplesize)));
		int offset = 0;
		int real_sample_size = all_count_pairs.size()<samplesize?all_count_pairs.size():samplesize;
		
		for(int i =0; i<num_fcs; i++) {
			double s1 = 0.0;
			double s2 = 0.0;
			for(int j=0; j<real_sample_size; j++) {
				UPair<Double> counts = all_count_pairs.get(j+offset);
				s1+=counts.getFirst();
				s2+=counts.getSecond();
			}
			offset+=samplesize;
			// A block with zero reads on one side has no finite ratio and is skipped, so the
			// result may hold fewer values than blocks, or none.
			if (s1==0 || s2==0) {
				continue;
			}
			fold_changes.add(FCComparator.log2(s1/s2));
		}
		return fold_changes;
	}
	
	public static LocalFoldChanges read(RandomAccessFile raf) throws IOException {
		return read(raf, -1);
	}
	
	public static Pair<String,Long> readBlind(RandomAccessFile raf) throws IOException {
		long start_idx = raf.getFilePointer();
		String gene_id = StringBasedDoubleRAFIndex.readString(-1, raf, false);
		// Follows read's layout without building arrays: a count of 8-byte doubles, a count whose
		// two int arrays take 8 bytes per entry, then two counts of 4-byte ints.
		int s = raf.readInt();
		long curr_idx = raf.getFilePointer();
		curr_idx+=8*s;
		raf.seek(curr_idx);
		
		s = raf.readInt();
		curr_idx = raf.getFilePointer();
		curr_idx+=8*s;
		raf.seek(curr_idx);

		s= raf.readInt();
		curr_idx=raf.getFilePointer();
		curr_idx+=4*s;
		raf.seek(curr_idx);
		
		s=raf.readInt();
		curr_idx=raf.getFilePointer();
		curr_idx+=4*s;
		raf.seek(curr_idx);

		return Pair.create(gene_id,start_idx);
	}
		
	public static Vector<LocalFoldChanges> readAll(RandomAccessFile raf) {
		Vector<LocalFoldChanges> res = new Vector<LocalFoldChanges>();
		LocalFoldChanges lfc=null;
		
		try {
			raf.seek(0);
		
			// The EOFException thrown when the file ends is the normal way out of this loop and
			// returns every record read.
			while(true) {
				lfc = read(raf);
				res.add(lfc);
			}
		} catch (EOFException e) {
			System.out.println("end of file reached");		
			return res;
		} catch (IOException e) {
			throw new FRuntimeException("lol");
		}
	}
	
	public static LocalFoldChanges read(RandomAccessFile raf, long file_start) throws IOException {
		
		// A negative file_start reads from the current pointer, which lets callers read records
		// one after another.
		if(file_start>-1) {
			System.out.println("trying to seek now...");
			System.out.println(file_start);
			raf.seek(file_start);
		}
		
		long start_idx = raf.getFilePointer();
		// Layout: id, int n and n doubles, int m with m ints for sample 1 then m for sample 2,
		// then int k with k unique counts for sample 1, and the same for sample 2. All numbers are
		// big-endian, the ByteBuffer default.
		String gene_id = StringBasedDoubleRAFIndex.readString(-1, raf, false);
		
		LocalFoldChanges result = new LocalFoldChanges(gene_id);
		result.raf_index = start_idx;
		
		int size = raf.readInt();
		result.fold_changes = new double[size];
		byte[] data = new byte[8*size];
		raf.read(data);
		
		DoubleBuffer db = ByteBuffer.wrap(data).asDoubleBuffer();
		for(int i=0; i<size; i++) {
			result.fold_changes[i] = db.get();
		}
		
		//read fragment based fold changes
		int f_b_size = raf.readInt();
		if (f_b_size!=0) {
			result.shared_s1 = new int[f_b_size];
			data = new byte[4*f_b_size];
			raf.read(data);
			IntBuffer ib = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
			for(int i=0; i<f_b_size; i++) {
				int tmp = ib.get();
				result.shared_s1[i]=tmp;
				result.num_reads_s1+=tmp;
			}

			result.shared_s2 = new int[f_b_size];
			data = new byte[4*f_b_size];
			raf.read(data);
			ib = ByteBuffer.wrap(data).asIntBuffer();
			for(int i=0; i<f_b_size; i++) {
				int tmp = ib.get();
				result.shared_s2[i]=tmp;
				result.num_reads_s2+=tmp;
			}
			
			result.fragment_based_foldchanges = new double[f_b_size];
			// Computed while positions still match the shared arrays; the sort below breaks that
			// link.
			for(int i=0; i<result.shared_s1.length; i++) {
				result.fragment_based_foldchanges[i] = FCComparator.log2((double)result.shared_s1[i]/result.shared_s2[i]);
			}
		}
		
		int s1 = raf.readInt();
		if (s1>0) {
			result.uniq_s1 = new int[s1];
			data = new byte[4*s1];
			raf.read(data);
			IntBuffer ib = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
			for(int i=0; i<s1; i++) {
				int tmp = ib.get();
				result.uniq_s1[i] = tmp;
				result.num_reads_s1+=tmp;
			}
		}

		s1 = raf.readInt();
		if (s1>0) {
			result.uniq_s2 = new int[s1];
			data = new byte[4*s1];
			raf.read(data);
			IntBuffer ib = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
			for(int i=0; i<s1; i++) {
				int tmp = ib.get();
				result.uniq_s2[i]=tmp;
				result.num_reads_s2+=tmp;
			}
		}
		
		// The median, width and interval getters depend on this sort; the count arrays stay
		// unsorted so shared pairs stay aligned.
		Arrays.sort(result.fold_changes);
		if (result.fragment_based_foldchanges!=null) {
			Arrays.sort(result.fragment_based_foldchanges);
		}
		
		return result;
	}
	
	public static void main(String[] args) {
		// Reads each file named in args to its end, printing ids and fold changes, and collects
		// the records in a map where a repeated id replaces the earlier one.
		String file_name = args[0];
		File f = new File(file_name);
		RandomAccessFile raf;
		int total_double_size = 0;
		for(String s : args) {
			System.out.println("reading "+s);
			try {
				raf = new RandomAccessFile(s,"r");
			} catch (IOException e) {
				throw new FRuntimeException("error while opening RAF "+e.getMessage());
			}
			LocalFoldChanges lfc = null;
			HashMap<String,LocalFoldChanges> data = new HashMap<String,LocalFoldChanges>();
			int i = 0;
			try {
				while(true) {
					i++;
					lfc = read(raf);
					System.out.println(lfc.id);
					if (lfc.fragment_based_foldchanges!=null) {
						System.out.println(lfc.getFragmentFoldChange());
						System.out.println(lfc.getReadBasedFoldChange());
					}
					data.put(lfc.id, lfc);
				}
			} catch (EOFException e) {
				System.out.println("end of file reached");		
				try {
					raf.close();
				} catch (IOException e1) {
					System.out.println("what?");
				}
				System.out.println(data.size());

			} catch (IOException e) {
				throw new FRuntimeException("lol");
			}
		}
		System.out.printf("total number of doubles: %d\n",total_double_size);
		return;
	}	
}
