/*
 * Holds a gene-by-sample count matrix and a sample-to-condition assignment, loads it from several
 * tab-separated formats, derives per-sample normalization factors, and writes it as the three
 * files named in EBFILES inside a directory. Each reader builds a fresh instance and fills
 * samples, genes, the nested gene-to-sample-to-count map and sample2cond directly. Normalizers,
 * writers and getters then walk genes and samples in vector order and treat an absent count as
 * zero. Library sizes and the condition-to-samples map are computed on first use and cached, so
 * later edits to counts or conditions leave those caches unchanged. main either merges several
 * written directories or converts one input table.
 */
package genome.reads.readcount;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;

public class EBSetup {
	static final String  SEPARATOR = "\t" ;
	/**
	 * Order here sets the column order of exprs.txt and the sample order used by the normalizers.
	 */
	Vector<String> samples ;
	/**
	 * Every gene listed here is expected as a key of gene2sample2count, since updateLibSizes,
	 * getGeneMinValues, the DESeq normalizer and the writers use the inner map without a null
	 * check.
	 */
	Vector<String> genes ;
	HashMap<String, Integer> sample2cond ;
	/**
	 * Outer key is the gene and inner key the sample; a sample missing from an inner map is read
	 * as count 0.0 by getCount, getMeanCount and the writers.
	 */
	HashMap<String, HashMap<String, Double>> gene2sample2count ;
	
	/**
	 * read and write share these names, so a directory produced by write can be loaded again by
	 * read.
	 */
	enum EBFILES {
		P_DATA( "p_data.txt" ),
		F_DATA( "f_data.txt" ),
		EXPRS( "exprs.txt" ),
		;
		String filename ;
		EBFILES( String filename ) {
			this.filename = filename ;
		}
	}
	
	HashMap<String, Integer> condnames = null ;
	HashMap<Integer, Vector<String>> cond2sample = null ;
	/**
	 * Cache filled by getLibrarySizes; cond2sample above is the cache behind getCond2Sample.
	 */
	HashMap<String, Double> lib_sizes = null ;
	
	/**
	 * Order of the new vector follows the iteration order of the given set.
	 */
	public void setGenes( Set<String> genes ) {
		this.genes = new Vector<String>() ; 
		this.genes.addAll( genes ) ;
	}
	/**
	 * Keeps the caller's vector itself rather than a copy, so later changes to it show up here.
	 */
	public void setGenes( Vector<String> genes ) {
		this.genes = genes ;
	}
	
	public void setSample2cond( HashMap<String, Integer> s2c ) {
		this.sample2cond = s2c ;
	}
	
	public void setSamples( Vector<String> samples ) {
		this.samples = samples ;
	}
	public Vector<String> getSamples() {
		return this.samples ;
	}
	
	public EBSetup() {
		gene2sample2count = new HashMap<String, HashMap<String,Double>>( ) ;
	}
	
	/**
	 * The gene list is built from the matrix's key set, so its order is that of the map's
	 * iteration.
	 */
	public EBSetup( HashMap<String, HashMap<String, Double>> countmat, Vector<String> samples, HashMap<String, Integer> sample2cond ) {
		this.gene2sample2count = countmat ;
		this.genes = ObjectGetter.map( countmat.keySet(), s->s ) ;
		this.samples = samples ;
		this.sample2cond = sample2cond ;
	}
	
	public HashMap<String, Integer> getCondNames() {
		return this.condnames ;
	}
	public void setCondNames( HashMap<String, Integer> condnames ) {
		this.condnames = condnames ;
	}
	public HashMap<String, HashMap<String, Double>> getGene2Sample2Count() {
		return this.gene2sample2count ;
	}
	public Vector<String> getGenes(){ 
		return this.genes ;
	}
	/**
	 * Averages over every entry of samples, not only the ones stored: with samples A, B, C and
	 * counts {A:4, B:2} the values passed to NumUtils.mean are 4, 2 and 0.
	 */
	public Double getMeanCount( String gene ) {
		HashMap<String, Double> s2c = this.gene2sample2count.get( gene ) ;
		if ( s2c == null ) return 0.0 ;
		return NumUtils.mean( samples, s-> s2c.containsKey(s) ? s2c.get(s) : 0.0 ) ;
	}
	
