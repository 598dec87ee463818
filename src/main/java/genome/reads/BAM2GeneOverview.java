/*
 * Counts, for each annotated gene outside rRNA biotypes, the BAM reads that pass every combination
 * of read-filter flags, and tallies the splice junctions those reads span. The static filters
 * vector holds one ReadFilter per flag combination, and within_gene_infos holds one
 * WithinGeneCategory per combination; the category's bitset collects read ids over the whole run.
 * process(File) walks the genes, and process(ReadSource, Gene) runs one read scan per gene that
 * feeds every filter's ReadSelector updater. The per-gene counts go into a GeneInfo kept in
 * gene_infos. Afterwards writeXML stores the bitsets, which the second constructor can read back,
 * and the write methods print tab-separated tables from gene_infos.
 */
package genome.reads;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.Organism;
import genome.Transcript;

import java.io.File;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.AutoResizeVector;
import lmu.utils.CollectionIterator;
import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.IncrementableVector;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.RegionVectorChecker;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;
import lmu.utils.XMLUtils;
import lmu.utils.index.BitSetIndex;
import lmu.utils.tuple.Tuple3;

import mapping.MappedEntity;
import mapping.Mapping;
import mapping.OrganismMapping;

import org.jdom.Element;

public class BAM2GeneOverview{
	Logger log= LogConfig.getLogger();
	public static final String ELEM_NAME="gene_overview";
	public static final String GENFILTER_ELEM_NAME="genefilter";
	public static final String GENCAT_ELEM_NAME="category";

	static FileUtils.StringSplitter NAMESPLITTER=FileUtils.getRecordSplitter(",");
	/**
	 * Indexed by ReadFilterSetting.idx; each enum constant registers itself here from its
	 * constructor, so it is filled as soon as the enum is initialised, which happens when filters
	 * below calls getCombinations.
	 */
	static AutoResizeVector<ReadFilterSetting> flags=new AutoResizeVector<ReadFilterSetting>();
	GTFAnnotation gtf;
	/**
	 * Expected total read count: it sizes new bitsets and scales the percentages in writeXML; a
	 * value of 0 or less means unknown.
	 */
	int N=-1;

	/** xml output */
	public static class WithinGeneCategory{
		/**
		 * Flags converted by ReadFilterSetting.toTuple, used as the key in within_gene_infos so
		 * that equal flag sets match whatever the BitSet capacity.
		 */
		Tuple key;
		BitSet flags;
		AutoResizeBitSet bs;
		AutoResizeBitSet.IndexedBitSetContainer bs_getter;
		public WithinGeneCategory(BitSet flags,int n){
			this.flags=flags;
			this.key=ReadFilterSetting.toTuple(flags);
			// With no usable read count, 20000000 is used as the initial bitset size.
			this.bs=new AutoResizeBitSet((n<=0)?20000000:n,1000000);
			bs_getter=new AutoResizeBitSet.IndexedBitSetContainer(bs.getBitSet());
		}
		public WithinGeneCategory(Element e,int n,BitSetIndex bsi){
			flags=ReadFilterSetting.toBitSet(
				NAMESPLITTER.split(XMLUtils.getAttrib(e,"flags",null,true)));
			key=ReadFilterSetting.toTuple(flags);
			// In index mode only count, the index and the slot are kept, and bits are fetched
			// through bs_getter; otherwise the bits are decoded from the element text.
			if(bsi!=null){
				Integer count=XMLUtils.getIntAttrib(e,"count",null);
				Integer bs_index=XMLUtils.getIntAttrib(e,"bs_index",null);
				bs_getter=new AutoResizeBitSet.IndexedBitSetContainer(count,bsi,bs_index);
			}else{
				bs=new AutoResizeBitSet(XMLUtils.decodeBitSet(e.getText()),1000000);
				bs_getter=new AutoResizeBitSet.IndexedBitSetContainer(bs.getBitSet());
			}
		}
		public String getName(){ return ReadFilterSetting.getName(flags);}
		/**
		 * Sets one bit per read id, so a read selected for several genes is still counted once in
		 * the category.
		 */
		public void update(Set<Integer> ids){ // each read should appear *once* in a category
			ObjectGetter.apply(ids,idx->{bs.set(idx);});
		}
		public void update(Iterator<ReadInfo> c){
			// Reads with a negative id are skipped because they cannot be set as a bit.
			ObjectGetter.apply(c,ri->{ if(ri.id<0){ return;} bs.set(ri.id); });
		}
		public BitSet getBitSet(){ return bs_getter.getBitSet();}

