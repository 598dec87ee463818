/*
 * Holds per-sample metadata for the RNA-seq pipeline and loads it from a tab-separated sample
 * table. readSamples inspects the header to decide the id column and which optional columns to
 * read, then builds one SampleInfo per row. For non-SRA samples, unless nocheck is set,
 * getFilePaths resolves and verifies the read files, either from explicit fw/rw columns or by
 * searching the sample's directory. Mapper-keyed maps such as mapper2strandness are filled
 * afterwards, e.g. by setStrandness from a per-mapper result file.
 */
package genome.workflow.rnaseq;

import genome.reads.BAMIterator.STRANDNESS;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

public class SampleInfo {
	public String organism, samplename, condition;
	public boolean is_sra = false;
	public int num_reads;
	public File sra_file;

	public UPair<String> raw_fastq;
	public UPair<UPair<String>> fastq = UPair.createU( null, null );
	public HashMap<String, Integer> mapper2num_mapped = new HashMap<String, Integer>();
	public HashMap<String, UPair<String>> mapper2bam = new HashMap<String, UPair<String>>();
	public HashMap<String, STRANDNESS> mapper2strandness = new HashMap<String, STRANDNESS>();

	public SampleInfo( final String samplename, final String condition, final String organism, final boolean is_sra, final UPair<String> sample_path ) {
		this.samplename = samplename;
		this.condition = condition;
		this.organism = organism;
		this.is_sra = is_sra;
		// SRA samples leave raw_fastq null, since their reads come from the SRA dump job rather
		// than local files.
		if ( is_sra ) return;

		raw_fastq = sample_path;
	}
	
	public void setCountInfos(final String mapper, final File f) {
		
	}
	
	public void setStrandness(final String mapper, final File f) {
		// The whole file content is trimmed before lookup, so a trailing newline in the strandness
		// file does not affect the parsed value.
		mapper2strandness.put(mapper, STRANDNESS.get( FileUtils.getContentBuffer( f ).toString().trim() ) );
	}

	/**
	 * Tried in this order, so an uncompressed fw.fastq wins over .gz and .bz2 copies.
	 */
	static Vector<String> SUFFIXES = ObjectGetter.toVector( new String[] { "", ".gz", ".bz2" } );
	static UPair<String> getFilePaths( final File dir, final String samplename, final String fw_path, final String rw_path ) {
		// Each given path is checked relative to dir; a null entry, typically a missing rw, is
		// skipped.
		for ( String path : ObjectGetter.toVector( fw_path, rw_path ) ) {
			if ( path == null ) continue;
			
			if ( !new File( dir, path ).exists() ) throw new FRuntimeException( "fastq file for sample: %s missing: %s ",
					samplename, new File( dir, path ).getAbsolutePath() );
		}
		// Explicit fw is returned as given; a row with only rw still has rw checked above but then
		// falls through to the directory search, which ignores it.
		if ( fw_path != null ) return UPair.createU( fw_path, rw_path );
		// no explicit paths given: look for <sample>/fw.fastq with any of the known suffixes
		final Vector<File> checked = new Vector<>();
		final String pathpref = samplename + File.separator;
		final String p = pathpref + "fw.fastq";
		for ( String s : SUFFIXES ) {
			final File f = new File( dir, p + s );
			if ( f.exists() ) {
				// rw is looked for with the same suffix as the found fw, e.g. S1/fw.fastq.gz pairs
				// only with S1/rw.fastq.gz; if that is absent the sample is treated as single-end
				// with rw null.
				final String rwpath = pathpref + "rw.fastq" + s;
				final File rw = new File( dir, rwpath );
				return UPair.createU( p + s, !rw.exists() ? null : rwpath );
			}
			checked.add( f );
		}
		// Reached only when no suffix matched; the message lists all three tested absolute paths.
		throw new FRuntimeException( "could not find sample file for %s, tested: %s", samplename, ObjectGetter.map( checked, _f -> _f.getAbsolutePath() ) );

	}
	public static Vector<SampleInfo> readSamples( final File f, final String default_organism, final File input_dir ) {
		return readSamples( f, default_organism, input_dir, false );
	}
	public static Vector<SampleInfo> readSamples( final File f, final String default_organism, final File input_dir, final boolean nocheck ) {
		final HashSet<String> headers = ObjectGetter.toSet( FileUtils.getHeaders( f ) );

		final boolean got_fw_path = headers.contains( "fw" );
		final boolean got_rw_path = headers.contains( "rw" );
		final boolean is_sra = headers.contains( "sra" );
		final boolean got_org = headers.contains( "taxid" );
		// When both sra and sample columns exist, sra takes precedence as the id column and also
		// marks every row as SRA.
		final String sampleid = headers.contains( "sra" ) ? "sra" : "sample";
		if ( !headers.contains( sampleid ) )
			throw new FRuntimeException( "invalid sample table: %s neither sra nor sample header found headers got: %s", f.getAbsolutePath(), headers );

		// The id column is read under the alias "id" and taxid under "org", so later lookups do
		// not depend on which header was present.
		final HeaderedReader hr = FileUtils.getHeaderedReader( "\t" ).add( sampleid, "id" ).add( "condition" );
		if ( got_org ) hr.add( "taxid", "org" );
		if ( got_fw_path ) hr.add( "fw" );
		if ( got_rw_path ) hr.add( "rw" );
		@SuppressWarnings("unchecked")
		final Function<HeaderedReader, String> org_getter = _hr -> got_org && _hr.getString("org").length() > 0 ? _hr.getString("org") : default_organism;
		@SuppressWarnings("unchecked")
		final Function<HeaderedReader, UPair<String>> path_getter = _hr -> !nocheck && !is_sra ? getFilePaths( input_dir, _hr.getString("id"),
				!headers.contains("fw") ? null : _hr.getString("fw"), !headers.contains("rw") ? null : _hr.getString("rw") ) : null;

		return ObjectGetter.toVector( FileUtils.getConvertedHrIterator( f, hr, false, _hr -> {
			return new SampleInfo( _hr.getString( "id" ), _hr.getString( "condition" ), org_getter.apply(_hr), is_sra, path_getter.apply(_hr) );
		} ) );
	}
}
