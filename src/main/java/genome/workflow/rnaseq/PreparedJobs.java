/*
 * Builds template workflow job definitions for an RNA-seq pipeline: SRA dumping, FASTQ conversion,
 * read mapping, strandness detection, counting, mapping overviews, downsampling and two
 * differential-expression variants. Each factory starts from an empty job on the given Workflow
 * and may tag it with a sample or mapper attribute through JobControl. It then declares named
 * input and output parameters whose values are (base, relative path) pairs, and finishes through
 * setCommandInfos, which attaches the registered command line and executor resources. Several
 * factories also read memory and thread counts from the CommandRegistry entry of the same command
 * name, so that entry is looked up twice per job.
 */
package genome.workflow.rnaseq;

import genome.workflow.JobControl;
import genome.workflow.Parameter;
import genome.workflow.ParameterType;
import genome.workflow.Workflow;
import genome.workflow.WorkflowJobDefinition;
import genome.workflow.executor.CommandRegistry;
import genome.workflow.executor.CommandRegistry.CommandInfos;

import java.io.File;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.RelativeFileProvider;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

/**
 * Template job definitions
 */
public class PreparedJobs {
	public static final String SRADUMP_CMD = "sradump";
	public static final String FASTQCONVERT_CMD = "fastqconvert";
	public static final String MAPPING_COMMAND_NAME = "mapping";
	public static final String STRANDNESS_COMMAND_NAME = "strandness";
	public static final String OWNCOUNT_COMMAND_NAME = "owncount";
	public static final String MAPPING_OVERVIEW_COMMAND_NAME = "mappingoverview";
	public static final String DOWNSAMPLE_COMMAND_NAME = "downsample";
	public static final String DIFFEXP_COMMAND_NAME = "diffexp";
	public static final String DIFFEXP_EMPIRE_COMMAND_NAME = "diffexp_empire";

	public static final Vector<String> DIFFEXP_FILES = ObjectGetter.toVector( new String[] { "limma.out", "DESeq.out", "edgeR.out" } );
	public static final Vector<String> DIFFEXP_EMPIRE_FILES = ObjectGetter.toVector( new String[] { "a2a.tsv" } );
	/**
	 * The only declared output is a stamp file beside the file list, with the same base and
	 * ".ready" appended, e.g. ("OUTPUT", "diff/files.tsv") gives ("OUTPUT",
	 * "diff/files.tsv.ready"). Unlike the empire variant, no maxmem or nthreads inputs are set;
	 * resources reach the executor only through setCommandInfos.
	 */
	public static WorkflowJobDefinition getDiffExpCommand(final Workflow w, final String mapper, final UPair<String> filelist_file, final RelativeFileProvider pm ) {
		final WorkflowJobDefinition wjd = w.createEmptyJob();

		JobControl.setAttrib( wjd, JobControl.ATTRIBS.MAPPER, mapper );
		final UPair<String> readyStampFile = UPair.createU( filelist_file.getFirst(), filelist_file.getSecond() + ".ready" );

		wjd.addInput( "filelist", ParameterType.FILELIST_FILE ).setValue( filelist_file );
		wjd.addOutput( "stamp", ParameterType.FILE ).setValue( readyStampFile );
		return setCommandInfos( wjd, DIFFEXP_COMMAND_NAME );
	}

	/**
	 * Multiplier applied to registered memory before it is passed as maxmem; the int cast
	 * truncates, so a factor of 0.8 on 4097 MB yields 3277, and at 1.0 the value passes through
	 * unchanged.
	 */
	static double CMD_FACTOR = 1.;
	public static int getJavaMemory( final CommandInfos ci ) {
		return (int) ( ci.resource.memory_mb * CMD_FACTOR );
	}

	public static WorkflowJobDefinition getEmpireDiffExpCommand(final Workflow w, final String mapper, final UPair<String> filelist_file, final RelativeFileProvider pm ) {
		final WorkflowJobDefinition wjd = w.createEmptyJob();

		JobControl.setAttrib( wjd, JobControl.ATTRIBS.MAPPER, mapper );
		// The ".a2aready" suffix keeps this stamp distinct from the ".ready" stamp of
		// getDiffExpCommand, so both variants can run on the same file list without sharing an
		// output.
		final UPair<String> readyStampFile = UPair.createU( filelist_file.getFirst(), filelist_file.getSecond() + ".a2aready" );

		// The registry entry sizes maxmem (scaled by CMD_FACTOR) and nthreads here;
		// setCommandInfos fetches the same entry again for the executor resources.
		final CommandInfos ci = CommandRegistry.getCommand( DIFFEXP_EMPIRE_COMMAND_NAME );
		wjd.addInput( "maxmem", ParameterType.INTEGER ).setValue( getJavaMemory(ci) );
		wjd.addInput( "nthreads", ParameterType.INTEGER ).setValue( ci.resource.num_cpu );
		wjd.addInput( "filelist", ParameterType.FILELIST_FILE ).setValue( filelist_file );
		wjd.addOutput( "stamp", ParameterType.FILE ).setValue( readyStampFile );

		return setCommandInfos( wjd, DIFFEXP_EMPIRE_COMMAND_NAME );
	}