	/**
	 * Groups keys by their value, e.g. {s1:0, s2:1, s3:0} gives {0:[s1,s3], 1:[s2]}; order inside
	 * each vector follows the HashMap's iteration order.
	 */
	public static <A, B> HashMap<B, Vector<A>> reverseMap( HashMap<A, B> input ) {
		HashMap<B,Vector<A>> results = new HashMap<B,Vector<A>>() ;
		Vector<A> tmp ;
		for ( Map.Entry<A, B> me : input.entrySet() ) {
			tmp = results.get( me.getValue() ) ;
			if ( null == tmp ) {
				tmp = new Vector<A>() ;
				results.put( me.getValue(), tmp ) ;
			}
			tmp.add( me.getKey() ) ;
		}
		return results ;
	}
	
	/**
	 * Built once from sample2cond and cached, so a later setSample2cond does not change what this
	 * returns.
	 */
	public HashMap<Integer, Vector<String>> getCond2Sample() {
		if ( this.sample2cond == null ) return null ; // encode no conditions
		if ( this.cond2sample == null ) this.cond2sample = reverseMap( this.sample2cond ) ;
		return this.cond2sample ;
	}
	
	public static enum COUNT_NORMALIZER {
		DESEQ,
		TOTAL,
		TMM ;
	}
	/**
	 * TMM and any other value end in an FRuntimeException.
	 */
	public Normalizer getNormalizer( COUNT_NORMALIZER cn ) {
		switch ( cn ) {
			case DESEQ :
				return new DESeqNormalizer() ;
			case TOTAL:
				return new TotalNormalizer() ;
			case TMM:
			default:
				throw new FRuntimeException( "count normalization method not implemented yet!" ) ;
		}
	}
	public HashMap<String, Double> getNormFactors( COUNT_NORMALIZER cn ){
		Normalizer n = getNormalizer( cn ) ;
		return n.normalize(this) ;
	}
	
	public static class TotalNormalizer implements Normalizer {
		public TotalNormalizer(){}
		@Override
		public HashMap<String, Double> normalize( EBSetup eb ) {
			// Divides each sample's library size by the smallest one, so the smallest sample gets
			// 1.0: sizes 1000 and 2500 give 1.0 and 2.5. A smallest size of 0.0 makes the
			// quotients Infinity or NaN.
			HashMap<String, Double> tmp = eb.getLibrarySizes() ;
			double min = NumUtils.min(tmp.values()) ;
			return ObjectGetter.buildMap( eb.samples, s-> tmp.get(s)/min ) ;
		}
	}
	
	public static class DESeqNormalizer implements Normalizer {
		/**
		 * Added to every count, including absent ones, so Math.log never sees zero.
		 */
		final double PSEUDO = 1.0 ;
		public DESeqNormalizer(){} 
		
		@Override
		public HashMap<String, Double> normalize( EBSetup eb ) {
			HashMap<String, Vector<Double>> fold_changes = ObjectGetter.buildMap( eb.samples, s->s, s->new Vector<Double>() ) ;
			for ( String gene : eb.genes ) {
				HashMap<String, Double> counts = eb.gene2sample2count.get( gene ) ;
				Vector<Double> countsv = ObjectGetter.map( eb.samples, s-> counts.containsKey(s) ? counts.get(s)+PSEUDO : PSEUDO ) ;
				double fac = Math.exp( NumUtils.sum( ObjectGetter.map( countsv, d->Math.log(d) ) ) / eb.samples.size() ) ;
				Vector<Double> fcs = ObjectGetter.map( countsv, d-> d/fac ) ;
				final Vector<Double> tmp = fcs ;
				ObjectGetter.applyIndex( fcs.size(), i-> fold_changes.get( eb.samples.get(i))
						.add( tmp.get(i) ) ) ;
			}
			// Sorting in place is needed before the middle index below is taken.
			ObjectGetter.apply( fold_changes.values(), v-> Collections.sort(v) ) ;
			// Index size/2 picks the upper of the two middle values when the count is even, e.g.
			// index 2 of four ratios.
			return ObjectGetter.buildMap( eb.samples, s-> fold_changes.get(s).get( fold_changes.get(s).size()/2 ) ) ;		
		}		
	}
	
