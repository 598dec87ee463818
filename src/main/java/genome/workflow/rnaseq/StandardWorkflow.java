/*
 * Builds and drives an RNA-seq staged workflow from a sample table. Samples are indexed by name
 * and by condition, and a StagedWorkflow is loaded from workflow.xml in the output directory or
 * created fresh. Mapping and differential-expression stages are then attached, the workflow runs,
 * and its XML and a job table are written back. main parses options, calls init before any job
 * query, then optionally deletes, resets, rechecks or reports jobs chosen by a tag filter before
 * running. stw and pathManager are shared state, and init replaces pathManager with the workflow's
 * own.
 */
package genome.workflow.rnaseq;

import genome.workflow.JobControl;
import genome.workflow.JobStatus;
import genome.workflow.Parameter;
import genome.workflow.ParameterType;
import genome.workflow.StagedWorkflow;
import genome.workflow.WorkflowJobDefinition;
import genome.workflow.executor.CommandRegistry;
import genome.workflow.executor.JobExecutorFactory;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.RelativeFileProvider;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.XMLUtils;

public class StandardWorkflow {

	Logger log = LogConfig.getLogger();

	/**
	 * Sample name to sample, built once in the constructor and used by every sample lookup.
	 */
	HashMap<String , SampleInfo> samplelookup;
	/**
	 * Condition to the set of samples carrying it; its keys seed the default condition pairs.
	 */
	HashMap<String,HashSet<SampleInfo>> condmap;
	File input_dir;
	File outdir;
	RelativeFileProvider pathManager;
		
	Vector<String> mappers;
	Vector<UPair<String>> condpairs;

	StagedWorkflow stw;

 	static final String WORKFLOW_FILE_NAME="workflow.xml";
 	static final String TABLE_FILE_NAME="jobtable.tsv";


	/**
	 * Organism to genome version, filled only by main and only when both org and genomeversion are
	 * given.
	 */
	HashMap<String,String> org2genomeversion = new HashMap<>();
	/**
	 * Organism to GTF name; it must be filled before init, because init checks each GTF file.
	 */
	HashMap<String,String> org2gtf = new HashMap<>();

	/*new workflow*/
	public StandardWorkflow( Vector<SampleInfo> samples, File input_dir, File od, 
			Vector<String> mappers, Vector<UPair<String>> condpairs ) {

		this.outdir = od;
		pathManager=JobControl.getDirBasedPathManager( od );
		// The assignment inside the call also stores input_dir, which becomes the base of the
		// INPUT directory type.
		pathManager.replaceBase(JobControl.DIRTYPE.INPUT.getName(),  this.input_dir = input_dir );

		samplelookup = ObjectGetter.buildReverseMap(samples, _s->_s.samplename);
		condmap = ObjectGetter.buildReverseMultiMap(samples, (ObjectGetter.MapGetter<SampleInfo, String>)_s->_s.condition);
		this.mappers=mappers;
		// Without a pairs file, pairs are built from the condition names sorted.
		this.condpairs = condpairs!=null?condpairs:
			ObjectGetter.getPairs( ObjectGetter.toSortedVector( condmap.keySet(), true), true );

	}

	public String getGenomeVersion( String org ) {
		return org2genomeversion.get(org);
	}

	public RelativeFileProvider getPathManager() {
		return pathManager;
	}

    File workflow_file=null;
    File table_file = null;

