package lmu.utils;

/**
 * combines all values given for the same position into one value per position; positions without
 * a value get 0
 */
public class DataAggregator
{
	public static enum TYPE {MIN, MAX, MEAN, SUM}

	TYPE type;
	double[] values;
	int[] counts;

	public DataAggregator(TYPE type, int length) {
		this.type = type;
		values = new double[length];
		counts = new int[length];
	}

	public void addData(int pos, double v) {
		// The first value of a position is taken as it is, so MIN and MAX need no start value.
		if (counts[pos]++==0) {
			values[pos] = v;
			return;
		}
		switch (type) {
			case MIN: values[pos] = Math.min(values[pos], v); break;
			case MAX: values[pos] = Math.max(values[pos], v); break;
			// MEAN and SUM both add up here. compile turns the MEAN sums into averages.
			default: values[pos] += v;
		}
	}

	/**
	 * finishes the aggregation; call it once after the last addData
	 */
	public void compile() {
		// A second call would divide the MEAN values again.
		if (type!=TYPE.MEAN)
			return;
		for (int i=0;i<values.length;i++)
			if (counts[i]>0)
				values[i] /= counts[i];
	}

	public double[] getData() {
		return values;
	}
}
