/*
 * Runs one polling pass over a grid-engine workflow. main rebuilds the job definitions, loads the
 * saved job states from jobs.status in the workflow output directory, and runs qstat for each
 * RUNNING job, plus FAILED jobs when recheckfailed is set. A job that qstat reports as missing, or
 * that already failed, is validated by the static check method for its check type; each check
 * returns a pass flag and a failure message. Next, jobs that are PENDING or have no record, and
 * whose dependencies have all PASSED, are prepared and submitted with qsub, together with any
 * requested reruns. The updated state table is written back to jobs.status at the end, so the next
 * pass resumes from it.
 */
package genome.workflow;

import genome.reads.BAMHandler;
import genome.reads.BAMIterator;
import genome.reads.RNASeqBasicInfo;
import genome.workflow.GenerateDiffWorkflow.JobDefinition;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.exec.ProcessRunner;

public class ProcessWorkflow 
{

	/**
	 * Group 1 is the grid job id taken from qsub's stdout; for example, "Your job 4711 " gives
	 * 4711.
	 */
	static Pattern SUBMITPAT=Pattern.compile("Your job (\\d+) ");
	/**
	 * This pattern is searched in qstat's stderr; a match means the grid no longer lists the job,
	 * so it is treated as finished and gets checked.
	 */
	static Pattern JOBMISSING=Pattern.compile("Following jobs do not exist");
	
	
	/**
	 * Passes only when both index.html and allcomp.html exist in the work directory and are
	 * non-empty; the first one that fails is the one reported.
	 */
	static Pair<Boolean, String> mappingOverviewCheck(JobDefinition jd)
	{
		File index=new File(jd.workdir,"index.html");
		if(!index.exists() || index.length()==0) return Pair.create(false, "missing / empty index file: "+index.getAbsolutePath());
		File allc=new File(jd.workdir,"allcomp.html");
		if(!allc.exists() || allc.length()==0) return Pair.create(false, "missing / empty allcomp file: "+allc.getAbsolutePath());
		return Pair.create(true, "");
	}
	
