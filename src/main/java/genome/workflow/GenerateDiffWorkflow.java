/*
 * Builds a tab-separated table of pipeline jobs (jobs.table in the output directory) for an
 * RNA-seq run that goes from raw reads to differential expression. The constructor reads the
 * options and config properties, and reloads any existing jobs.table. init adds dump and mapping
 * jobs for each sample. addModules then appends count, strandness, overview, downsampling,
 * diff-exp and fold-change jobs. Each step finds its inputs by filtering the shared jobs vector on
 * check type or name, and links jobs through depends ids. JobDefinition.prepare and the static
 * writers create each job's input files from its dependencies' outputs, and main saves the table
 * or runs one of those writers.
 */
package genome.workflow;

import config.ConfigManager;

import extsource.sra.SRAExperimentParser;

import genome.Organism;
import genome.diffexp.DiffExpEval;
import genome.reads.BAMIterator;
import genome.reads.RNASeqBasicInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

public class GenerateDiffWorkflow
{
	/**
	 * File names that double as lookup keys for CheckTypes.getPreparedFile, which returns a file
	 * of that name (plus ".tsv" for the overview) inside the given directory.
	 */
	static final String MAPPING_OVERVIEW_FILE ="mapping_overview";
	static final String DIFF_DIRLIST = "diff.dirlist";
	static final String SAMPLETABLE = "samples.table";
	static final String CONDMAP = "condition.map";
	static final String CONDPAIRS = "condition.pairs";
	/**
	 * Mapper job names have the form "mapper.<method>"; stripping this prefix's length recovers
	 * the method, e.g. "mapper.star" gives "star".
	 */
	static final String MAPPERPREFIX = "mapper.";
	static final String RNASEQ_INFO = "rnaseq_info.xml";
													  
      /**
       * Kind of each job; the constant's name is stored in the checktype column of jobs.table and
       * in the modules options, and is turned back into a constant through get.
       */
      public static enum CheckTypes
	{
	    CHECKDUMP, CHECKBAM, CHECKOWNCOUNTS, GETSTRANDNESS, CHECKHTCOUNTS, MAPPING_OVERVIEW, HT_DIFFEXP, DOWNSAMPLE, OFOLDCHANGE;
	    /**
	     * Registers every constant with EnumGetter under its own name, which is what lets
	     * get(String) resolve names read from the table or the command line.
	     */
	    CheckTypes()
	    {
		EnumGetter.add(""+this, this);
	    }
	    /**
	     * Maps a check type and key to the file that type's preparation writes in workdir, e.g.
	     * DOWNSAMPLE with "condition.map" gives workdir/condition.map, and MAPPING_OVERVIEW with
	     * "mapping_overview" gives workdir/mapping_overview.tsv; pairs not matched by the switch
	     * reach the exception below.
	     */
	    public File getPreparedFile(File workdir, String key)
	    {
		switch(this)
		{
		case DOWNSAMPLE:
		    switch(key)
		    {
		    case SAMPLETABLE : return new File(workdir, SAMPLETABLE);
		    case CONDMAP : return new File(workdir, CONDMAP);
		    case CONDPAIRS : return new File(workdir, CONDPAIRS);
		    }
		case HT_DIFFEXP:
		    switch(key)
		    {
		    case DIFF_DIRLIST : return new File(workdir, DIFF_DIRLIST);
		    }
		    break;
		case MAPPING_OVERVIEW : 
		    switch(key)
		    {
		    case MAPPING_OVERVIEW_FILE: return new File(workdir, MAPPING_OVERVIEW_FILE+".tsv");
		    }
		    
		}
		throw new FRuntimeException("checktype: %s won't create the prepared file with the key: %s", this, key);
	    }
	    public static CheckTypes get(String n){ return (CheckTypes) EnumGetter.get(n);}
	}
    
