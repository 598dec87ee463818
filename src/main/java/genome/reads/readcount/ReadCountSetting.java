/*
 * Holds a mapper name and three count settings, both as public fields and as slots 0 to 3 of the
 * Tuple base. Each setter writes both places so that they agree.
 */
package genome.reads.readcount;

import lmu.utils.Tuple;
import lmu.utils.tuple.Tuple3;

public class ReadCountSetting extends Tuple {
	public String mapper;
	public DownSampleType.COUNTER counter;
	public DownSampleType.CountType ctype;
	public DownSampleType.DSTYPE dstype;

	public ReadCountSetting(String mapper, DownSampleType.COUNTER counter, DownSampleType.CountType ctype, DownSampleType.DSTYPE dstype) {
		super(null,null,null,null);
		setMapper(mapper);
		setCounter(counter);
		setCountType(ctype);
		setDSType(dstype);
	}

	public void setMapper(String mapper) {
		this.mapper = mapper;
		set(0, mapper);
	}

	public void setCounter(DownSampleType.COUNTER c) {
		counter = c;
		set(1, c);
	}

	public void setCountType(DownSampleType.CountType c) {
		ctype = c;
		set(2, c);
	}

	public void setDSType(DownSampleType.DSTYPE dst) {
		dstype = dst;
		set(3, dst);
	}

	/**
	 * Compares counter, ctype and dstype by identity with t's three elements; mapper plays no
	 * part.
	 */
	@SuppressWarnings("unchecked")
	public boolean matches(Tuple3<DownSampleType.COUNTER, DownSampleType.CountType, DownSampleType.DSTYPE> t) {
		return counter == t.get0() && ctype == t.get1() && dstype == t.get2();
	}

}
