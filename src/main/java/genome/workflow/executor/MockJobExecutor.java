/*
 * Simulates a job without running anything: each call to updateExecuterStatus compares the clock
 * against timestamps in executionInfo to move the job from submitted to running to ready. On the
 * first update after submission it records the run start, calls the optional runner and writes a
 * short note to the job's output file. Once time_to_take has passed, it writes every configured
 * file with its content. getXML and parseJobStatusInfo store the two delays and the file list, so
 * the mock can be restored.
 */
package genome.workflow.executor;

import genome.workflow.JobStatus;
import genome.workflow.WorkflowJobDefinition;

import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.function.Consumer;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/** mock execution creating specified files when the job gets ready */
public class MockJobExecutor extends JobExecutor 
{
	public static final String FILE2CREATE_ELEM = "f2ce";
	Logger log = LogConfig.getLogger();
	/**
	 * Counter shared by all instances, so each mock gets a distinct zero-padded id such as
	 * MOCK_00001.
	 */
	static int MOCKJOB_ID=0;
	/** upon its status it is set to do the mock job and create the files with their content */
	public long time_to_create; /* time to take until the job is marked as submitted*/
	public long time_to_take; /* time to take until the job is marked as ready*/
	String jobid;
	Consumer<MockJobExecutor> runner = null;
	/**
	 * Files and their text, written only at the transition to READY.
	 */
	Vector<Pair<File, String>> files_to_create = new Vector<>();
	
	public MockJobExecutor(WorkflowJobDefinition job, ResourceInfo params)
	{
		super(job, params, JobExecutorType.MOCK);
		jobid = String.format("MOCK_%05d", ++MOCKJOB_ID);
	}
	
	public MockJobExecutor addFileToCreate(File f, String content) { files_to_create.add(Pair.create(f,content)); return this; }
	
	@Override
	protected void reset_specific() 
	{

	}

	/** sets the consumer called when the job starts running */
	public void setRunner(Consumer<MockJobExecutor> runner) { this.runner = runner; }

	@Override
	public JobStatus updateExecuterStatus() 
	{
		log.info("update executor status for %s:: %s current: %s", job.getJobId(), job.getExec(), getStatus());
		// When inToCheckState is false, the status is returned unchanged and no timing is checked.
		if (!inToCheckState()) return getStatus(); 
		long t1 = System.currentTimeMillis();
		log.trace("<MOCK> update %s status (%s) created: %d (diff: %d to create: %d) start: %d (diff: %d to take: %d)", jobid, getStatus(), 
				executionInfo.submit_start, t1- executionInfo.submit_start, time_to_create,
				executionInfo.run_start, t1 - executionInfo.run_start, time_to_take);
		// A negative submit_start means submitExecutor has not run yet, so the status stays as it
		// is.
		if (executionInfo.submit_start < 0) return getStatus();
		if (getStatus() == JobStatus.PENDING)
		{
			if (t1- executionInfo.submit_start < time_to_create) return getStatus();
			log.trace("<MOCK> update: %s to SUBMITTED", jobid);
			return status = JobStatus.SUBMITTED;
		}
		
		// The first update after submission only starts the run and returns RUNNING; the delay and
		// the file creation are checked from the next call on.
		if (executionInfo.run_start < 0)
		{
			log.trace("<MOCK> update: %s to running", jobid);
			executionInfo.run_start = t1;
			if (runner != null) runner.accept(this);
			PrintWriter pw = FileUtils.getWriter(job.getOut());
			pw.printf("job: %s exec:\n%s\n", job.getJobId(), job.getExec());
			pw.close();
			return status = JobStatus.RUNNING;
		}
		// Example: with time_to_take 5000 and run_start at 10000, a call at 13000 stays RUNNING,
		// and a call at 15000 or later becomes READY.
		if (t1 - executionInfo.run_start < time_to_take) return status = JobStatus.RUNNING;
		log.trace("<MOCK> update: %s to ready", jobid); 
		for (Pair<File, String> f2c : files_to_create)
		{
			FileUtils.writeString(f2c.getSecond(), f2c.getFirst());
		}
		executionInfo.run_end = t1;
		return status = JobStatus.READY;
	}

	@Override
	public boolean submitExecutor(StringBuffer errorstr) 
	{
		// The status becomes SUBMITTED at once, so time_to_create only matters if the status is
		// PENDING when updates run.
		executionInfo.submit_start = System.currentTimeMillis(); 
		status = JobStatus.SUBMITTED;
		return true;
	}

	@Override
	public Element getXML() 
	{
		Element rv = initElement(JobExecutorType.MOCK);  
		rv.setAttribute("time_to_create", ""+time_to_create);
		rv.setAttribute("time_to_take", ""+time_to_take);
		rv.addContent(params.getXML()); 
		for (Pair<File, String> f2c : files_to_create)
		{
			Element sub = new Element(FILE2CREATE_ELEM); 
			sub.setAttribute("path", f2c.getFirst().getAbsolutePath());
			XMLUtils.encodeAttrib(sub,"content", f2c.getSecond());
			rv.addContent(sub);
		}
		return rv;
	}

	@Override
	protected void parseJobStatusInfo(Element cfg) 
	{
		time_to_create = XMLUtils.getIntAttrib(cfg, "time_to_create", null);
		time_to_take = XMLUtils.getIntAttrib(cfg, "time_to_take", null);
		 for (Element e: XMLUtils.getChildren(cfg, FILE2CREATE_ELEM))
		 {
			 File of = XMLUtils.readPath(e);
			 String content = XMLUtils.decodeAttrib(e, "content");
			 files_to_create.add(Pair.create(of, content));
		 }
	}

	@Override
	public boolean kill()
	{
		// There is no process to stop, so success is always reported.
		return true;
	}
}