    /**
     * Directory holding the scripts named in the config, taken from its SCRIPTDIR property.
     */
    File sdir = null;
    /**
     * Absolute output directory; sample directories, module directories and jobs.table all live
     * under it.
     */
    File od = null;
    Logger log=LogConfig.getLogger();
    String genomeversion = null;
    Organism org;
    HashMap<String, String> conf;
    File jobstable;
    /**
     * Shared list of every job; all add* methods append to it and look up earlier jobs in it, so
     * the order in which they run matters.
     */
    Vector<JobDefinition> jobs = new Vector<JobDefinition>();
    File sample_table;
    /**
     * Condition pairs written to each downsampling directory's condition.pairs file.
     */
    HashSet<UPair<String>> condpairs = null;
    HashSet<CheckTypes> modules = new HashSet<CheckTypes>();
    /**
     * Lazily filled cache of getSample2Cond; null until the first call.
     */
    HashMap<String, String> sampledir2condition = null;
    /**
     * Next free job id; every new JobDefinition takes jobid++.
     */
    int jobid=0;
    String workflowname; 
    /**
     * Both Booleans stay null when the option is not given; null means "decide from data" in init
     * and writeSampleTable.
     */
    Boolean is_paired=null;
    Boolean strand_specificness=null;
    public GenerateDiffWorkflow(SimpleOptionParser cmd)
    {
	conf =  FileUtils.readProperties(cmd.getFile("config"));
	this.genomeversion = cmd.getOptionalValue("genomeversion", null);
	workflowname = cmd.getValue("name");
	org = ConfigManager.getGenomicOrganism(cmd.getValue("org"));
	is_paired = !cmd.isOptionSet("paired") ? null : Boolean.parseBoolean(cmd.getValue("paired"));
	strand_specificness = !cmd.isOptionSet("strandness") ? null : Boolean.parseBoolean(cmd.getValue("strandness"));
	sample_table = cmd.getFile("table");
	File condpairs_f = cmd.getOptionalFile("condpairs");
	// With a pairs file, the first two tab-separated fields of each line form a pair; otherwise
	// pairs are built with ObjectGetter.getPairs from the distinct condition values of the sample
	// table.
	if ( condpairs_f != null)
	    condpairs = ObjectGetter.mapToSet(FileUtils.getFieldSetIterator(condpairs_f, "\t"), sp -> UPair.createU(sp[0],sp[1]));
	else
	    condpairs = ObjectGetter.toSet(ObjectGetter.getPairs(ObjectGetter.toVector(ObjectGetter.toSet(getSample2Cond().values())), true));
	modules = getModules(cmd.getOptionalValue("modules",""));
	sdir = new File(conf.get("SCRIPTDIR"));
	// Stored absolute so the workdirs and script arguments written into jobs.table do not depend
	// on the working directory of later runs.
	od = new File(cmd.getFile("outdir").getAbsolutePath());
	jobstable = new File(od,"jobs.table");
	// On a re-run the earlier jobs are reloaded and ids continue after the highest one, e.g. ids
	// 0..41 give a next id of 42, so appended jobs never reuse an id.
	if ( jobstable.exists())
	{
	    jobs = JobDefinition.readJobs(jobstable);
	    jobid =  1 + NumUtils.max(jobs, _jd -> _jd.jobid);
	}
	    
    }
    /**
     * Splits the comma list and resolves each token with CheckTypes.get; an empty value still
     * yields one token, the empty string.
     */
    static HashSet<CheckTypes> getModules(String v)
    {
	return ObjectGetter.mapToSet(v.split(","), _s -> CheckTypes.get(_s));
    }
    /**
     * Adds job groups in dependency order: count jobs before the overview that needs own-count
     * jobs, downsampling before the fold changes that need it, and HT counts before the HT
     * diff-exp jobs. OFOLDCHANGE alone also triggers downsampling, and MAPPING_OVERVIEW also
     * triggers counts.
     */
    void addModules(HashSet<CheckTypes> m)
    {
	
	// Own-count and strandness jobs are always created here; HTSeq count jobs only when
	// CHECKHTCOUNTS is requested.
	if (m.contains(CheckTypes.CHECKHTCOUNTS) ||
	    m.contains(CheckTypes.CHECKOWNCOUNTS)||
	    m.contains(CheckTypes.MAPPING_OVERVIEW))
	    addCounts(m.contains(CheckTypes.CHECKHTCOUNTS));
	
	if ( m.contains(CheckTypes.MAPPING_OVERVIEW))
	    addOverview();
	
	if ( m.contains(CheckTypes.DOWNSAMPLE) ||
	     m.contains(CheckTypes.OFOLDCHANGE))
	    addDownsample();
	if ( m.contains(CheckTypes.HT_DIFFEXP))
	    addHtDiffExp();
	if ( m.contains(CheckTypes.OFOLDCHANGE))
	    addOwnFoldchanges();
    }
    