	/**
	 * Reads the directory list from the prepared diff.dirlist. A missing list or a nonexistent
	 * directory fails at once. Directories without any *.out file are gathered and reported
	 * together, each named by its last two path parts; for example, /x/cond/setupA becomes
	 * "cond.setupA".
	 */
	static Pair<Boolean, String> htFCCheck(JobDefinition jd)
	{
		File dirlist=GenerateDiffWorkflow.CheckTypes.HT_DIFFEXP.getPreparedFile(jd.workdir, "diff.dirlist");
		if(dirlist==null || !dirlist.exists()) return Pair.create(false, "missing dirlist file: "+(dirlist==null ? null : dirlist.getAbsolutePath()));
		Vector<String> errsetups=new Vector<String>();
		for(File dir:FileUtils.readPaths(dirlist))
		{
			if(!dir.exists()) return Pair.create(false,"directory does not exists: "+dir.getAbsolutePath()+" in dirlist file: "+dirlist.getAbsolutePath());
			int nfiles=FileUtils.getFiles(dir, ".*\\.out").length;
			if(nfiles==0)
			{
				String[] sp=dir.getAbsolutePath().split(Pattern.quote(File.separator));
				// A path with fewer than two parts cannot be named as a setup, so it fails
				// immediately instead of being gathered.
				if(sp.length<2) return Pair.create(false,"no output files found for directory : "+dir.getAbsolutePath()+" in dirlist file: "+dirlist.getAbsolutePath());
				int L=sp.length;

				errsetups.add(String.format("%s.%s",sp[L-2],sp[L-1]));
			}
		}
		if(errsetups.size()==0) return Pair.create(true, "");
		
		return Pair.create(false, String.format("missing outputs in %d setups: %s",errsetups.size(),errsetups));
	}
	/**
	 * For each suffix, tsv and then fcinfos, the work directory needs at least one matching file
	 * and no empty one. The first empty file, or the first suffix with no files, ends the check
	 * with a failure.
	 */
	static Pair<Boolean, String> dsFCCheck(JobDefinition jd)
	{
		for(String suffix:ObjectGetter.toVector("tsv","fcinfos"))
		{
			int nok=0;
			for(File f:FileUtils.getFiles(jd.workdir, ".+\\."+suffix))
			{
				if(f.length()==0)
				{
					return Pair.create(false, "output file: "+f.getAbsolutePath()+" is empty");
				}
				nok++;
			}
			if(0==nok)
			{
				return Pair.create(false, "no outputs found for suffix: "+suffix+" in directory: "+jd.workdir.getAbsolutePath());
			}
		}//for suffix
		return Pair.create(true, "");
		
	}
	/**
	 * Requires stderr plus a non-empty GENE.tsv with a header and at least one more line. The
	 * final line must have as many tab-separated fields as the header and must start with TOTAL.
	 */
	static Pair<Boolean, String> downSampleCheck(JobDefinition jd)
	{
		if(!jd.getErr().exists()) return Pair.create(false, "stderr missing");
		
		File GTSV=new File(jd.workdir,"GENE.tsv");
		if(!GTSV.exists() || GTSV.length()==0) return Pair.create(false, String.format("genetsv missing: %s or empty", GTSV.getAbsolutePath()));
		//check genetsv contents ...
		Iterator<String> it=FileUtils.getLineIterator(GTSV);
		// The length check above ensures the file has at least a first line to read here.
		String header=it.next();
		if(!it.hasNext())
		{
			return Pair.create(false, String.format("genetsv: %s is only one line long", GTSV.getAbsolutePath()));
		}
		
		String total=null;
		// Only the final line is kept. total cannot be null because hasNext was true at least
		// once.
		while(it.hasNext())
		{
			total=it.next();
		}
		String[] sp1=header.split("\t");
		String[] sp2=total.split("\t");
		// the last line must be the TOTAL line with as many fields as the header
		if(sp1.length!=sp2.length)
		{
			return Pair.create(false, String.format("genetsv: %s last line is has not the same number of fields as header (%d vs %d)", GTSV.getAbsolutePath(),sp2.length,sp1.length));
		}
		if(sp2.length!=0 && sp2[0].equals("TOTAL"))
		{
			return Pair.create(true, "");										
			
		}
		else
		{
			return Pair.create(false, String.format("genetsv: %s last line is not total: %s", GTSV.getAbsolutePath(),ObjectGetter.toVector(sp2)));				
		}
	}
	
	/**
	 * Passes only when stderr exists and is empty, stdout exists, fw.fastq.bz2 is non-empty, and
	 * the uncompressed fw.fastq is gone. A leftover .fastq is taken to mean compression did not
	 * finish. For paired data, per rnaseq_info.xml, the same rules apply to rw. On success the
	 * message is null rather than "".
	 */
	static Pair<Boolean, String> dumpCheck(JobDefinition jd)
	{
		if(!jd.getErr().exists()) return Pair.create(false, "stderr missing");
		if(jd.getErr().length()>0) return Pair.create(false, "stderr is not empty");
		if(!jd.getOut().exists()) return Pair.create(false, "stdout missing");
		File bzip=new File(jd.workdir,"fw.fastq.bz2");
		if(!bzip.exists() || bzip.length()==0) return Pair.create(false, "fw bzip2 is empty "+bzip.getAbsolutePath()+" size: "+bzip.length());
		File fw_fastq=new File(jd.workdir,"fw.fastq");
		if(fw_fastq.exists()) return Pair.create(false, "fw fastq is still there bzip2 not ready / interrupted "+fw_fastq.getAbsolutePath());
		RNASeqBasicInfo rb=new RNASeqBasicInfo(new File(jd.workdir,"rnaseq_info.xml"));
		if(rb.paired)
		{
			bzip=new File(jd.workdir,"rw.fastq.bz2");
			if(!bzip.exists() || bzip.length()==0) return Pair.create(false, "rw bzip2 is empty");
			File rw_fastq=new File(jd.workdir,"rw.fastq");
			if(rw_fastq.exists()) return Pair.create(false, "rw fastq is still there bzip2 not ready / interrupted "+rw_fastq.getAbsolutePath());
		}
		return Pair.create(true, null);
	}
	