	/**
	 * Only attaches the executor that JobExecutorFactory prefers for the job's executor
	 * parameters; reset relies on this to re-equip a reset job.
	 */
	public void addJob( WorkflowJobDefinition j ) {
		j.setJobExecutor(JobExecutorFactory.getPrefferedExecutor(j, j.getExecutorParams()));
	}
	/*reading jobs will set workflow_file and table_file*/
	public void init() {
		// Makes init run once, so the repeated run calls in main reuse the same workflow and file
		// paths.
		if (workflow_file!=null) return;
		workflow_file = new File( this.outdir, WORKFLOW_FILE_NAME );
		table_file = new File( this.outdir, TABLE_FILE_NAME );
		
		// An existing workflow.xml resumes earlier job state; otherwise a new workflow starts on
		// the directory-based path manager.
		stw = workflow_file!=null&&workflow_file.exists()?
			new StagedWorkflow( workflow_file ):new StagedWorkflow( pathManager);
		// Later path resolution, including the GTF check below, uses the loaded workflow's bases.
		pathManager = stw.getPathManager();
		// Each configured GTF is resolved under the CONFIG directory type; a missing file aborts
		// before any job runs.
		for ( String gtf : org2gtf.values() ) {
			File gtfF =  pathManager.resolve(JobControl.getPath( pathManager, StandardWorkflow.GTF_DIRTYPE,  gtf )); 
			if (!gtfF.exists() ) {
				throw new FRuntimeException( "gtf file: %s does not exists!", gtfF.getAbsolutePath() );
			}
		}
		log.info("inited workflow got %d jobs", stw.getJobs().size() );
	}
	
	
	public DataTable getJobTable () {
		 	// Times show month, day and clock only. A job without execution info gets empty time
		 	// and duration cells, and a negative run_start or run_end, such as -1, also gives an
		 	// empty cell.
		 	final DateFormat df = new SimpleDateFormat("MM-dd HH:mm");
	        Function<Date,String> fmtD = _d->null==_d?"":df.format(_d);
	        Function<WorkflowJobDefinition,Date>  submitF = _w->_w.getExecutionInfo()==null?null:new Date(_w.getExecutionInfo().submit_start);
	        Function<WorkflowJobDefinition,Date>  startF = _w->_w.getExecutionInfo()==null || _w.getExecutionInfo().run_start<0?null:new Date(_w.getExecutionInfo().run_start);
	        Function<WorkflowJobDefinition,Date>  endF = _w->_w.getExecutionInfo()==null || _w.getExecutionInfo().run_end<0?null:new Date(_w.getExecutionInfo().run_end);
	        
	        Function<WorkflowJobDefinition,String> waitF = _w-> _w.getExecutionInfo()==null?"": _w.getExecutionInfo().getMinutesWaited();
	        Function<WorkflowJobDefinition,String> runF = _w-> _w.getExecutionInfo()==null?"": _w.getExecutionInfo().getMinutesTook();
	        Function<WorkflowJobDefinition,String> runWaitF = _w-> _w.getExecutionInfo()==null?"": _w.getExecutionInfo().getMinutesTookInclWaiting();

        DataTable job_table=  DataTable.buildTable(stw.getWorkflow().getJobs(), 
        		DataTable.buildHeader( "jobid", (WorkflowJobDefinition j)->j.getJobId() )
        		.add("cmd", j->JobControl.getAttrib(j, JobControl.ATTRIBS.COMMAND))
        		.add("status", j->j.getStatus() )
        		.add("sumitted_at", j->fmtD.apply(submitF.apply(j)) )
        		.add("started_at", j->fmtD.apply(startF.apply(j)) )
        		.add("end_at", j->fmtD.apply(endF.apply(j)) )
        		.add("waited", j->waitF.apply(j) )
        		.add("running-took", j->runF.apply(j) )
        		.add("running-and-wait-took", j->runWaitF.apply(j) )
        		.add("attribs", j->j.getTagsMap()
        				) );

		return job_table;
	        
	}
	/**
	 * init must come first, since it sets stw and the output files written after the run.
	 */
	public void run() {
		init();
		new MappingStage( this ); 
		new DiffExpStage( this );
		stw.run();
		XMLUtils.writeXML(stw.getXML(), workflow_file );
		getJobTable().writeCSV(  table_file ); 
	}
	

	/******** Parameter functions **********/
	static JobControl.DIRTYPE GTF_DIRTYPE=  JobControl.DIRTYPE.CONFIG;
	boolean do_all_pairs=false;
	
