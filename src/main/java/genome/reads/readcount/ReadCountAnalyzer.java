/*
 * Collects, per gene, the set of read ids each sample assigns to it, from BAM records or a binary
 * dump, and compares every pair of sample groups gene by gene. In main, each source line of a
 * setup file becomes a ReadCountIterator; a MultiMergeSortIterator merges them in ReadCounts order
 * (numeric chromosome, gene end, gene id), and consecutive records with one id are grouped and
 * passed to process_current, which builds DiffReadAssignment rows for a Swing table. The static
 * annotation must be loaded before any iterator is built, because the iterators and compareTo look
 * up gene regions through it. READ_GETTERS, filled from the optional bams file, feeds the per-gene
 * region plot.
 */
package genome.reads.readcount;

import genome.reads.BAMIterator;

import java.awt.Color;
import java.awt.Dimension;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MultiMergeSortIterator;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.index.StringBasedDoubleRAFIndex;
import lmu.utils.plotting.AbstractZoomedMultiPicPlane;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class ReadCountAnalyzer
{
	/**
	 * Gene annotation shared by the iterators, ReadCounts ordering and the detail plots; main
	 * assigns it before building any iterator.
	 */
	public static GFFBasedIsoformRegionGetter annotation=null;
	/**
	 * Chromosome names "1" to "22" without prefix; records on other chromosomes are dropped, which
	 * also keeps Integer.parseInt in comparePosition from failing.
	 */
	public static HashSet<String> STD_CHR = new HashSet<String>();
	static { for(int i=1;i<23;i++) STD_CHR.add(""+i);}
	/**
	 * Maps a sample name to the indexed BAM reader used to draw that sample's reads in the details
	 * plot.
	 */
	public static HashMap<String,ReadGetter> READ_GETTERS=new HashMap<>();
	
	public static enum ReadCountSource
	{
		BAM, CSV ,BINARY;
		public static final String ID_COL="gene_id";
		
		/**
		 * Reads into a fresh map; see the three-argument form.
		 */
		public HashMap<String,ReadCounts> read(File a_file,Vector<String> samples)
		{
			return this.read(a_file, samples, new HashMap<String,ReadCounts>());
		}
		
		/**
		 * Dispatches on the source kind and adds to current, which is also returned; CSV always
		 * throws, and an IOException from the binary reader is rethrown as FRuntimeException.
		 */
		public HashMap<String,ReadCounts> read(File a_file,Vector<String> samples,HashMap<String,ReadCounts> current)
		{
			switch(this)
			{
				case BAM:
					return readBAM(a_file,samples,current);
				case CSV:
					throw new FRuntimeException("reading csv not implemented yet!");
				case BINARY:
					try {
						return readBinary(a_file,samples,current);
					} catch (IOException e) {
						throw new FRuntimeException("error while reading from %s",a_file.toString());
					}
				default: return null;

			}
		}
	}
		
	/**
	 * Wraps the samples in a new vector and fills an empty map.
	 */
	public static HashMap<String,ReadCounts> readBAM(File infile,Vector<String> sample)
	{
		return readBAM(infile,ObjectGetter.toVector(sample),new HashMap<String,ReadCounts>());
	}
	
	/**
	 * Only the first sample name is used: every kept record adds its numeric read name to that
	 * sample's set for the target in the XT attribute, creating ReadCounts on demand.
	 */
	public static HashMap<String,ReadCounts> readBAM(File infile,Vector<String> samples,HashMap<String,ReadCounts> current)
	{
		
		String sample = ObjectGetter.first(samples);
		SAMFileReader sfr = new SAMFileReader(infile);
		// SILENT validation keeps malformed records from aborting the scan.
		sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMRecordIterator sit = sfr.iterator();
		int progress=0;
		// sw is pre-incremented before the test, so records 1, 3, 5, ... are kept and 2, 4, 6, ...
		// skipped.
		int sw=0;
		while(sit.hasNext())
		{
			SAMRecord sr = sit.next();
			// only every other record is used
			if((++sw%2)==0) continue;
			// Only records whose XS attribute is exactly "Assigned" are counted; a missing
			// attribute also fails this test.
			if(!"Assigned".equals(sr.getAttribute("XS"))) continue;
		
			// Read names must be decimal integers, otherwise parseInt throws
			// NumberFormatException.
			int read_id = Integer.parseInt(sr.getReadName());
			String target = (String)sr.getAttribute("XT");
			ReadCounts rcs = current.get(target);
			if(rcs==null)
			{
				rcs=new ReadCounts(target);
				current.put(target,rcs);
			}
			rcs.add(sample,read_id);
			System.out.println(target);
			++progress;
			if((progress%100000)==0)
				System.out.printf("processed %d reads!\n",progress);
		}
		return current;
	}
	
	/**
	 * Reads into a fresh map; see the three-argument form.
	 */
	public static HashMap<String,ReadCounts> readBinary(File infile,Vector<String> samples) throws IOException
	{
		return readBinary(infile,samples,new HashMap<String,ReadCounts>());
	}

	/**
	 * Each record is a string gene id followed, per sample in the order of samples, by an int
	 * count n and n big-endian int read ids; records repeat until end of file. The samples vector
	 * must therefore match the order the file was written in.
	 */
	public static HashMap<String,ReadCounts> readBinary(File infile,Vector<String> samples,HashMap<String,ReadCounts> current) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(infile,"rwd");
		try
		{
			int progress=0;
			while(true)
			{
				// An EOFException here, at a record boundary, is the normal end of the loop and is
				// caught below.
				String id = StringBasedDoubleRAFIndex.readString(-1,raf,false);
				ReadCounts rcs=new ReadCounts(id);
				current.put(id,rcs);
				for(int i=0;i<samples.size();i++)
				{
					String sample = samples.get(i);
					int size = raf.readInt();
					// Each id takes four bytes, so a count of 3 reads 12 bytes.
					byte[] data=new byte[size*4];
					raf.read(data);
					IntBuffer ib = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
					while(ib.hasRemaining()) 
						rcs.add(sample,ib.get());
				}
				
				++progress;
				if((progress%1000)==0)
					System.out.printf("read %d genes...\n",progress);
			}
		}
		catch(EOFException e)
		{
			System.out.printf("successfully iterated over RAF: %s\n", infile.toString());
		}
		catch(IOException e)
		{
			throw new FRuntimeException("error while reading from %s",infile.toString());
		}
		finally 
		{
			raf.close();
		}
		return current;
	}
	
	
	/**
	 * Turns a BAM stream into per-gene ReadCounts, holding genes open in current until no later
	 * record can reach them, then releasing them in batches.
	 */
	public static class BAMReadCountIterator extends ReadCountIterator
	{
		SAMFileReader reader;
		Iterator<SAMRecord> sam_it;
		/**
		 * Genes still collecting reads, keyed by the XT target id.
		 */
		HashMap<String,ReadCounts> current=new HashMap<>();
		String sample=null;
		/**
		 * Counts second-of-pair records seen, whether or not they were assigned.
		 */
		int total_read_pairs_processed=0;

		public BAMReadCountIterator(File src_file,String sample) 
		{
			super(src_file);
			reader=new SAMFileReader( this.src_file );
			reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			sam_it = reader.iterator();
			this.sample=sample;
			// Pre-fills the buffer; this runs after sample and sam_it are set because fill_buffer
			// needs both.
			fill_buffer();
		}

		@Override
		public void fill_buffer() 
		{
			// After the stream has been exhausted, current has already been flushed, so there is
			// nothing left to add.
			if(this.is_empty)
				return;
			
			Vector<ReadCounts> ready=new Vector<ReadCounts>();
			Vector<String> to_remove=new Vector<String>();
			boolean broken=false;
			int progress=0;
			while(sam_it.hasNext())
			{
				SAMRecord sr = sam_it.next();
				// First-of-pair records are skipped, so each pair contributes at most one record.
				if(sr.getFirstOfPairFlag())
					continue;
				++this.total_read_pairs_processed;
				if(!"Assigned".equals(sr.getAttribute("XS")))continue;
				// Non-standard chromosomes are dropped here so their genes never reach
				// comparePosition.
				if(!STD_CHR.contains(sr.getReferenceName())) continue;
				++progress;
				int read_id = Integer.parseInt(sr.getReadName());
				String target = (String)sr.getAttribute("XT");
				ReadCounts rcs = current.get(target);
				if(rcs==null)
				{
					rcs=new ReadCounts(target);
					rcs.src=this.src_file.toString();
					// The gene region is needed for the flush test below and for ordering in the
					// priority queue.
					rcs.gene=annotation.getRegionById(target);
					current.put(target,rcs);
				}
				rcs.add(sample,read_id);
				// The flush test runs only on every 1000th counted read, or on every read once
				// ready has reached BUFFER_SIZE.
				if(ready.size()<this.BUFFER_SIZE && (progress%1000)!=0)
					continue;
				// The smaller of the two mate starts is used as the current position.
				int start = Math.min(sr.getAlignmentStart(),sr.getMateAlignmentStart());
				String chr = sr.getReferenceName();
				// TODO: something better?
				for(Map.Entry<String,ReadCounts> en:current.entrySet())
				{
					ReadCounts val = en.getValue();
					// A gene stays open while it lies on the current chromosome and ends at or
					// after start; every other gene is moved to ready, which is correct only when
					// records arrive sorted by coordinate.
					if(val.gene.chr.equals(chr) && val.gene.end>=start)
						continue;
					ready.add(val);
					to_remove.add(en.getKey());	
				}
				ObjectGetter.apply(to_remove,current::remove);
				to_remove.clear();
				// Once a full batch is ready the scan pauses; the rest of the stream is read on
				// the next call.
				if(ready.size()>=this.BUFFER_SIZE)
				{
					broken=true;
					break;
				}
				
			}
			// The stream ended without filling a batch, so every open gene is complete and is
			// released now.
			if(!broken)
			{
				this.is_empty=true;
				ready.addAll(current.values());
			}
			
			ObjectGetter.apply(to_remove,current::remove);
			// The buffer is a priority queue, so each batch leaves in ReadCounts order.
			ObjectGetter.apply(ready,buffer::add);
		}
	}
	
	/**
	 * Reads the binary record layout of readBinary one gene at a time, attaching each gene's
	 * annotation region.
	 */
	public static class BinaryReadCountIterator extends ReadCountIterator
	{
		final RandomAccessFile raf;
		int num_samples;
		Vector<String> samples=null;
		
		/**
		 * The samples vector sets both how many count blocks each record holds and the sample name
		 * each block is filed under.
		 */
		public BinaryReadCountIterator(File src_file, Vector<String> samples) 
		{
			super(src_file);
			this.num_samples = samples.size();
			this.samples=samples;
			try 
			{
				raf = new RandomAccessFile(this.src_file,"rwd");
			} 
			catch (FileNotFoundException e)
			{
				throw new FRuntimeException("could not open file: %s",src_file.toString());
			}
			fill_buffer();
		}

		@Override
		public void fill_buffer() 
		{
			// Adds up to BUFFER_SIZE genes on standard chromosomes, stopping early at end of file.
			for(int i=0;i<this.BUFFER_SIZE;i++)
			{
				ReadCounts next=this.readNext();
				if(next==null)
					break;
				if(!STD_CHR.contains(next.gene.chr))
				{
					// Decrementing i keeps skipped genes out of the batch count, so a batch still
					// holds BUFFER_SIZE accepted genes when the file has enough.
					--i;continue;
				}
				buffer.add(next);
			}
		}
		
		/**
		 * Returns the next record, or null after setting is_empty once end of file is reached.
		 */
		public ReadCounts readNext()
		{
			try
			{
				String id = StringBasedDoubleRAFIndex.readString(-1,raf,false);
				ReadCounts rcs=new ReadCounts(id);
				rcs.src=this.src_file.toString();
				// Every id in the file must exist in the annotation; otherwise FRuntimeException
				// is thrown.
				rcs.gene=annotation.getRegionById(id);
				if(rcs.gene==null)
					throw new FRuntimeException("whtat the fuck");
				for(int i=0;i<num_samples;i++)
				{
					int size = raf.readInt();
					byte[] data=new byte[size*4];
					raf.read(data);
					IntBuffer ib = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
					while(ib.hasRemaining()) 
						rcs.add(samples.get(i),ib.get());
				}
				return rcs;
			}
			catch(EOFException e)
			{
				System.out.println("successfully iterated over BINARY");
				// An EOFException here ends the data; the method then falls through to return
				// null.
				this.is_empty=true;
			}
			catch(IOException e)
			{
				throw new FRuntimeException("error while reading from %s",raf.toString());
			}
			return null;
		}
	}
	
	
	/**
	 * Base for iterators that keep a sorted batch of ReadCounts and ask the subclass to refill it
	 * when it runs out.
	 */
	public static abstract class ReadCountIterator implements Iterator<ReadCounts>
	{
		ReadCountSource src;
		File src_file;
		/**
		 * Ordered by ReadCounts.compareTo, so poll returns the lowest gene of the current batch.
		 */
		PriorityQueue<ReadCounts> buffer=new PriorityQueue<ReadCounts>(Comparator.naturalOrder());
		/**
		 * Batch size that subclasses try to reach on each fill.
		 */
		int BUFFER_SIZE=100;
		/**
		 * Set by a subclass once its source is exhausted; items may still remain in buffer.
		 */
		boolean is_empty=false;

		public ReadCountIterator()
		{
		}
		
		/**
		 * Builds a BAM iterator for one sample and records its source kind.
		 */
		public static ReadCountIterator fromBAM(File src_file,String sample)
		{
			ReadCountIterator res=new BAMReadCountIterator(src_file,sample);
			res.src = ReadCountSource.BAM;
			return res;
		}
		
		public static ReadCountIterator fromBinary(File src_file,Vector<String> samples)
		{
			ReadCountIterator res=new BinaryReadCountIterator(src_file,samples);
			res.src = ReadCountSource.BINARY;
			return res;
		}
		
		public ReadCountIterator(File src_file)
		{
			this.src_file=src_file;
		}
		
		public ReadCountIterator(ReadCountSource src,File src_file)
		{
			this.src=src;
			this.src_file=src_file;
		}
		
		public abstract void fill_buffer();
	
		/**
		 * Refills when the buffer is empty, then reports items while the source is still open or
		 * the buffer is non-empty.
		 */
		@Override
		public boolean hasNext()
		{
			if(this.buffer.isEmpty())
				fill_buffer();
			
			return !is_empty || !buffer.isEmpty();
		}
	
		/**
		 * Refills an empty buffer once; if it is still empty, NoSuchElementException is thrown.
		 */
		@Override
		public ReadCounts next()
		{
			if(this.buffer.isEmpty())
			{
				fill_buffer();
				if(buffer.isEmpty()) 
					throw new NoSuchElementException("Iterator is emtpy!");
			}
			return this.buffer.poll();
		}
	}
	
	/**
	 * Tests for strictly increasing order, so equal neighbours count as unsorted; vectors with
	 * fewer than two elements are sorted.
	 */
	public static <A extends Comparable> boolean isSorted(Vector<A> target)
	{
		for(int i=0;i<target.size()-1;i++)
			if(target.get(i).compareTo(target.get(i+1))>=0) return false;
		return true;
	}
	
	/**
	 * Read ids per sample for one gene, plus the gene region and the source path used for ordering
	 * and display.
	 */
	public static class ReadCounts implements Comparable<ReadCounts>
	{
		String id;
		MultiIsoformRegion gene;
		/**
		 * Sample name to the distinct read ids assigned to this gene; duplicates collapse in the
		 * set.
		 */
		HashMap<String,HashSet<Integer>> read_ids;
		/**
		 * Path of the file the counts came from, set by the iterators.
		 */
		String src="";
		public ReadCounts(String id)
		{
			this.id=id;
			read_ids=new HashMap<String,HashSet<Integer>>();
		}
		
		/**
		 * Creates the sample's set on first use.
		 */
		public void add(String sample,Integer read_id)
		{
			if(!(read_ids.containsKey(sample)))
				read_ids.put(sample,new HashSet<Integer>());
			read_ids.get(sample).add(read_id);
		}
		
		/**
		 * Returns null for an empty iterator; otherwise returns the first element, changed in
		 * place. A sample already present keeps its existing set, and later sets for that sample
		 * are not added, so only new sample names are copied over, sharing the same set objects.
		 */
		public static ReadCounts merge(Iterator<ReadCounts> it)
		{
			if(!it.hasNext()) return null;
			ReadCounts res= it.next();
			while(it.hasNext())
			{
				ReadCounts tmp=it.next();
				for(String k:tmp.read_ids.keySet())
				{
					if(res.read_ids.containsKey(k)) continue;
					res.read_ids.put(k,tmp.read_ids.get(k));
				}
					
			}
			return res;
		}
		
		/**
		 * Equal gene ids compare as equal; otherwise genes order by position, and the id string
		 * breaks ties between genes with the same chromosome and end.
		 */
		@Override
		public int compareTo(ReadCounts o)
		{
			if(this.gene.id.equals(o.gene.id))
				return 0;
			int pos = this.comparePosition(o);
			if(pos==0)
				return this.gene.id.compareTo(o.gene.id);
			else return pos;
		}
		
		/**
		 * Chromosomes compare as numbers, so "2" sorts before "10" (as strings it would sort
		 * after); within a chromosome, the gene end decides.
		 */
		public int comparePosition(ReadCounts o)
		{
			int chr1=Integer.parseInt(this.gene.chr);
			int chr2=Integer.parseInt(o.gene.chr);
			if(chr1==chr2)
				return Integer.compare(this.gene.end,o.gene.end);
			else
				return Integer.compare(chr1, chr2);
		}
		
		@Override
		public String toString()
		{
			return this.gene.id;
		}
	}

	/**
	 * For one gene, compares the read sets of group first against group second, per sample:
	 * totals, ids unique to each side and the size of the overlap.
	 */
	public static class DiffReadAssignment
	{
		String id=null;	
		HashMap<String,Integer> num_reads_s1=new HashMap<>();
		HashMap<String,Integer> num_reads_s2=new HashMap<>();
		HashMap<String,HashSet<Integer>> uniq_s1=new HashMap<>();
		HashMap<String,HashSet<Integer>> uniq_s2=new HashMap<>();
		HashMap<String,Integer> shared=new HashMap<>();
		InfoGetter info=null;
		
		/**
		 * Sets only first; the data argument is not stored.
		 */
		public DiffReadAssignment(HashMap<String,Vector<Integer>> data,int reference)
		{
			this.first=reference;
		}
		int first,second;
		
		/**
		 * info turns a group index into the label used in the detail view column headers.
		 */
		public DiffReadAssignment(String id,int first,int second,InfoGetter info)
		{
			this.id=id;
			this.first=first;
			this.second=second;
			this.info=info;
		}
		
		/**
		 * Labels groups by their number as text.
		 */
		public DiffReadAssignment(String id,int first,int second)
		{
			this(id,first,second,_i -> _i+"");
		}
		
		public void addS1(String target,HashSet<Integer> data)
		{
			this.uniq_s1.put(target, data);
		}
		
		public void addS2(String target,HashSet<Integer> data)
		{
			this.uniq_s2.put(target, data);
		}
		
		public void addShared(String target,Integer i)
		{
			this.shared.put(target, i);
		}
		
		public void addTotalS1(String target,Integer i)
		{
			this.num_reads_s1.put(target, i);
		}
		
		public void addTotalS2(String target,Integer i)
		{
			this.num_reads_s2.put(target, i);
		}
		
		/**
		 * Mutable holder for the row selected in the detail table, so the export box and the
		 * selection callback share it.
		 */
		public static class Selection
		{
			ObjectGetter og;
			public void setSelection(ObjectGetter og)
			{
				this.og=og;
			}
			
			public ObjectGetter getSelection()
			{
				return og;
			}
		}
		
		/**
		 * Supplies a display label for a group index.
		 */
		public static interface InfoGetter
		{
			public String getInfo(int index);
		}
		
		/**
		 * Builds a per-sample table for this gene, with a text box that exports the selected
		 * sample's reads unique to the first group, and a details menu that plots the gene, its
		 * overlapping genes and those reads.
		 */
		public PagedDataTable.MJFrame getDetailView()
		{
			DataTable.HeaderGetterManager<String> hgm=DataTable.<String>buildHeader("gene_id", (_s) -> id)
				.add("sample", _s -> _s)
				.add("uniq_"+this.info.getInfo(first), _s -> uniq_s1.containsKey(_s) ?uniq_s1.get(_s).size() :0)
				.add("uniq_"+this.info.getInfo(second), _s -> uniq_s2.containsKey(_s) ?uniq_s2.get(_s).size() :0)
				.add("shared", _s -> shared.containsKey(_s) ? shared.get(_s) : 0);
			
			// A row is made for each sample found in any of the unique or shared maps.
			HashSet<String> all_samples=new HashSet<String>();
			ObjectGetter.apply(this.uniq_s1.keySet(),_s -> all_samples.add(_s));
			ObjectGetter.apply(this.uniq_s2.keySet(),_s -> all_samples.add(_s));
			ObjectGetter.apply(this.shared.keySet(),_s -> all_samples.add(_s));
			// TODO: connect this table view with "GroupedListDetailView" of some kind.
			DataTable dt = DataTable.buildTable(all_samples,hgm);
			Selection current_selection=new Selection();
			PagedDataTable.MJFrame tmp_view = PagedDataTable.getDetailViewFrame(dt,null,_og -> current_selection.setSelection(_og));
			// The text typed into the box is used as the output file path; each read id is written
			// on its own line.
			tmp_view.addControlTextBox("Export reads", 5, _s -> 
			{
				System.out.println(_s);
				// Nothing is exported until a table row has been selected.
				if(null==current_selection)
					return;
				if(null==current_selection.og)
					return;
				// The selected table row wraps a sample name; its reads unique to the first group are
				// exported.
				HashSet<Integer> data=uniq_s1.get((String)current_selection.getSelection().getInData());
				try
				{
					PrintWriter pw = FileUtils.getWriter(new File(_s));
					ObjectGetter.apply(data, x -> pw.println(x));
					pw.close();
				}
				catch(Exception e)
				{
					throw new FRuntimeException("Error while attempting to write read ids to %s",_s);
				}
				System.out.printf("data size: %d\n",data.size());
			});			
			// Plots all isoforms of this gene and of the genes overlapping it, then adds the
			// selected sample's reads unique to the first group.
			tmp_view.addMenu("details", _og -> {

				System.out.println("doing at least sth...");
				MultiIsoformRegion gene = annotation.getRegionById(this.id);
			
				RegionPlot.RegionDecorator pos_strand_tr = new RegionPlot.RegionDecorator(new Color(0,0,100), true);
				RegionPlot.RegionDecorator neg_strand_tr = new RegionPlot.RegionDecorator(new Color(100,0,0), true);
				RegionPlot.RegionDecorator ov_gene_dec = new RegionPlot.RegionDecorator(new Color(0,100,0), true);
				Vector<MultiIsoformRegion> ov_genes = new Vector<>();
				// The gene itself is returned by the overlap query and is filtered out by id.
				Iterator<MultiIsoformRegion> gene_it = annotation.getRegions(gene.chr,gene.start,gene.end);
				while(gene_it.hasNext()) 
				{
					MultiIsoformRegion tmp_gene = gene_it.next();
					if(tmp_gene.id.equals(gene.id)) continue;
					ov_genes.add(tmp_gene);
				}
				
				JFrame region_plot = new JFrame(gene.id+": "+ov_genes.size()+" overlapping genes");
				
				int start_view = gene.start;
				int end_view = gene.end;
				
				// The view is widened to cover every overlapping gene as well.
				for(MultiIsoformRegion ov_gene : ov_genes)
				{
					start_view = Math.min(start_view, ov_gene.start);
					end_view = Math.max(end_view, ov_gene.end);
				}
				
				
				// A final copy is needed because start_view is reassigned above and the lambdas
				// below can capture only effectively final locals.
				final int startt_view = start_view;
				
				double default_zoom = 0.001;
				double exon_zoom = 1.0f;
				int target_width = 1000;
				Object EXON = new Object();
				
				// Aims for a plot about target_width pixels wide.
				AbstractZoomedMultiPicPlane _plot=new AbstractZoomedMultiPicPlane(null,region_plot,target_width);
				
				// All isoforms are shifted so the view starts at coordinate 0, then merged into
				// one region set for the zoom layout.
				RegionVector merged = new RegionVector();
				for(RegionVector rv:gene.isoforms.values())
					merged = RegionVector.merge(merged, rv.translate(-start_view));
				
				for(MultiIsoformRegion ov_gene:ov_genes)
					for(RegionVector rv:ov_gene.isoforms.values())
						merged = RegionVector.merge(merged, rv.translate(-start_view));
				
				
				// First pass: intronic space is drawn at default_zoom and exonic regions at
				// exon_zoom, to measure the resulting zoomed length.
				ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(end_view-start_view+1,default_zoom,null);
				
				zooming.addCategory(EXON, exon_zoom, null);
				ObjectGetter.apply(merged.getRegions(), _r -> zooming.addRegion(_r, EXON));
				zooming.update();
				
				// corrections!
				int zl = zooming.getZoomedLength();
				// Both factors are scaled by target_width / zl, so the second converter's zoomed
				// length comes out near target_width; for example zl = 2000 gives correct = 0.5,
				// c_def = 0.0005 and c_ex = 0.5.
				double correct = target_width / (double)zl;
		
				double c_def = correct*default_zoom;
				double c_ex = correct*exon_zoom;
				
				ZoomedCoordinateConverter czooming = new ZoomedCoordinateConverter(end_view-start_view+1,c_def,null);
				
				czooming.addCategory(EXON, c_ex, null);
				ObjectGetter.apply(merged.getRegions(), _r -> czooming.addRegion(_r, EXON));
				czooming.update();
				
				// corrections end
				
				_plot.setZoomedConverter(czooming);
				RegionPicturePane rpp = _plot.createRegionPane("annotation");
				for(Map.Entry<String, RegionVector> en : gene.isoforms.entrySet())
				{
					System.out.println("adding region for "+en.getKey());
					// Each isoform of the gene gets its own row, coloured by the gene's strand:
					// dark blue for plus, dark red for minus.
					rpp.addRegion(en.getKey(),null,RegionVector.translate(en.getValue(),-start_view)).setDefaultDecorator( gene.strand ? pos_strand_tr : neg_strand_tr);
				}
				
		
				// Isoforms of overlapping genes are drawn in dark green and labelled with gene id
				// and strand.
				ObjectGetter.apply(ov_genes,_ov_gene -> 
					ObjectGetter.apply(_ov_gene.isoforms.values(), _rv -> rpp.addRegion(_ov_gene.id+": "+_ov_gene.strand, null, RegionVector.translate(_rv, -startt_view)).setDefaultDecorator(ov_gene_dec)));
				
				
				System.out.println(READ_GETTERS);
				
				// The sample in the selected row picks both the read ids and the BAM reader.
				HashSet<Integer> tmp = uniq_s1.get(_og.getString("sample"));
				ReadGetter rg = READ_GETTERS.get(_og.getString("sample"));
				// Returns one merged region set per read id, limited to the ids in tmp.
				Vector<Pair<Integer,RegionVector>> tmpv=rg.getReads(gene.chr,gene.start,gene.end,tmp);
				ObjectGetter.apply(tmpv, _p -> rpp.addRegion(_p.getFirst()+"",null,RegionVector.translate(_p.getSecond(), -startt_view)));
				// Read regions are also registered as exon category, so the areas they cover are
				// expanded like exons once czooming is updated.
				ObjectGetter.apply(tmpv, _p -> czooming.addRegion(RegionVector.translate(_p.getSecond(),-startt_view),EXON));
				// now update picture plane with reads.
				czooming.update();
				// The converter is updated before the panes are redrawn, so the reads are laid out
				// with the new zoom.
				rpp.update();
				
				_plot.update(true);
				_plot.setVisible(true);
				region_plot.pack();
				region_plot.setVisible(true);
			});
			
			tmp_view.setPreferredSize(new Dimension(1200,675));
			return tmp_view;
		}
	}
	
	/**
	 * Reads alignments of one sample from an indexed BAM, so that the details plot can draw
	 * selected reads.
	 */
	public static class ReadGetter
	{
		String sample=null;
		SAMFileReader sfr=null;
		
		public ReadGetter(String sample,File infile)
		{
			this.sample=sample;
			sfr= new SAMFileReader(infile, new File(infile.toString()+".bai"));
			sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		}
		
		/**
		 * Collects all primary alignments overlapping chr:start-end whose numeric read name is in
		 * targets, groups them by read id, and merges each group's regions into one RegionVector.
		 */
		public Vector<Pair<Integer,RegionVector>> getReads(String chr,int start,int end,HashSet<Integer> targets)
		{
			System.out.printf("trying to find reads for %s(%d,%d)\n",chr,start,end);
			// TODO: how to handle things that are XS:Assigned something?
			SAMRecordIterator it = sfr.queryOverlapping(chr, start, end);
			HashMap<Integer,Vector<RegionVector>> reads=new HashMap<>();
			HashMap<String,Integer> read_attribute_distribution=new HashMap<>();
			while(it.hasNext())
			{
				SAMRecord sr = it.next();
				// Secondary alignments are skipped, so each mate contributes its primary record
				// only.
				if(sr.getNotPrimaryAlignmentFlag()) continue;
				// Read names must parse as integers, as in the count readers.
				if(!targets.contains(Integer.parseInt(sr.getReadName()))) continue;
				int read_id_int = Integer.parseInt(sr.getReadName());
				Vector<RegionVector> tmp_data=reads.get(read_id_int);
				if(tmp_data==null)
				{
					tmp_data=new Vector<>();
					reads.put(read_id_int,tmp_data);
				}
				// Both mates of a pair land in the same vector and are merged in the return step.
				tmp_data.add(BAMIterator.toRV(sr,new TreeSet<Region1D>(), new TreeSet<Region1D>(), 0));
				// Tallies XS values of the returned reads, printed below.
				read_attribute_distribution.merge((String)sr.getAttribute("XS"), 1,Integer::sum);
			}
			// SAMFileReader allows only one open iterator at a time, so it is closed before the
			// next query.
			it.close();
			System.out.println("ATTRIBUTE DISTRIBUTION:");
			ObjectGetter.apply(read_attribute_distribution.entrySet(), _me -> System.out.printf("%s: %d\n",_me.getKey(),_me.getValue()));
			// Each result pair holds a read id and the union of its mates' regions.
			return ObjectGetter.map(reads.entrySet(), _me -> { RegionVector merged=RegionVector.merge(_me.getValue()); return Pair.create(_me.getKey(), merged);} );
			
		}
	}
	
	/**
	 * Takes, for one gene, the ReadCounts of each group and returns one DiffReadAssignment per
	 * unordered pair of groups; returns null when there is no group.
	 */
	public static Vector<DiffReadAssignment> process_current(HashMap<Integer,Vector<ReadCounts>> inputs,
			HashMap<Integer,String> description,String id)
	{
		// A single group yields an empty vector, since it has no pair to compare.
		if(inputs.size()==0) return null;
		
		// One merged ReadCounts per group, keyed in ascending group order.
		TreeMap<Integer,ReadCounts> merged=new TreeMap<>();

		ObjectGetter.apply(inputs.entrySet(), _me -> 
		{
			ReadCounts counts=merged.put(_me.getKey(), ReadCounts.merge(_me.getValue().iterator()) );
		});
		
		Vector<DiffReadAssignment> dras=new Vector<DiffReadAssignment>();
		
		// now: for every pair (type1,type2): determine disjoint sets of reads.
		// not easy since the sets vary between all samples.
		for(Integer i:merged.keySet())
		{
			// Pairs use i > j only, so groups 1, 2 and 3 give the pairs (2,1), (3,1) and (3,2),
			// each once.
			ReadCounts r1 = merged.get(i);
			for(Integer j:merged.keySet())
			{
				if(j>=i)continue;
				ReadCounts r2 = merged.get(j);
				// Group labels come from description when given; otherwise the group number is
				// used.
				DiffReadAssignment dra=new DiffReadAssignment(id,i,j,_i -> description==null ? _i+"" : description.get(_i));
				for(String s1:r1.read_ids.keySet())
				{
					// Only samples present in both groups are compared.
					if(!r2.read_ids.containsKey(s1)) continue;
					HashSet<Integer> set1 = r1.read_ids.get(s1);
					HashSet<Integer> set2 = r2.read_ids.get(s1);
					dra.addTotalS1(s1,set1.size());
					dra.addTotalS2(s1,set2.size());
					// Example: set1 {1,2,3} and set2 {2,4} give uniq_s1 {1,3}, uniq_s2 {4} and
					// shared size 1.
					HashSet<Integer> uniq_s1 = new HashSet<Integer>(set1);
					uniq_s1.removeAll(set2);
					dra.addS1(s1,uniq_s1);
					HashSet<Integer> uniq_s2 = new HashSet<Integer>(set2);
					uniq_s2.removeAll(set1);
					dra.addS2(s1,uniq_s2);
					Set<Integer> shared=new HashSet<Integer>(set1);
					shared.retainAll(set2);
					dra.addShared(s1, shared.size());
					
					if(set1.size()==0)
					{
						// compare mate starts?
					}
				}
				dras.add(dra);
			}
			
		}
		return dras;
	}
	
	
	/**
	 * Loads the annotation, builds one read-count iterator per source in the setup file, walks
	 * them merged in gene order, compares groups per gene and shows the results in a table.
	 */
	public static void main(String[] args)
	{
		// A fixed locale keeps number formatting the same on every machine.
		Locale.setDefault(Locale.UK);
		
		// setup and gtf are required; bams (sample to BAM path) and description (group to label)
		// are optional.
		SimpleOptionParser cmd = new SimpleOptionParser("setup","gtf","bams","description");
		cmd.setOptional("bams","description");
		
		if(!OptionParser.parseParams(args, true,false,true,new OptionParser[]{cmd}))
			return;
		
		Logger log = LogConfig.getLogger();
		log.info("reading setup from "+cmd.getValue("setup"));
		// Loaded before any iterator is created, since those look up gene regions during
		// construction.
		annotation=new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"),null,null);
		log.info("loaded GTF: "+cmd.getValue("gtf"));
	
		// The setup file is tab separated, with a header line naming the columns file, sample,
		// type and group.
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("file").add("sample").add("type").add("group");
		Iterator<String> line_it = FileUtils.getLineIterator(cmd.getFile("setup"));
		// The first line is consumed as the header.
		hr.init(line_it.next());
		HashSet<String> all_samples=new HashSet<String>();
		HashMap<Integer,Vector<Tuple3<File,Vector<String>,ReadCountSource>>> infos = new HashMap<>();
		while(line_it.hasNext())
		{
			hr.setRecord(line_it.next());
			File f = new File(hr.getString("file"));
			// The sample column may list several comma-separated names.
			Vector<String> samples=ObjectGetter.toVector(hr.getString("sample").split(","));
			ObjectGetter.apply(samples,_s -> all_samples.add(_s));
			// type must be an exact ReadCountSource name, otherwise valueOf throws.
			ReadCountSource src = ReadCountSource.valueOf(hr.getString("type"));
			Integer group = hr.getInt("group");
			// infos keeps the sources of each group under its group id.
			ObjectGetter.updateV(infos, group, Tuple3.create(f, samples, src));
		}
		
		// Stays null when no description file is given, and process_current then labels groups by
		// number.
		HashMap<Integer,String> description = null;
		
		if(cmd.isOptionSet("description"))
			description=FileUtils.readMap(cmd.getFile("description"), "\t", 0, 1, _s -> Integer.parseInt(_s),_s -> _s);
		
		// its holds one iterator per source, and iter2group maps each position in its to the
		// source's group.
		Vector<Iterator<ReadCounts>> its =new Vector<>();
		HashMap<Integer,Integer> iter2group=new HashMap<Integer,Integer>();
		for(Map.Entry<Integer,Vector<Tuple3<File,Vector<String>,ReadCountSource>>> en:infos.entrySet())
		{
			int grp_id=en.getKey();
			for(Tuple3<File,Vector<String>,ReadCountSource> src:en.getValue())
			{
				// CSV sources fall to the default branch and are not read.
				switch(src.getThird())
				{
					// TODO: what to do about different types of data?
					case BAM:
						// A BAM source reads only the first sample named on its line.
						its.add(ReadCountIterator.fromBAM(src.getFirst(),ObjectGetter.first(src.getSecond())));
						iter2group.put( its.size()-1 ,grp_id );
						break;
					case BINARY:
						its.add(ReadCountIterator.fromBinary(src.getFirst(),src.getSecond()));
						iter2group.put( its.size()-1 ,grp_id );
						break;
					default: break;
				}
			}
		}
	
		System.out.println(iter2group);
	
		// Merges all iterators by ReadCounts natural order; each result carries the record and the
		// index of the iterator it came from.
		MultiMergeSortIterator<ReadCounts,ReadCounts> mmsi = MultiMergeSortIterator.buildFromSameTypeIterator(its, r -> r, Comparator.naturalOrder());
		
		int counter=0;
		// Starts empty so the first record always opens a new gene.
		String current_id="";
		// Distinct ids seen; if counter grows beyond its size, one gene id appeared in more than
		// one run of the merged stream.
		HashSet<String> really=new HashSet<>();
		long start_time=System.currentTimeMillis();
		HashMap<Integer,Vector<ReadCounts>> current=new HashMap<>();
		
		log.info("starting to iterate over ReadCounts...");
		
		Vector<DiffReadAssignment> gene2uniq=new Vector<DiffReadAssignment>();
		
		while(mmsi.hasNext())
		{	
			Tuple3<ReadCounts,ReadCounts,Integer> tmp = mmsi.next();
			int grp_id=iter2group.get(tmp.getThird());
			ReadCounts current_counts= tmp.getFirst();
			// Another record of the current gene is added under its group; several sources of one
			// group are merged later in process_current.
			if(current_id.equals(current_counts.id))
			{
				Vector<ReadCounts> tmp_counts=current.get(grp_id);
				if(tmp_counts==null)
				{
					tmp_counts=new Vector<ReadCounts>();
					current.put(grp_id,tmp_counts);
				}
				tmp_counts.add(current_counts);
				continue;
			}
			else
			{
				// A new id closes the previous gene: its collected groups are compared before the
				// collection is reset.
				++counter;
				really.add(current_counts.id);
				
				// Empty only for the very first record, when no gene has been collected yet.
				if(current.size()>0)
				{
					Vector<DiffReadAssignment> tmp_res=process_current(current, description, current_id);
					gene2uniq.addAll(tmp_res);
				}
				
				current_id=current_counts.id;
				current.clear();
				Vector<ReadCounts> tmp_counts=new Vector<ReadCounts>();
				tmp_counts.add(current_counts);
				current.put(grp_id, tmp_counts);
			}
			
			// Progress is logged only when a new gene starts and counter is a multiple of 1000.
			if((counter%1000)!=0)continue;
			log.info("processed %d (%d) genes...\n",counter,really.size());
			log.info(gene2uniq.size());
		}
		// the records of the last gene are complete once the merged stream is exhausted
		if(!mmsi.hasNext() && current.size()>0) gene2uniq.addAll(process_current(current, description, current_id));
		
		// Each line of the bams file maps a sample name to its BAM path; the readers serve the
		// details plots.
		if(cmd.isOptionSet("bams"))
		{
			HashMap<String,File> bams=FileUtils.readMap(cmd.getFile("bams"), "\t", 0, 1, _s -> _s,_s -> new File(_s));
			ObjectGetter.apply(bams.entrySet(),_me -> { ReadGetter getter = READ_GETTERS.put(_me.getKey(),new ReadGetter(_me.getKey(),_me.getValue())); } );
		}
		// One row per gene and group pair; for each sample, the columns hold its total read counts
		// in the first and second group.
		DataTable.HeaderGetterManager<DiffReadAssignment> hgm = DataTable.buildHeader("id", dra -> dra.id);
		for(String s:all_samples)
		{
			System.out.println(s);
			hgm=hgm	.add(s+"s1", _dra -> _dra.num_reads_s1.containsKey(s) ? _dra.num_reads_s1.get(s) : 0)
					.add(s+"s2", _dra -> _dra.num_reads_s2.containsKey(s) ? _dra.num_reads_s2.get(s) : 0);
		}
		DataTable dt = DataTable.buildTable(gene2uniq,hgm);
		PagedDataTable.MJFrame dt_view=PagedDataTable.getDetailViewFrame(dt, null, null);
		
		// Closing the main table ends the program.
		dt_view.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		dt_view.setPreferredSize(new Dimension(1200, 675));
		
		// The details menu opens the per-sample view of the selected gene and group pair.
		dt_view.addMenu("details",_og -> {
			
			DiffReadAssignment dra = (DiffReadAssignment)_og.getInData();
			dra.getDetailView();
		});
	}
}