	public interface Normalizer {
		public HashMap<String, Double> normalize( EBSetup eb ) ;
	}
	
	/**
	 * Returns 0.0 both for an unknown gene and for a sample with no stored count.
	 */
	public double getCount( String gene, String sample ) {
		HashMap<String, Double> tmp = this.gene2sample2count.get( gene ) ;
		if ( tmp == null ) return 0.0 ;
		return tmp.containsKey(sample) ? tmp.get(sample) : 0.0 ;
	}
	
	public HashMap<String,Double> getGeneMinValues() {
		return ObjectGetter.buildMap( genes, g->g, g->{
			HashMap<String, Double> tmp = gene2sample2count.get( g ) ;
			// Fewer stored entries than samples means some sample is implicitly zero, so the
			// minimum is 0.0. Only the entry count is compared, not which samples are present.
			if ( tmp.size() < samples.size() ) return 0.0 ;
			return NumUtils.min( tmp.values() ) ; 
		}) ;
	}
	
	void updateLibSizes() {
		// Every sample starts at 0.0, so a sample with no stored counts still gets a library size.
		HashMap<String, Double> result = ObjectGetter.buildMap( samples, s->s, s->0.0 ) ;
		for ( String g : genes ) {
			HashMap<String, Double> counts = gene2sample2count.get( g ) ;
			for ( Map.Entry<String, Double> me : counts.entrySet() ) {
				// merge adds to the running total and also creates an entry for any stored sample
				// that is not in samples.
				result.merge( me.getKey(), me.getValue(), Double::sum ) ;
			}
		}
		this.lib_sizes = result ;
	}
	
	HashMap<String, Double> getLibrarySizes() {
		if ( this.lib_sizes == null )
			updateLibSizes() ;
		return this.lib_sizes ;
	}

	
	/**
	 * p_data.txt holds one "sample<TAB>condition" line per sample, and f_data.txt holds gene ids
	 * in its first column. exprs.txt has no header and one row per gene in f_data order, with
	 * columns in p_data sample order.
	 */
	public static EBSetup read( File indir ) {
		EBSetup ebs = new EBSetup() ;
		Vector<String> lines  ;
		ebs.samples = new Vector<String>() ;
		ebs.sample2cond = new HashMap<String,Integer>() ;
		for ( String l : FileUtils.getLines( new File( indir, EBFILES.P_DATA.filename ) ) ) {
			String[] sp = l.split( SEPARATOR ) ;
			ebs.samples.add( sp[0] ) ;
			ebs.sample2cond.put( sp[0], Integer.parseInt( sp[1] ) ) ;
		}
		ebs.genes = FileUtils.readCol( new File( indir, EBFILES.F_DATA.filename ), SEPARATOR, 0 ) ;
		ebs.gene2sample2count = new HashMap<String,HashMap<String,Double>>() ;
		lines = FileUtils.getLines( new File( indir, EBFILES.EXPRS.filename ) ) ;
		if ( lines.size() != ebs.genes.size() ) 
			throw new FRuntimeException( "number of genes does not match number of lines in exprs.txt" ) ;
		// Only the first row's width is checked; a later row with fewer fields fails at sp1[j]
		// with an array index exception.
		String[] sp = ObjectGetter.first( lines ).split( SEPARATOR ) ;
		if ( sp.length != ebs.samples.size() ) 
			throw new FRuntimeException( "number of samples does not match number of columns in exprs.txt" ) ;
		for ( int i = 0 ; i < ebs.genes.size() ; ++ i ) {
			String gene = ebs.genes.get( i ) ;
			String sp1[] = lines.get( i ).split( SEPARATOR ) ;
			HashMap<String,Double> tmp = new HashMap<String,Double>() ;
			ebs.gene2sample2count.put( gene, tmp ) ;
			for ( int j = 0 ; j < ebs.samples.size() ; ++ j ) {
				// Parsed as doubles, although write emits the counts truncated to integers.
				tmp.put( ebs.samples.get(j), Double.parseDouble( sp1[j] ) ) ;
			}
		}
		return ebs ;
	}
	
