/*
 * Reports every datum in the single class "ROOT", index 0, so a tree root using it forwards all
 * data to its children.
 */
package lmu.utils.classification;

import java.util.Iterator;

import lmu.utils.SingleIterator;

public class PassThrouClassificator<A> extends DataClassifier<A> {
	
	int ALL = 0;
	
	@Override
	public PassThrouClassificator<A> cloneClassifier() {
		return new PassThrouClassificator<A>();
	}
	
	public PassThrouClassificator() {
		this.ALL = this.register("ROOT");
	}
	
	@Override
	public Iterator<Integer> _classify(A a) { 
		return new SingleIterator<Integer>(ALL); 
	}
	
}