	/**
	 * The BAM path is the second whitespace-separated token of checkparams. The .bai index must
	 * sit next to it. The check passes when mapped reads exceed 1% of number_reads from
	 * rnaseq_info.xml. Any exception while reading the BAM is turned into a failure message.
	 */
	static Pair<Boolean, String> bamCheck(JobDefinition jd)
	{
		File bamf=new File(jd.checkparams.split("\\s+")[1]);
		if(!bamf.exists()) return Pair.create(false, "bamfile not exists: "+bamf.getAbsolutePath());
		File bai=new File(bamf.getAbsolutePath()+".bai");
		if(!bai.exists()) return Pair.create(false, "bamfile index not exists: "+bai.getAbsolutePath());
		RNASeqBasicInfo rb=new RNASeqBasicInfo(new File(jd.workdir,"rnaseq_info.xml"));
		try
		{
			int nmapped=BAMHandler.getNumMappedReads(bamf);
			// The cast truncates toward zero. For example, 2,000,000 reads gives 20000, so at
			// least 20001 mapped reads are needed; 150 reads gives 1.
			int minmapped=(int)(0.01*rb.number_reads);
			if(minmapped<nmapped)
			{
				return Pair.create(true,"");
			}
			double mapperc=(100.0*nmapped/rb.number_reads);
			return Pair.create(false, String.format("too few reads mapped (%d %2.2f %%) in %s",nmapped,mapperc, bamf.getAbsolutePath()));
		}
		catch(Exception e)
		{
			return Pair.create(false, String.format("error: %s while trying to read the num of alignments from bam: %s",e.getMessage(),bamf.getAbsolutePath()));
		}
		
		
	}
	
	/**
	 * checkparams is itself the result file path. Its first line must be recognised by
	 * STRANDNESS.get, which returns null for unknown text. Read errors become a failure.
	 */
	static Pair<Boolean, String> strandnessCheck(JobDefinition jd)
	{
		File resfile=new File(jd.checkparams);
		if(!resfile.exists()) return Pair.create(false, String.format("strandness result file: %s missing", resfile.getAbsolutePath()));
		if(resfile.length()==0) return Pair.create(false, String.format("strandness result file: %s empty", resfile.getAbsolutePath()));;
		try
		{
			String val=FileUtils.readNLines(resfile, 1).get(0);
			BAMIterator.STRANDNESS strandness=BAMIterator.STRANDNESS.get(val);
			if(strandness==null)
			{
				return Pair.create(false, String.format("invalid strandness: %s in result file: %s ", val,resfile.getAbsolutePath()));
			}			
		}
		catch(Exception e)
		{
			return Pair.create(false, String.format("error: %s while reading from result file: %s ", e.getMessage(),resfile.getAbsolutePath()));
		}
		return Pair.create(true, "");
	}
	
