package genome.workflow.executor;

import lmu.utils.EnumGetter;

/**
 * each constant registers itself for reverse lookup by name
 * 
 */
public enum JobExecutorType {
	MOCK,LOCAL,JAVA,SUNGRID,SLURM;
	JobExecutorType() {
		// Runs once per constant as the enum is initialised, keyed by the constant name.
		EnumGetter.add(""+this, this);
	}
	public static JobExecutorType get(String n) {
		return (JobExecutorType)EnumGetter.get(n, true);
	}
}
