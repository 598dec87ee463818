/*
 * Computes mapping statistics for a SAM/BAM alignment file and prints them, either against genome
 * gene annotation or, with the transbt switch, against transcript references. main reads every
 * alignment, turns its read name into an integer read id and sets per-read bits in three
 * Classification objects: one joint set and one per mate. getFlags and Classification.setClippings
 * derive the category flags, clip-length histograms and mismatch counts. An optional rRNA
 * alignment file adds an RRNA category. The results are printed and can be written as XML with a
 * bitset index. A separate retrim mode reads the stored per-read clip lengths back and writes
 * trimmed FASTQ pairs.
 */
package genome.reads;

import config.ConfigManager;

import genome.CodingExon;
import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomeSequenceExtractor;
import genome.GenomicUtils;
import genome.Organism;
import genome.Transcript;
import genome.reads.MappedReadCategories.Types;

import java.io.File;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.AutoResizeVector;
import lmu.utils.BufferPrintWriter;
import lmu.utils.Expression;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.Rplot;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;
import lmu.utils.index.BitSetIndex;
import lmu.utils.index.DoubleRAFIndex;
import lmu.utils.index.Indexer;
import lmu.utils.plotting.Line;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.TextCigarCodec;

public class MappingStatistics
{
	/**
	 * Each index entry is two ints read and written in the same order; setClippings stores (5'
	 * clip, 3' clip) in read orientation, and retrim reads them back with getFirst and getSecond.
	 */
	public static Indexer<Pair<Integer,Integer>> getClipIndexer(File f)
	{
		return new DoubleRAFIndex<Pair<Integer,Integer>>(f,
				(i,raf) -> Pair.create(raf.readInt(),raf.readInt()),
				(i,raf,p) -> {raf.writeInt(p.getFirst());raf.writeInt(p.getSecond());}
				);
	}
	
	public static interface DNAInfoGetter
	{
		public String getSeq(String refname,int start,int length,boolean strand);
	}
	
	static int cn = 0;
	
	/**
	 * Read-id keyed bit sets for one group of alignments (both mates or one mate), plus count
	 * histograms. The category maps (classes, clip and mismatch maps, biotype and chromosome maps)
	 * and n are inherited from MappedReadCategories. All sets are indexed by the integer read id
	 * from getReadId.
	 */
	static class Classification extends MappedReadCategories
	{	
		/**
		 * FASTQ indexers for first and second mates, looked up by read id; either may be null, and
		 * then the sequence-based methods return early.
		 */
		Indexer<FastQRecord> fl,rl;
		HashMap<Integer,Integer> paired_insert_sizes = new HashMap<Integer, Integer>();
		/**
		 * Optional output indexes for clip lengths, one per mate; null disables writing.
		 */
		Indexer<Pair<Integer,Integer>> fw_clipOut,rw_clipOut;

		DNAInfoGetter dna_getter;
		GenomeSequenceExtractor gex;
		
		HashMap<Integer,Integer> reads2numgenes = new HashMap<Integer,Integer>();
		HashMap<Gene,Integer> genes2numreads = new HashMap<Gene,Integer>();
		HashMap<String,Integer> biotype2numreads = new HashMap<String,Integer>();

		/**
		 * Bit for every read id encountered in the main loop; its cardinality is the read count
		 * when no count was given.
		 */
		BitSet seen = null;
		
		int alloc_n = 0;
		int num_reads = 0;
		
		/**
		 * Counts of short gaps (at most 10 bases) between alignment blocks, keyed by (reference
		 * name, gap start, gap end).
		 */
		HashMap<Tuple3<String, Integer, Integer>, Integer> smallsplits =  new HashMap<Tuple3<String, Integer, Integer>, Integer>();
		/**
		 * Histograms of clip length to number of clipped alignments, for the 5' and 3' end of the
		 * read in sequencing orientation.
		 */
		HashMap<Integer,Integer> fw_splits = new HashMap<Integer, Integer>();
		HashMap<Integer,Integer> rw_splits = new HashMap<Integer, Integer>();
		/**
		 * Histogram of the rounded-up percentage of bases with quality below 20 within short clips
		 * (1 to 10 bases), pooled over both ends.
		 */
		HashMap<Integer,Integer> qual2_clips = new HashMap<Integer, Integer>();
		
		Classification(int n)
		{
			this.num_reads = n;
			// A count of 0 means unknown, so the capacity falls back to 10,000,000 bits;
			// reallocate grows it later.
			this.n = n==0? 10000000 : num_reads;
			// Inside the constructor n names the argument, so these sets start at the requested
			// size; java.util.BitSet still grows on set.
			seen = new BitSet(n);
			long t1 = System.currentTimeMillis();
			for(Types t:MappedReadCategories.Types.values())
				this.classes.put(t, new BitSet(n));
			long t2 = System.currentTimeMillis();
			System.out.printf("init for %d classification (%2.2f Mio big bitsets) took %2.3f sec\n",cn,n/1000000.0,(t2-t1)/1000.0);
		}
		
		/**
		 * Returns the read set for a biotype, creating an empty one on first use so callers can
		 * set bits directly.
		 */
		public BitSet getReadsBioType(String biotype)
		{
			BitSet bs = this.biotype2reads.get(biotype);
			if(bs==null)
				this.biotype2reads.put(biotype,bs = new BitSet(n));
			return bs;
		}
		
		public BitSet getReadsChr(String chr)
		{
			BitSet bs = this.chr2reads.get(chr);
			if(bs==null)
				this.chr2reads.put(chr,bs = new BitSet(n));
			return bs;
		}
		
		/**
		 * Marks readid in the set for this clip length. Sets are grown to the next multiple of
		 * 10,000,000 above the id: readid 25,000,000 gives nn = 3, so 30,000,000 bits.
		 */
		void setClip(int clip,boolean fw,int readid)
		{
			HashMap<Integer,BitSet> clips = fw?fw_clips:rw_clips;
			BitSet bs = clips.get(clip);
			
			if(bs==null)
				clips.put(clip,bs = new BitSet(n));
			
			int nn = 1+(int)(readid/1e7);
			if(bs.size() <= readid)
				clips.put(clip, bs = AutoResizeBitSet.extend(bs, nn*10000000));
			bs.set(readid);
		}
		
