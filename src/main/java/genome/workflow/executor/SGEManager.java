/*
 * Submits workflow jobs to a Grid Engine cluster through qsub, cancels them with qdel, and tracks
 * their state in submittedJobs. submit builds a qsub command line, saves it as a script under the
 * SGE working directory, runs it and records the job id parsed from its output. loadInfos runs the
 * configured overview command, which writes a fixed-width job listing into job_overview, and
 * replaces submittedJobs with the jobs found there. getStatus and canSubmit read that map, so they
 * reflect the cluster only as of the last loadInfos call.
 */
package genome.workflow.executor;

import genome.workflow.JobControl;
import genome.workflow.JobStatus;
import genome.workflow.WorkflowJobDefinition;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.RegexUtils;
import lmu.utils.Region1D;
import lmu.utils.RelativeFileProvider;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class SGEManager {
	Logger log=LogConfig.getLogger();
	/**
	 * Overwritten by the required maxsubmitted attribute in the constructor; canSubmit compares it
	 * with the number of tracked jobs.
	 */
	int max_submitted=200;
	
	/**
	 * One tracked job. submit creates it with only the id, while loadInfos fills name, state and
	 * date from a listing row and sets is_running when the state column is exactly r.
	 */
	static class JobInfo{
		int jobid;
		String info;
		boolean is_running=false;
		String name;
		String state;
		Date sgedate;
		
		public JobInfo(int jobid){
			this.jobid=jobid;
			info="just submitted";
		}

		public void update(boolean is_running, String runtime) {
			this.is_running=is_running;
			if (is_running==false){
				return;
			}
		}
	}
	
	/**
	 * Keyed by Grid Engine job id; submit adds entries and loadInfos replaces the whole map, so a
	 * job that has left the listing disappears from it.
	 */
	HashMap<Integer, JobInfo> submittedJobs=new HashMap<>();
	Vector<String> PRECONFIGURE_LINES=new Vector<>();
	RelativeFileProvider pm;
	UPair<String> workingdir;
	UPair<String> sge_tmp_root; //tmpdir for sge-wrappers
	
	/**
	 * Limits of one cluster read from a cluster child element; name, maxmem and maxtime are
	 * required, while maxcpu defaults to 200.
	 */
	static class ClusterInfo {
		String clustername;
		int maxmem;
		int maxcpu;
		int maxtime;
		public ClusterInfo(Element cfg){
			clustername=XMLUtils.getAttrib(cfg, "name", null, true);
			// The attribute is multiplied by 1024 before being compared with
			// ResourceInfo.memory_mb, e.g. maxmem=4 gives 4096.
			maxmem=1024*XMLUtils.getIntAttrib(cfg, "maxmem", null, true);
			maxtime=XMLUtils.getIntAttrib(cfg, "maxtime", null, true);
			maxcpu=XMLUtils.getIntAttrib(cfg, "maxcpu", Integer.valueOf(200), false);
		}
		/**
		 * All three comparisons are strict, so a request equal to a limit is refused: with maxmem
		 * 4096, a 4096 MB request fails and a 4095 MB request passes.
		 */
		public boolean canServe(ResourceInfo ri){
			return maxmem>ri.memory_mb && maxcpu>ri.num_cpu && ri.needed_time<maxtime;
		}
		@Override
		public String toString(){
			return String.format("%s(mem: %dMb cpu: %d maxtime: %dh)", clustername,maxmem,maxcpu,maxtime);
		}
	}
	
	Vector<ClusterInfo> clusters=new Vector<>();
	
	File overview_getter=null;
	String job_prefix;
	File job_overview;
	
	static final String SBATCH="#$";
	/**
	 * Reads the overview getter path, the required maxsubmitted attribute, and every cluster and
	 * precfgcmd child. It then creates the SGE directory under the working directory, where job
	 * scripts and the sge.joboverview listing are kept.
	 */
	public SGEManager(RelativeFileProvider pm, String job_prefix, Element e){
		this.pm=pm;
		this.job_prefix=job_prefix;
		this.overview_getter=XMLUtils.readPath(e.getChild("overview"));
		workingdir=JobControl.getPath(JobControl.DIRTYPE.LOGS, ".");
		max_submitted=XMLUtils.getIntAttrib(e, "maxsubmitted", null, true);
		clusters=ObjectGetter.map(XMLUtils.getChildren(e,"cluster"), _e-> new ClusterInfo(_e));
		for (Element cmd: XMLUtils.getChildren(e,"precfgcmd")){
			PRECONFIGURE_LINES.add(cmd.getText());
		}
		this.sge_tmp_root=JobControl.getPath(pm, JobControl.DIRTYPE.WORKING, new String[]{"SGE"});
		pm.resolve(sge_tmp_root).mkdirs();
		job_overview=pm.resolve(sge_tmp_root.getFirst(), sge_tmp_root.getSecond()+File.separator+"sge.joboverview");
	}

	/**
	 * Slots free up only after loadInfos drops finished jobs from submittedJobs.
	 */
	public boolean canSubmit() {
		return submittedJobs.size()<max_submitted;
	}
	
	/**
	 * Path pair for the saved copy of a job's qsub command, named sge.<jobid>.sh inside the SGE
	 * directory.
	 */
	UPair<String> getJobFile(WorkflowJobDefinition job){
		return UPair.createU(sge_tmp_root.getFirst(), sge_tmp_root.getSecond()+File.separator+"sge."+job.getJobId()+".sh");
	}
	
	/**
	 * Matched against qsub standard output; group 1 is the numeric job id.
	 */
	Pattern SUBMITRESPONSE=Pattern.compile("job (\\d+) .* submitted");
	/**
	 * Returns the Grid Engine job id. It returns -1 and appends a message to err when qsub exits
	 * non-zero, prints no recognizable id, or throws.
	 */
	public int submit(WorkflowJobDefinition job, ResourceInfo ri, StringBuffer err) {
		File script=pm.resolve(getJobFile(job));
		BufferPrintWriter pw=new BufferPrintWriter();
		pw.printf("qsub");
		// Output and error go to the job's files and the working directory is the logs directory.
		// The job name is prefix.jobId, and memory is requested in megabytes via vf.
		pw.printf(" -o %s",job.getOut().getAbsolutePath());
		pw.printf(" -e %s",job.getErr().getAbsolutePath());
		pw.printf(" -wd %s", pm.resolve(workingdir).getAbsolutePath());
		pw.printf(" -N %s.%s", job_prefix,job.getJobId());
		pw.printf(" -l vf=%dM",ri.memory_mb);
		pw.printf(" -b y", SBATCH);
		pw.printf(" %s",job.getExec());
		
		// The script file is only a record; what actually runs is the same command string passed
		// to Runtime.exec, which splits it on whitespace.
		PrintWriter spw=FileUtils.getWriter(script);
		
		spw.println(pw.getBuffer());
		spw.close();
		
		log.info("submit next job with resource: %s\n%s\ncmd:\n%s",ri,job.getExec(),pw.getBuffer());
	
		try{
			Process p=Runtime.getRuntime().exec(pw.getBuffer());
			
			int code=-1;
			if (0!=(code=p.waitFor())){
				err.append(String.format("exit code error: %d at submitting local job: %s:%s scriptfile: %s", code,job.getJobId(),job.getTagsMap(),script.getAbsolutePath()));
				return -1;
			}
			// Standard output is read only after the process has exited with code 0.
			StringBuffer sb=FileUtils.getContentBuffer(new InputStreamReader(p.getInputStream()));
			log.trace("got output from submit: %s", sb.toString());
			Matcher m=SUBMITRESPONSE.matcher(sb.toString());
			if (!m.find()){
				err.append(String.format("could not parse job id from slurm response: %s scriptfile was: %s", sb.toString(),script.getAbsolutePath()));
				return -1;
			}
			int jobid=RegexUtils.getInt(m, 1);
			// A new entry starts as not running, so getStatus reports PENDING until a later
			// loadInfos sees state r.
			submittedJobs.put(jobid,new JobInfo(jobid));
			return jobid;
		}catch(Exception e){
			err.append(String.format("error: %s at running sbatch script: %s", e.getMessage(),script.getAbsolutePath()));
			return -1;
		}
	}

	/**
	 * Runs qdel -f with the job id and returns false, with a message in err, on a non-zero exit or
	 * an exception. The entry stays in submittedJobs until the next loadInfos.
	 */
	public boolean kill(int job, StringBuffer err) {
		try{
			Process p=Runtime.getRuntime().exec("qdel  -f "+job);
			int code=-1;
			if (0!=(code=p.waitFor())){
				err.append(String.format("exit code error: %d at killing slurm job: %s", code, job));
				return false;
			}
			StringBuffer sb=FileUtils.getContentBuffer(new InputStreamReader(p.getInputStream()));
			log.trace("got output from kill: %s", sb.toString());
			return true;
		}catch(Exception e){
			err.append(String.format("error: %s at running scancel on %s", e.getMessage(),job));
			return false;
		}
	}

	/**
	 * Looks the id up in submittedJobs only, so null means the job was absent from the last
	 * listing or never submitted here.
	 */
	public JobInfo isReady(int jobid, StringBuffer sb, ExecutionInfo einfo) {
		return submittedJobs.get(jobid);
	}

	static Vector<String> CHECKHEADERS=ObjectGetter.toVector("JOBID","NAME","ST","TIME","NODES");
	/**
	 * Returns the field of a split row at the index idxmap gives for header h, and throws when
	 * that header is absent.
	 */
	static String getValue(String[] infos, HashMap<String, Integer> idxmap,String h){
		Integer idx=idxmap.get(h);
		if (idx==null)throw new FRuntimeException("missing header: %s from %s", h,idxmap);
		return infos[idx];
	}
	
	/**
	 * Unknown ids count as READY, meaning finished or never tracked. Known ones are RUNNING or
	 * PENDING depending on is_running.
	 */
	public JobStatus getStatus(int job) {
		JobInfo ji=submittedJobs.get(job);
		if (ji==null)return JobStatus.READY;
		return ji.is_running ? JobStatus.RUNNING : JobStatus.PENDING;
	}

	static SimpleDateFormat GRIDDATEFMT=new SimpleDateFormat("dd/MM/yyy HH:mm:ss");
	/**
	 * One fixed-width column of the listing: name is the lookup key, checkname is the header text
	 * expected at the same position, and part is the character range from start up to end.
	 */
	static class RecordPart{
		String name;
		String checkname;
		Region1D part;
		
		public RecordPart(String n, String checkname,int start, int end){
			this.name=n;
			this.checkname=checkname;
			part=new Region1D<Integer>(start,end);
		}
			
		public String getValue(String n){
			// Requires the line to be at least as long as the range end. The slice is trimmed,
			// e.g. range 0..8 on "   12345 0.5" gives "12345".
			if (n.length()<part.getX2()){
				throw new FRuntimeException("cannot parse %s (%s) from >%s< record too short (%d)",name,part,n,n.length());
			}
			return n.substring(part.getX1(),part.getX2()).trim();
		}
		public int getInt(String n){
			String val=getValue(n);
			try{
				return Integer.parseInt(val);
			}catch(NumberFormatException nfe){
				throw new FRuntimeException("could not parse integer from >%s< for record: %s(%s) input was: %s",val,name,part,n);
			}
		}
		public double getDouble(String n){
			String val=getValue(n);
			try{
				return Double.parseDouble(val);
			}catch(NumberFormatException nfe){
				throw new FRuntimeException("could not parse double from >%s< for record: %s(%s) input was: %s",val,name,part,n);
			}
		}
		public Date getDate(String n){
			String val=getValue(n);
			try{
				// Every row's date column must match GRIDDATEFMT; a failure becomes an
				// FRuntimeException naming the column.
				return GRIDDATEFMT.parse(val);
			}catch(ParseException nfe){
				throw new FRuntimeException("could not parse date from >%s< for record: %s(%s) input was: %s",val,name,part,n);
			}
		}
	}
	
	// fixed-width columns of the job overview, keyed by record name
	static HashMap<String, RecordPart> INFOS=ObjectGetter.buildReverseMap(ObjectGetter.toVector(
			new RecordPart("jobid","job-ID", 0, 8),
			new RecordPart("prior", "prior", 8, 15),
			new RecordPart("name", "name", 16, 26),
			new RecordPart("user", "user", 27, 36),
			new RecordPart("state", "state", 40, 46),
			new RecordPart("date", "submit/start at", 46, 65)
			
		), _r->_r.name);
	
	
	/**
	 * Any failure is only logged, including a non-zero exit, an empty listing or a row that does
	 * not parse. In those cases submittedJobs keeps its previous contents, because it is replaced
	 * only after every row has parsed.
	 */
	public void loadInfos(){
		log.debug("will get status");
		try{
			// The overview program gets the listing file path as its single argument and must
			// write the listing there.
			String cmd=overview_getter.getAbsolutePath()+" "+job_overview.getAbsolutePath();
			Process p=Runtime.getRuntime().exec(cmd);
			int code=-1;
			if (0!=(code=p.waitFor())){
				log.warn("error code: %d at getting cluster info cmd: %s", code,cmd);
				return;
			}
			Vector<String> lines=FileUtils.getLines(job_overview);
			log.debug("first line: %s",lines.get(0));
			boolean ok=true;
			// Each column's slice of the header line should equal its checkname; a mismatch is
			// only logged, and parsing goes on.
			for (RecordPart rp: INFOS.values()){
				String check=rp.getValue(lines.get(0));
				if (!check.equals(rp.checkname)){
					log.warn("record: %s (%s) does not match to expected header: %s vs %s", check,rp.checkname,check,rp.checkname);
					ok=false;
				}
			}
			
			// Rows start after the header, and also after a dashed separator line when one follows
			// the header and there are more than two lines; e.g. header, dashes and one job give
			// start 2.
			int start=lines.size()>2 && lines.get(1).startsWith("-")?2:1;
			HashMap<Integer, JobInfo> listed=new HashMap<>();
			for (int lidx=start;lidx<lines.size();lidx++){
				String l=lines.get(lidx);
				log.trace("next job: %d name: %s state: >%s< date: %s user: %s",INFOS.get("jobid").getInt(l),INFOS.get("name").getValue(l),INFOS.get("state").getValue(l),INFOS.get("date").getDate(l),INFOS.get("user").getValue(l));
				JobInfo ji=new JobInfo(INFOS.get("jobid").getInt(l));
				ji.name=INFOS.get("name").getValue(l);
				ji.state=INFOS.get("state").getValue(l);
				ji.sgedate=INFOS.get("date").getDate(l);
				// Only the exact state text r counts as running; any other state leaves is_running
				// false.
				ji.is_running=ji.state.equals("r");
				log.trace("ji: %d running: %s",ji.jobid,ji.is_running);
				// Only jobs listed in the overview are kept; jobs missing from it are dropped, so
				// getStatus reports them as READY.
				listed.put(ji.jobid, ji);
			}
			submittedJobs=listed;
		}catch(Exception e){
			log.warn("got exception: %s at getting cluster info. STACKTRACE:\n%s",e.getMessage(),ExceptionManager.getStackTrace(e));
		}
	}

}
