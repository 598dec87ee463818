/*
 * Runs jobs as local processes through three external scripts. One script launches a job and
 * prints its process id on its last output line, one reports whether a process id is finished, and
 * one kills it. Ids returned by submit are kept in currentRunning, which canSubmit compares
 * against max_paralell; an id is removed once the check or kill script prints true. Each script
 * call blocks until the script exits, and a nonzero exit code or unparsable output goes into the
 * caller's error buffer instead of being thrown.
 */
package genome.workflow.executor;

import genome.workflow.WorkflowJobDefinition;

import java.io.File;
import java.io.InputStreamReader;
import java.util.HashSet;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;

/** the process manager running local processes */
public class LocalProcessManager
{
	Logger log = LogConfig.getLogger();
	int max_paralell = 2;
	int max_mem = 8000;
	File SUBMIT_SCRIPT = null;
	File PIDCHECK_SCRIPT = null;
	File PIDKILL_SCRIPT = null;
	/**
	 * Process ids handed out by submit and not yet reported finished; its size caps new
	 * submissions.
	 */
	HashSet<Integer> currentRunning = new HashSet<>();
	/** define local process manager with the scripts to submit / check / kill jobs */
	
	public LocalProcessManager(File submitscript, File pidcheck, File pidkill)
	{ 
		// Each script is validated at construction, so a missing or non-executable path fails here
		// rather than at the first submission.
		SUBMIT_SCRIPT = checkScript(submitscript);
		PIDCHECK_SCRIPT = checkScript(pidcheck);
		PIDKILL_SCRIPT = checkScript(pidkill);
		
	}
	
	File checkScript(File f)
	{
		if (!f.exists()) throw new FRuntimeException("invalid script: %s not existing!", f.getAbsolutePath()); 
		if (!f.canExecute()) throw new FRuntimeException("invalid script: %s cannot execute!", f.getAbsolutePath()); 
		return f;
	}
	
	
	public LocalExecutor getExecutor(WorkflowJobDefinition wjd, ResourceInfo params) { return new LocalExecutor(this, wjd, params); }

	public boolean canSubmit()
	{
		return currentRunning.size() < max_paralell;
	}
	
	/** submit a local job and obtain the pid */
	public int submit(WorkflowJobDefinition job, StringBuffer err)
	{
		// Arguments are joined with plain spaces, so the submit script receives the output path,
		// error path and job command as separate words.
		String cmd=SUBMIT_SCRIPT.getAbsolutePath() + " " + job.getOut() + " " + job.getErr() + " " + job.getExec();
		return submit( cmd, err) ; 
	}
	
	public int submit(String cmd, StringBuffer err)
	{
		log.trace("submit next job:\n%s\n", cmd);
		
		try
		{ 
			Process p =Runtime.getRuntime().exec(cmd); 
			int code = -1;
			if (0 != (code=p.waitFor()))
			{
				err.append(String.format("exit code error: %d at submitting local job: %s", code, cmd)); 
				return -1;
			}
			
			StringBuffer sb = FileUtils.getContentBuffer(new InputStreamReader(p.getInputStream()));
			log.trace("got output from submit: %s", sb.toString()); 
			String [] lines = sb.toString().split("\n"); 
			// Only the last output line is parsed as the pid, so the script may print other lines
			// first; for example, output "starting\n4711" yields 4711.
			int pid  = Integer.parseInt(lines[lines.length-1]);
			currentRunning.add(pid); 
			return pid;  
		}
		catch (Exception e)
		{
			err.append(String.format("error: %s at parsing output of submit script of cmd: %s", e.getMessage(), cmd)); 
			return -1;
		}
	}
	
	/** kill the job with the given pid */
	public boolean kill(int pid, StringBuffer err)
	{
		return check_or_kill(pid, false ,err); 
	}
	
	private boolean check_or_kill(int pid, boolean check, StringBuffer err)
	{
		// Check and kill both run a script with the pid as its single argument; only the chosen
		// script differs.
		String cmd=(check ? PIDCHECK_SCRIPT : PIDKILL_SCRIPT ).getAbsolutePath()  + " " + pid;
		String checktype = check? "check":"kill"; 
		log.trace("doing pid %s cmd: %s", checktype, cmd);
		
		try
		{ 
			Process p =Runtime.getRuntime().exec(cmd); 
			int code = -1;
			if (0 != (code=p.waitFor())) 
			{
				err.append(String.format("exit code error: %d at %s job by : %s",code,  checktype, cmd)); 
				return false;
			} 
			
			StringBuffer sb = FileUtils.getContentBuffer(new InputStreamReader(p.getInputStream())); 
			log.trace("got output from get status: %s", sb.toString());  
			String [] lines = sb.toString().split("\n"); 
			// The last output line must read "true", in any letter case, for a finished job, and
			// any other text counts as not ready. On true the pid is dropped from currentRunning,
			// which frees a submission slot.
			boolean is_ready = Boolean.parseBoolean(lines[lines.length-1]);
			if (is_ready) currentRunning.remove(pid); 
			return is_ready;
		}
		catch (Exception e)
		{
			err.append(String.format("error: %s at parsing output of %s of local job script of cmd: %s", e.getMessage(),  checktype, cmd)); 
			return false;
		}
	}
	
	/** check whether the job with the given pid is ready */
	public boolean isReady(int pid, StringBuffer err, ExecutionInfo einfo )
	{
		return check_or_kill(pid, true ,err); 
	}
	
}