		/**
		 * Returns the next free slot: with an index the bits go to slot bs_index and the returned
		 * value is bs_index+1, so the caller can thread one counter through all writes; inline
		 * mode returns it unchanged.
		 */
		public int writeXML(XMLStreamWriter xsw,BitSetIndex bsi,int bs_index){
			try{
				if(bsi!=null){
					xsw.writeEmptyElement(GENFILTER_ELEM_NAME);
					xsw.writeAttribute("flags",getName());
					xsw.writeAttribute("bs_index",""+bs_index);
					xsw.writeAttribute("count",""+bs.getBitSet().cardinality());
					bsi.write(bs.getBitSet(),bs_index);
					bs_index++;
				}else{
					xsw.writeStartElement(GENFILTER_ELEM_NAME);
					xsw.writeAttribute("flags",getName());
					XMLUtils.writeEncodedCData(xsw,bs.getBitSet());
					xsw.writeEndElement();
				}
			}catch(XMLStreamException xse){
				throw new FRuntimeException("xml error: %s while encoding bitset for %s",
				xse,xse.getMessage(),getName());
			}
			return bs_index;
		}
	}

	/**
	 * Shared across all genes, so each bitset accumulates the ids of every read that any gene
	 * selected under that flag combination.
	 */
	HashMap<Tuple,WithinGeneCategory> within_gene_infos=new HashMap<Tuple,WithinGeneCategory>();

	/**
	 * One filter per bitset from getCombinations, built once for the class.
	 */
	static Vector<ReadFilter> filters=ObjectGetter.map(
		ReadFilterSetting.getCombinations(),bs->new ReadFilter(bs));

	/* splice categories  */
	HashMap<READ_CATEGORIES,AutoResizeBitSet> category2bitset=
	new HashMap<READ_CATEGORIES,AutoResizeBitSet>();
	HashMap<READ_CATEGORIES,AutoResizeBitSet.IndexedBitSetContainer> category2bitset_getter=
	new HashMap<READ_CATEGORIES,AutoResizeBitSet.IndexedBitSetContainer>();

	public BAM2GeneOverview(GTFAnnotation annot,int n){
		this.gtf=annot;
		N=n;
		// Creates an empty category for every filter combination, so process always finds a target
		// for a filter key.
		for(ReadFilter rf:filters){
			BitSet bs=rf.settings;
			WithinGeneCategory wgs=new WithinGeneCategory(bs,N);
			within_gene_infos.put(wgs.key,wgs);
		}
		// do we need *all* categories, even if there are no reads for many of them?
		for(READ_CATEGORIES rc:READ_CATEGORIES.values()){
			category2bitset.put(rc,new AutoResizeBitSet((n<=0)?20000000:n,1000000));
		}
	}

	/**
	 * Rebuilds the state saved by writeXML; bsi must be the same index used when writing, or null
	 * if the bits were stored inline.
	 */
	public BAM2GeneOverview(GTFAnnotation annot,int n,File xml,BitSetIndex bsi){
		this.gtf=annot;
		this.N=n;
		try{
			XMLStreamReader xsr=XMLUtils.getReader(FileUtils.getReader(xml));
			while(xsr.hasNext()){
				int event=xsr.next();
				switch(event){
				case XMLStreamReader.START_ELEMENT:
					if(xsr.getLocalName().equals(GENFILTER_ELEM_NAME)){
						WithinGeneCategory wgs=new WithinGeneCategory(XMLUtils.readElemFromStream(xsr),n,bsi);
						within_gene_infos.put(wgs.key,wgs);
					}//"genefilter"
					if(xsr.getLocalName().equals(GENCAT_ELEM_NAME)){
						READ_CATEGORIES rc=READ_CATEGORIES.get(XMLUtils.getAttrib(xsr,"name",null,true));
						if(bsi!=null){
							Integer count=XMLUtils.getIntAttrib(xsr,"count",null);
							Integer bs_index=XMLUtils.getIntAttrib(xsr,"bs_index",null);
							// A category element lacking count or bs_index gets no getter here.
							if(count!=null && bs_index!=null){
								category2bitset_getter.put(rc,new AutoResizeBitSet.IndexedBitSetContainer(count,bsi,bs_index));
							}
						}else{
							BitSet bs=(BitSet)XMLUtils.readEncodedCData(xsr);
							category2bitset.put(rc,new AutoResizeBitSet(bs,1000000));
							category2bitset_getter.put(rc,new AutoResizeBitSet.IndexedBitSetContainer(bs));
						}
					}
					break;
				default:break;
				}
			}
		}catch(XMLStreamException xse){
			throw new FRuntimeException("xml error: %s while reading from gene overview xml: %s",
			xse,xse.getMessage(),xml);
		}

		// TODO: Hmm if not present all are zero or no reads?
		for(ReadFilter rf:filters){
			BitSet bs=rf.settings;
			Tuple key=ReadFilterSetting.toTuple(bs);
			WithinGeneCategory wgs=within_gene_infos.get(key);
			if(wgs!=null) continue;
			wgs=new WithinGeneCategory(bs,N);
			within_gene_infos.put(wgs.key,wgs);

		}
		for(READ_CATEGORIES rc:READ_CATEGORIES.values()){
			if(!category2bitset.containsKey(rc))
				category2bitset.put(rc,new AutoResizeBitSet((n<=0)?20000000:n,1000000));
		}
	}