	public static EBSetup fromGergiCounts( File infile, String sample, HashMap<String,Integer> sample2cond ) {
		return fromGergiCounts( infile, "nreads", sample, sample2cond ) ;
	}
	/**
	 * The input needs a header naming an "id" column and countcol; every later row adds one gene
	 * with a count for the single given sample.
	 */
	public static EBSetup fromGergiCounts( File infile, String countcol, String sample, HashMap<String,Integer> sample2cond ) {
		EBSetup ebs = new EBSetup() ;
		ebs.samples = new Vector<String>() ;
		ebs.samples.add( sample ) ;
		ebs.genes = new Vector<String>() ;
		ebs.gene2sample2count = new HashMap<String,HashMap<String,Double>>() ;
		ebs.sample2cond = sample2cond ;
		// read through the file 
		Iterator<String> lit = FileUtils.getLineIterator( infile ) ;
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader( "\t" ) ;
		hr.add( "id" ) ;
		hr.add( countcol ) ;
		// The first line is consumed here as the header, so it never becomes a gene.
		hr.init( lit.next() ) ;
		while ( lit.hasNext() ) {
			hr.setRecord( lit.next() ) ;
			String gene = hr.getString("id") ;
			ebs.genes.add( gene ) ;
			HashMap<String,Double> tmp = new HashMap<String,Double>() ;
			tmp.put( sample, hr.getDbl(countcol) ) ;
			ebs.gene2sample2count.put( gene, tmp ) ;
		}
		return ebs ;
	}

	/**
	 * Expects two tab-separated fields per line and no header. Genes are added in file order.
	 */
	public static EBSetup fromHTSeq( File infile, String sample, HashMap<String,Integer> sample2cond ) {
		EBSetup ebs = new EBSetup() ;
		ebs.samples = new Vector<String>() ;
		ebs.samples.add( sample ) ;
		ebs.genes = new Vector<String>() ;
		ebs.gene2sample2count = new HashMap<String,HashMap<String,Double>>() ;
		ebs.sample2cond = sample2cond ;
		// read through the file 
		Iterator<String> lines = FileUtils.getLineIterator( infile ) ;
		String l = null ;
		while ( lines.hasNext() ) {
			l = lines.next() ;
			String[] sp = l.split( "\t" ) ;
			String gene = sp[0] ;
			// Rows whose id begins with "__" are htseq-count summary counters, not genes.
			if ( gene.startsWith( "__" )) continue ; 
			double count = Double.parseDouble( sp[1] ) ;
			// Zero-count genes are left out entirely; getCount and the writers still report them
			// as 0.
			if ( count == 0.0 ) continue ;
			ebs.genes.add( gene ) ;
			HashMap<String,Double> tmp = new HashMap<String,Double>() ;
			tmp.put( sample, count ) ;
			ebs.gene2sample2count.put( gene, tmp ) ;
		}
		return ebs ;
	}
	