		/**
		 * Same bucketing as setClip, but keyed by mismatch count and forward or reverse mate.
		 */
		void setMM(int mm,boolean fw,int readid)
		{
			HashMap<Integer,BitSet> mismatches = fw?fw_mismatches:rw_mismatches;
			BitSet bs = mismatches.get(mm);
			if(bs==null)
				mismatches.put(mm,bs = new BitSet(n));
			
			int nn = 1+(int)(readid/1e7);
			if(bs.size() <= readid)
				mismatches.put(mm, bs = AutoResizeBitSet.extend(bs, nn*10000000));
			bs.set(readid);
		}
		
		/**
		 * Counts base mismatches between the read and the reference over all aligned blocks, or
		 * returns -1 when no FASTQ index exists for this mate. A read on the minus strand is
		 * reverse-complemented first, because SAM block coordinates refer to the forward reference
		 * strand.
		 */
		public int getMM(int readid,SAMRecord sr)
		{
			boolean firstOfPair = sr.getFirstOfPairFlag();
			boolean strand = !sr.getReadNegativeStrandFlag();
			
			Indexer<FastQRecord> ix = firstOfPair?fl:rl;
			if(ix==null)
				return -1;
			
			FastQRecord rec = ix.read(readid);
			
			String readseq = strand?rec.readseq.toString():GenomicUtils.reverse_complement(rec.readseq.toString());
			String chr = sr.getReferenceName();
			int RL = readseq.length();		
			
			List<AlignmentBlock> lab = sr.getAlignmentBlocks();

			
			int MM = 0;
			
			for(AlignmentBlock ab:lab)
			{
				int refs = ab.getReferenceStart();
				// getReadStart is 1-based, so it is shifted to a 0-based substring offset.
				int rs = ab.getReadStart()-1; 

				int length = ab.getLength();
				int refend = refs+length;
				int readend = rs+length;
				
				// The block end goes in as the third argument; TRInfoGetter uses it as a substring
				// end index.
				String ALIREF = dna_getter.getSeq(chr, refs, refend,true);
				String ALIREAD = readseq.substring(rs,readend);

				// Comparison stops at the shorter string, so a short reference slice does not
				// throw here.
				for(int j=0;j<ALIREF.length() && j<ALIREAD.length();j++) {
					if(ALIREF.charAt(j)!=ALIREAD.charAt(j)) MM++;
				}
			}
			
			return MM;
		}

		/**
		 * Builds a text dump of one alignment for inspection. It contains quality summary, the
		 * mate's FASTQ record, SAM attributes, clipped bases and, per block, aligned reference and
		 * read with a match bar. Returns null when no FASTQ index exists for this mate.
		 */
		public String getInfos(int readid,SAMRecord sr)
		{
			boolean firstOfPair = sr.getFirstOfPairFlag();
			boolean strand = !sr.getReadNegativeStrandFlag();
			
			Indexer<FastQRecord> ix = firstOfPair?fl:rl;
			if(ix==null)
				return null;
			
			BufferPrintWriter bpw = new BufferPrintWriter();
			FastQRecord rec = ix.read(readid);
			rec.setQual(rec.qualstring.toString());
			
			String readseq = rec.readseq.toString();
			String qualinfo = rec.setQualInfo(11,'-',rec.getQualInfo(21,'*')).substring(0,readseq.length());
			String chr = sr.getReferenceName();
			int RL = readseq.length();		
			
			List<AlignmentBlock> lab = sr.getAlignmentBlocks();

			// Sequence and quality annotation are turned into reference orientation so they line
			// up with the block coordinates.
			if(!strand)
			{
				readseq = GenomicUtils.reverse_complement(readseq);
				qualinfo = StringUtils.reverse(qualinfo);
			}
			
			StringBuffer sb1 = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			StringBuffer ID = new StringBuffer();
			StringBuffer sb3 = new StringBuffer();
			StringBuffer sb4 = new StringBuffer();
			StringBuffer sb5 = new StringBuffer();
			
			int fw_clip = Math.abs(sr.getAlignmentStart()-sr.getUnclippedStart());
			int rw_clip = Math.abs(sr.getAlignmentEnd()-sr.getUnclippedEnd());

			bpw.println("qualities: "+NumUtils.getNumInfo(rec.getQuality(),0,readseq.length()));
			char S = strand?'+':'-';

			// Switches to the other mate's index to print the partner record under the same read
			// id.
			ix = firstOfPair?rl:fl;
			String other = "pair2: "+ix.read(readid);
			bpw.println(other);
			
			bpw.println("attributes: "+ObjectGetter.map(sr.getAttributes(),(ss)->Pair.create(ss.tag,ss.value)));
			
			if(fw_clip!=0) bpw.printf("fw clip:\n%s\n%s\n",readseq.substring(0,fw_clip),qualinfo.substring(0,fw_clip));
			if(rw_clip!=0) bpw.printf("rw clip:\n%s\n%s\n",readseq.substring(RL-rw_clip-1),qualinfo.substring(RL-rw_clip-1));		
			
			int MM = 0;
			
			for(AlignmentBlock ab:lab)
			{
				int refs = ab.getReferenceStart();
				int rs = ab.getReadStart()-1;

				int length = ab.getLength();
				int refend = refs+length;
				int readend = rs+length;
				
				bpw.printf("%s (%c) %d-%d vs  %d-%d l: %d rl: %d\n",chr,S,rs,readend,refs,refend,length,readseq.length());
				String ALIREF = dna_getter.getSeq(chr, refs, refend,true);
				String ALIREAD = readseq.substring(rs, readend);
				for(int j=0;j<ALIREF.length() && j<ALIREAD.length();j++) {
					boolean mm = ALIREF.charAt(j)!=ALIREAD.charAt(j); 
					if(mm) MM++;
					ID.append(mm?' ':'|');
				}	
				
				ID.append("\t");
				
				// Pads the header cell to the block length so the tab-separated rows stay aligned
				// with the sequences below.
				String INFO = ""+refs+", "+rs+"("+length+")\t";
				INFO+=StringUtils.multiply(" ", length-INFO.length()); 
				sb1.append(INFO);
				sb2.append(ALIREF+"\t");
				sb3.append(ALIREAD+"\t");
				sb4.append(qualinfo.substring(rs,readend)+"\t");
			}			

			bpw.printf("MM: %d\n",MM);
			// Output rows in order: block header, reference, match bar ('|' match, space
			// mismatch), read bases, quality marks.
			StringBuffer[] sall = new StringBuffer[]{sb1,sb2,ID,sb3,sb4};
			for(StringBuffer sb:sall) bpw.printf("\t%s\n",sb.toString());
			
			return bpw.getBuffer();
		}

		
		/**
		 * Records soft and hard clipping of one alignment. Adds FW_CLIPPED and/or RW_CLIPPED to
		 * flags, updates the length histograms and bitsets, writes the clip pair to the per-mate
		 * clip index, and for short clips scores base quality. Returns without effect when neither
		 * end is clipped.
		 */
		public void setClippings(int readid,Vector<Types> flags,SAMRecord sr)
		{
			int fw_clip = Math.abs(sr.getAlignmentStart()-sr.getUnclippedStart());
			int rw_clip = Math.abs(sr.getAlignmentEnd()-sr.getUnclippedEnd());
			if(fw_clip==0 && rw_clip==0)
				return;		
			
			boolean strand = !sr.getReadNegativeStrandFlag();
			// Alignment start and end are reference positions, so for a minus-strand read the clip
			// at the alignment start is the read's 3' end; swapping makes fw_clip the 5' clip in
			// sequencing order.
			if(!strand)
			{
				int dummy = fw_clip;
				fw_clip = rw_clip;
				rw_clip = dummy;
			}
			
			if(fw_clip!=0)
			{
				MapBuilder.update(this.fw_splits, fw_clip);
				flags.add(Types.FW_CLIPPED);
				setClip(fw_clip,true,readid);
			}

			if(rw_clip!=0)
			{
				MapBuilder.update(this.rw_splits, rw_clip);
				flags.add(Types.RW_CLIPPED);
				setClip(rw_clip,false,readid);
			}
			
			// Unpaired reads are treated as first mates, so they use the forward FASTQ index and
			// clip output.
			boolean firstOfPair = !sr.getReadPairedFlag() || sr.getFirstOfPairFlag();
			Indexer<FastQRecord> ix = firstOfPair?fl:rl;
			if(ix==null)
				return;			
			
			FastQRecord rec = ix.read(readid);
			String readseq = rec.readseq.toString();
			int RL = readseq.length();		
			
			// Only the length of the quality annotation matters here; the substring cuts it to the
			// read length.
			String qualinfo = rec.setQualInfo(10,'-',rec.getQualInfo(21,'*')).substring(0,RL);
			Indexer<Pair<Integer,Integer>> cout = firstOfPair?this.fw_clipOut:this.rw_clipOut;
			if(cout!=null)
				cout.write(Pair.create(fw_clip,rw_clip),readid);
			
			int[] q = rec.getQuality();
			// Only clips of 1 to 10 bases are scored. Example: a 3-base clip with one quality
			// below 20 gives ceil(33.33) = 34.
			if(fw_clip>0 && fw_clip <=10)
			{
				int nlowqual = 0;
				for(int i=0;i<fw_clip;i++)
					if(q[i]<20)
						nlowqual++;
				int percent_int = (int)Math.ceil(100*nlowqual/(double)fw_clip);
				MapBuilder.update(qual2_clips, percent_int);
			}

			if(rw_clip>0 && rw_clip <=10)
			{
				int nlowqual = 0;
				// The 3' clip is counted from the end of the read in FASTQ orientation, matching
				// the swap done above.
				for(int i=RL-rw_clip;i<RL;i++)
					if(q[i]<20)
						nlowqual++;
				int percent_int = (int)Math.ceil(100*nlowqual/(double)rw_clip);
				MapBuilder.update(qual2_clips, percent_int);
			}
		}
		