	public static WorkflowJobDefinition getStrandnessJob( final Workflow w, final String sample, final String mapper, final UPair<String> bamfile, final String organism,
			final RelativeFileProvider pm ) {
		final WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib( wjd, JobControl.ATTRIBS.SAMPLE, sample );

		// Result path built from the segments MAPPING, the sample and "<mapper>.strandness", so
		// each sample and mapper pair gets its own file.
		final UPair<String> strandnessFile = JobControl.getPath( pm, JobControl.DIRTYPE.OUTPUT, true, "MAPPING", sample, mapper + ".strandness" );

		final CommandInfos ci = CommandRegistry.getCommand( STRANDNESS_COMMAND_NAME );
		// Memory is passed unscaled here, as in the mapping overview job, whereas the count,
		// mapping, downsample and empire jobs go through getJavaMemory.
		wjd.addInput( "maxmem", ParameterType.INTEGER ).setValue( ci.resource.memory_mb );
		wjd.addInput( "bam", ParameterType.FILE ).setValue( bamfile );
		wjd.addInput( "org", ParameterType.STRING ).setValue( organism );

		wjd.addOutput( "strandness", ParameterType.FILE ).setValue( strandnessFile );
		return setCommandInfos( wjd, STRANDNESS_COMMAND_NAME );
	}

	public static WorkflowJobDefinition getCountJob( final Workflow w, final String sample, final String mapper, final UPair<String> bamfile, final String organism,
			final RelativeFileProvider pm ) {
		final WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib( wjd, JobControl.ATTRIBS.SAMPLE, sample );

		// Count directory from SAMPLECOUNTS, the sample and the upper-cased mapper, e.g. mapper
		// "star" gives "STAR_COUNTS"; mappers that differ only in case would share one directory.
		final UPair<String> COUNTDIR = JobControl.getPath( pm, JobControl.DIRTYPE.OUTPUT, true, "SAMPLECOUNTS", sample, mapper.toUpperCase() + "_COUNTS" );
		// The directory is created on disk while the job is defined, resolved through pm, so it
		// already exists when the command runs.
		pm.resolve( COUNTDIR ).mkdirs();

		// summary.xml lives inside the count directory and keeps the directory's base, so both
		// outputs resolve against the same root.
		final UPair<String> summary = UPair.createU( COUNTDIR.getFirst(), COUNTDIR.getSecond() + File.separator + "summary.xml" );

		final CommandInfos ci = CommandRegistry.getCommand( OWNCOUNT_COMMAND_NAME );
		wjd.addInput( "maxmem", ParameterType.INTEGER ).setValue( getJavaMemory(ci) );
		wjd.addInput( "bam", ParameterType.FILE ).setValue( bamfile );
		wjd.addInput( "org", ParameterType.STRING ).setValue( organism );

		wjd.addOutput( "outdir", ParameterType.DIRECTORY ).setValue( COUNTDIR );
		wjd.addOutput( "summary", ParameterType.FILE ).setValue( summary );

		return setCommandInfos( wjd, OWNCOUNT_COMMAND_NAME );
	}

