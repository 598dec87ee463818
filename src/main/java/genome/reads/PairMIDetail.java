/*
 * Counts reads sharing one pair of transcript match types and feeds each mate's annotation into
 * its own histogram set.
 */
package genome.reads;

import lmu.utils.UPair;

class PairMIDetail{
	UPair< EvaluateMappers.TR_MATCHTYPE > key;
	MatchInfoDetail fw=new MatchInfoDetail();
	MatchInfoDetail rw=new MatchInfoDetail();
	int count=0;

	PairMIDetail(UPair< EvaluateMappers.TR_MATCHTYPE > k){ key=k; }

	public void update(EvaluateMappers.MatchInfo fw,EvaluateMappers.MatchInfo rw){
		// The parameters shadow the fields, so this. selects the histograms.
		this.fw.update(fw);
		this.rw.update(rw);
		count++;
	}
	@Override
	public String toString() {
		return String.format(" count: %d fw: %s rw: %s\n",count,fw,rw);
	}
}