	static Pair<Boolean, String> htCountCheck(JobDefinition jd)
	{
		// job.ready lists the paths of count files. Each file must be non-empty, and a last line
		// without the "__" prefix is taken as truncated output.
		File jobdone=new File(jd.workdir,"job.ready");
		if(!jobdone.exists()) return Pair.create(false, String.format("semaphore file: %s missing", jobdone.getAbsolutePath()));
		if(jobdone.length()==0) return Pair.create(false, String.format("semaphore file: %s empty", jobdone.getAbsolutePath()));
		for(File f:FileUtils.readPaths(jobdone))
		{
			Vector<String> lines=FileUtils.getLines(f);				
			if(lines.size()==0)
			{
				return Pair.create(false,String.format("count file: %s empty",f.getAbsolutePath()));
			}
			String last=lines.get(lines.size()-1);
			if(!last.startsWith("__"))
			{
				return Pair.create(false,String.format("count file: %s probably truncated last line: >%s<",f.getAbsolutePath(),last));
			}
			
		}		
		return Pair.create(true, "");
	}

	
	/**
	 * Passes when summary.xml exists, is non-empty and yields a root element. A parse exception is
	 * reported as a possibly truncated file.
	 */
	static Pair<Boolean, String> ownCountCheck(JobDefinition jd)
	{
		File summary=new File(jd.workdir,"summary.xml");
		if(!summary.exists()) return Pair.create(false, String.format("summary file: %s missing", summary.getAbsolutePath()));
		if(summary.length()==0) return Pair.create(false, String.format("summary file: %s is empty", summary.getAbsolutePath()));
		try
		{
			XMLUtils.getRootElement(summary);		
		}
		catch(Exception e)
		{
			return Pair.create(false, String.format("summary file: %s is not a proper xml (truncated?) error: %s", summary.getAbsolutePath(),e.getMessage()));
		}
		
		return Pair.create(true, "");
	}
	
	
	/**
	 * Each constant registers itself with EnumGetter under its name, so get("FAILED") can map the
	 * status column of jobs.status back to a constant.
	 */
	enum JobStatus
	{
		PENDING,RUNNING,FAILED,PASSED;
		JobStatus()
		{
			EnumGetter.add(""+this, this);
		}
		public static JobStatus get(String n)
		{
			return (JobStatus)EnumGetter.get(n);
		}
	}
	
	/**
	 * Holds one row of jobs.status. A grid_jobid of -1 means no grid job is attached.
	 */
	static class JobInfo
	{
		int jobid; //the task id in the list file
		int grid_jobid=-1;
		/**
		 * Starts as RUNNING, so a freshly submitted job is polled by qstat on the next pass.
		 */
		JobStatus status=JobStatus.RUNNING;
		String message="";
		String gridinfo="";
		/**
		 * The three Date fields are neither written by toTable nor read by the row constructor, so
		 * they do not persist across passes.
		 */
		Date submitted_to_queue;
		Date running_started;
		Date last_update_date;
		public JobInfo(int jobid, int gridid)
		{
			this.jobid=jobid;
			this.grid_jobid=gridid;
		}
		/**
		 * Reads the columns written by toTable; gridid falls back to -1 when the field is absent.
		 */
		JobInfo(FileUtils.HeaderedReader hr)
		{
			jobid=hr.getInt("jobid");
			grid_jobid=hr.getInt("gridid", -1);
			status=JobStatus.get(hr.getString("status"));
			message=hr.getString("msg");
			gridinfo=hr.getString("gridinfo");			
		}
		@Override
		public String toString() {
			return String.format("%d on grid: %d status: %s message: %s gridinfo: %s", jobid,grid_jobid,status,message,gridinfo);
		}
		/**
		 * The column names here must match those registered for the reader in readJobInfos, or
		 * rows will not read back.
		 */
		public static DataTable toTable(Collection<JobInfo> jobs)
		{
			return DataTable.buildTable(jobs, 
					DataTable.buildHeader("jobid",(JobInfo _ji)->_ji.jobid)
					.add("gridid",_ji->_ji.grid_jobid)
					.add("status",_ji->""+_ji.status)
					.add("msg",_ji->""+_ji.message)
					.add("gridinfo",_ji->""+_ji.gridinfo)
					);
		}
		