		/**
		 * Returns an empty Classification with the same read count that shares the readers,
		 * sequence source and clip outputs; counts and bitsets are not copied.
		 */
		Classification duplicate() 
		{
			Classification c = new Classification(this.num_reads);
			c.dna_getter = dna_getter;
			c.fl = this.fl;
			c.rl = this.rl;
			c.gex = this.gex;
			c.fw_clipOut = this.fw_clipOut;
			c.rw_clipOut = this.rw_clipOut;
			return c;
		}
		
		/**
		 * Grows seen and every category set by 1,000,000 bits when read is at or beyond n.
		 * Example: n 10,000,000 and read 10,000,000 give n 11,000,000. It grows by a single step
		 * per call, and the clip, mismatch, biotype and chromosome maps are not touched.
		 */
		void reallocate(int read)
		{
			if(read<n)
				return;
			n+=1000000;
			seen = AutoResizeBitSet.extend(seen,n);
			HashMap<Types,BitSet> nclasses = new HashMap<Types, BitSet>();
			for(Map.Entry<Types,BitSet> e:classes.entrySet())
				nclasses.put(e.getKey(),AutoResizeBitSet.extend(e.getValue(),n));
			classes = nclasses;
		}
		
		/**
		 * Category bits must be set through here so that the sets are grown before writing.
		 */
		void set(Types t,int read)
		{
			reallocate(read);
			classes.get(t).set(read);
		}
		
		/**
		 * Read total used as denominator for percentages: the given count, otherwise the number of
		 * distinct read ids seen.
		 */
		int nr() {return num_reads!=0?num_reads:this.size();}
		
		int size()
		{
			return seen.cardinality();
		}
	}
	
	/**
	 * Writes one mapping element with the read total (largest nr of the three) followed by first,
	 * second and paired sections. The bitset index offset bi is threaded through the calls in that
	 * order, so each section's sets follow the previous ones in the index.
	 */
	static void writeXML(File out,File out_index,Classification c,Classification p1,Classification p2)
	{
		BitSetIndex bsi = new BitSetIndex(out_index);
		XMLStreamWriter xsw = XMLUtils.getWriter(FileUtils.getWriter(out));
		
		
		int nr = NumUtils.max(ObjectGetter.toVector(c,p1,p2),(cc)->cc.nr());
		
		int bi = 0;
		try
		{
			xsw.writeStartDocument();		
			xsw.writeStartElement("mapping");
			xsw.writeAttribute("num_reads", ""+nr);
			bi = p1.writeXML(xsw,"first",bi,bsi);
			bi = p2.writeXML(xsw,"second",bi,bsi);
			bi = c.writeXML(xsw,"paired",bi,bsi);
			xsw.writeEndElement();
			xsw.writeEndDocument();		
			xsw.close();
		}
		catch(XMLStreamException xse)
		{
			throw new FRuntimeException("xml error: %s while writing mapping infos",xse,xse.getMessage());
		}
	}
	
