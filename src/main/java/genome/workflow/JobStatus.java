/*
 * Lifecycle states of a workflow job, registered by constant name so get can parse the text
 * written by status serialisation. ERROR, ERROR_IGNORED and READY count as finished.
 */
package genome.workflow;

import java.util.Collection;

import lmu.utils.EnumGetter;
import lmu.utils.ObjectGetter;

public enum JobStatus {
	PENDING,
	SUBMITTED,
	RUNNING,
	ERROR,
	ERROR_IGNORED,
	READY
	;
	
	JobStatus(){
		EnumGetter.add(""+this, this);
	}
	
	public static JobStatus get(String n) {
		return (JobStatus) EnumGetter.get(n);
	}
	
	/**
	 * Returns every state except ERROR_IGNORED.
	 */
	public static Collection<JobStatus> getNonIgnoredStates(){
		return ObjectGetter.filter(JobStatus.values(),s->{return ERROR_IGNORED!=s;});
	}
	
	public boolean isFinishState() {
		switch (this) {
		case ERROR:
		case ERROR_IGNORED:
		case READY:
			return true;
		case PENDING:
			break;
		case RUNNING:
			break;
		case SUBMITTED:
			break;
		default:
			break;
		}
		return false;
	}
}
