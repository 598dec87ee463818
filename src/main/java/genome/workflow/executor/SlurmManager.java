/*
 * Submits workflow jobs to a Slurm batch system and tracks them in one map keyed by (cluster name,
 * job id). submit picks a configured cluster able to serve the resource request, writes a bash
 * script of #SBATCH directives, runs sbatch, parses the job id from its output and records the
 * job. loadInfos runs a configured overview command for each cluster; that command fills the
 * single shared job_overview file, and the parsed rows replace that cluster's entries. getStatus
 * and isReady only read the map, and canSubmit caps its size at the configured maximum.
 */
package genome.workflow.executor;

import genome.workflow.JobControl;
import genome.workflow.JobStatus;
import genome.workflow.WorkflowJobDefinition;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;
import lmu.utils.RelativeFileProvider;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class SlurmManager
{
	Logger log = LogConfig.getLogger();
	/**
	 * Overwritten in the constructor, which requires the maxsubmitted attribute.
	 */
	int max_submitted = 200;
	
	/**
	 * State of one tracked job; start_time is an estimate built from the elapsed time Slurm
	 * reports, not a recorded start.
	 */
	static class JobInfo
	{
		String cluster;
		int jobid;
		String info;
		long start_time = 0;
		boolean is_running = false;
		
		public JobInfo(String cluster,int jobid)
		{
			this.cluster = cluster;
			this.jobid = jobid;
			info = "just submitted";
		}
		
		/**
		 * Parses runtimes such as "MM:SS", "HH:MM:SS" or "D-HH:MM:SS". For "1-02:03:04" the loop
		 * adds 4000 + 180000 + 7200000 ms and the day part adds 86400000 ms, 93784000 ms in total.
		 * start_time becomes now minus that. A job that is not running returns early and keeps
		 * start_time at 0. A non-numeric field throws NumberFormatException, and is_running is
		 * already set by then.
		 */
		public void update(boolean is_running,String runtime)
		{
			this.is_running = is_running;
			if (!is_running)
				return;
			
			String[] daysplit = runtime.split("-");
			int timeidx = daysplit.length-1;
			String[] sp = daysplit[timeidx].split(":");
			

			long factor = 1000; //seconds
			start_time = new Date().getTime();
			long total_t = 0;
			// j grows by 60 at each step, so fields count as seconds, minutes and hours from the
			// right; j*factor is computed as long.
			for (int i=(sp.length-1), j=1; i >=0; i--,j*=60)
			{
				final long t = j*factor*Integer.parseInt(sp[i]);
				start_time-=t;
				total_t+=t;
			}
			
			if (daysplit.length>1)
			{
				System.out.printf("got day info in : %s: %s\n", runtime,daysplit[0]);
				final long ms = 86400000L*Integer.parseInt(daysplit[0]);
				start_time-=ms;
				total_t+=ms;
			}
			
			System.out.printf("job: %s got runtime: %s parsed secs: %.2f set starttime to %d\n",jobid,runtime,total_t/1000.0,start_time);
		}
	}

	/**
	 * Filled by submit and rebuilt per cluster by loadInfos, so it can also hold queue rows this
	 * manager never submitted.
	 */
	HashMap<Pair<String,Integer>,JobInfo> submittedJobs = new HashMap<>();

	Vector<String> PRECONFIGURE_LINES = new Vector<String>();

	RelativeFileProvider pm;
	/**
	 * Executable run as "<overview_getter> <job_overview file> <cluster name>"; it must write the
	 * queue listing into that file.
	 */
	File overview_getter = null;
    static double VIRTUAL_MEMORY_FACTOR = 1.8;
    UPair<String> workingdir;
    UPair<String> slurm_tmp_root;
    
    /**
     * Cluster limits read from XML, where maxmem is given in GB (times 1024 to MB) and maxtime in
     * hours (times 60 to minutes).
     */
    static class ClusterInfo
	{
		String clustername;
		int maxmem; //in mb
		int maxcpu; 
		int maxtime; //in minutes
		
		public ClusterInfo(Element cfg)
		{
			clustername=XMLUtils.getAttrib(cfg, "name",null,true);
			maxmem=1024*XMLUtils.getIntAttrib(cfg, "maxmem",null,true);
			maxtime=60*XMLUtils.getIntAttrib(cfg, "maxtime",null,true);
			maxcpu=XMLUtils.getIntAttrib(cfg, "maxcpu",200,false);
		}
		
		public boolean canServe(ResourceInfo ri)
		{
			// Comparisons are strict: with maxmem 64 (65536 MB), a request for exactly 65536 MB is
			// refused.
			return (maxmem > ri.memory_mb) &&  (maxcpu > ri.num_cpu) &&  ri.needed_time < maxtime;  
		}
		
		public String toString()
		{
			return String.format("%s(mem: %dMb cpu: %d maxtime: %dh)",clustername,maxmem,maxcpu,maxtime);
		}
	}
	
	
	Vector<ClusterInfo> clusters = new Vector<ClusterInfo>();
	String job_prefix;
	File job_overview;
	static final String SBATCH = "#SBATCH";
	/**
	 * Creates the SLURM directory under the working area; generated scripts and the overview file
	 * live there.
	 */
	public SlurmManager(RelativeFileProvider pm,String job_prefix,Element e)
	{
		this.pm=pm;
	
		this.job_prefix = job_prefix;
		workingdir = JobControl.getPath(JobControl.DIRTYPE.LOGS, ".");
		max_submitted=XMLUtils.getIntAttrib(e, "maxsubmitted",null,true);
		overview_getter = XMLUtils.readPath(e.getChild("overview"));
		clusters = ObjectGetter.map(XMLUtils.getChildren(e, "cluster"), _e->new ClusterInfo(_e));
		for (Element cmd : XMLUtils.getChildren(e, "precfgcmd"))
			PRECONFIGURE_LINES.add(cmd.getText());
		
		slurm_tmp_root = JobControl.getPath(pm, JobControl.DIRTYPE.WORKING, "SLURM");
		pm.resolve(slurm_tmp_root).mkdirs();
		
		job_overview =pm.resolve(slurm_tmp_root.getFirst(), slurm_tmp_root.getSecond()+File.separator+"slurm.joboverview");
	}
	
	/**
	 * Counts every tracked entry, including those added from queue listings, until loadInfos drops
	 * them.
	 */
	public boolean canSubmit()
	{
		return submittedJobs.size()<max_submitted;
	}
	
	
	UPair<String> getJobFile(WorkflowJobDefinition job)
	{
		return UPair.createU(slurm_tmp_root.getFirst(),slurm_tmp_root.getSecond()+File.separator+"slurm."+job.getJobId()+".sh");
	}
	
	Pattern SUBMITRESPONSE = Pattern.compile("job (\\d+) on cluster");
	/**
	 * Throws if no cluster can serve the request; sbatch or parse failures instead append to err
	 * and return null.
	 */
	public Pair<String,Integer> submit(WorkflowJobDefinition job,ResourceInfo ri,StringBuffer err)
	{
		ClusterInfo ci = ObjectGetter.filterOne(clusters, _c->_c.canServe(ri));
		if (ci==null)
			throw new FRuntimeException("cannot submit job: %s:%s with resource request: %s no slurm cluster for that. got: %s",job.getJobId(),job.getTagsMap(),ri,clusters);
		
		File script = pm.resolve(getJobFile(job));
		
		PrintWriter pw = FileUtils.getWriter(script);
		pw.printf("#!/bin/bash\n");
		// logfiles 
		pw.printf("%s -o %s\n",SBATCH,job.getOut().getAbsolutePath());
		pw.printf("%s -e %s\n",SBATCH,job.getErr().getAbsolutePath());
		pw.printf("%s -D %s\n",SBATCH, pm.resolve(workingdir).getAbsolutePath());
		pw.printf("%s -J %s.%s\n",SBATCH,job_prefix,job.getJobId());
		pw.printf("%s --cluster=%s\n",SBATCH,ci.clustername);
		pw.printf("%s --nodes=1\n",SBATCH); //memory will be per node
		pw.printf("%s --ntasks=1\n",SBATCH);
		pw.printf("%s --ntasks-per-node=1\n",SBATCH);
		pw.printf("%s --cpus-per-task=%d\n",SBATCH,ri.num_cpu);
		pw.printf("%s --get-user-env\n",SBATCH);
		pw.printf("%s --mem=%dM\n",SBATCH,ri.memory_mb);
		pw.printf("%s --mail-type=NONE\n",SBATCH);
		pw.printf("%s --export=NONE\n",SBATCH);
		// A time limit is written only for a positive request; 135 minutes gives --time=02:15:00.
		if (ri.needed_time>0)
		{
			int hours = (int)(ri.needed_time/60.0);
			int minutes = ri.needed_time%60;
			pw.printf("%s --time=%02d:%02d:00\n",SBATCH,hours,minutes);
		}
	
		// Written after all #SBATCH lines, because sbatch stops reading directives at the first
		// command line.
		for (String pl : PRECONFIGURE_LINES)
			pw.println(pl);
		
		pw.printf("%s\n",job.getExec());
		pw.close();
		log.trace("submit next job to %s with resource: %s\n%s\n",ci.clustername,ri,job.getExec());
		//execute it via slurm on that node!!
		try
		{
			Process p = Runtime.getRuntime().exec("sbatch " + script.getAbsolutePath());
			int code=-1;
			// Waits for sbatch to exit before reading its output.
			if (0!=(code=p.waitFor()))
			{
				err.append(String.format("exit code error: %d at submitting local job: %s:%s scriptfile",code,job.getJobId(),job.getTagsMap(),script.getAbsolutePath()));
				return null;
			}
			StringBuffer sb = FileUtils.getContentBuffer(new InputStreamReader(p.getInputStream()));
			log.trace("got output from submit: %s",sb.toString());
			// Expects output containing "job <id> on cluster", as printed when --cluster is given.
			Matcher m = SUBMITRESPONSE.matcher(sb.toString());
			if (!m.find())
			{
				err.append(String.format("could not parse job id from slurm response: %s scriptfile was: %s",sb.toString(),script.getAbsolutePath()));
				return null;
			}
			
			int jobid = RegexUtils.getInt(m, 1);
			Pair<String,Integer> rv = Pair.create(ci.clustername,jobid);
			// Registering the job here makes it count towards canSubmit right away.
			submittedJobs.put(rv, new JobInfo(ci.clustername,jobid));
			return rv;
		}
		catch(Exception e)
		{
			err.append(String.format("error: %s at running sbatch script: %s",e.getMessage(),script.getAbsolutePath()));
			return null;
		}
		
	}
	
	/**
	 * Cancels via scancel on the named cluster; the map entry stays until a later loadInfos no
	 * longer sees the job.
	 */
	public boolean kill(Pair<String,Integer> job,StringBuffer err)
	{
		try
		{
			Process p = Runtime.getRuntime().exec("scancel -M " + job.getFirst() + " " + job.getSecond());
			int code=-1;
			if (0!=(code=p.waitFor()))
			{
				err.append(String.format("exit code error: %d at killing slurm job: %s",code,job));
				return false;
			}
			StringBuffer sb = FileUtils.getContentBuffer(new InputStreamReader(p.getInputStream()));
			log.trace("got output from kill: %s",sb.toString());
			return true;
		}
		catch(Exception e)
		{
			err.append(String.format("error: %s at running scancel on %s",e.getMessage(),job));
			return false;
		}
	}
	

	/**
	 * Returns null when the job is not tracked, which after loadInfos means it left the queue
	 * listing.
	 */
	public JobInfo isReady(String cluster,int pid,StringBuffer sb,ExecutionInfo einfo)
	{
		return submittedJobs.get(Pair.create(cluster,pid));
	}
	
	/**
	 * Columns that must appear in the header line for data rows to be parsed.
	 */
	static Vector<String> CHECKHEADERS = ObjectGetter.toVector("JOBID","NAME","ST","TIME","NODES");
	/**
	 * Throws when the header is absent, for example for a data row read before any header line.
	 */
	static String getValue(String[] infos,HashMap<String,Integer> idxmap,String h)
	{
		Integer idx = idxmap.get(h);
		if (idx==null)
			throw new FRuntimeException("missing header: %s from %s", h , idxmap);
		return infos[idx];
	}
	
	/**
	 * An untracked job reports READY; a tracked one is RUNNING only if its last listed state was
	 * "R".
	 */
	public JobStatus getStatus(Pair<String,Integer> job)
	{
		JobInfo ji = submittedJobs.get(job);
		if (null==ji)
			return JobStatus.READY;
		return ji.is_running?JobStatus.RUNNING:JobStatus.PENDING;
	}
	
	public void loadInfos()
	{
		for (ClusterInfo ci : clusters)
		{
			log.info("will get status from cluster: %s",ci.clustername);
			try
			{
				String cmd = overview_getter.getAbsolutePath()+" " + job_overview.getAbsolutePath() + " " + ci.clustername;
				Process p = Runtime.getRuntime().exec(cmd);
				int code=-1;
				if (0!=(code=p.waitFor()))
				{
					log.warn("error code: %d at getting cluster info for %s cmd was: %s",code,ci.clustername,cmd);
					continue;
				}
				
				HashMap<String,Integer> headers = new HashMap<String, Integer>();
				HashSet<Pair<String,Integer>> seen = new HashSet<>();
				
				log.info("cluster: %s got job overview file: %s size: %d",ci.clustername,job_overview.getAbsolutePath(),job_overview.length());
				for (String l: FileUtils.getLines(job_overview))
				{
					log.trace("next line from overview: %s",l);
					String[] infos = l.trim().split("\\s+");
					// An empty line splits into one empty field and is then dropped by the length
					// check below.
					if (infos.length>0 && infos[0].startsWith("CLUSTER"))
						continue;
				
					if (infos.length<8)
					{
						log.warn("unexpected line from queue status, wanted 8 fields got %d: %s",infos.length,ObjectGetter.toVector(infos));
						continue;
					}
						
					//JOBID                        USER  NAME                           ST             TIME   PRIORITY       QOS_NAME  NODES
					if (infos[0].startsWith("JOB"))
					{
						headers.clear();
						headers.putAll(ObjectGetter.buildIndexMap(ObjectGetter.toVector(infos)));
						final int missing = ObjectGetter.filteredSize(CHECKHEADERS, _h->null==headers.get(_h));
						log.info("got header infos: %s missing: %d",headers,missing);
						if (missing>0)
							log.warn("got missing slurm headers for cluster: %s will not be able to parse!",ci.clustername);
						continue;
					}
	
					// A missing header throws here; the outer catch then abandons this cluster and
					// skips the removal step, leaving its old entries.
					Function<String,String> h2v = _h->getValue(infos,headers,_h);
					
					int jobid=-1;
					// On a bad id, jobid stays -1 and the row is still stored under that key.
					try {jobid=Integer.parseInt(h2v.apply("JOBID"));}
					catch (NumberFormatException nfe)
					{
						log.warn("could not parse job id from %s (line: %s) while parsing slurm status from cluster %s", infos[0],ObjectGetter.toVector(infos),ci.clustername);
					}
					
					String state = h2v.apply("ST");
					String time = h2v.apply("TIME");
					String jname = h2v.apply("NAME");
					log.trace("got job: %d status: %s time: %s name: %s nodes: %s",jobid,state,time,jname,h2v.apply("NODES"));
					JobInfo ji = new JobInfo(ci.clustername,jobid);
					// Any state other than "R" is treated as pending.
					try {ji.update(state.equals("R"),time);}
					catch (NumberFormatException nfe)
					{
						log.warn("could not parse job time from %s (line: %s) while parsing slurm status from cluster %s",time,ObjectGetter.toVector(infos),ci.clustername);
					}
					// Entries are added or replaced here; entries of this cluster missing from the
					// listing are removed after it has been read.
					Pair<String,Integer> key = Pair.create(ci.clustername,jobid);
					seen.add(key);
					submittedJobs.put(key,ji);
				}
				// Runs only after the whole listing is parsed and only for this cluster. Jobs it
				// no longer lists drop out, so getStatus then returns READY for them. A non-zero
				// exit code skips this step and keeps the old entries.
				submittedJobs.keySet().removeIf(_k->_k.getFirst().equals(ci.clustername) && !seen.contains(_k));
			}
			catch(Exception e)
			{
				log.warn("got exception: %s at getting cluster info for %s STACKTRACE:\n%s",e.getMessage(),ci.clustername,ExceptionManager.getStackTrace(e));
			}
		}
	}
}