	HashMap<String,Vector<String>> cond2repl=null;
	/**
	 * Groups sample names by condition; the order within each list follows iteration over the
	 * lookup's values.
	 */
	static public HashMap<String,Vector<String>> getConditionMap(HashMap<String,SampleInfo> samplelookup) {
		HashMap<String,Vector<String>> cond2repl = new HashMap<>();
		ObjectGetter.apply( samplelookup.values(), _s -> MapBuilder.updateV(cond2repl, _s.condition, _s.samplename )); 
		return cond2repl;
	}
	/**
	 * While cond2repl is null, each call builds a new map from samplelookup.
	 */
	public synchronized HashMap<String,Vector<String>> getConditionMap() {
		return cond2repl!=null?cond2repl:getConditionMap(samplelookup);
	}

	/**
	 * The result is stored, so later calls return it unchanged; the constructor always sets
	 * condpairs.
	 */
	public Vector<UPair<String>> getCondpairs() {
		if (condpairs!=null) return condpairs;
		//build pairs from both_conds
		if ( do_all_pairs ) {
			// Only conditions with more than one replicate count toward the two-condition
			// threshold.
			Vector<String> conds = ObjectGetter.filter_and_map(getConditionMap().entrySet(),  _e->_e.getValue().size()>1, _e->_e.getKey() );
			log.info("got %d/%d conditions with multiple replicates", conds.size(), getConditionMap().size());
			if ( conds.size() < 2 ) return condpairs = new Vector<>();
			// Pairs are then formed from all condition names, not just the replicated ones.
			return condpairs = ObjectGetter.getPairs( ObjectGetter.toVector( getConditionMap().keySet()), true); 
		}
		return condpairs=new Vector<>();
		
	}
	/**
	 * An organism with no GTF entry passes null as the name.
	 */
	public UPair<String> getGTF( SampleInfo si ) {
		return JobControl.getPath( pathManager, GTF_DIRTYPE, org2gtf.get(si.organism));
		
	}
	

	public SampleInfo getSample(WorkflowJobDefinition wjd) {
		// Looks the sample up by the job's SAMPLE attribute.
		return getSample(JobControl.getAttrib(wjd, JobControl.ATTRIBS.SAMPLE,true));
	}
	public Collection<SampleInfo> getSamples(){  return samplelookup.values();}
	public SampleInfo getSample( String id ) {
		return samplelookup.get(id);
	}
	

	public Vector<String> getMappers() {
		return mappers;
	}
	public StagedWorkflow getWorkflow() {
		return stw;
	}
	
	
	/**
	 * Takes the first two tab-separated fields of each line; a null file yields null, so the
	 * constructor derives the pairs itself.
	 */
	static Vector<UPair<String> > readCondPairs( File f ) {
		if ( f==null ) return null;
		return ObjectGetter.map( FileUtils.getFieldSetIterator(f, "\t"),_sp->UPair.createU(_sp[0], _sp[1]));
	}
	