    /**
     * return sample -> condition map, keyed by the sra or, if missing, the sample column
     * @return
     */
    public  HashMap<String, String> getSample2Cond ()
    {
	// Reads the sample table once; each row is keyed by its sra column when that header exists,
	// otherwise by sample, and a key repeated later overwrites the earlier condition.
	if ( sampledir2condition != null)
	    return sampledir2condition;
	DataTable dt = DataTable.readFile(sample_table, "\t");
	sampledir2condition = new HashMap<String, String>();
	for( int i =0; i < dt.getSize(); i++)
	{
	    ObjectGetter og = dt.getDataAt(i);
	    String sample = og.gotHeader("sra") ? og.getString("sra") : og.getString("sample");
	    sampledir2condition.put(sample, og.getString("condition"));
	}
	return sampledir2condition;
    }
    JobDefinition addOverview()
    {
	// Throws if no own-count jobs exist, so addCounts must run first.
	Vector<JobDefinition> owncounts = ObjectGetter.filter(jobs, _j -> _j.checkType == CheckTypes.CHECKOWNCOUNTS);
	if (owncounts.size() == 0)
	    throw new FRuntimeException("cannot add mapping overview jobs as no own-count jobs given");
		
	// The resulting job depends on every own-count job.
	JobDefinition jd = new JobDefinition(jobid++, new File(od,"MAPPING_OVERVIEW"), CheckTypes.MAPPING_OVERVIEW);
	jd.depends = ObjectGetter.map(owncounts, _jd -> _jd.jobid);
	jd.name = "mapoverwiew";
	jd.memory="42000M";
	// Resolved against the output directory, not the job's workdir; writeOverviewFile writes to
	// the same path through gdw.od.
	File overview_file = CheckTypes.MAPPING_OVERVIEW.getPreparedFile(od, MAPPING_OVERVIEW_FILE);
	File script = new File(sdir, conf.get("MAPPINGOVERVIEW"));
	jd.setInvoke("%s -overview %s -od %s",
		     script.getAbsolutePath(), overview_file.getAbsolutePath(), jd.workdir.getAbsolutePath());
	jobs.add(jd);
	return jd;
    }
    /**
     * Creates one HT_DIFFEXP job per mapper under HT_DIFFEXP/<mapper>, each depending on all HTSeq
     * count jobs of that mapper.
     */
    Vector<JobDefinition> addHtDiffExp()
    {
	Vector<JobDefinition> htcounts = ObjectGetter.filter(jobs, _j -> _j.checkType == CheckTypes.CHECKHTCOUNTS);
	if ( htcounts.size() == 0)
	    throw new FRuntimeException("cannot add mapping overview jobs as no ht-count jobs given");
	HashMap<Integer, JobDefinition> jmap = ObjectGetter.buildReverseMap(this.jobs, _j -> _j.jobid);
	HashMap<String, HashSet<JobDefinition>> mapper2counts = new HashMap<String, HashSet<JobDefinition>>();
	File htdiffdir = new File(od,"HT_DIFFEXP");
	htdiffdir.mkdirs();
		
	ObjectGetter.apply( htcounts,
	       _j ->  MapBuilder.update(mapper2counts, jmap.get(_j.depends.get(0)).name.substring(MAPPERPREFIX.length()),_j));
	System.out.printf("mappers: %s\n", mapper2counts);
	
	File script = new File(sdir, conf.get("DIFFEXP"));
	Vector<JobDefinition> rv = new Vector<JobDefinition>();
	for( String mapper : mapper2counts.keySet())
	{
	    System.out.printf("%s got %d counts\n%s\n", mapper, mapper2counts.get(mapper).size(), mapper2counts.get(mapper));
	    JobDefinition jd = new JobDefinition(jobid++,new File(htdiffdir,mapper), CheckTypes.HT_DIFFEXP);
	    jd.depends = ObjectGetter.map(mapper2counts.get(mapper), _jd -> _jd.jobid);
	    jd.name = "htdiffcounts";
	    jd.memory="4000M";
	    // The dirlist does not exist yet; writeHT_DiffExps writes it into this workdir when the
	    // job is prepared.
	    File dl = jd.checkType.getPreparedFile(jd.workdir, DIFF_DIRLIST);
	    jd.setInvoke("%s -dirlist %s", script.getAbsolutePath(), dl.getAbsolutePath());
	    rv.add(jd);
	}
	jobs.addAll(rv);
	return rv;
    }
    /**
     * For every job whose name contains "mapper", adds own-count and strandness jobs, and HTSeq
     * count jobs when requested. A job is skipped when one of the same type already depends on
     * that mapper job, so repeated runs do not duplicate them.
     */
    void addCounts(boolean do_ht_counts)
    {
	File OWNCOUNT_SCRIPT = new File(sdir, conf.get("OWNCOUNT"));
	File HTSEQCOUNT_SCRIPT = new File(sdir, conf.get("HTSEQCOUNT"));
	File STRANDNESS_SCRIPT = new File(sdir, conf.get("GETSTRANDNESS"));
	System.out.printf("jobid: %d names: %s\n", jobid, ObjectGetter.map(jobs, _j -> _j.name));
	for( JobDefinition jd : ObjectGetter.filter(jobs, _jd -> _jd.name.indexOf("mapper")>=0))
	{
	    System.out.printf("add count jobs on %d (%s)\n", jd.jobid, jd.name);
	    // "mapper.star" splits to "star", which names the BAM file and the COUNTS directory.
	    String mappername = jd.name.split("\\.")[1];
	    boolean has_own = ObjectGetter.filterOne(jobs, _j -> _j.checkType == CheckTypes.CHECKOWNCOUNTS && _j.depends.contains(jd.jobid)) != null;
	    boolean has_ht = ObjectGetter.filterOne(jobs, _j -> _j.checkType == CheckTypes.CHECKHTCOUNTS && _j.depends.contains(jd.jobid)) != null;
	    JobDefinition old_strand = ObjectGetter.filterOne(jobs, _j -> _j.checkType == CheckTypes.GETSTRANDNESS && _j.depends.contains(jd.jobid));
	    File cdir = new File(jd.workdir, mappername.toUpperCase()+"_COUNTS");
	    cdir.mkdirs();
	    // An id is consumed even when the job is skipped because it already exists, so job ids can
	    // have gaps.
	    JobDefinition owncount = new JobDefinition(jobid++, cdir, CheckTypes.CHECKOWNCOUNTS);
	    File bamf = new File(jd.workdir, mappername+".bam");
	    owncount.name = "count.own."+mappername + "."+jd.workdir.getName();
	    owncount.setInvoke("%s -o %s -org %d -bam %s",
			       OWNCOUNT_SCRIPT.getAbsolutePath(), cdir.getAbsolutePath(), org.getTaxId(), bamf.getAbsolutePath());
	    owncount.depends.add(jd.jobid);
	    owncount.checkparams = "";
	    owncount.memory="8000M";
	    if ( !has_own)
		jobs.add(owncount);
	    
	    
	    
	    JobDefinition strandcheck = new JobDefinition(jobid++, jd.workdir, CheckTypes.GETSTRANDNESS);
	    strandcheck.name = "strandcheck."+mappername +"."+ jd.workdir.getName();
	    // Written next to the BAM as <mapper>.strandness; writeSampleTable derives the same path
	    // from the BAM path.
	    File strandout = new File(jd.workdir.getAbsolutePath(), mappername+".strandness");
	    strandcheck.checkparams = strandout.getAbsolutePath();
	    strandcheck.setInvoke( "%s -o %s -org %d -bam %s",
				   STRANDNESS_SCRIPT.getAbsolutePath(), strandout.getAbsolutePath(), org.getTaxId(), bamf.getAbsolutePath());
	    strandcheck.depends.add(jd.jobid);
	    // When a strandness job already exists it is reused, so a new HTSeq job depends on the
	    // existing one.
	    if ( old_strand == null)
		jobs.add(strandcheck);
	    else
		strandcheck = old_strand;
	    
	    // HTSeq counting reads the strandness result, so it depends on both the mapper job and the
	    // strandness job. The mapper job is added first, which addHtDiffExp and writeHT_DiffExps
	    // rely on.
	    if ( do_ht_counts && !has_ht)
	    {
		File htcdir = new File(jd.workdir, mappername.toUpperCase()+"_HTCOUNTS");
		htcdir.mkdirs();
		JobDefinition htcount = new JobDefinition(jobid++, htcdir, CheckTypes.CHECKHTCOUNTS);
		htcount.name = "count.htseq."+mappername +"."+jd.workdir.getName();
		htcount.setInvoke("%s -o %s -org %d -bam %s -addseq -strand %s",
				  HTSEQCOUNT_SCRIPT.getAbsolutePath(), htcdir.getAbsolutePath(), org.getTaxId(), bamf.getAbsolutePath(),
				  strandout.getAbsolutePath());
		htcount.depends.add(jd.jobid);
		htcount.depends.add(strandcheck.jobid);
		htcount.checkparams = "";
		htcount.memory="8000M";
		
		jobs.add(htcount);
	    }
	}
    }
    