	public void writeXML(File f,BitSetIndex bsi){
		PrintWriter pw=FileUtils.getWriter(f);
		XMLStreamWriter xsw=XMLUtils.getWriter(pw);
		int bs_index=0;
		// Percentage factor, e.g. N=200 gives 0.5, so 50 reads print as 25.00%; with N unknown
		// every percentage prints as 0.
		double norm=(N<=0)?0:(100.0/N);
		try{
			xsw.writeStartDocument();
			xsw.writeStartElement(ELEM_NAME);
			// Filter categories and read categories share the running bs_index, so no two bitsets
			// are written to the same slot.
			for(WithinGeneCategory wg:within_gene_infos.values()){
				int c=wg.bs.cardinality();
				System.out.printf("%s: %d reads (%2.2f%%)\n",wg.getName(),c,norm*c);
				bs_index=wg.writeXML(xsw,bsi,bs_index);
			}
			for(Map.Entry<READ_CATEGORIES,AutoResizeBitSet> e:category2bitset.entrySet()){
				if(bsi!=null){
					xsw.writeEmptyElement(GENCAT_ELEM_NAME);
					xsw.writeAttribute("name",""+e.getKey());
					BitSet bs=e.getValue().getBitSet();
					xsw.writeAttribute("bs_index",""+bs_index);
					xsw.writeAttribute("count",""+bs.cardinality());
					bsi.write(bs,bs_index);
					bs_index++;
				}else{
					xsw.writeStartElement(GENCAT_ELEM_NAME);
					xsw.writeAttribute("name",""+e.getKey());
					XMLUtils.writeEncodedCData(xsw,e.getValue().getBitSet());
					xsw.writeEndElement();
				}
			}
			xsw.writeEndElement();
			xsw.writeEndDocument();
			xsw.flush();
			xsw.close();
		}catch(XMLStreamException xse){
			throw new FRuntimeException("xml error: %s while writing xml for geneoverview",xse,xse.getMessage());
		}finally{
			// Closed in finally so that an XML error also releases the file.
			pw.close();
		}
	}


	public static class InterGenic{
		GTFAnnotation.InterGenicRegion ig_region;
		int num_reads;
		int num_overlapping_reads;
		HashMap<String,Integer> filter2read=new HashMap<String,Integer>();
		public InterGenic(GTFAnnotation.InterGenicRegion g){
			ig_region=g;
		}
	}

	/** set as return of 'process' following one gene  */
	public class GeneInfo{
		Gene g;
		/**
		 * Filter key to (read count, peak); process stores 0 as the peak.
		 */
		HashMap<Tuple,Pair<Integer,Integer> > filters2info=
		new HashMap<Tuple,Pair<Integer,Integer> >();

		/**
		 * Split (start,end) to the number of reads showing that split.
		 */
		HashMap<Pair<Integer,Integer>,Integer> split2support=new HashMap<Pair<Integer,Integer>,Integer>();
		/**
		 * Split to the number of distinct ReadInfo.toTuple keys showing it.
		 */
		HashMap<Pair<Integer,Integer>,Integer> split2frsupport=new HashMap<Pair<Integer,Integer>,Integer>();
		HashSet<Pair<Integer,Integer>> annotated_junctions=new HashSet<Pair<Integer,Integer>>();