	public static EBSetup fromSimpleTable( File indir, String gene_col ) {
		return fromSimpleTable( indir, gene_col, null, new HashSet<String>() ) ;
	}
	public static EBSetup fromSimpleTable( File indir, String gene_col, HashMap<String,Integer> sample2cond ) {
		return fromSimpleTable( indir, gene_col, sample2cond, new HashSet<String>() ) ;
	}
	
	/**
	 * Each header column other than gene_col and the names in no_sample becomes a sample, in
	 * header order. Each data row then adds one gene with a parsed value for every sample.
	 */
	public static EBSetup fromSimpleTable( File infile, String gene_col, HashMap<String,Integer> sample2cond, HashSet<String> no_sample ) {
		EBSetup ebs = new EBSetup() ;
		Iterator<String> line_it  = FileUtils.getLineIterator( infile ) ;
		String[] headers = line_it.next().split( SEPARATOR ) ;
		FileUtils.HeaderedReader hr = new FileUtils.HeaderedReader( SEPARATOR ) ;
		hr.add( headers ) ;
		// The header was already taken from the iterator, so it is joined back into one line to
		// initialise the reader.
		String init_string = StringUtils.join( SEPARATOR, headers ) ;
		hr.init( init_string ) ;
		ebs.samples = new Vector<String>() ;
		ObjectGetter.apply( headers, s-> {
			if ( s.equals( gene_col ) ) return ;
			if ( no_sample.contains(s) ) return ;
			ebs.samples.add( s ) ;
		}) ;
		
		// get all the data
		ebs.genes = new Vector<String>() ;
		ebs.gene2sample2count = new HashMap<String,HashMap<String,Double>>() ;
		while ( line_it.hasNext() ) {
			hr.setRecord( line_it.next() ) ;
			String gene = hr.getString( gene_col ) ;
			ebs.genes.add( gene ) ;
			HashMap<String,Double> tmp = new HashMap<String,Double>() ;
			ebs.gene2sample2count.put( gene, tmp ) ;
			for ( String sample : ebs.samples ) {
				tmp.put( sample, hr.getDbl( sample ) ) ;
			}
		}
		// Without a map, all samples share condition 0.
		if ( null == sample2cond ) {
			ebs.sample2cond = new HashMap<String,Integer>() ;
			for ( String s : ebs.samples ) {
				ebs.sample2cond.put( s, 0 ) ;
			}
		} else {
			// check all samples in sample condition map
			for ( String s : ebs.samples ) {
				// A sample in the table that is missing from the map is rejected; extra map
				// entries are kept as given.
				if ( !sample2cond.containsKey(s) ) 
					throw new FRuntimeException( "%s in table but not in sample2cond map", s ) ;
			}
			ebs.sample2cond = sample2cond ;
		}
		return ebs ;
	}
	
	public static EBSetup fromFeatureCounts( File infile ) {
		return fromFeatureCounts( infile, null ) ;
	}
	
	public static EBSetup fromFeatureCounts( File infile, HashMap<String,Integer> sample2cond ) {
		HashSet<String> no_sample = new HashSet<String>() ;
		// These featureCounts annotation columns are excluded from the samples, and Geneid is used
		// as the gene column.
		no_sample.add( "Chr" ) ;
		no_sample.add( "Start") ;
		no_sample.add( "End") ;
		no_sample.add( "Strand") ;
		no_sample.add( "Length") ;
		return fromSimpleTable( infile, "Geneid", sample2cond, no_sample ) ;
	}
		
	public static EBSetup merge( EBSetup... setups ) {
		return merge( null, setups ) ;
	}
	
