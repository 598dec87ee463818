package empiRe;

/**
 * Settings of an EmpiRe run.
 */
public class EmpiReConfig {
	/**
	 * Defaults to one thread per available processor.
	 */
	public int nthreads = Runtime.getRuntime().availableProcessors();
	/** normalize replicates and conditions before anything else */
	public boolean normalize = true;
	/** build the difference backgrounds of all background pairs at the start, not on first use */
	public boolean calc_contexts = true;
	/** test every feature for differential expression */
	public boolean diffeval = true;

	public EmpiReConfig() {
	}

	/**
	 * Leaves calc_contexts and diffeval at their default of true.
	 */
	public EmpiReConfig(int nthreads, boolean normalize) {
		this.nthreads = nthreads;
		this.normalize = normalize;
	}
}
