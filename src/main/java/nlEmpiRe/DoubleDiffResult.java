package nlEmpiRe;

import java.util.Collection;
import java.util.Vector;

/**
 * Double difference test of two feature sets: the features of each set as they were used.
 */
public class DoubleDiffResult {
	/**
	 * Both start out empty.
	 */
	public Collection<FeatureInfo> featureInfos1 = new Vector<>(), featureInfos2 = new Vector<>();
}