	/**
	 * Genes and samples are unions built through a HashSet, so their order is not that of the
	 * inputs. Where several setups hold a count for the same gene and sample, the setup listed
	 * later overwrites the earlier one.
	 */
	public static EBSetup merge( HashMap<String,Integer> sample2cond, EBSetup... setups ) {
		EBSetup ebs = new EBSetup() ;
		ebs.sample2cond = sample2cond ;
		ebs.gene2sample2count = new HashMap<String,HashMap<String,Double>>() ;
		
		{ // get samples and genes
			HashSet<String> merged = new HashSet<String>() ;
			ObjectGetter.apply( setups, s-> merged.addAll( s.genes) ) ;
			ebs.genes = new Vector<String>( merged ) ;
			// The same set is reused for samples after its genes have been copied out.
			merged.clear() ;
			ObjectGetter.apply( setups, s-> merged.addAll( s.samples ) ) ;
			ebs.samples = new Vector<String>( merged ) ;
		}
		
		// Each setup gets its position as the condition: all samples of the first become 0 and all
		// of the second become 1. A sample found in two setups keeps the later index. Every setup
		// must then have a non-null sample2cond.
		if ( null == sample2cond ) {
			ebs.sample2cond = new HashMap<String,Integer>() ;
			int cond_counter = 0 ;
			for ( EBSetup setup : setups ) {
				for ( Map.Entry<String, Integer> en : setup.sample2cond.entrySet() ) {
					ebs.sample2cond.put( en.getKey(), cond_counter  ) ;
				}
				cond_counter++ ;
			}
			// simply put all samples from one experiment in the same condition group 
		}
		
		for ( EBSetup setup : setups ) {
			for ( Map.Entry<String,HashMap<String,Double>> en : setup.gene2sample2count.entrySet() ) {
				if ( !ebs.gene2sample2count.containsKey( en.getKey() ) )
					ebs.gene2sample2count.put( en.getKey(), new HashMap<String,Double>() ) ;
				HashMap<String,Double> tmp = ebs.gene2sample2count.get( en.getKey() ) ;
				ObjectGetter.apply( en.getValue().entrySet(), me -> { 
					Double d = tmp.put( me.getKey(), me.getValue() ) ;
				} ) ;
			}
		}
		return ebs ;
	}
	
	/**
	 * Writes one gene per line, "sample<TAB>condition" lines, and then one exprs row per gene
	 * without a header, matching what read expects. Counts are truncated by intValue, so 2.7 is
	 * written as 2, and a missing count is written as 0.
	 */
	public void write( File outdir ) {
		PrintWriter gene_writer, cond_writer, count_writer ;
		gene_writer = FileUtils.getWriter( new File( outdir, EBFILES.F_DATA.filename ) ) ;
		ObjectGetter.apply( this.genes, g->gene_writer.println(g) ) ;
		gene_writer.close() ;
		cond_writer = FileUtils.getWriter( new File( outdir, EBFILES.P_DATA.filename ) ) ;
		ObjectGetter.apply( this.samples, s-> cond_writer.printf( "%s\t%d\n", s, this.sample2cond.get( s ) )) ;
		cond_writer.close() ;
		count_writer = FileUtils.getWriter( new File( outdir, EBFILES.EXPRS.filename ) ) ;
		for ( String g : this.genes ) {
			HashMap<String, Double> tmp = this.gene2sample2count.get( g ) ;
			Vector<Integer> extracted = ObjectGetter.map( this.samples, s-> tmp.containsKey( s ) ? tmp.get(s).intValue() : 0  ) ;
			count_writer.printf( "%s\n", StringUtils.join( "\t", extracted) ) ;
		}
		count_writer.close() ;
	}
	