	/**
	 * Prints the first-mate table; for paired data also the second-mate and joint tables and, per
	 * category, how many read ids are set in both mates, as a share of the joint read total.
	 */
	static void print(boolean paired,Classification c,Classification p1,Classification p2)
	{
		System.out.printf("first read classification:\n");
		print(p1,true);
		if(!paired)
			return;
		
		System.out.printf("second classification:\n");
		print(p2,true);
		System.out.printf("joint classification:\n");
		print(c,false);
		System.out.printf("intersections\n");
		
		int nr = c.nr();
		double norm = 100.0/nr;

		for(Types t:MappedReadCategories.Types.values())
		{
			int n = SetInfo.intersect(p1.classes.get(t),p2.classes.get(t)).cardinality();
			System.out.printf("\t%s: %d/%d %2.2f%%\n",t,n,nr,n*norm);
		}
	}
	
	/**
	 * Prints the clip-length histogram sorted by descending count, as percentages of n, the number
	 * of reads in that clipped category. It stops after the first entry under 1%, which is still
	 * printed. Only the 3' call adds the pooled quality-percentage histogram.
	 */
	static void printClipInfos(Classification c,boolean fw,int n)
	{
		HashMap<Integer,Integer> splits = fw?c.fw_splits:c.rw_splits;
		
		
		// The pairs come with the count first and the clip length second, as the printf below uses
		// them.
		Vector<Pair<Integer,Integer>> clips = Pair.convert_reverse_sorted(splits,false);
		
		double cnorm = 100.0/n;
		
		double perctotal = 0.0;
		for(Pair<Integer,Integer> p:clips)
		{
			double perc = p.getFirst()*cnorm;
			perctotal+=perc;
			System.out.printf("\t\tclip with length: %d count: %d (%2.2f%% total until here :%2.2f%%)\n",p.getSecond(),p.getFirst(),perc,perctotal);
			if(perc<1)
				break;
		}	

		if(fw)
			return;
		
		Integer allclips = NumUtils.sum(c.qual2_clips.values());
		// A null sum ends the output without the quality table.
		if(allclips==null)
			return;
		
		double ccnorm = 100.0/allclips;
		
		Vector<Pair<Integer,Integer>> count2qp = Pair.convert_reverse_sorted(c.qual2_clips,false);
		perctotal = 0.0;
		for(Pair<Integer,Integer> p:count2qp)
		{
			double perc = p.getFirst()*ccnorm;
			perctotal+=perc;
			System.out.printf("\t\t#clips with %d %% low qual positions count: %d (%2.2f%% total until here :%2.2f%%)\n",p.getSecond(),p.getFirst(),perc,perctotal);
			if(perc<1)
				break;
		}		
	}
	
	/**
	 * Prints each category as count over read total and, with withsubinfos, details for small
	 * inserts, clips, mismatches, genes per read, top genes and biotypes. num_mapped is taken from
	 * the MAPPED count and used as denominator for the gene tables.
	 */
	static void print(Classification c,boolean withsubinfos)
	{
		int csize = c.nr();
		double norm = 100.0/csize;
		int num_mapped = 0; 
		for(Types t:MappedReadCategories.Types.values())
		{
			int n = c.classes.get(t).cardinality();
			System.out.printf("\t%s: %d/%d %2.2f%%\n",t,n,csize,n*norm);

			if(t==Types.MAPPED)
				num_mapped = n;
			
			if(!withsubinfos)
				continue;

			switch (t)
			{
			case SMALLINSERT:

				{
					NumUtils.BasicNumberInfo<Integer> info = NumUtils.getNumInfo(c.smallsplits.values());
					System.out.println("\t\t"+info);
					
					Vector<Pair<Integer,Tuple3<String,Integer,Integer>>> smallsplits = Pair.convert_reverse_sorted(c.smallsplits, false);
					// Small-split shares are relative to the number of SMALLINSERT reads, not to
					// all reads.
					double snnorm = 100.0/n;
					double explaind_perc = 0.0;
					for(int i=0;i<smallsplits.size();i++)
					{
						int nr = smallsplits.get(i).getFirst();
						double perc = nr*snnorm;
						explaind_perc+=perc;
						System.out.printf("\t\tsplit [%d] support: %d (%2.2f %% explained until now: %2.2f %%) (chr, start, end) %s\n",
								i+1,nr,perc,explaind_perc,smallsplits.get(i).getSecond());		
						// At least the eleven best-supported splits are printed, then printing
						// stops at the first one with at most 5% support.
						if(i>=10 && !(perc>5))
							break;
					}
				}
				break;
				
			case FW_CLIPPED:
				printClipInfos(c,true,n);
				break;
			case RW_CLIPPED:
				printClipInfos(c,false,n);
				break;
			default:
				
			}
		}			
		
		if(withsubinfos)
		{
			int mapn = c.classes.get(Types.MAPPED).cardinality();
			double mapnorm = 100.0/mapn;
			
			System.out.printf("mismatches\n");
			for(Boolean b:new Boolean[]{true,false})
			{
				System.out.printf("%s\n",b?"forward reads":"rew reads");
				HashMap<Integer,BitSet> mismatches = b?c.fw_mismatches:c.rw_mismatches;
				
				Vector<Integer> v = ObjectGetter.toVector(mismatches.keySet());
				Collections.sort(v);
				double total_perc = 0.0;
				for(int mm:v)
				{
					int n = mismatches.get(mm).cardinality();
					double perc = mapnorm*n;
					// Mismatch counts below 2% of mapped reads are not printed and not added to
					// the running total.
					if(perc<2.0)
						continue;
					
					total_perc+=perc;
					System.out.printf("mm: %d %d/%d mapped reads %2.2f%% total: %2.3f %%\n",mm,n,mapn,perc,total_perc);
				}
			}
			
			System.out.printf("mapping to num genes percentages\n");
			MapBuilder.printSortedInfos(c.reads2numgenes,num_mapped, 20);
					
			System.out.printf("genes with most reads\n");
			
			MapBuilder.printSortedInfos(c.genes2numreads,num_mapped, 20,(g)->g.getBasicInfo());
			MapBuilder.printSortedInfos(c.biotype2numreads,num_mapped, -1);
			
		}
		
	}