	/**
	 * Logs only when the executor's recheck returns true.
	 */
	public void recheck( WorkflowJobDefinition job ) {
		if (!job.getExecutor().recheck() ) return;
		log.info( "job %s %s is revalidated",  job.getJobId(), job.getTagsMap());
	}

	
	/**
	 * With removefiles, deletes the job's stdout and stderr files and any existing files named by
	 * FILE-type parameters from getParamNames(false). The reset job then gets a fresh executor.
	 */
	public void reset( WorkflowJobDefinition job, boolean removefiles ) {
		if ( removefiles ) {
			Vector<File> v = ObjectGetter.toVector(job.getOut(),job.getErr());
			Vector<Parameter> outputs = ObjectGetter.map( job.getParamNames(false),_n->job.getParameter(_n));
			v.addAll( ObjectGetter.filter_and_map( outputs,_p-> _p.getType()==ParameterType.FILE && _p.getValue()!=null, 
														_p -> _p.getFile() ));
			ObjectGetter.filter_and_apply(v,_f->_f.exists(), _f->_f.delete());
		}
		addJob( job.reset());
	}
	/**
	 * Parses "k1=v1,k2=v2" and accepts a job only if it has every listed tag with that value. For
	 * example, with "mapper=star,sample=s1", a job tagged only mapper=star matches 1 of 2 pairs
	 * and is rejected. An entry without '=' fails at sp[1].
	 */
	public static Function< WorkflowJobDefinition, Boolean > getTagFilter( String tagfilter	) {
		if ( tagfilter==null ) return _w->true;
		
		Vector<UPair<String>> tagvals = new Vector( );
		for ( String s : tagfilter.split(",") ) {
			String[] sp = s.split("=");
			tagvals.add( UPair.createU(sp[0],sp[1]));
		}
		return 
			_w-> tagvals.size()==
				ObjectGetter.filteredSize( tagvals, _p-> _w.gotTagWithValue(_p.getFirst(), _p.getSecond()));
	}
	public static void main( String[] args ) {
		
		SimpleOptionParser cmd = new SimpleOptionParser( "org", "sampletable",  "condpairs", "od", 
				"mappers", "modules", "commands" , "execconfig", "inputdir", 
				"geterrors","rerunfailed",
				"genomeversion","gtf","shortname", "recheckfailed","tagfilter",
				"reset","recheck", "delete"
				); 
		cmd.setFile("sampletable", "condpairs", "commands" , "execconfig"		);
		cmd.setDir("od", "inputdir"	 	);
		cmd.setDefault("mappers"	, "star,tophat2,contextmap,hisat");
		cmd.setOptional("condpairs", "org","genomeversion","tagfilter" );
		cmd.setDefault("shortname", "unW" 	);
		cmd.setSwitches("geterrors","rerunfailed" ,"recheckfailed","reset" ,"recheck","delete");
		// Returns without doing anything when the options fail to parse.
		if (!OptionParser.parseParams( args, true, false, true, true, cmd)) return;
		
		
	
		LogConfig.configureLog(null);
		Logger log = LogConfig.getLogger();
		
		CommandRegistry.readCommands( cmd.getFile("commands"));
		
		
		Vector<SampleInfo> samples= SampleInfo.readSamples(  cmd.getFile("sampletable"), 
															 cmd.getOptionalValue("org", null),
															 cmd.getFile("inputdir")
										);

		StandardWorkflow w = new StandardWorkflow(samples, cmd.getFile("inputdir"),
				cmd.getFile( "od"),
				ObjectGetter.toVector( cmd.getValue( "mappers").split(","))
				,readCondPairs(cmd.getOptionalFile("condpairs") ));
		// The factory is set up with w's path manager from before init replaces it.
		JobExecutorFactory.init( cmd.getFile("execconfig"), w.pathManager, cmd.getValue("shortname") );

		// Only one organism can get a genome version and GTF from the command line.
		String org= cmd.getOptionalValue("org",null), gvers  = cmd.getOptionalValue("genomeversion",null),
				gtf = cmd.getOptionalValue("gtf",null);
		if ( org!=null && gvers!=null ) { w.org2genomeversion.put( org, gvers ); }
		if ( org!=null && gtf!=null ) { w.org2gtf.put( org, gtf); }
		
		// getWorkflow is null until init, so every job query below needs it first.
		w.init();
		
		HashMap<JobStatus,Integer> js2c = new HashMap<>();
		ObjectGetter.apply(w.getWorkflow().getJobs(), _j->MapBuilder.update(js2c, _j.getStatus() ));
		log.info( "got jobs status map: %s", js2c );
		
		//filter jobs 
		Function< WorkflowJobDefinition, Boolean > filterF = getTagFilter(cmd.getOptionalValue("tagfilter",null));
		// Deletes the jobs matching the filter together with every job that depends on them. It
		// then runs once and exits, and without a tag filter it deletes nothing.
		if ( cmd.isSet( "delete")) {
			if ( !cmd.isOptionSet( "tagfilter")) {
				System.err.println( "no filter set, will not reset anything!" );
				return;
			}
			Vector<WorkflowJobDefinition> todelete = 
				ObjectGetter.filter( w.getWorkflow().getJobs(), _j->filterF.apply(_j));
			log.info( "will delete %d jobs:\n%s\n", todelete.size(), StringUtils.joinObjects("\n\t", todelete));
			HashSet<WorkflowJobDefinition> alltodel = w.getWorkflow().getWorkflow().getDependentJobs(todelete);
			log.info( "all dependent jobs: %d", alltodel.size());
			w.getWorkflow().delete(alltodel);
			
			w.run();	
			return;

		}
		
		if ( cmd.isSet( "reset")) {
			if ( !cmd.isOptionSet( "tagfilter")) {
				System.err.println( "no filter set, will not reset anything!" );
				return;
			}
			// Only READY jobs are reset here; execution then falls through to the later options
			// and the run loop.
			Vector<WorkflowJobDefinition> torerun = 
				ObjectGetter.filter( w.getWorkflow().getJobs(), _j->filterF.apply(_j) && _j.getStatus()==JobStatus.READY);
			log.info( "will rerun %d jobs:\n%s\n", torerun.size(), StringUtils.joinObjects("\n\t", torerun));
			ObjectGetter.apply(torerun, _j-> w.reset(_j, true ));
		}
		// Reports failed jobs and exits without running.
		if ( cmd.isSet( "geterrors")) {
			for ( WorkflowJobDefinition wjd : ObjectGetter.filter( w.getWorkflow().getJobs(),  
					_j-> filterF.apply(_j) && _j.getStatus()==JobStatus.ERROR)
					) {
				System.out.printf( "error job: %s\n", wjd );
				System.out.printf( "command was: %s\n", wjd.getExec() );
				for ( Map.Entry<Parameter, StringBuffer> e : wjd.getParameterStatus().entrySet()) {
					System.out.printf("\t%s : %s\n", e.getKey(), e.getValue().toString());
				}
				File err = wjd.getErr();
				if ( !err.exists() || err.length()==0) continue;
				System.out.printf("\tstderr: (last 10 lines)\n");
				Vector<String> lines = FileUtils.getLines(err);
				// Shows at most the last 10 lines; for 25 lines, start is 15 and the slice is 15
				// to 25.
				int start=Math.max(0,lines.size()-10);
				System.out.printf("%s\n", StringUtils.join("\n",VectorUtils.slice(lines, start, Math.min(start+10,lines.size())) ));
				
			}
			return;
		}
		if ( cmd.isSet( "rerunfailed")) {
			Vector<WorkflowJobDefinition> torerun = 
				ObjectGetter.filter( w.getWorkflow().getJobs(), _j-> filterF.apply( _j)  && _j.getStatus()==JobStatus.ERROR);
			log.info( "will rerun %d jobs:\n%s\n", torerun.size(), StringUtils.joinObjects("\n\t", torerun));
			ObjectGetter.apply(torerun, _j-> w.reset(_j, true ));
		}
		
		if ( cmd.isSet( "recheckfailed")) {
			Vector<WorkflowJobDefinition> torecheck = 
				ObjectGetter.filter( w.getWorkflow().getJobs(), _j-> filterF.apply( _j) && _j.getStatus()==JobStatus.ERROR);
			ObjectGetter.apply(torecheck, _j-> w.recheck( _j ));
		}
		
		if ( cmd.isSet( "recheck")) {
			Vector<WorkflowJobDefinition> torecheck = 
				ObjectGetter.filter( w.getWorkflow().getJobs(), _j-> filterF.apply( _j) && _j.getStatus()==JobStatus.READY);
			ObjectGetter.apply(torecheck, _j-> w.recheck( _j ));
		}
		
		// Each pass re-attaches the stages, runs, and rewrites workflow.xml and the job table;
		// passes repeat until a run changes no job.
		do {
			w.run();
		} while (w.getWorkflow().getNumChangedJobs()!=0 );
	}

}