	public static WorkflowJobDefinition getMappingOverviewJob( final Workflow w, final UPair<String> overview_file, final UPair<String> outdir ) {
		final WorkflowJobDefinition wjd = w.createEmptyJob();

		// Both declared outputs sit inside outdir; the job only declares them, it does not create
		// outdir here.
		final UPair<String> indexhtml = UPair.createU( outdir.getFirst(), outdir.getSecond() + File.separator + "index.html" );
		final UPair<String> checkoverview = UPair.createU( outdir.getFirst(), outdir.getSecond() + File.separator + "mappinginfos.tsv" );

		final CommandInfos ci = CommandRegistry.getCommand( MAPPING_OVERVIEW_COMMAND_NAME );
		wjd.addInput( "maxmem", ParameterType.INTEGER ).setValue( ci.resource.memory_mb );
		wjd.addInput( "overview", ParameterType.FILE ).setValue( overview_file );
		// basedir is the OUTPUT root itself ("." relative), handed to the command alongside the
		// overview file.
		wjd.addInput( "basedir", ParameterType.DIRECTORY ).setValue( UPair.createU( JobControl.DIRTYPE.OUTPUT.getName(), "." ) );

		wjd.addOutput( "outdir", ParameterType.DIRECTORY ).setValue( outdir );
		wjd.addOutput( "index", ParameterType.FILE ).setValue( indexhtml );
		wjd.addOutput( "checkoverview", ParameterType.FILE ).setValue( checkoverview );

		return setCommandInfos( wjd, MAPPING_OVERVIEW_COMMAND_NAME );
	}
	/**
	 * Output parameter names are kept as fields so code elsewhere can look up the downsample
	 * outputs by the same names used below.
	 */
	public static String DOWNSAMPLE_GENES_OUT_PARAM = "genes";
	public static String DOWNSAMPLE_TR_OUT_PARAM = "transcriptome";
	public static String DOWNSAMPLE_OUTDIR_PARAM = "outdir";
	public static WorkflowJobDefinition getDownSampleJob( final Workflow w, final UPair<String> gtfFile, final UPair<String> samples_file, final UPair<String> outdir ) {
		final WorkflowJobDefinition wjd = w.createEmptyJob();

		// The gene and transcriptome tables are fixed file names inside outdir and share its base.
		final UPair<String> GENETSV = UPair.createU( outdir.getFirst(), outdir.getSecond() + File.separator + "GENE.tsv" );
		final UPair<String> TRTSV = UPair.createU( outdir.getFirst(), outdir.getSecond() + File.separator + "TRANSCRIPTOME.tsv" );

		final CommandInfos ci = CommandRegistry.getCommand( DOWNSAMPLE_COMMAND_NAME );
		wjd.addInput( "maxmem", ParameterType.INTEGER ).setValue( getJavaMemory(ci) );
		wjd.addInput( "samples", ParameterType.FILE ).setValue( samples_file );
		wjd.addInput( "gtf", ParameterType.FILE ).setValue( gtfFile );
		wjd.addInput( "basedir", ParameterType.DIRECTORY ).setValue( UPair.createU( JobControl.DIRTYPE.OUTPUT.getName(), "." ) );

		wjd.addOutput( DOWNSAMPLE_OUTDIR_PARAM, ParameterType.DIRECTORY ).setValue( outdir );
		wjd.addOutput( DOWNSAMPLE_GENES_OUT_PARAM, ParameterType.FILE ).setValue( GENETSV );
		wjd.addOutput( DOWNSAMPLE_TR_OUT_PARAM, ParameterType.FILE ).setValue( TRTSV );

		return setCommandInfos( wjd, DOWNSAMPLE_COMMAND_NAME );
	}

	public static WorkflowJobDefinition getMapperJob( final Workflow w, final String sample, final String mapper, final String organism, final String genome_version,
			final RelativeFileProvider pm, final boolean got_rw ) {
		final WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib( wjd, JobControl.ATTRIBS.SAMPLE, sample );

		final String mappingdir = StringUtils.join( File.separator, ObjectGetter.toVector( "MAPPING", sample ) );

		final UPair<String> bam = JobControl.getPath( pm, JobControl.DIRTYPE.OUTPUT, true, "MAPPING", sample, mapper + ".bam" );
		// Index path is the bam path plus ".bai", e.g. "star.bam" gives "star.bam.bai", with the
		// same base.
		final UPair<String> bai = UPair.createU( bam.getFirst(), bam.getSecond() + ".bai" );

		final CommandInfos ci = CommandRegistry.getCommand( MAPPING_COMMAND_NAME );
		wjd.addInput( "maxmem", ParameterType.INTEGER ).setValue( getJavaMemory(ci) );
		wjd.addInput( "nthreads", ParameterType.INTEGER ).setValue( ci.resource.num_cpu );
		wjd.addInput( "mapper", ParameterType.STRING ).setValue( mapper );
		wjd.addInput( "org", ParameterType.STRING ).setValue( organism );
		// genomeversion is declared only when given, so with null the command receives no such
		// parameter at all.
		if ( genome_version != null ) wjd.addInput( "genomeversion", ParameterType.STRING ).setValue( genome_version );
		// fw is declared without a value here, as is rw below; its value must be set on the job
		// before it can point at a read file.
		wjd.addInput( "fw", ParameterType.FILE );
		// rw exists only when got_rw is true, so single-end samples get a job with just fw.
		if ( got_rw ) wjd.addInput( "rw", ParameterType.FILE );
		wjd.addOutput( "bam", ParameterType.FILE ).setValue( bam );
		wjd.addOutput( "bai", ParameterType.FILE ).setValue( bai );

		return setCommandInfos( wjd, MAPPING_COMMAND_NAME );
	}
	/**
	 * Shared final step of every factory: records the command name as the COMMAND attribute, then
	 * copies the registered command line and resource request onto the job and returns the same
	 * job for chaining.
	 */
	static WorkflowJobDefinition setCommandInfos( final WorkflowJobDefinition wjd, final String command_name ) {
		JobControl.setAttrib( wjd, JobControl.ATTRIBS.COMMAND, command_name );
		final CommandInfos ci = CommandRegistry.getCommand( command_name );
		wjd.setCommand( ci.getCmd() );
		wjd.setExecutorResources( ci.resource );
		return wjd;
	}