		/**
		 * Returns an empty map when jobs.status does not exist yet, which makes every job count as
		 * never submitted; otherwise rows are keyed by jobid.
		 */
		public static HashMap<Integer,JobInfo> readJobInfos(File jobstatus)
		{		
			return !jobstatus.exists()?new HashMap<Integer, JobInfo>():ObjectGetter.buildReverseMap(
					ObjectGetter.getTransformedIterator(
					FileUtils.getHrIterator(jobstatus, 
							FileUtils.getHeaderedReader("\t")
							.add("jobid","gridid","status","msg","gridinfo")),
							_hr->new JobInfo(_hr)),
					_j->_j.jobid);
		}
	}
	
	
	
	/**
	 * If the argument names an existing file, its entries are read as a set of ids; otherwise it
	 * is split on commas, so "3,7,12" gives {3,7,12}. A non-numeric entry throws
	 * NumberFormatException.
	 */
	static HashSet<Integer> getJobs2Rerun(String s)
	{
		

		File f=new File(s);
		if(f.exists())
		{
			return ObjectGetter.mapToSet(FileUtils.readSet(f),Integer::parseInt);
		}		
		return ObjectGetter.mapToSet(s.split(","),Integer::parseInt);

		
	}
	
	public static void main(String[] args) 
	{
		SimpleOptionParser cmd=GenerateDiffWorkflow.getCmdParser();
		// rerunfailed and recheckfailed are switches; jobs2rerun is an optional value and
		// ignorefail an optional file of job ids.
		cmd.addSimpleOptions("rerunfailed","recheckfailed","jobs2rerun","ignorefail");
		cmd.setOptional("jobs2rerun","ignorefail");
		cmd.setSwitches("rerunfailed","recheckfailed");
		cmd.setFile("ignorefail");
		boolean OK=OptionParser.parseParams(args, true, false, true, true, cmd);
		if(!OK) return;
		
		GenerateDiffWorkflow gdw=new GenerateDiffWorkflow(cmd);
		File workd=gdw.od;
		// Definitions are keyed by jobid so they line up with the JobInfo map read from
		// jobs.status.
		HashMap<Integer, JobDefinition> jobs=ObjectGetter.buildReverseMap(gdw.jobs,_j->_j.jobid);

		
		File jobstatus=new File(workd,"jobs.status");
		HashMap<Integer,JobInfo> jobinfos=JobInfo.readJobInfos(jobstatus);			
		HashMap<String,String> conf=FileUtils.readProperties(cmd.getFile("config"));
		String gridcommand=conf.get("gridcmd");
		
		Logger log=LogConfig.getLogger();
		
		//all running jobs
		
		Set<Integer> running=ObjectGetter.filterToSet(jobinfos.keySet(), _i->jobinfos.get(_i).status==JobStatus.RUNNING);
		

		log.info("%s will test %d running jobs",workd.getAbsolutePath(),running.size());

		Vector<JobDefinition> failed=new Vector<JobDefinition>();
		Vector<JobDefinition> passed=new Vector<JobDefinition>();
		HashSet<Integer> ignorefailedjobs=new HashSet<Integer>();
		
		File ifailed=cmd.getOptionalFile("ignorefail");
		if(ifailed!=null)
		{
			ignorefailedjobs.addAll(ObjectGetter.map(FileUtils.readSet(ifailed), _s->Integer.parseInt(_s)));		
		}
		
		if(cmd.isSet("recheckfailed"))
		{
			running.addAll(ObjectGetter.filter(jobinfos.keySet(), _i->jobinfos.get(_i).status==JobStatus.FAILED));
		}
		// If reading qstat's exit code throws, the job is skipped and keeps its saved state.
		for(int jobid:running)
		{
			JobInfo ji=jobinfos.get(jobid);
			JobDefinition jd=jobs.get(jobid);
				
			String ginvoke="qstat -j "+ji.grid_jobid;			
			ProcessRunner rp=ProcessRunner.runCommand(ginvoke, jd.workdir, null);
			try
			{
				rp.getExitCode();				
			}
			catch(Exception e)
			{				
				log.error("while running grid invoke:\n>%s<\ngot exception: %s\n%s\n", ginvoke,e.getMessage(),ExceptionManager.getStackTrace(e));
				continue;
			}
			Matcher m=JOBMISSING.matcher(rp.getError());
			// A FAILED job is checked again even if qstat still knows it; this only occurs under
			// recheckfailed.
			if(m.find() || ji.status==JobStatus.FAILED) //check the job ...
			{
				log.info("job %d :: %s status: %s ready on grid will test: %s %s", jd.jobid,jd.name,ji.status,jd.checkType,jd.checkparams);
				Pair<Boolean, String> checkresult=null;
				switch(jd.checkType)
				{
					case CHECKDUMP: 
						checkresult=dumpCheck(jd);	
						break;
					case CHECKBAM:
						checkresult=bamCheck(jd);
						break;
					case GETSTRANDNESS:
						checkresult=strandnessCheck(jd);
						break;
					case CHECKHTCOUNTS:
						checkresult=htCountCheck(jd);
						break;
					case CHECKOWNCOUNTS:
						checkresult=ownCountCheck(jd);

						break;
					case DOWNSAMPLE:
						checkresult=downSampleCheck(jd);
						break;

					case OFOLDCHANGE:
						checkresult=dsFCCheck(jd);
						break;						
					case HT_DIFFEXP:
						checkresult=htFCCheck(jd);
						break;
					case MAPPING_OVERVIEW:
						checkresult=mappingOverviewCheck(jd);
						break;
					
				}
				// A check type without a case leaves checkresult null, and the job stays untouched
				// for a later pass.
				if(checkresult==null)
				{
					log.error("%s: no check is yet implemented ... let it on running",jd.checkType);
					continue;
					
				}
				// Ids listed in ignorefail turn a failed check into PASSED; the earlier message
				// stays on the record.
				if(!checkresult.getFirst() && ignorefailedjobs.contains(ji.jobid))
				{
					log.info("%s failed :: %s but ignore",jd,ji.message);
					ji.status=JobStatus.PASSED;					
					ji.grid_jobid=-1;
					ji.gridinfo="";
					passed.add(jd);
				}
				else if(checkresult.getFirst())
				{
					ji.status=JobStatus.PASSED;
					ji.grid_jobid=-1;
					ji.gridinfo="";
					passed.add(jd);
				}
				else
				{
					// The grid id is cleared so the failed record no longer points at a grid job;
					// the check message is stored for the status table.
					ji.status=JobStatus.FAILED;					
					ji.message=checkresult.getSecond();
					ji.gridinfo="";					
					log.info("%s failed :: %s",jd,ji.message);					
					ji.grid_jobid=-1;
					failed.add(jd);
				}
				
				
			}
			else //not in the grid or waiting status from qstat ...
			{
				// Among qstat's output lines, an "error reason" line outranks "usage " lines, and
				// neither means the job is queued but not started. The status stays RUNNING in
				// every case.
				String[] lines=rp.getOutput().split("\n");				
				Vector<String> usages=ObjectGetter.filter(lines, _l->_l.startsWith("usage "));
				Vector<String> errors=ObjectGetter.filter(lines, _l->_l.startsWith("error reason"));
				if(usages.size()==0 && errors.size()==0) 
				{
					ji.gridinfo="not yet scheduled";										
				}
				else if(errors.size()>0)
				{
					ji.gridinfo="grid error: "+errors;
				}
				else if(usages.size()>0)
				{
					ji.gridinfo=" running on grid usages: "+usages;					
				}
			}			
		}
		
		// Counts jobs that passed in earlier passes as well as in this one.
		HashSet<Integer> ready=ObjectGetter.filterToSet(jobinfos.keySet(), _i->jobinfos.get(_i).status==JobStatus.PASSED);
				
		// A job is submitted only when it has no record or is PENDING, and every dependency is
		// ready. For example, depends {1,2} with ready {1} leaves {2}, so the job is held back.
		Vector<JobDefinition> tosubmit=ObjectGetter.filter(jobs.values(), _j->
		(jobinfos.get(_j.jobid)==null || jobinfos.get(_j.jobid).status==JobStatus.PENDING) && 
		SetInfo.minus(ObjectGetter.toSet(_j.depends),ready).size()==0);
		
		log.info("got new %d failed jobs, %d new ready jobs (total ready: %d/%d)\n",failed.size(),passed.size(),ready.size(),jobs.size());		
		log.info("%s will submit %d jobs",workd.getAbsolutePath(),tosubmit.size());
		
		// Recomputed over all jobs, so failures from earlier passes are included in the total and
		// in rerunfailed.
		failed=ObjectGetter.filter(jobs.values(), _jd->jobinfos.get(_jd.jobid)!=null && jobinfos.get(_jd.jobid).status==JobStatus.FAILED);
		log.info("total failed jobs: %s\n",failed.size());
		
		if(cmd.isSet("rerunfailed"))
		{
			// The filter above only picks jobs with no record or PENDING status, so adding the
			// FAILED jobs here cannot duplicate one.
			tosubmit.addAll(failed);
		}
		
		String TORERUN=cmd.getOptionalValue("jobs2rerun", null);
		
		if(TORERUN!=null)
		{
			HashSet<Integer> to_rerun=getJobs2Rerun(TORERUN);
			// Ids already in tosubmit are removed to avoid a double submission, and ids without a
			// definition are dropped by the containsKey filter.
			Set<Integer> remaining=SetInfo.minus(to_rerun, ObjectGetter.mapToSet(tosubmit, _j->_j.jobid));
			log.info("will force rerun of jobs: %s not scheduled anyway: %s",to_rerun,remaining);
			tosubmit.addAll(ObjectGetter.map(ObjectGetter.filter(remaining, _ji->jobs.containsKey(_ji)), _ji->jobs.get(_ji)));
		}
		
		for(JobDefinition jd:tosubmit)
		{
			jd.workdir.mkdirs(); //make sure that it's there
			// Preparation must come before qsub so the command file referenced by jd.invoke
			// exists. The grid job is named workflowname.jobname, with the memory request passed
			// as vf.
			jd.prepare(gdw); //make sure that all configurations are there and commandfile is prepared
			String ginvoke=String.format("qsub -b y -N %s.%s -wd %s -o %s -e %s -l vf=%s %s",
					gdw.workflowname,jd.name,
					jd.workdir,jd.getOut().getAbsolutePath(),jd.getErr().getAbsolutePath(),jd.memory,
					jd.invoke);
			log.info("invoke: %s\n",ginvoke);
			ProcessRunner rp=ProcessRunner.runCommand(ginvoke, jd.workdir, null);
			try
			{
				int exiccode=rp.getExitCode();				
				log.info("exit code: %d\n",exiccode);
			}
			catch(Exception e)
			{				
				log.error("while running grid invoke:\n>%s<\ngot exception: %s\n%s\n", ginvoke,e.getMessage(),ExceptionManager.getStackTrace(e));
				continue;
			}
			log.info("out: %s\n",rp.getOutput());
			log.info("err: %s\n",rp.getError());
			Matcher m=SUBMITPAT.matcher(rp.getOutput());
			// When no id can be parsed, the job's previous record, or lack of one, is left
			// unchanged.
			if(!m.find())
			{
				log.error("could not parse job id from >%s<\n",rp.getOutput());
				continue;
			}
			
			// Replaces any earlier record with a fresh RUNNING entry that has an empty message.
			jobinfos.put(jd.jobid,new JobInfo(jd.jobid,RegexUtils.getInt(m, 1)));			
		}
		
		// Overwrites jobs.status with every record. The state changes made in this pass reach the
		// file only here.
		JobInfo.toTable(jobinfos.values()).writeCSV(jobstatus);
		
	}

}