	/**
	 * conditions maps stored condition ids to the ids to write. Samples whose condition is not a
	 * key are dropped from p_data.txt and exprs.txt, while f_data.txt still lists all genes. For
	 * example, {2:0, 5:1} writes condition-2 samples as 0 and skips condition-3 samples.
	 */
	public void writeConditions( File outdir, HashMap<Integer,Integer> conditions ) {
		PrintWriter gene_writer, cond_writer, count_writer ;
		gene_writer = FileUtils.getWriter( new File( outdir, EBFILES.F_DATA.filename ) ) ;
		ObjectGetter.apply( this.genes, g->gene_writer.println(g) ) ;
		gene_writer.close() ;
		cond_writer = FileUtils.getWriter( new File( outdir, EBFILES.P_DATA.filename ) ) ;
		List<String> filtered_samples = samples.stream().filter( s -> conditions.keySet().contains( this.sample2cond.get(s) ) ).collect( Collectors.toList() ) ;
		ObjectGetter.apply( filtered_samples, s-> cond_writer.printf( "%s\t%d\n", s, conditions.get(this.sample2cond.get( s )) )) ;
		cond_writer.close() ;
		count_writer = FileUtils.getWriter( new File( outdir, EBFILES.EXPRS.filename ) ) ;
		for ( String g : this.genes ) {
			HashMap<String, Double> tmp = this.gene2sample2count.get( g ) ;
			Vector<Integer> extracted = ObjectGetter.map( filtered_samples, s-> tmp.containsKey( s ) ? tmp.get(s).intValue() : 0  ) ;
			count_writer.printf( "%s\n", StringUtils.join( "\t", extracted) ) ; 
		}
		count_writer.close() ;		
	}
	
	enum SOURCE {
		DEFAULT, FEATURE_COUNT, HTSeq
	}
	
	/**
	 * Only the DEFAULT and FEATURE_COUNT types produce output; any other type reaches the
	 * exception branch below.
	 */
	public static void main( String[] args ) {
		SimpleOptionParser cmd = new SimpleOptionParser( "infile", "od", "type", "gene_id", "condmap", "merge" ) ;
		cmd.setOptional( "gene_id", "condmap", "merge", "infile" ) ;
		cmd.setDefault( "type", "DEFAULT" ) ;
		if ( !OptionParser.parseParams( args, false, true, true, cmd ) ) return ;
		
		File od = cmd.getFile( "od" ) ;
		if ( !od.exists() && !od.mkdirs() ) 
			throw new FRuntimeException( "could not create outdir: %s", cmd.getValue( "od" ) ) ;
		
		// The value is upper-cased before the lookup, so "default" and "feature_count" are
		// accepted.
		SOURCE src = SOURCE.valueOf( cmd.getValue( "type" ).toUpperCase() ) ;
		
		HashMap<String, Integer> samplemap = null ;
		if ( cmd.isOptionSet( "condmap" ) )
			samplemap = FileUtils.readMap( cmd.getFile( "condmap" ), "\t", 0, 1, 
					s->s, s-> Integer.parseInt( s ) ) ;
		
		if ( cmd.isOptionSet( "merge" ) ) {
			// The merge file's first column lists directories previously written by write. condmap
			// is not applied here; each directory gets its own condition index from merge. Merge
			// mode returns before infile is used, which lets infile stay optional.
			Vector<File> indirs = ObjectGetter.map( FileUtils.readCol( cmd.getFile( "merge" ), "\t", 0 ), s->new File(s)) ;
			EBSetup[] data = new EBSetup[indirs.size()] ;
			for ( int i = 0 ; i < indirs.size(); ++ i )
				data[i] = EBSetup.read( indirs.get(i) ) ;
			EBSetup fin = merge( data ) ;
			fin.write( cmd.getFile( "od" ) ) ;
			return ;
		}
		
		EBSetup ebs = null ;
		switch ( src ) {
			case DEFAULT:
				// A simple table has no fixed gene column, so its name must be given.
				if ( ! cmd.isOptionSet( "gene_id" ))
					throw new FRuntimeException( "need to specific gene_id to read from simple table" ) ;
				ebs = fromSimpleTable( cmd.getFile( "infile" ), cmd.getValue( "gene_id" ), samplemap ) ;
				break ;
			case FEATURE_COUNT:
				ebs = fromFeatureCounts( cmd.getFile( "infile" ), samplemap ) ;
				break ;
			default:
				throw new FRuntimeException("count input type not implemented yet!") ;
		}
		ebs.write( cmd.getFile( "od" ) ) ;
	}
}