		HashMap<String,Integer> filter2read=new HashMap<String,Integer>();
		/**
		 * Collects the annotated introns as (start,end) pairs: the inverse region vector of a
		 * transcript's exons gives the gaps between them, and these are matched against read
		 * splits.
		 */
		public GeneInfo(Gene g){
			this.g=g;
			for(Transcript t:g.transcripts.values()){
				RegionVector introns=t.getRegionVector(true).getInverseRegionVector();
				for(Region1D r:introns.getRegions()){
					annotated_junctions.add(Pair.create(r.getX1(),r.getX2()));
				}
			}
		}
		/**
		 * Every read in the gene range goes to the consumer before the splice check, so the filter
		 * updaters also see unspliced reads; only spliced reads add to the split maps.
		 */
		public void update(ReadSource rs,ReadConsumer rc){
			HashMap<Pair<Integer,Integer>,HashSet<Tuple>> split2fr=
			new HashMap<Pair<Integer,Integer>,HashSet<Tuple>>();
			Iterator<ReadInfo> it=rs.getReads(g.chr,g.start,g.end,false);
			while(it.hasNext()){
				ReadInfo ri=it.next();
				if(rc!=null) rc.consume(ri);
				if(!ri.isSplitted()) continue;
				Tuple t=ReadInfo.toTuple(ri);
				Iterator<Pair<Integer,Integer>> sit=ri.getSplitIterator();
				while(sit.hasNext()){
					Pair<Integer,Integer> p=sit.next();
					// Splits shorter than 10 are ignored, e.g. a gap from 100 to 105 (difference
					// 5) is not counted.
					if(p.getSecond()-p.getFirst()<10) continue;
					HashSet<Tuple> h=split2fr.get(p);
					if(h==null) split2fr.put(p,h=new HashSet<Tuple>());
					h.add(t);
					MapBuilder.update(split2support,p);
				}
			}
			// The support count is the size of each split's tuple set, so repeats of the same
			// tuple count once.
			split2frsupport=ObjectGetter.buildMap(split2fr.keySet(),p->split2fr.get(p).size());
		}
	}// gene info



	/**
	 * Each idx is a bit position in a settings BitSet; the values must be distinct and stay below
	 * flags.size().
	 */
	public static enum ReadFilterSetting{
		WITHIN(0),
		TRANSCRIPTOME(1), // find reads that match spliced configuration
		UNIQ_TRANSCRIPTOME(2), // find reads that match spliced configuration, but exclude reads that would
		// match one of the other genes
		FRAGMENT(3),
		STRAND_SPECIFIC(4),
		STRAND_SPECIFIC_INVERSE(5),
		PAIRED(6);

		int idx=0;
		ReadFilterSetting(int idx){
			this.idx=idx;
			flags.set(idx,this);
			EnumGetter.add(""+this,this);
		}
		public static ReadFilterSetting get(String n){ return (ReadFilterSetting)EnumGetter.get(n);}

		public static String getName(BitSet settings){
			return StringUtils.join(",",toNames(settings));
		}
		public static Vector<String> toNames(BitSet settings){
			return ObjectGetter.map(AutoResizeBitSet.iterator(settings),idx->""+flags.get(idx));
		}
		public static boolean isSet(BitSet settings,ReadFilterSetting bit){ return settings.get(bit.idx);}
		/**
		 * Writes one boolean per flag index, e.g. {0,1} becomes
		 * (true,true,false,false,false,false,false) for the seven settings.
		 */
		public static Tuple toTuple(BitSet bs){
			Tuple t=new Tuple(flags.size());
			ObjectGetter.apply(IteratorUtils.getIntIterator(0,flags.size()),
				idx->t.set(idx,bs.get(idx)));
			return t;
		}
		/**
		 * Each index vector from IncrementableVector (every dimension has bound 2) becomes a
		 * bitset with a bit for each nonzero entry, e.g. (1,1,0,0,0,0,0) gives
		 * WITHIN,TRANSCRIPTOME.
		 */
		public static Vector<BitSet> getCombinations(){
			final int SIZE=flags.size();
			Vector<Integer> dims=ObjectGetter.map(IteratorUtils.getIntIterator(0,SIZE),idx->2);
			Vector<BitSet> rv=new Vector<BitSet>();
			IncrementableVector iv=new IncrementableVector(dims);
			while(iv.hasNext()){
				BitSet bs=new BitSet(SIZE);
				Vector<Integer> v=iv.next();
				for(int i=0;i<v.size();i++){
					if(v.get(i)!=0) bs.set(i);
				}
				rv.add(bs);
			}
			return rv;
		}
		public static BitSet toBitSet(Vector<String> names){ return toBitSet(names.iterator());}
		public static BitSet toBitSet(String[] names){ return toBitSet(new CollectionIterator(names));}
		public static BitSet toBitSet(Iterator<String> names){
			BitSet bs=new BitSet(flags.size());
			while(names.hasNext()){
				// Names come from XML attributes or the hard-coded lists in
				// writeGeneOverviewSummary and must match the enum constant names.
				ReadFilterSetting rfs=ReadFilterSetting.get(names.next());
				bs.set(rfs.idx);
			}
			return bs;
		}
	}// ReadFilter enum
	/**
	 * One flag combination with its display name, e.g. "WITHIN,TRANSCRIPTOME", and its lookup key.
	 */
	public static class ReadFilter{
		BitSet settings;
		Tuple key;
		String name;
		public ReadFilter(Vector<String> names){ this(ReadFilterSetting.toBitSet(names)); }
		public ReadFilter(String... names){ this(ReadFilterSetting.toBitSet(names)); }
		public ReadFilter(BitSet flags){
			this.settings=flags;
			this.name=ReadFilterSetting.getName(flags);
			this.key=ReadFilterSetting.toTuple(flags);
		}
		/**
		 * Builds a selector over rs and configures it once for each set flag. values() runs in
		 * declaration order, so if both strand flags are set, setStrand gets the gene strand and
		 * then its negation. A null strand leaves both strand flags without effect.
		 */
		ReadSelector get(ReadSource rs,RegionVector rv,RegionVector exclude,Boolean input_strand){
			ReadSelector _rs=new ReadSelector(rs);
			for(ReadFilterSetting rfs:ReadFilterSetting.values()){
				if(ReadFilterSetting.isSet(settings,rfs)){
					switch(rfs){
					case WITHIN: _rs.setOnlyWithin(true); break;
					case TRANSCRIPTOME: _rs.setRegions(rv); break;
					case UNIQ_TRANSCRIPTOME: _rs.excludeRegions(exclude); break;
					case FRAGMENT: _rs.setUnique(true); break;
					case STRAND_SPECIFIC:
						if(input_strand==null) break;
						_rs.setStrand(input_strand);
						break;
					case STRAND_SPECIFIC_INVERSE:
						if(input_strand==null) break;
						_rs.setStrand(!input_strand);
						break;
					case PAIRED:
						_rs.setOnlyPairs(true);
						break;
					default:break;
					}
				}
			}
			return _rs;
		}
	}// read filter
	// some of the categories are unclear for the moment