	static TextCigarCodec cigarCodec = TextCigarCodec.getSingleton();
	
	/**
	 * Returns the categories of one alignment. A secondary alignment gets only MULTIMAPPED and
	 * skips all other statistics. An alignment without blocks gets an empty vector. Mapped primary
	 * alignments also update mismatch, clip and small-split statistics in c as a side effect.
	 */
	public static Vector<Types> getFlags(Classification c,int readid,SAMRecord sr,ReadInDelInfos rdi)
	{
		Vector<Types> v = new Vector<Types>();
		
		
		if(sr.getNotPrimaryAlignmentFlag())
		{
			v.add(Types.MULTIMAPPED);
			return v;
		}
		
		List<AlignmentBlock> ab = sr.getAlignmentBlocks();
		if(ab.size()==0)
			return v;
		
		v.add(Types.MAPPED);
		
		// rdi is reused across records; update must come before num_mismatch is read, and a
		// negative value means no count was found.
		rdi.update(sr);
		
		if(rdi.num_mismatch >=0)
			c.setMM(rdi.num_mismatch, !sr.getReadPairedFlag() || sr.getFirstOfPairFlag(), readid);

		c.setClippings(readid, v, sr);
		
		if(ab.size()>1)
		{
			v.add(Types.SPLIT);
			Iterator<AlignmentBlock> it = ab.iterator();
			AlignmentBlock last = it.next();
			int maxsplitsize = 0;
			while(it.hasNext())
			{
				AlignmentBlock n = it.next();
				// Reference gap between consecutive blocks. Example: a block at 100 of length 50
				// followed by one at 155 gives 5, recorded as the small split (chr, 150, 155).
				int diff = n.getReferenceStart()-(last.getReferenceStart()+last.getLength());
				if(diff<=10)
				{
					Tuple3<String,Integer,Integer> ssp = Tuple3.create(sr.getReferenceName(),last.getReferenceStart()+last.getLength(),n.getReferenceStart());
					MapBuilder.update(c.smallsplits, ssp);
				}
				// Despite its name this sums all gaps, so SMALLINSERT means the total gap over the
				// read is at most 10 bases.
				maxsplitsize+=diff;
				last = n;
			}
			
			if(maxsplitsize<=10)
				v.add(Types.SMALLINSERT);
			
		}
		
		if(sr.getReadPairedFlag() && !sr.getMateUnmappedFlag())
		{
			//read is really paired
			v.add(Types.PAIRMAPPED);
		}

		return v;
	}
	
	/**
	 * A transcript with its region vector and sequence; id is its numeric reference index, or -1
	 * when created lazily from the annotation without a sequence.
	 */
	static class TRInfo
	{
		int id=0;
		Transcript t;
		RegionVector trv;
		String seq;
		
		public TRInfo(int id, Transcript t,String seq)
		{
			this.id = id; this.t = t; trv = t.getRegionVector(true);
			this.seq = seq;
		}		
	}
	
	/**
	 * Looks up transcripts by numeric index (for sequences) and by transcript id (for gene and
	 * biotype lookup).
	 */
	public static class TRInfoGetter implements DNAInfoGetter
	{
		AutoResizeVector<TRInfo> v = new AutoResizeVector<TRInfo>();
		HashMap<String,TRInfo> name2info = new HashMap<String, TRInfo>();
		Organism org;
		
		public TRInfoGetter(Organism org)
		{
			this.org = org;
		}
		
		public void add(int idx,Transcript t,String seq)
		{		
			TRInfo	tr = new TRInfo(idx,t,seq);
			name2info.put(t.id,tr);
			v.set(idx, tr);
		}
		
		/**
		 * Falls back to the organism annotation for ids not added before and caches the result;
		 * returns null when no gene is known for the id.
		 */
		public TRInfo getTRInfo(String id)
		{
			TRInfo t = name2info.get(id);
			if(t!=null)
				return t;
		
			String gid = org.getAnnot().getGeneIdByTranscriptId(id);
			if(gid==null)
				return null;
			
			Gene g = org.getAnnot().getGene(gid);
			
			name2info.put(id,t = new TRInfo(-1,g.transcripts.get(id),null));
			return t;		
		}
		
		public TRInfo getTRInfo(int idx)
		{
			if(idx<0 || v.size() <=idx)
				return null;
			return v.get(idx);
		}
		
		public Gene getGene(int idx)
		{
			TRInfo t = getTRInfo(idx);
			if(t==null)
				return null;
			else
				return t.t.parentGene;
		}
		
		/**
		 * The reference name must be the decimal index passed to add, and the third argument is
		 * used as the end index of the substring, not as a length.
		 */
		public String getSeq(String refname, int start, int length,boolean strand)
		{
			int idx = Integer.parseInt(refname);
			String seq = v.get(idx).seq.substring(start, length);
			return strand?seq:GenomicUtils.reverse_complement(seq);
		}		
	}
	
	public static class GexInfoGetter implements DNAInfoGetter
	{
		GenomeSequenceExtractor gex;
		GexInfoGetter(GenomeSequenceExtractor gex) {this.gex = gex;}
		public String getSeq(String refname, int start, int length,boolean strand) 
		{
			return gex.getGenomeSeq(refname, start, length, strand);
		}
	}
	
