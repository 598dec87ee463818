/*
 * Keeps a job's timing in epoch milliseconds: the newest input timestamp, submit time, run start
 * and run end. -1 means a value is not set. The getters format a difference as "HH:MM" only when
 * both ends are set and return "" otherwise. getXML and init write and read the four timestamps as
 * attributes.
 */
package genome.workflow.executor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * holds statistic informations e.g. wait/took time
 */
public class ExecutionInfo {
	public final static String ELEMNAME = "execInfo";
	public long last_input_timestamp = -1; 
	public long submit_start = -1;
	public long run_start = -1;
	public long run_end = -1;
	static DateFormat df = new SimpleDateFormat("HH:mm");
	/**
	 * additional job scheduling information e.g alloc resources
	 */
	public String job_schedule_info="";
	/**
	 * Sets every timestamp back to -1, so all three duration getters return "" until the
	 * timestamps are set again.
	 */
	public void reset() {
		run_end = -1;
		run_start = -1 ;
		submit_start = -1 ;
		last_input_timestamp = -1; 
	}
	public void submit() {
		submit_start =System.currentTimeMillis();
	}
	public  ExecutionInfo() {
		
	}
	public ExecutionInfo(Element cfg) {
		this();
		init(cfg);
	}
	public String getMinutesTook() {
		return run_end>=0 && run_start>=0? formatDifftime(run_end-run_start) : "";
	}
	static String formatTimeDiff(long diff) {
		return diff< 0? "":df.format(new Date(diff));
	}
	public String getMinutesTookInclWaiting() {
		return run_end>=0 && submit_start>=0? formatDifftime(run_end-submit_start) : "";
		 
	}
	/**
	 * Truncates to whole minutes. For example, 5,430,000 ms gives 90 minutes, which is 1 hour, and
	 * the result is "01:30". Hours are not wrapped at 24, so 25 hours gives "25:00".
	 */
	static String formatDifftime(long diff) {
		int minutes = (int)( diff/(1000*60.0));
		int hours = (int)( minutes/(60.0));
		return String.format("%02d:%02d",hours,minutes%60);
		
	}
	public String getMinutesWaited() {
		return run_start>=0 && submit_start>=0? formatDifftime(run_start-submit_start) : "";
	}
	/**
	 * Only the four timestamps are written; job_schedule_info is not part of the element.
	 */
	public Element getXML() {
		Element execInfo = new Element(ELEMNAME);
		execInfo.setAttribute("last_input_ts",""+last_input_timestamp);
		execInfo.setAttribute("submit_start",""+submit_start);
		execInfo.setAttribute("run_start",""+run_start);
		execInfo.setAttribute("run_end",""+run_end);
		return execInfo;
	}
	public void init(Element e) {
		last_input_timestamp = XMLUtils.getLongAttrib(e,"last_input_ts",null);;
		submit_start = XMLUtils.getLongAttrib(e,"submit_start",null);
		run_start = XMLUtils.getLongAttrib(e,"run_start",null);
		run_end = XMLUtils.getLongAttrib(e,"run_end",null);
		
		
	} 
}