    /**
     * Adds one fold-change job per downsampling job, in its FOLDCHANGE subdirectory. It reads
     * GENE.tsv plus the condition files from that downsampling workdir, and throws if no
     * downsampling job exists.
     */
    public Vector<JobDefinition> addOwnFoldchanges()
    {
	Vector<JobDefinition> dsjobs = ObjectGetter.filter(jobs, _jd -> _jd.checkType == CheckTypes.DOWNSAMPLE);
	if ( dsjobs.size() == 0)
	    throw new FRuntimeException("no downsampling jobs defined, cannot do own fc calc");

	    
	File SCRIPT = new File(sdir, conf.get("DSFOLDCHANGE"));
	Vector<JobDefinition> njobs = new Vector<JobDefinition>();
	for( JobDefinition dsjob : dsjobs)
	{
	    JobDefinition jd = new JobDefinition( jobid++, new File(dsjob.workdir, "FOLDCHANGE"), CheckTypes.OFOLDCHANGE);
	    File condmap = dsjob.checkType.getPreparedFile(dsjob.workdir, CONDMAP);
	    File condpairs = dsjob.checkType.getPreparedFile(dsjob.workdir, CONDPAIRS);
	    File GENETSV = new File(dsjob.workdir, "GENE.tsv");
	    jd.setInvoke("%s -org %d -o %s -tsv %s -condpairs %s -condmap %s",
			 SCRIPT.getAbsolutePath(), org.getTaxId(), jd.workdir.getAbsolutePath(),
			 GENETSV.getAbsolutePath(),
			 condpairs.getAbsolutePath(), condmap.getAbsolutePath());
	    jd.depends.add(dsjob.jobid);
	    jd.memory="4000M";
	    jd.name = "ofc."+dsjob.workdir.getName();
	    njobs.add(jd);
	}
	jobs.addAll(njobs);
	return njobs;
    }
    /**
     * Returns the existing downsampling jobs if there are any. Otherwise it groups the mapping
     * (CHECKBAM) jobs by mapper and creates one DOWNSAMPLE job per mapper depending on all of
     * them.
     */
    public Vector<JobDefinition> addDownsample()
    {
	Vector<JobDefinition> dsjobs = ObjectGetter.filter(jobs, _jd -> _jd.checkType == CheckTypes.DOWNSAMPLE);
	if ( dsjobs.size() > 0)
	    return dsjobs;
      	File gtf = org.getPath("gtf", genomeversion, true);
	File DOWNSAMPLE = new File(sdir, conf.get("DOWNSAMPLE"));
	HashMap<String, Vector<JobDefinition>> mapper2bams = new HashMap<String, Vector<JobDefinition>>();
	for( JobDefinition jd : ObjectGetter.filter(jobs, _jd -> _jd.checkType == CheckTypes.CHECKBAM))
	{
	    // Mapper job names "mapper.<method>" give the method as the second dot-separated part.
	    String mapper =jd.name.split("\\.")[1];
	    MapBuilder.updateV(mapper2bams, mapper, jd);
	}
	File ds_dir = new File(od,"DOWNSAMPLE");
	ds_dir.mkdirs();
	log.info( "add downsample dir: %s mappers: %s", ds_dir.getAbsolutePath(), mapper2bams);
	Vector<JobDefinition> rv = new Vector<JobDefinition>();
	for( String mapper : mapper2bams.keySet())
	{
	    File cdir = new File(ds_dir, mapper );
	    cdir.mkdirs();
	    JobDefinition ds = new JobDefinition(jobid++, cdir, CheckTypes.DOWNSAMPLE);
	    File samples = CheckTypes.DOWNSAMPLE.getPreparedFile(cdir, SAMPLETABLE);
	    ds.name= "downsample."+mapper;
	    ds.setInvoke( "%s -o %s -gtf %s -samples %s",
			  DOWNSAMPLE.getAbsolutePath(),cdir.getAbsolutePath(),
			  gtf.getAbsolutePath(), samples.getAbsolutePath() );
	    ds.depends = ObjectGetter.map( mapper2bams.get(mapper), _jd -> _jd.jobid);
	    ds.checkparams = "";
	    ds.memory = "48000M";
	    // Writes the sample and condition files right away. If BAMs or strandness files are not
	    // there yet, writeSampleTable deletes the sample table, which can be rewritten later with
	    // the writedstables switch.
	    ds.prepare(this);
	    rv.add(ds);
	    jobs.add(ds);
	}
	return rv;
    }
    /**
     * Compression suffixes tried for fastq files, in this order: plain, ".bz2", ".gz".
     */
    static final Vector<String> FASTQ_SUFFIXES = ObjectGetter.toVector( new String[] { "", ".bz2", ".gz"} );
    