	public static enum READ_CATEGORIES{
		WITHIN_GENE_JUNCTION,
		WITHIN_GENE_JUNCTION_ANNOTATED,
		EXON_EXON_JUNCTION,
		EXON_INTRON, // one intron and something other
		INTRONIC,
		INTERGENIC_GENE_END_OVERLAPPING,
		INTERGENIC,
		INTERGENIC_IN_PEAK;

		READ_CATEGORIES()
		{ EnumGetter.add(""+this,this);}
		public static READ_CATEGORIES get(String n){ return (READ_CATEGORIES)EnumGetter.get(n);}
	} // read categories


	/**
	 * one bitset per read category
	 **/
	static class ReadOverview{
		/**
		 * Initial bitset size: n, or 20000000 when n is not positive.
		 */
		int n=0;
		HashMap<READ_CATEGORIES,AutoResizeBitSet> infos=new HashMap<READ_CATEGORIES,AutoResizeBitSet>();
		public ReadOverview(int n){
			int initsize=(n<=0)?20000000:n;
			this.n=initsize;
			for(READ_CATEGORIES rc:READ_CATEGORIES.values()){
				infos.put(rc,new AutoResizeBitSet(initsize,1000000));
			}
		}
	}


	/**
	 * Merges the exons of all other genes overlapping g into excluded and gives each filter the
	 * merged transcript of g as target. One read scan through GeneInfo.update feeds every filter's
	 * updater. The selected ids are then added to the shared category bitsets, and their count is
	 * stored per filter key in the returned GeneInfo.
	 */
	public GeneInfo process(ReadSource src,Gene g){
		Vector<Gene> overlapping=
		ObjectGetter.filter(gtf.getGenes(g.chr,g.start,g.end),g2->!g2.id.equals(g.id));
		RegionVector target=g.getMergedTranscript(true);
		RegionVector excluded=new RegionVector();

		for(Gene gg:overlapping){
			RegionVector merged=
			RegionVector.merge(ObjectGetter.map(gg.transcripts.values(),t->t.getRegionVector(true)));
			excluded=(excluded==null)?merged:RegionVector.merge(excluded,merged);
		}
		// the default filter
		RegionVectorChecker rvf_inverse=
		new RegionVectorChecker(RegionVector.merge(excluded,target).getInverseRegionVector(),null);
		RegionVectorChecker rvf=
		new RegionVectorChecker(RegionVector.merge(excluded,target),null);
		log.debug("target: \n%s\nexcluded: %s\n",target,excluded);
		GeneInfo gi=new GeneInfo(g);
		Vector<Pair<ReadFilter,ReadSelector.Updater> > consumers=new Vector<Pair<ReadFilter,ReadSelector.Updater> >();

		for(ReadFilter rf:filters){
			ReadSelector rs=rf.get(src,target,excluded,g.strand);
			// Reset before the updater is made, so the selector starts this gene with no reads
			// from the previous one.
			rs.reset();
			consumers.add(Pair.create(rf,
				rs.getUpdater(g.chr,g.start,g.end+1,false,true)));
		}
		// TODO: possibly add functionality for consumers
		gi.update(src,ri->{ObjectGetter.apply(consumers,
			p->p.getSecond().update(ri));});

		for(Pair<ReadFilter,ReadSelector.Updater> p:consumers){
			// TODO: cache read categories
			WithinGeneCategory wg=within_gene_infos.get(p.getFirst().key);
			// Adding the ids to the shared bitset keeps one bit per read, so reads in overlapping
			// genes are counted once per category.
			if(wg!=null) wg.update(p.getSecond().getReadIds());
			int nreads=p.getSecond().getReadIds().size();
			Integer peak=0;
			gi.filters2info.put(p.getFirst().key,Pair.create(nreads,peak));
			log.debug("%s: %s: %d\n",g.id,p.getFirst().name,nreads);
		}
		// Debug summary: total splits, how many match annotated introns, and how many splits are
		// backed by more than two distinct read tuples.
		log.debug("%s %d splits, %d/%d annotated found %d with >2 fragments\n",
			g.id,gi.split2support.size(),
			ObjectGetter.filter(gi.split2support.keySet(),
				p->gi.annotated_junctions.contains(p)).size(),
			gi.annotated_junctions.size(),
			ObjectGetter.filter(gi.split2frsupport.values(),v->v>2).size());

		return gi;
	}
	public void test(File f, String id){
		process(new BAMSource(f),gtf.getGene(id));
	}
	Vector<GeneInfo> gene_infos=new Vector<GeneInfo>();
	Vector<InterGenic> ig_infos=new Vector<InterGenic>();

