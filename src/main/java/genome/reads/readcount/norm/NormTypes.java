/*
 * Names each table an NConfig can hold; each constant carries a getter that reads that table from
 * a given NConfig.
 */
package genome.reads.readcount.norm;

import java.util.function.Function;

public enum NormTypes {
	UNSUMMED(nc -> nc.getUnsummedNormed()),
	SUMMED(nc -> nc.summed),
	RPKM(nc -> nc.rpkm),
	CPM(nc -> nc.cpm),
	NORMED(nc -> nc.normed),
	NORMED_FIRST(nc -> nc.normFirst),
	SUMMED_FIRST(nc -> nc.sumFirst);

	Function<NConfig, SampleInfos> getter;

	NormTypes(Function<NConfig, SampleInfos> getter) {
		this.getter = getter;
	}

}