    /**
     *  read samples
     * generate first set of jobs (dump, mapping)
     */
void init()
    {
	DataTable dt = DataTable.readFile(sample_table, "\t");
	System.out.printf("will parse sradb from: >%s<\n", conf.get("sradb"));
	SRAExperimentParser.SRADB sdb = new SRAExperimentParser.SRADB(od, ConfigManager.getConnection(conf.get("sradb")));
	
	log.info("start init, got %d samples",dt.getSize());
	File prepare = new File(sdir, conf.get("FASTQPREPARE"));
	File mapping = new File(sdir, conf.get("MAPPING"));
	Vector<String> mappers = ObjectGetter.toVector(conf.get("MAPPERS").split(","));
	for( int i =0; i < dt.getSize(); i++)
	{
	    ObjectGetter og = dt.getDataAt(i);
	    File sampledir = null;
	    RNASeqBasicInfo rbi = null;
	    JobDefinition dumpjob = null;
	    // SRA rows need <od>/<sra>/<sra>.sra to exist already; metadata comes from the SRA
	    // database given by the sradb config entry.
	    if ( og.gotHeader("sra"))
	    {
		String sra = og.getString("sra");
		File sradir = new File(od, sra);
		sampledir = sradir;
		File srafile = new File(sradir, sra+".sra");
		if ( !srafile.exists())
		{
		    System.err.printf("srafile: %s does not exist, quitting\n", srafile.getAbsolutePath());
		    throw new FRuntimeException("srafile: %s does not exist", srafile.getAbsolutePath());
		}
		try
		{
		    rbi = SRAExperimentParser.getRNASeqInfo(sdb, sra, org.getTaxId());
		}
		catch(Exception e)
		{
		    log.warn("could not resolve sra: >%s<", sra);
		    if ( is_paired == null)
		    {
			throw new FRuntimeException("couldn't resolve sra, and no information about pairedness, please set paired to 'true' or 'false'");
		    }
		    rbi =  new RNASeqBasicInfo(org);
		    rbi.paired = is_paired;
		}
		rbi.writeXML(new File(sradir, RNASEQ_INFO));
		dumpjob = new JobDefinition(jobid++, sradir, CheckTypes.CHECKDUMP);
		dumpjob.name = "dump."+sra;
		dumpjob.checkparams = sradir.getAbsolutePath();
		dumpjob.setInvoke("%s %s", prepare.getAbsolutePath(), srafile.getAbsolutePath());
		jobs.add(dumpjob);
		
	    }
	    else
	    {
		// Rows without sra need a sample column; their directory <od>/<sample> must already hold
		// the fastq files.
		if ( !og.gotHeader("sample"))
		    throw new FRuntimeException("neither header sra nor header sample is defined for record: %s", og);
		sampledir = new File(od, og.getString("sample"));
		rbi = new RNASeqBasicInfo(org,org.getTaxId());
		File base = sampledir;
		// The sample counts as paired when rw.fastq exists with any of the suffixes.
		rbi.paired = 0< ObjectGetter.filteredSize(ObjectGetter.map(FASTQ_SUFFIXES, _suff -> new File(base, "rw.fastq"+_suff).exists()), _b -> _b);
		File nreads =  new File(sampledir, "num.reads");
		// The optional num.reads file supplies the read count from its first line, which the
		// mapping overview reports.
		if ( nreads.exists())
		    rbi.number_reads = Integer.parseInt(FileUtils.getLines(nreads).get(0));
		rbi.writeXML(new File(sampledir, RNASEQ_INFO));
	    }
	   
	    // One mapping job per sample and configured mapper (comma list MAPPERS), each writing
	    // <mapper>.bam into the sample directory.
	    for( String mapper : mappers)
	    {
		JobDefinition mapperjob = new JobDefinition(jobid++, sampledir, CheckTypes.CHECKBAM ) ;
		File bamf = new File(sampledir, mapper+".bam");
		File fw_fastq = new File(sampledir,"fw.fastq.bz2");
		File rw_fastq = new File(sampledir,"rw.fastq.bz2");
		// SRA samples keep the default fw/rw.fastq.bz2 names, since those files only appear after
		// the dump job. Otherwise each suffix is tried until fw.fastq exists; an existing .bz2
		// file is kept as is.
		if ( dumpjob == null)
		{
		    for( String suffix : FASTQ_SUFFIXES)
		    {
			fw_fastq = fw_fastq.exists() ? fw_fastq : new File(sampledir, "fw.fastq"+suffix);
			rw_fastq = rw_fastq.exists() ? rw_fastq : new File(sampledir, "rw.fastq"+suffix);
			if ( fw_fastq.exists()) break;
		    }
		    if ( !fw_fastq.exists())
			throw new FRuntimeException("fw fastq not exists: %s tested suffixes: %s",
						    fw_fastq.getAbsolutePath(), FASTQ_SUFFIXES);
		}
		
		
		// The "-2" argument is added only for paired samples; CHECKBAM preparation removes it
		// again if rnaseq_info.xml later says unpaired.
		String input = String.format( " -1 %s %s",
					      fw_fastq.getAbsolutePath(),
					      !rbi.paired ? "" : String.format(" -2 %s", rw_fastq.getAbsolutePath()));
		String gvers = genomeversion==null ? "" : String.format(" -genomeversion %s", genomeversion);
		mapperjob.setInvoke( "%s -org %d -method %s -nthreads 20 %s -o %s %s",
				    mapping.getAbsolutePath(), org.getTaxId(), mapper, gvers, bamf.getAbsolutePath(),
				    input);
		if ( dumpjob != null)
		    mapperjob.depends.add(dumpjob.jobid);
		mapperjob.name = "mapper."+mapper;
		// Stores "<sampledir> <bam>"; writeSampleTable splits this on whitespace and expects
		// exactly two fields.
		mapperjob.checkparams = String.format("%s %s", sampledir.getAbsolutePath(), bamf.getAbsolutePath());
		mapperjob.memory = "42000M";
		jobs.add(mapperjob);
	    }
	}
	addModules(modules);
    }
    static HashMap<String, Double> getHtCounts(File f)
    {
	HashMap<String, Double> m=FileUtils.readMap(f, "\t", 0, 1,  "string", "double");
	// Keeps the feature counts from the first two columns and drops every key starting with "__".
	return ObjectGetter.buildMap( ObjectGetter.filter( m.keySet(), _s -> !_s.startsWith("__")), _s -> m.get(_s));
    }
    /**
     * Signals that a dependency's output is missing; the formatted message is kept in reason,
     * which the catch in writeSampleTable logs.
     */
    static class InputsNotReadyException extends RuntimeException
    {
	String reason;
	InputsNotReadyException(String fmt, Object... args) { reason = String.format( fmt, args);}
    }
    /**
     * Writes condition.pairs from gdw.condpairs, condition.map (one line per condition followed by
     * its samples), and samples.table with one row per BAM this downsampling job depends on. It
     * returns false when a job's checkparams does not have exactly two fields.
     */
    static boolean writeSampleTable( GenerateDiffWorkflow gdw, JobDefinition dsjob)
    {
	
	HashMap<Integer, JobDefinition> id2job = ObjectGetter.buildReverseMap(gdw.jobs, _j -> _j.jobid);
	HashSet<Integer> needed = ObjectGetter.toSet(dsjob.depends);
	Vector<JobDefinition> bams = ObjectGetter.filter(gdw.jobs, _j -> needed.contains(_j.jobid));
	File tsv = CheckTypes.DOWNSAMPLE.getPreparedFile(dsjob.workdir, SAMPLETABLE);
	File condmap = CheckTypes.DOWNSAMPLE.getPreparedFile(dsjob.workdir, CONDMAP);
	PrintWriter cppw = FileUtils.getWriter(CheckTypes.DOWNSAMPLE.getPreparedFile(dsjob.workdir, CONDPAIRS));
	ObjectGetter.apply( gdw.condpairs, cp -> cppw.printf("%s\t%s\n", cp.getFirst(), cp.getSecond()));
	cppw.close();
	PrintWriter pw = FileUtils.getWriter( tsv );
	Vector<String> headers = ObjectGetter.toVector("name", "path","cutchrprefix", "transformpairreadid","autodetect","paired_end","strand_specific","fr_sense","MTchrname");
	pw.println(StringUtils.join("\t",headers));
	HashMap<String, Vector<String>> cond2rep = new HashMap<String, Vector<String>> ();
	ObjectGetter.apply( gdw.getSample2Cond().entrySet(), e -> MapBuilder.updateV(cond2rep, e.getValue(), e.getKey()));
	PrintWriter cpw = FileUtils.getWriter(condmap);
	ObjectGetter.apply( cond2rep.entrySet(), e -> cpw.printf("%s\t%s\n", e.getKey(), StringUtils.join("\t", e.getValue())));
	cpw.close();
	Logger log = LogConfig.getLogger();
	
	log.info("will prepare downsample from %d bams needed: %d", bams.size(), needed.size());
	try
	{
	    for( JobDefinition jd : bams)
	    {
		log.info("will prepare sample from %s params: %s\n", jd.name, jd.checkparams);
		String[] sp = jd.checkparams.split("\\s+");
		if ( sp.length != 2) return false;
		File sampledir = new File(sp[0]);
		log.info("sampledir: %s exists: %s isdir: %s \n", sampledir.getAbsolutePath(), sampledir.exists(), sampledir.isDirectory());	    
		if ( !sampledir.exists() || !sampledir.isDirectory())
		throw new InputsNotReadyException("sampledir: %s exists: %s isdir: %s ", sampledir.getAbsolutePath(), sampledir.exists(), sampledir.isDirectory());
	    
		File bamfile = new File(sp[1]);
		log.info("bamfile: %s exists: %s isempty: %s \n", bamfile.getAbsolutePath(), bamfile.exists(), bamfile.length() == 0);
		if ( !bamfile.exists() || bamfile.length() ==0)
		    throw new InputsNotReadyException("bamfile: %s exists: %s isempty: %s \n", bamfile.getAbsolutePath(), bamfile.exists(), bamfile.length() == 0);

		// Derives the strandness file from the BAM path, e.g. /d/S1/star.bam becomes
		// /d/S1/star.strandness, matching what the strandness job writes.
		File strandness_file = new File(sp[1].split("\\.bam")[0]+".strandness");
		if( !strandness_file.exists()||strandness_file.length() ==0)
		    throw new InputsNotReadyException("missing strandness file: %s", strandness_file.getAbsolutePath());
	    
		String info = FileUtils.getContentBuffer(strandness_file).toString().trim();
		// An explicit strandness option overrides the detected value. true means POS and false
		// means UNSPEC (not strand specific), so NEG can then never occur.
		BAMIterator.STRANDNESS strandness = gdw.strand_specificness != null
		    ? (gdw.strand_specificness ? BAMIterator.STRANDNESS.POS : BAMIterator.STRANDNESS.UNSPEC)
		    : BAMIterator.STRANDNESS.get(info);
		System.out.printf("%s got strandness info >%s< -> %s GDW info: %s\n", bamfile.getAbsolutePath(), info, strandness, gdw.strand_specificness);
		RNASeqBasicInfo rsb = new RNASeqBasicInfo(new File(sampledir, RNASEQ_INFO));
		// The columns follow the header: cutchrprefix and MTchrname are empty, transformpairreadid
		// false, autodetect true, and fr_sense true only for POS.
		pw.printf("%s\t%s\t\tfalse\ttrue\t%s\t%s\t%s\t\n", sampledir.getName(), bamfile.getAbsolutePath(),
			  rsb.paired, (strandness == BAMIterator.STRANDNESS.UNSPEC ? false: true),	   
			  strandness == BAMIterator.STRANDNESS.UNSPEC ? false : strandness == BAMIterator.STRANDNESS.POS);
	    }
	    pw.close();
	}
	catch( GenerateDiffWorkflow.InputsNotReadyException ine)
	{
	    // Removes the partly written table so a later pass starts without a truncated file.
	    log.warn(ine.reason);
	    tsv.delete();
	}
	log.info("samples written to %s size: %d", tsv.getAbsolutePath(), tsv.length());
	return true;
    }
    /**
     * Collects every *.counts file of the HTSeq jobs this job depends on, keyed by count type and
     * tagged with the sample's condition. For each type and each pair of conditions present, it
     * writes counts in EB format to <c1>.<c2>/<type> and lists that directory in diff.dirlist.
     */
    static boolean writeHT_DiffExps(GenerateDiffWorkflow gdw, JobDefinition diffjob)
    {
	System.out.printf("caller stack: %s\n", ExceptionManager.getCallerStack());
	HashMap<Integer, JobDefinition> id2job = ObjectGetter.buildReverseMap(gdw.jobs, _j -> _j.jobid);
	HashSet<Integer> needed = ObjectGetter.toSet(diffjob.depends);
	Vector<JobDefinition> countjobs = ObjectGetter.filter(gdw.jobs, _j -> needed.contains(_j.jobid));
	HashMap<String, Vector<Pair<String, File>>> counttype2files = new HashMap<String, Vector<Pair<String, File>>>();
	String suffix = ".counts";
	for(  JobDefinition jd : countjobs)
	{
	    // The first dependency is the mapper job, whose workdir name is the sample key used by
	    // getSample2Cond.
	    String rep = id2job.get(jd.depends.get(0)).workdir.getName();
	    for( File f : FileUtils.getFiles( jd.workdir, ".+\\"+suffix))
	    {
		String ctype = f.getName();
		// Strips the suffix to get the count type, e.g. "gene.counts" becomes "gene".
		ctype = ctype.substring(0, ctype.length()-suffix.length());
		MapBuilder.updateV(counttype2files, ctype, Pair.create(gdw.getSample2Cond().get(rep), f));
	    }
	}
	diffjob.workdir.mkdirs();
	File dirlist = CheckTypes.HT_DIFFEXP.getPreparedFile(diffjob.workdir, DIFF_DIRLIST);
	PrintWriter pw = FileUtils.getWriter(dirlist);
	for( String ctype : counttype2files.keySet())
	{

	    HashMap<String, Vector<File>> cond2rep = new HashMap<String, Vector<File>>();
	    ObjectGetter.apply( counttype2files.get(ctype), p -> MapBuilder.updateV(cond2rep, p.getFirst(), p.getSecond()));
	    // Conditions are sorted before pairing, so the same input always yields the same directory
	    // names.
	    for( UPair<String> cp : ObjectGetter.getPairs(ObjectGetter.toSortedVector(cond2rep.keySet(), true), true))
	    {
		
		File cpd = new File(diffjob.workdir, String.format("%s.%s", cp.getFirst(), cp.getSecond()));
		cpd.mkdirs();
		File dir = new File(cpd,ctype);
		dir.mkdirs();
		pw.println(dir.getAbsolutePath());
		Vector<HashMap<String, Double>> reps1 = ObjectGetter.map( cond2rep.get(cp.getFirst()), _f -> getHtCounts(_f));
		Vector<HashMap<String, Double>> reps2 = ObjectGetter.map( cond2rep.get(cp.getSecond()), _f -> getHtCounts(_f));
		System.out.printf("%s reps: %d, %d ctype: %s\n", cp, reps1.size(), reps2.size(), ctype);
		// Features are the union over all replicates of both conditions; a feature missing in a
		// replicate is entered as 0.0 below.
		Set<String> features = SetInfo.union( SetInfo.union( ObjectGetter.map( reps1, _m -> _m.keySet())),
					      SetInfo.union( ObjectGetter.map( reps2, _m -> _m.keySet())));
		DiffExpEval.InData id = new DiffExpEval.InData(cp.getFirst(), cp.getSecond());
		for( String f : features)
		    id.addData(f, ObjectGetter.map(reps1, _m -> _m.getOrDefault(f, 0.0)),ObjectGetter.map(reps2, _m -> _m.getOrDefault(f, 0.0)));
		id.writeEBFormat(dir);
	    }
	}
	pw.close();
	return true;
    }
		
	
    /**
     * Writes one overview row per own-count job that has a summary.xml; jobs without it are
     * reported on stderr and skipped.
     */
    static boolean writeOverviewFile( GenerateDiffWorkflow gdw, JobDefinition overview_jd)
    {
	HashSet<Integer> need = ObjectGetter.toSet(overview_jd.depends);
	HashMap<Integer, JobDefinition> id2job = ObjectGetter.buildReverseMap( gdw.jobs, _j -> _j.jobid);
	Vector<JobDefinition> countjobs = ObjectGetter.filter(gdw.jobs, _j -> need.contains(_j.jobid));
	System.out.printf("write overview file from %d jobs \n", countjobs.size());
	PrintWriter pw = FileUtils.getWriter( overview_jd.checkType.getPreparedFile(gdw.od, MAPPING_OVERVIEW_FILE));
	
	pw.printf("condition\texp\treplicate\tmapper\tnreads\tdirname\n");
	HashMap<String, String> s2c = gdw.getSample2Cond();
	for( JobDefinition jd : countjobs)
	{
	    File summary_xml = new File(jd.workdir.getAbsolutePath(), "summary.xml");
	    if ( !summary_xml.exists())
	    {
		System.err.printf("missing summary file: %s, skipping...\n", summary_xml.getAbsolutePath());
		continue;
	    }
	    
	    // The first dependency of an own-count job is its mapper job, which gives the mapper name,
	    // the sample directory and the read count stored in rnaseq_info.xml.
	    JobDefinition mapperjob = id2job.get(jd.depends.get(0));
	    String mappername = mapperjob.name.substring(MAPPERPREFIX.length());
	    RNASeqBasicInfo rbi = new RNASeqBasicInfo(new File(mapperjob.workdir, RNASEQ_INFO));
	    String repl = mapperjob.workdir.getName();
	    String cond = s2c.get(repl);			   
	    // The exp column is always 1.
	    pw.printf("%s\t1\t%s\t%s\t%s\t%s\n",
		      cond, repl, mappername, rbi.number_reads, jd.workdir.getAbsolutePath());
	}
	pw.close();
	return true;
    }
    /**
     * One job of the workflow, stored as one row of jobs.table with the columns from getReader and
     * toTable.
     */
    public static class JobDefinition
    {
	/**
	 * Converter reused to turn the comma-separated depends field into integers.
	 */
	FileUtils.Converter c = new FileUtils.Converter();
	int jobid;
	Vector<Integer> depends = new Vector<Integer>();
	String name;
	File workdir;
	CheckTypes checkType;
	String checkparams="";
	String invoke;
	String memory="1000M";
	Logger log=LogConfig.getLogger();
	public JobDefinition( int jobid, File wd, CheckTypes ct)
	{
	    this.jobid = jobid;
	    this.workdir = wd;
	    this.checkType = ct;
	}
	/**
	 * Rebuilds a job from a jobs.table row; an empty depends field leaves the empty vector, and
	 * "3,7" becomes [3, 7].
	 */
	public JobDefinition(FileUtils.HeaderedReader hr)
	{
	    jobid = hr.getInt("jobid");
	    String dep = hr.getString("depends");
	    if ( dep.length() > 0 )
	    {
		c.set(dep.split(","));
		depends = ObjectGetter.mapIndex( c.length(), _i -> c.toInt(_i));
	    }
	    name = hr.getString("name");
	    workdir = new File(hr.getString("workdir"));
	    checkType = CheckTypes.get(hr.getString("checktype"));
	    checkparams = hr.getString("checkparams");
	    invoke = hr.getString("invoke");
	    memory = hr.getString("memory");
	}
	public String toString() { return name;}
	static void removeIfThere(File f)
	{
	    if ( !f.exists()) return;
	    f.delete();
	}
	/**
	 * prepare: write the input files the job needs, or adjust the job to the current state
	 * (mapper jobs drop the second read file if the sample is not paired-end)
	 * @returns false if the inputs could not be prepared
	 */
	public boolean prepare(GenerateDiffWorkflow gdw )
	{
	    log.info("will prepare job %d of type %s", jobid, checkType);
	    switch(checkType)
	    {
	    case MAPPING_OVERVIEW : return writeOverviewFile(gdw, this);
	    case DOWNSAMPLE:
		log.info("will write sample table");
		return writeSampleTable(gdw, this);
	    case HT_DIFFEXP : return writeHT_DiffExps(gdw, this);
		    
	    case CHECKBAM:
		Matcher m = Pattern.compile("(\\-2 [^ ]+)").matcher(invoke);
		if ( !m.find()) return true;
		RNASeqBasicInfo rbi = new RNASeqBasicInfo(new File(workdir, RNASEQ_INFO));
		if (rbi.paired) return true;
		System.out.printf("mapper job was configured as paired (%s) but is overwritten, change invoke", m.group());
		invoke=invoke.substring(0, m.start())+" "+invoke.substring(m.end());
		System.out.printf( "new invoke:\n>%s<\n", invoke);
		break;
	    // Deletes fastq files from an earlier dump so the dump writes fresh ones.
	    case CHECKDUMP:
		removeIfThere( new File(workdir, "fw.fastq.bz2") );
		removeIfThere( new File(workdir, "rw.fastq.bz2") );
	    }
	    return true;
	}
	/**
	 * Log files are named job_<id>_<name>.err/.out inside the job's workdir.
	 */
	public File getErr()  { return new File(workdir, "job_"+jobid+"_"+name+".err"); }
	public File getOut()  { return new File(workdir, "job_"+jobid+"_"+name+".out"); }
	public static Vector<JobDefinition> readJobs(File f)
	{
	    return ObjectGetter.map( FileUtils.getHrIterator(f, getReader()), _r -> new JobDefinition(_r));
	}
	void setInvoke(String fmt, Object... data) { invoke = String.format(fmt, data); }
	public static FileUtils.HeaderedReader getReader()
	{
	    return FileUtils.getHeaderedReader("\t").add( "jobid", "depends","name","workdir","checktype","checkparams","invoke","memory");
	}
	/**
	 * Writes the same columns that getReader and the reading constructor expect, with depends
	 * joined by commas, so a saved table reads back into equal jobs.
	 */
	public static DataTable toTable(Vector<JobDefinition> data )
	{
	    return DataTable.buildTable( data,
					 DataTable.buildHeader("jobid", (JobDefinition jd) -> jd.jobid).
					 add("depends", jd -> StringUtils.joinObjects(",", jd.depends, _s -> ""+_s)).
					 add("name", jd -> jd.name ).
					 add("workdir", jd -> jd.workdir.getAbsolutePath()).
					 add("checktype", jd -> ""+jd.checkType).
					 add("checkparams", jd -> ""+jd.checkparams).
					 add("invoke", jd -> jd.invoke).
					 add("memory",jd -> jd.memory));
	}
    }
    public static SimpleOptionParser getCmdParser()
    {
	SimpleOptionParser cmd=new SimpleOptionParser( "config",
						       "table", "outdir","org", "condpairs", "modules", "name", "genomeversion",
						       "paired", "strandness");
    cmd.setDir("outdir");
    cmd.setFile("table", "config", "condpairs");
    cmd.setOptional("condpairs", "modules", "genomeversion","paired", "strandness");
	return cmd;
    }
    /**
     * Loads or creates the jobs, optionally adds modules, and then either writes overview or
     * downsampling input files, or saves jobs.table.
     */
    public static void main( String[] args)
    {
	SimpleOptionParser cmd = getCmdParser();
	cmd.addSimpleOptions("addModules", "writeoverview", "writedstables");
	cmd.setSwitches("writeoverview", "writedstables");
	cmd.setOptional("addModules");
	if ( !OptionParser.parseParams(args, true, false, true, true,cmd)) return;
	GenerateDiffWorkflow gdw = new GenerateDiffWorkflow(cmd);
	gdw.log.info("got %d jobs", gdw.jobs.size());
	System.out.printf("MODULES: %s\n", gdw.modules);
	
	// init runs only when no jobs.table existed; later runs only append modules.
	if ( gdw.jobs.size() == 0)
	    gdw.init();
	String modules = cmd.getOptionalValue("addModules", "");
	if ( modules.length() > 0)
	    gdw.addModules(getModules(modules));
	
	// Both switches return before jobs.table is written, so modules added in the same call are not
	// saved.
	if ( cmd.isSet("writeoverview"))
	{
	    JobDefinition jd = ObjectGetter.filterOne(gdw.jobs, _jd -> _jd.checkType == CheckTypes.MAPPING_OVERVIEW);
	    if ( jd != null)
		writeOverviewFile(gdw, jd);
	    return;
	}
	if ( cmd.isSet("writedstables"))
	{
	    for( JobDefinition jd : ObjectGetter.filter(gdw.jobs, _jd -> _jd.checkType == CheckTypes.DOWNSAMPLE))
		writeSampleTable(gdw, jd);
	    return;
	}
	JobDefinition.toTable(gdw.jobs).writeCSV(gdw.jobstable);
    }

}