	public void writeSplitInfos(File f){
	}

	OrganismMapping orgmap;
	/**
	 * Optional: when set, the gene tables gain a symbol column.
	 */
	public void setMapping(OrganismMapping om){ this.orgmap=om; log.info("set orgmap: %s mapping: %s",om,(om==null)?null:om.getMapping());}

	/**
	 * Resolves flag names to the category for that combination; the second value is null if the
	 * combination is not in within_gene_infos.
	 */
	Pair<String,WithinGeneCategory> getByFlags(String name,String... flags){
		Tuple t=ReadFilterSetting.toTuple(ReadFilterSetting.toBitSet(flags));
		return Pair.create(name,within_gene_infos.get(t));
	}

	/**
	 * Writes one row per processed gene with five fixed read-count columns, each taken from the
	 * gene's filters2info entry for that flag combination. process stores an entry for every
	 * filter, so each lookup finds a value.
	 */
	public void writeGeneOverviewSummary(File f){
		Mapping gmap=(orgmap==null)?null:orgmap.getMapping();
		PrintWriter ps=FileUtils.getWriter(f);
		ps.printf("name\tbiotype\tchr\tstrand\tstart\tend");
		if(gmap!=null) ps.printf("\tsymbol");

		Vector<Pair<String,WithinGeneCategory>> wv=
		ObjectGetter.toVector(getByFlags("tr_reads","WITHIN","TRANSCRIPTOME"),
			getByFlags("tr_strand_pair","WITHIN","TRANSCRIPTOME","UNIQ_TRANSCRIPTOME","STRAND_SPECIFIC","PAIRED"),
			getByFlags("tr_inverse_strand_pair","WITHIN","TRANSCRIPTOME","UNIQ_TRANSCRIPTOME",
				"STRAND_SPECIFIC_INVERSE","PAIRED"),
			getByFlags("tr_strand_pair_fr","WITHIN","TRANSCRIPTOME","UNIQ_TRANSCRIPTOME","STRAND_SPECIFIC","PAIRED","FRAGMENT"),
			getByFlags("tr_inverse_strand_pair_fr","WITHIN","TRANSCRIPTOME","UNIQ_TRANSCRIPTOME",
				"STRAND_SPECIFIC_INVERSE","PAIRED","FRAGMENT"));

		for(Pair<String,WithinGeneCategory> wgc:wv){
			ps.printf("\t%s",wgc.getFirst());
		}
		ps.println();

		for(GeneInfo gi:gene_infos){
			ps.printf("%s\t%s\t%s\t%c\t%d\t%d",gi.g.id,gi.g.biotype,
				gi.g.chr,(gi.g.strand?'+':'-'),gi.g.start,gi.g.end);
			if(gmap!=null){
				MappedEntity me=gmap.getEntity(gi.g.id);
				ps.printf("\t%s",(me==null)?"":me.getSymbol());
			}
			for(Pair<String,WithinGeneCategory> wgc:wv){ // make sure that columns are always aligned
				Pair<Integer,Integer> p=gi.filters2info.get(wgc.getSecond().key);
				ps.printf("\t%d",p.getFirst());
			}
			ps.println();
		}
		ps.close();
	}