	/**
	 * Writes trimmed copies of paired FASTQ files using the clip lengths stored by setClippings.
	 * Records, forward and reverse, are matched by position i, and output read names are i. Clips
	 * longer than 10 are set to 0, so only short clips are removed. Both writers are closed at the
	 * end.
	 */
	public static void retrim(File fw_reads,File rw_reads,File fwclipout,File rwclipout,PrintWriter fw_out,PrintWriter rw_out)
	{
		Indexer<FastQRecord> fwr = FastQReader.getIndexer(fw_reads,true);
		Indexer<FastQRecord> rwr = FastQReader.getIndexer(rw_reads,true);
		
		Indexer<Pair<Integer,Integer>> fw_trim = getClipIndexer(fwclipout);
		Indexer<Pair<Integer,Integer>> rw_trim = getClipIndexer(rwclipout);
		
		int N = fwr.size();
		System.out.printf("size: %d\n",N);
		
		for(int i=0;i<N;i++)
		{
			FastQRecord f_r = fwr.read(i);
			FastQRecord r_r = rwr.read(i);

			if(f_r==null || r_r==null)
			{
				System.err.printf("fw/rw record missing for %d\n",i);
				continue;
			}
			
			Pair<Integer,Integer> fw_t = fw_trim.read(i);
			Pair<Integer,Integer> rw_t = rw_trim.read(i);
			
			if(fw_t==null || rw_t==null)
			{
				System.err.printf("fw/rw clip info missing for %d\n",i);
				continue;
			}
			if(fw_t.getFirst() > 10)
				fw_t.setFirst(0);
			if(fw_t.getSecond()>10)
				fw_t.setSecond(0);
			if(rw_t.getFirst()>10)
				rw_t.setFirst(0);
			if(rw_t.getSecond() >10)
				rw_t.setSecond(0);
			
			System.out.printf("trim: %d (%s) (%s) (rls: %d, %d)\n",i,fw_t,rw_t,f_r.readlength,r_r.readlength);
			
			// The 3' trim is passed as a negative number, the form writeTrimmed takes for cutting
			// from the end.
			f_r.writeTrimmed(fw_out,""+i,fw_t.getFirst(),-fw_t.getSecond());
			r_r.writeTrimmed(rw_out,""+i,rw_t.getFirst(),-rw_t.getSecond());
			
			if(i%100000 == 0)
				System.out.printf("processed: %d/%d reads (%2.2f%%)\n",i+1,N,100.0*(i+1)/N);
		}
		
		fw_out.close();
		rw_out.close();
		
	}
	
	static FileUtils.RecordIterator csplitter = new FileUtils.RecordIterator("/");
	static final String CMAPFIRST = "1";
	