	public static WorkflowJobDefinition getSRADumpJob( final Workflow w, final String sample, final RelativeFileProvider pm ) {
		final WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib( wjd, JobControl.ATTRIBS.SAMPLE, sample );

		// SRA output goes to the WORKING directory tree rather than OUTPUT, and the FASTQ/<sample>
		// directory is created immediately through the workflow.
		final UPair<String> outdir = JobControl.getPath( pm, JobControl.DIRTYPE.WORKING, true, "FASTQ", sample );
		w.getFile( outdir ).mkdirs();

		final UPair<String> fw = JobControl.getPath( pm, JobControl.DIRTYPE.WORKING, false, "FASTQ", sample, "fw.fastq.bz2" );
		final UPair<String> rw = JobControl.getPath( pm, JobControl.DIRTYPE.WORKING, false, "FASTQ", sample, "rw.fastq.bz2" );
		final UPair<String> num_reads = JobControl.getPath( pm, JobControl.DIRTYPE.WORKING, false, "FASTQ", sample, "num.reads" );

		// The sample name itself is passed as the SRA identifier to fetch.
		wjd.addInput( "sra", ParameterType.STRING ).setValue( sample );
		wjd.addInput( "outdir", ParameterType.DIRECTORY ).setValue( outdir );

		wjd.addOutput( "num_reads", ParameterType.FILE ).setValue( num_reads );
		wjd.addOutput( "fw", ParameterType.FILE ).setValue( fw );
		// rw is marked optional, so the job can complete when only fw is produced.
		final Parameter prw = wjd.addOutput( "rw", ParameterType.FILE );
		prw.setValue( rw );
		prw.setOptional( true );

		return setCommandInfos( wjd, SRADUMP_CMD );
	}

	public static WorkflowJobDefinition getFASTQConvertJob( final Workflow w, final SampleInfo si, final RelativeFileProvider pm ) {
		final WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib( wjd, JobControl.ATTRIBS.SAMPLE, si.samplename );

		final UPair<String> outdir = JobControl.getPath( pm, JobControl.DIRTYPE.OUTPUT, true, "FASTQ", si.samplename );
		w.getFile( outdir ).mkdirs();

		final UPair<String> fw = JobControl.getPath( pm, JobControl.DIRTYPE.OUTPUT, false, "FASTQ", si.samplename, "fw.fastq.bz2" );
		// A reverse-read output path is built only when the sample has a second raw FASTQ path;
		// otherwise rw stays null and both rw parameters are skipped below.
		final UPair<String> rw = si.raw_fastq.getSecond() == null ? null : JobControl.getPath( pm, JobControl.DIRTYPE.OUTPUT, false, "FASTQ", si.samplename, "rw.fastq.bz2" );
		final UPair<String> num_reads = JobControl.getPath( pm, JobControl.DIRTYPE.OUTPUT, false, "FASTQ", si.samplename, "num.reads" );

		
		final Parameter pfw = wjd.addInput( "fw", ParameterType.FILE );
		// The raw forward file is resolved under the INPUT directory and checked at once, so a
		// missing file fails while defining the job, with both its absolute and relative path in
		// the message.
		pfw.setValue( JobControl.getPath( JobControl.DIRTYPE.INPUT, si.raw_fastq.getFirst() ) );
		if ( !pfw.getFile().exists() )
			throw new FRuntimeException( "input fastq file: %s (relative %s) is missing to sample: %s",
					pfw.getFile().getAbsolutePath(), si.raw_fastq.getFirst(), si.samplename );
		
		if ( rw != null ) {
			final Parameter prw = wjd.addInput( "rw", ParameterType.FILE );
			// The reverse file gets the same existence check against its own raw path.
			prw.setValue( JobControl.getPath( JobControl.DIRTYPE.INPUT, si.raw_fastq.getSecond() ) );
			if ( !prw.getFile().exists() )
				throw new FRuntimeException( "input fastq file: %s (relative %s) is missing to sample: %s",
						prw.getFile().getAbsolutePath(), si.raw_fastq.getSecond(), si.samplename );
		}
		wjd.addInput( "outdir", ParameterType.DIRECTORY ).setValue( outdir );

		wjd.addOutput( "num_reads", ParameterType.FILE ).setValue( num_reads );
		wjd.addOutput( "fw", ParameterType.FILE ).setValue( fw );
		// Here rw is added as a normal output, unlike the optional rw of the SRA job, because it
		// is declared only when a reverse input exists.
		if ( rw != null ) {
			final Parameter prw = wjd.addOutput( "rw", ParameterType.FILE );
			prw.setValue( rw );
		}
		return setCommandInfos( wjd, FASTQCONVERT_CMD );
	}
}