	public void writeGeneOverview(File f){
		Mapping gmap=(orgmap==null)?null:orgmap.getMapping();
		PrintWriter ps=FileUtils.getWriter(f);
		ps.printf("name\tbiotype\tchr\tstrand\tstart\tend");
		if(gmap!=null) ps.printf("\tsymbol");
		// Copied once so that the header and every row list the categories in the same order.
		Vector<WithinGeneCategory> wv=ObjectGetter.toVector(within_gene_infos.values());
		for(WithinGeneCategory wgc:wv){
			String n=ReadFilterSetting.getName(wgc.flags);
			ps.printf("\t%s:reads",n);
			ps.printf("\t%s:maxpeak",n);
		}
		ps.println();

		for(GeneInfo gi:gene_infos){
			ps.printf("%s\t%s\t%s\t%c\t%d\t%d",gi.g.id,gi.g.biotype,
				gi.g.chr,(gi.g.strand?'+':'-'),gi.g.start,gi.g.end);
			if(gmap!=null){
				MappedEntity me=gmap.getEntity(gi.g.id);
				ps.printf("\t%s",(me==null)?"":me.getSymbol());
			}
			for(WithinGeneCategory wgc:wv){ // make sure that columns are always aligned
				Pair<Integer,Integer> p=gi.filters2info.get(wgc.key);
				// The second value is the peak stored by process, which is always 0 in this code.
				ps.printf("\t%d\t%d",p.getFirst(),p.getSecond());
			}
			ps.println();
		}
		ps.close();

	}

	public void writeIntergenicOverview(File f){
		PrintWriter ps=FileUtils.getWriter(f);
		ps.printf("chr\tstart\tend\tstrand\tusing_pairs\tmaxpeak\tnum_regions\tregvec\n");
		// predicted_transcripts is only filled by the intergenic branch of process(File); an
		// unknown strand prints as 'X'.
		for(PredictedTranscript pt:predicted_transcripts){
			ps.printf("%s\t%d\t%d\t%c\t%s\t%d\t%d\t%s\n",
				pt.chr,pt.start,pt.end,
				(pt.strand==null)?'X':(pt.strand?'+':'-'),
				pt.using_pairs,pt.maxpeak,
				pt.transcript.getNumRegions(),
				pt.transcript.getSimpleRepresentation());
		}
		ps.close();
	}

	/**
	 * Intergenic thresholds: the first two are passed to CoveragePeakDetector.detectPeaks, and
	 * peak groups whose covered length is below INTERGENIC_MIN_LENGTH are dropped.
	 */
	int INTERGENIC_MIN_PEAK=100;
	int INTERGENIC_MIN_COVERAGE=10;
	int INTERGENIC_MIN_LENGTH=200;

	/**
	 * Receives each read of a gene range from GeneInfo.update, before the splice check.
	 */
	public static interface ReadConsumer{
		public void consume(ReadInfo ri);
	}

	public static interface Selector{
		public void apply(ReadSelector rs);
	}