	// read names are either numeric ids, "<id>/<mate>" or arbitrary names that get sequential ids
	static int getReadId(SAMRecord sr,HashMap<String,Integer> name2read)
	{
		try
		{
			return Integer.parseInt(sr.getReadName());
		}
		catch(NumberFormatException e)
		{
			String sp[] = csplitter.split(sr.getReadName());
			
			if(sp.length==2)
			{
				Integer n;
				try
				{
					n = Integer.parseInt(sp[0]);
				}
				catch(NumberFormatException ne)
				{
					n = name2read.computeIfAbsent(sp[0],k->name2read.size());
				}
				boolean firstofpair = CMAPFIRST.equals(sp[1]);
				sr.setFirstOfPairFlag(firstofpair);
				sr.setReadPairedFlag(true);
				return n;
			}			
			else
			{
				Integer r_id = name2read.get(sr.getReadName());
				if(r_id==null)
				{
					r_id = name2read.size();
					name2read.put(sr.getReadName(),r_id);
				}
				return r_id;
			}	
		}
	}

	
	/**
	 * Parses options, then either runs retrim or scans the alignment file once, filling the joint
	 * and per-mate classifications. Then it prints the tables, optionally writes XML, and
	 * optionally plots the insert size distribution.
	 */
	public static void main(String[] args)
	{
		SimpleOptionParser cmd = new SimpleOptionParser(
				"i","org","n","fl","rl","transbt","checktrseqs","fwclipout","rwclipout","fwtrimout","rwtrimout","xml","readxml",
				"rrna",
				"insertsizedistribout"
				);

		
		cmd.setFile("i","rrna");
		cmd.setInt("n");
		cmd.setOptional("n","fwclipout","rwclipout","fwtrimout","rwtrimout","fl","rl","xml","readxml","insertsizedistribout","rrna");
		cmd.setSwitches("transbt","checktrseqs");
		if(!OptionParser.parseParams(args,true, false, true,cmd))
			return;
		
		// Retrim mode uses only the FASTQ and clip index files and returns before any organism or
		// alignment is loaded.
		if(cmd.isOptionSet("fwtrimout"))
		{
			retrim(cmd.getFile("fl"),cmd.getFile("rl"),cmd.getFile("fwclipout"),cmd.getFile("rwclipout"),cmd.getWriter("fwtrimout"),cmd.getWriter("rwtrimout"));
			return;
		}
		
		LogConfig.getLogger();
		Organism o = 	ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		
		int N = cmd.getOptionalInt("n",0);
		
		boolean got_paired = false;
		
		DNAInfoGetter dg = new GexInfoGetter(o.getGenome());
		GTFAnnotation gtf = o.getAnnot();
		TRInfoGetter tig = null;

		if(cmd.isSet("transbt"))
			tig = new TRInfoGetter(o);
		
		System.out.printf("indexdir:  %s\n",o.getDNAMappingIndexDir().getAbsolutePath());
		Classification c = new Classification(N);
		ReadInDelInfos rdi = new ReadInDelInfos();
		c.fw_clipOut = !cmd.isOptionSet("fwclipout")?null:getClipIndexer(cmd.getFile("fwclipout"));
		c.rw_clipOut = !cmd.isOptionSet("rwclipout")?null:getClipIndexer(cmd.getFile("rwclipout"));
		c.dna_getter = dg;
		c.gex = o.getGenome();
		c.fl = FastQReader.getIndexer(cmd.getOptionalFile("fl"),true);
		c.rl = FastQReader.getIndexer(cmd.getOptionalFile("rl"),true);
	
		
		// The two per-mate classifications share readers and clip outputs with c but keep their
		// own counts.
		Classification[] pairClass = new Classification[]{c.duplicate(),c.duplicate()};
		
		HashMap<String,Integer> name2read = new HashMap<String, Integer>();
		

		// Empty unless rRNA alignments are given; an empty set leaves the RRNA category untouched
		// after the scan.
		BitSet rrna_bs = new BitSet(0);
		if(cmd.isOptionSet("rrna"))
		 {
			AutoResizeBitSet fw_rrna = new AutoResizeBitSet(N==0?10000000:N,1000000);
			AutoResizeBitSet rw_rrna = new AutoResizeBitSet(N==0?10000000:N,1000000);
			
		   SAMFileReader sam_reader = new SAMFileReader(cmd.getFile("rrna"));
		   sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		   SAMRecordIterator it = sam_reader.iterator();
		   while (it.hasNext())
		   {
				SAMRecord sr = it.next();

				Integer sr_mm = (Integer) sr.getAttribute("XM");
				// Only rRNA alignments with at most two XM mismatches, at least one block and no
				// clipping count.
				if(sr_mm!=null && sr_mm>2) continue;

				if(sr.getAlignmentBlocks().size()==0)
					continue;
				
				int fw_clip = Math.abs(sr.getAlignmentStart()-sr.getUnclippedStart());
				int rw_clip = Math.abs(sr.getAlignmentEnd()-sr.getUnclippedEnd());

				if(fw_clip > 0 || rw_clip > 0) 
					continue;
				
				boolean fw = !sr.getReadPairedFlag() || sr.getFirstOfPairFlag();
				int rid = getReadId(sr, name2read);
 				AutoResizeBitSet target = fw?fw_rrna:rw_rrna;
				
				target.set(rid);
		   }
		   
			// For paired data a read id is kept only if both mates hit rRNA; without any
			// second-mate hits the first-mate set is used alone.
			rrna_bs = fw_rrna.getBitSet();
			if(rw_rrna.cardinality()>0)
				rrna_bs = SetInfo.intersect(rrna_bs, rw_rrna.getBitSet());
		 }
		
	    
		SAMFileReader sam_reader = new SAMFileReader(cmd.getFile("i"));
		sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
	    SAMRecordIterator it = sam_reader.iterator();
	    
	    HashMap<String,Integer> chr2mappings = new HashMap<String, Integer>();
	    
	    HashMap<String,Integer> readid2chr = new HashMap<String, Integer>();
	    
	    HashMap<Integer,Integer> reads2numgenes_fw = new HashMap<Integer,Integer>();
	    HashMap<Integer,Integer> reads2numgenes_rw = new HashMap<Integer,Integer>();
	    
	    int processed = 0;
	    int nmapped_primary = 0;
	    
	    HashMap<Integer,Integer> frame2count = new HashMap<Integer,Integer>();
	    HashMap<Integer,Integer> start2count = new HashMap<Integer,Integer>();

	    
	    while (it.hasNext())
	    {
	    	SAMRecord sr = it.next();
	    	processed++;
	    	if(processed%1000000 == 0) {
	    		// Progress output every million records, with the distribution of reading frames
	    		// and CDS start positions collected so far.
	    		double sfnorm = 100.0/NumUtils.sum(frame2count.values(),0).intValue();
	    		String finfos = ""+ObjectGetter.map(frame2count.entrySet(),e->String.format("fr: %d: %d (%2.2f %%)",e.getKey(),e.getValue(),sfnorm*e.getValue()));

	    		double ffnorm = 100.0/NumUtils.sum(start2count.values(),0).intValue();
	    		String ffinfos = ""+ObjectGetter.map(start2count.entrySet(),e->String.format("fr: %d: %d (%2.2f %%)",e.getKey(),e.getValue(),ffnorm*e.getValue()));

	    		System.out.printf("processed %2.2f Mio alignments... fr2count: %s\ns2count: %s\n",processed/1e6,finfos,ffinfos);
	    	}
	    	// Must run before the pairing flags are read below, because getReadId can set them
	    	// from the read name.
	    	int n = getReadId(sr,name2read);
	    	// Every read id is registered as seen in all three classifications, mapped or not.
	    	for(Classification sc:new Classification[]{c,pairClass[0],pairClass[1]}) {sc.reallocate(n); sc.seen.set(n);}
	    	Classification reportC = c;
	    	boolean primary = !sr.getNotPrimaryAlignmentFlag();
	    	boolean mapped = sr.getAlignmentBlocks().size()>0;
	    	got_paired = got_paired || sr.getReadPairedFlag(); 
	    	boolean fw = !sr.getReadPairedFlag() || sr.getFirstOfPairFlag();
	    	// Mapped primary alignments are counted in the mate's own classification; secondary
	    	// and unmapped records go to the joint one.
	    	if(mapped && primary) reportC = pairClass[fw?0:1];
	    	
	    	// Same-chromosome pairs are counted once per pair, from the first mate only, in the
	    	// joint classification.
	    	if(mapped && primary && fw && sr.getReadPairedFlag() && !sr.getMateUnmappedFlag() && sr.getReferenceIndex() - sr.getMateReferenceIndex() == 0) 
	    	{
	    		c.set(Types.SAMECHRMAPPED, n);
	    	}
	    	if(mapped && primary)
	    	{
	    		nmapped_primary++;
		    	{
		    		MapBuilder.update(chr2mappings,sr.getReferenceName());
		    	}
		    	
		    	if(tig!=null)
		    	{
		    		TRInfo tri = tig.getTRInfo(sr.getReferenceName());
		    		if(tri==null) throw new FRuntimeException("error cannot find transcript to %s(%d)\n",sr.getReferenceName(),sr.getReferenceIndex());
		    		Gene g = tri.t.parentGene;

		    		if(tri.t.protein!=null) {
		    			CodingExon cex = tri.t.protein.getExon(0);
		    			// Frame of the alignment start relative to the CDS start: start 1-based
		    			// 111 gives astart 110, and with sp 100 the frame is 10 % 3 = 1.
		    			// Alignments starting at or before the CDS start are not counted.
		    			int sp = cex.start_position_in_transcript;

			    		MapBuilder.update(start2count,sp);

		    			int astart = sr.getAlignmentStart()-1;
		    			if(astart>sp) {
		    				MapBuilder.update(frame2count,(astart -sp)%3);
		    			}
		    		}

		    		String gene_id = g.id;
		    		MapBuilder.update(reportC.genes2numreads,g);
		    		MapBuilder.update(reportC.biotype2numreads,tri.t.biotype);
		    		reportC.getReadsBioType(tri.t.biotype).set(n);
		    		
		    		// The insert is measured only from the leftmost mate and only if it is
		    		// unclipped. Example: alignment end 200 gives fr1_end 201, and a mate start of
		    		// 350 gives 149.
		    		if(sr.getReadPairedFlag() && !sr.getMateUnmappedFlag() && sr.getAlignmentStart() < sr.getMateAlignmentStart())
		    		{
		    			int fw_clip = Math.abs(sr.getAlignmentStart()-sr.getUnclippedStart());
		    			int rw_clip = Math.abs(sr.getAlignmentEnd()-sr.getUnclippedEnd());
		    			int fr1_end = sr.getAlignmentEnd()+1;
		    			int fr2_start = sr.getMateAlignmentStart();
		    			if(fw_clip == 0 && rw_clip == 0) 
		    				MapBuilder.update(c.paired_insert_sizes,fr2_start-fr1_end);
		    		}
		    	}
		    	else
		    	{
		    		Vector<Gene> v = ObjectGetter.toVector(gtf.getGenes(sr.getReferenceName(), sr.getAlignmentStart(), sr.getAlignmentEnd()));
		    		HashMap<Integer, Integer> reads2numgenes = fw?reads2numgenes_fw:reads2numgenes_rw;
		    		// Genes per read are counted for every alignment, but gene, biotype,
		    		// chromosome and strand statistics only when exactly one gene overlaps.
		    		MapBuilder.update(reportC.reads2numgenes,v.size());
		    		if(v.size()==1)
		    		{
		    			Gene mg = v.get(0);
		    			reportC.getReadsBioType(mg.biotype).set(n);
		    			reportC.getReadsChr(mg.chr).set(n);
		    			MapBuilder.update(reportC.genes2numreads,v.get(0));
			    		MapBuilder.update(reportC.biotype2numreads,v.get(0).biotype);
			    		boolean strandsame = mg.strand == !sr.getReadNegativeStrandFlag(); 
			    		// strandsame tells whether the read lies on the gene's strand. Example: a
			    		// second mate on the opposite strand of its gene gives fw false and
			    		// strandsame false, so strand_spec is true; getStrandSpecific receives the
			    		// negation.
			    		boolean strand_spec = fw==strandsame;
			    		reportC.getStrandSpecific(!strand_spec).set(n);
		    		}
		    	}
	    	}
	    	
	    	Vector<Types> v = getFlags(reportC,n,sr,rdi);

	    	int r_idx = n;
	    	Classification tc = reportC;
	    	// tc and r_idx are copies because lambdas need effectively final variables.
	    	ObjectGetter.apply(v,t->tc.set(t,r_idx));
	    	// For mapped primary records reportC already is this mate's classification, so setting
	    	// again changes nothing; otherwise this adds the flags to the mate's classification as
	    	// well.
	    	if(sr.getReadPairedFlag())
	    	{
	    		int idx= sr.getFirstOfPairFlag()?0:1;
	    		ObjectGetter.apply(v,t->pairClass[idx].set(t,r_idx));
	    	}	    	
	    }
	    
	    if(rrna_bs.cardinality()!=0)
	    	for(Classification cc:new Classification[]{c,pairClass[0],pairClass[1]}) {
	    		// The rRNA set is applied after the scan and replaces whatever RRNA sets the
	    		// classifications held.
	    		cc.classes.put(Types.RRNA, rrna_bs);
	    	}
        
	    System.out.printf("%s after %d alignments\n",cmd.getFile("i").getName(),processed);
	    print(got_paired,c,pairClass[0],pairClass[1]);
	    
	    if(cmd.isOptionSet("xml"))
	    {
	    	File xml = cmd.getFile("xml");
	    	File idx = new File(xml.getAbsolutePath()+".bs_index");
	    	writeXML(xml,idx,c,pairClass[0],pairClass[1]);
	    }
	    
	    System.out.println("chr mappings");
	    MapBuilder.printSortedInfos(chr2mappings,nmapped_primary, 10);

	    if(tig!=null)
	    {
	    	
	    	Expression e = SetInfo.getBitSetExpression(c.n);
	    	// Operands are numbered in argument order: 0 same-chromosome pairs, 1 first-mate
	    	// protein_coding reads, 2 to 7 split, 5'-clipped and 3'-clipped reads of each mate,
	    	// whose union is subtracted.
	    	BitSet bs = (BitSet) e.evalExpression(" (0 ^ 1) - (2 + 3 + 4 + 5 + 6 + 7) ",
	    			c.classes.get(Types.SAMECHRMAPPED),pairClass[0].biotype2reads.get("protein_coding"),pairClass[0].classes.get(Types.SPLIT),pairClass[1].classes.get(Types.SPLIT),
	    			pairClass[0].classes.get(Types.FW_CLIPPED),pairClass[1].classes.get(Types.FW_CLIPPED),
	    			pairClass[0].classes.get(Types.RW_CLIPPED),pairClass[1].classes.get(Types.RW_CLIPPED));
	    	
	    	
	    	// The percentage uses c.n, the current bitset capacity, as denominator.
	    	System.out.printf("proper protein coding pairs: %d (%2.2f %%)\n",bs.cardinality(),bs.cardinality()*100.0/c.n);
	    }
	    
        File insertout = cmd.getOptionalFile("insertsizedistribout");
        if(insertout!=null && c.paired_insert_sizes.size()>0)
        {
        	Rplot.RPlotConfiguration pc = new Rplot.RPlotConfiguration();
        	Vector<Pair<Integer,Integer>> v = ObjectGetter.map(c.paired_insert_sizes.entrySet(),e->Pair.create(e.getKey(), e.getValue()));
        	// Sorted by Pair's natural order before plotting, and the x axis is limited to -500 to
        	// 500, so larger inserts fall outside the plot.
        	Collections.sort(v);
        	new Line("insert sizes",pc,null,ObjectGetter.map(v,p->p.getFirst()),ObjectGetter.map(v,p->p.getSecond()));
        	pc.setXlimits(Pair.create(-500.0,500.0));
        	pc.setXlabel("insert size (without the reads)");
        	pc.setYlabel("frequency");
        	pc.configureLegend("topleft");
        	Rplot rp = new Rplot(pc);
        	rp.plot(false);
        	ImageUtils.saveImage(rp.getBufferedImage(),insertout);
        	rp.destroy();
        }
	}

}
