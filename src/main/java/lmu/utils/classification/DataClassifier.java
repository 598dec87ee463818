/*
 * Base for classifiers that sort data into named classes and keep statistics. Subclasses implement
 * _classify and register class names. classify wraps the result so that each reported index, as it
 * is read, raises that class's count and, when saving is on, stores the datum in that class's
 * list.
 */
package lmu.utils.classification;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.SingleIterator;

public abstract class DataClassifier<A> {
		
	/**
	 * Counting happens in next, so indices the caller never reads are never counted.
	 */
	class UpdatingIterator implements Iterator<Integer> {
		Iterator<Integer> it;
		A data;
		UpdatingIterator(A data, Iterator<Integer> it) {
			this.it = it;
			this.data = data;
		}
		public Integer next() {
			int rv = this.it.next();
			DataClassifier.this.update(this.data, rv);
			return rv;				
		}
		public boolean hasNext() {
			return it.hasNext();
		}
		public void remove() {
			this.it.remove();
		}
		
	}
	
	/**
	 * A class index is its position in classnames; counts and saved use the same indices and are
	 * kept in step by register.
	 */
	HashMap<String,Integer> class2int = new HashMap<String,Integer>();
	Vector<String>	classnames = new Vector<String>();
	int total = 0;
	Vector<Integer> counts = new Vector<Integer>();
	Vector<Vector<A>>	saved  = new Vector<Vector<A>>();	
	boolean do_save = false;
	
	public int getTotal() {return this.total;}
	
	public abstract DataClassifier<A> cloneClassifier();
	
	protected Iterator<Integer> reportMultiple(int ... classes) {
		return CollectionIterator.getIterator(classes);
	}
	
	protected Iterator<Integer> reportOne(int c) {
		return new SingleIterator<Integer>(c);
	}
	
	/**
	 * class_idx must already be registered, or the Vector access throws.
	 */
	protected void update(A data, int class_idx) {
		counts.set(class_idx, 1+counts.get(class_idx));
		if(!do_save)	return;
		else {
		saved.get(class_idx).add(data);
		}
	}
	
	public int getNumCategories() {
		return this.classnames.size();
	}
	
	public String getCategoryName(int i) {
		return this.classnames.get(i);
	}
	
	public boolean isSaving() {return this.do_save;}
	public void setSave(boolean b) {
		this.do_save = b;
	}
	
	/**
	 * Registering a known name returns its index unchanged; a new name gets the next index, e.g. 2
	 * after "false" and "true".
	 */
	protected int register(String string) {
		Integer i = this.class2int.get(string); 
		if (i!=null) return i;
		
		int rv = this.classnames.size();
		this.class2int.put(string, rv);
		classnames.add(string);
		this.saved.add(new Vector<A>());
		this.counts.add(0);
		return rv;
	}
	
	/**
	 * Registered classes stay; only the tallies and stored data are cleared.
	 */
	public void reset() {
		this.total = 0;
		for (Vector<A> v : this.saved) v.clear();
		for (int i=0; i< this.counts.size(); i++) this.counts.set(i,0); 
	}
	
	
	public int getN(int class_idx) {
		return this.counts.get(class_idx);
	}
	
	public int getN(String classname) {
		Integer c = class2int.get(classname); 
		if (c==null) throw new RuntimeException("unknown classifier name: " + classname);
		return this.counts.get(c);
	}
	
	
	public Collection<A> getData(int class_idx) {
		// Null means saving is off, not that the class is empty.
		if (!do_save) return null;
		return this.saved.get(class_idx);
	}
	
	public Collection<A> getData(String classname) {
		if(!this.do_save) return null;
		Integer c = class2int.get(classname); 
		if (c==null) throw new RuntimeException("unknown classifier name: " + classname);
		return this.saved.get(c);
	}
	
	
	
	public Iterator<Integer> classify(A data) {
		// total counts calls and is raised before any index is read.
		total++;
		return new UpdatingIterator(data,this._classify(data));		
	}
	
	protected abstract Iterator<Integer> _classify(A data);
	
}