	/**
	 * Span and structure of a coverage peak group; start and end are the bounds of its region
	 * vector.
	 */
	static class PredictedTranscript{
		boolean using_pairs=false;
		Boolean strand=null;
		String chr;
		int start;
		int end;
		RegionVector transcript;
		int maxpeak=0;
		public PredictedTranscript(boolean using_pairs,
			Boolean strand,String chr,
			RegionVector t,int max){
			this.using_pairs=using_pairs;
			this.strand=strand;
			this.chr=chr;
			this.start=t.getX1();
			this.end=t.getX2();
			this.transcript=t;
			this.maxpeak=max;
		}
	}
	Vector<PredictedTranscript> predicted_transcripts=new Vector<PredictedTranscript>();
	/**
	 * Reads src directly for the gene loop; the cached source and the six selectors (all,
	 * plus-strand and minus-strand reads, each with and without the pairs-only setting) are used
	 * only by the intergenic branch.
	 */
	public void process(File f){
		ReadSource src=new BAMSource(f);
		CachedReadInfoSource cached_src=new CachedReadInfoSource(src);

		Iterator<GTFAnnotation.InterGenicRegion> igIt=gtf.getInterGenicRegions();

		ReadSelector all=new ReadSelector(cached_src).setOnlyWithin(true);

		ReadSelector strand_pos=new ReadSelector(cached_src).setOnlyWithin(true)
		.setStrand(true);
		ReadSelector strand_neg=new ReadSelector(cached_src).setOnlyWithin(true)
		.setStrand(false);

		ReadSelector all_paired=new ReadSelector(cached_src).setOnlyWithin(true).setOnlyPairs(true);

		ReadSelector strand_pos_paired=new ReadSelector(cached_src).setOnlyWithin(true).setStrand(true)
		.setOnlyPairs(true);
		ReadSelector strand_neg_paired=new ReadSelector(cached_src).setOnlyWithin(true).setStrand(false)
		.setOnlyPairs(true);

		Vector<Tuple3<Boolean,Boolean,ReadSelector> > peak_filters=
		ObjectGetter.toVector(
			Tuple3.create(false,null,all),
			Tuple3.create(false,true,strand_pos),
			Tuple3.create(false,false,strand_neg),

			Tuple3.create(true,null,all_paired),
			Tuple3.create(true,true,strand_pos_paired),
			Tuple3.create(true,false,strand_neg_paired));

		// With use_ig false the intergenic peak detection below is skipped, so
		// predicted_transcripts and ig_infos stay empty.
		boolean use_ig=false;
		if(use_ig){
			while(igIt.hasNext()){
				InterGenic ig=new InterGenic(igIt.next());
				ig_infos.add(ig);
				lmu.utils.Region1D r=ig.ig_region.region;
				// The window reaches 50 bases to each side but never below 0: x1=30 gives r_x=0,
				// x1=1000 gives r_x=950.
				int x_offset=Math.min(r.getX1(),50);
				int r_x=r.getX1()-x_offset;
				int r_y=r.getX2()+50;
				String chr=ig.ig_region.chr;
				cached_src.update(chr,r_y,r_y);

				for(Tuple3<Boolean,Boolean,ReadSelector> t:peak_filters){
					ReadSelector rs=t.get2();
					Vector<RegionVector> rv=CoveragePeakDetector.detectPeaks(INTERGENIC_MIN_PEAK,
						INTERGENIC_MIN_COVERAGE,chr,r_x,r_y,true,1,rs);

					rv=ObjectGetter.filter(rv,rvtmp->rvtmp.getCoveredLength()>=INTERGENIC_MIN_LENGTH);
					if(rv.size()==0){ rs.reset(); continue;}
					// Coverage indices are relative to r_x, so region bounds are shifted by r_x
					// before the maximum is taken.
					int[] cov=rs.coverage();
					for(RegionVector rrv:rv){
						int maxpeak=0;
						for(Region1D r1d:rrv.getRegions()){
							maxpeak=Math.max(maxpeak,NumUtils.maxInt(r1d.getX1()-r_x,r1d.getX2()-r_x,cov));
						}
						System.out.printf("got next rv: pair-based: %s strand: %s : %d regions maxpeak: %d\n",
							t.get0(),t.get1(),rrv.getNumRegions(),maxpeak);
						predicted_transcripts.add(new PredictedTranscript(t.get0(),t.get1(),chr,rrv,maxpeak));
					}
					// Reset so the next region starts without reads from this one.
					rs.reset();
				}
			}
		}//use_ig

		Iterator<Gene> gIt=gtf.getGenes();
		int ngenes_processed=0;
		while(gIt.hasNext()){
			ngenes_processed++;
			Gene g=gIt.next();
			// Any biotype containing "rRNA" is skipped; the counter has already been incremented,
			// so skipped genes count toward the progress log every 100 genes.
			if(g.biotype.indexOf("rRNA")>=0)continue;
			gene_infos.add(process(src,g));
			if(ngenes_processed%100!=0) continue;
			log.info("processed %d genes...",ngenes_processed);
		}
	}//process

	public static void main(String[] args){
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd=new SimpleOptionParser("i","org","go","igo","test","n","xml","gfullout");
		cmd.setFile("i");
		cmd.setOptional("test","n","xml","gfullout");
		cmd.setInt("n");
		if(!OptionParser.parseParams(args,true,false,true,cmd))
			return;
		Organism o=ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		GTFAnnotation gtf=o.getAnnot();
		// n is optional; the default of -1 means bitset sizes fall back to 20000000 and
		// percentages print as 0.
		BAM2GeneOverview b=new BAM2GeneOverview(gtf,cmd.getOptionalInt("n",-1));
		b.setMapping(ConfigManager.getOrganismMapping(o));
		File bamfile=cmd.getFile("i");

		// Test mode processes only the named gene and exits without writing any output.
		if(cmd.isOptionSet("test")){
			b.test(bamfile,cmd.getValue("test"));
			return;
		}
		b.process(bamfile);

		if(cmd.isOptionSet("xml")){
			File xml=cmd.getFile("xml");
			// The bitset index is a sidecar file at the XML path plus ".bs_index".
			File bs=new File(xml.getAbsolutePath()+".bs_index");
			BitSetIndex bsi=new BitSetIndex(bs);
			b.writeXML(xml,bsi);
		}

		b.writeGeneOverviewSummary(cmd.getFile("go"));
		if(cmd.isOptionSet("gfullout")){
			b.writeGeneOverview(cmd.getFile("gfullout"));
		}

		b.writeIntergenicOverview(cmd.getFile("igo"));
	}
}
