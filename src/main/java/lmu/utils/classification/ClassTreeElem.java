/*
 * Builds a tree of classifiers and pushes each datum down it. A node's classifier sorts the datum
 * into class indices. For every index, the node keeps its own copies of its template children,
 * each with a cloned classifier, and passes the datum to them, so counts below a node are kept
 * separately per class. addChild and addPath build the template tree, classify drives the descent,
 * and printn prints the counts for each class together with the copies made for it.
 */
package lmu.utils.classification;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.Pair;

//classification tree
public class ClassTreeElem<A> {
	
	ClassTreeElem<A> parent;
	DataClassifier<A> classifier;
	String name;
	
	Vector<ClassTreeElem<A>> children = null;
	HashMap<String, ClassTreeElem<A>> name2child = null;
	
	/**
	 * One entry per class index of this node's classifier, holding the copies of the children made
	 * the first time that index or a higher one was reported.
	 */
	Vector<Vector<ClassTreeElem<A>>>	class2subclass = new Vector<Vector<ClassTreeElem<A>>>();	
	
	/**
	 * Root node whose pass-through classifier puts every datum in one class, so all data reach the
	 * children.
	 */
	public ClassTreeElem() {
		this(null,"ROOT",new PassThrouClassificator<A>(),null);
	}
	
	public void setSave(boolean b, boolean recursive) {
		
		this.classifier.setSave(b);
		
		if (!recursive)	return;
		if (children != null) {
			for (ClassTreeElem<A> cte : this.children)
				cte.setSave(b, recursive);
		}
		// Copies held in class2subclass are separate nodes with their own classifiers, so they
		// must be switched as well.
		for (Vector<ClassTreeElem<A>> v : this.class2subclass) {
			for (ClassTreeElem<A> cte : v)
				cte.setSave(b, recursive);
		}
		
		
	}
	
	public String toString() {
		return this.getPath();
	}
	
	public Collection<ClassTreeElem<A>> getChildren() {
		return this.children;
	}
	
	public ClassTreeElem(ClassTreeElem<A> parent, String name, DataClassifier<A> classifier) {
		this(parent, name, classifier, null);
	}
	
	public ClassTreeElem(String name, DataClassifier<A> classifier) {
		this(null, name, classifier);
	}
	
	
	public ClassTreeElem(ClassTreeElem<A> parent, String name, DataClassifier<A> classifier, Vector<ClassTreeElem<A>> children) {
		this.parent = parent;
		this.name = name;
		this.classifier = classifier;
		this.children = children;
		
	}
	
	/**
	 * Each step reuses an existing child of that name, so repeating a path extends it rather than
	 * duplicating it; returns the last node.
	 */
	public ClassTreeElem<A> addPath(Pair<String,DataClassifier<A>> ... classifiers) {
		ClassTreeElem<A> parent = this;
		for (Pair<String,DataClassifier<A>> p : classifiers) {
			ClassTreeElem<A> sub = parent.addChild(p.getFirst(), p.getSecond());
			
			System.out.println("added " + sub.name + " to " + parent.name + " result: " + sub.getPath());
			
			parent = sub;
		}
		return parent;
	}
	
	public ClassTreeElem<A> addChild(String subname, DataClassifier<A> classifier) {
		
		
		// A child of the same name is returned as is, and the classifier passed in is then
		// ignored.
		ClassTreeElem<A> ch = this.name2child == null ? null : this.name2child.get(subname);
		if (ch != null) 
			return ch;
		
		ch = new ClassTreeElem<A>(this, subname, classifier);
		
		// children and name2child are created together, so they are either both null or both set.
		if(this.children == null) {
			this.children = new Vector<ClassTreeElem<A>>();
			this.name2child = new HashMap<String, ClassTreeElem<A>>();
		}
		
		this.name2child.put(subname, ch);		
		this.children.add(ch);		
		return ch;		
	}
	
	public String getName() {
		return this.name;
	}
	
	public DataClassifier<A> getClassifier() {
		return this.classifier;
	}
	
	public String getPath() {
		if (this.parent == null) return "[ROOT: " + this.name + "]";
		// For a root named ROOT with child a and grandchild b, this gives "[ROOT: ROOT] [a] [b]".
		return this.parent.getPath() + " [" + this.name + "]";
	}
	
	
	void updateSubclassifier(int class_idx, A data) {
		if (this.children == null) {
			return;
		}
		
		// Grows the list up to class_idx: with two entries and class_idx 4, sets for 2, 3 and 4
		// are made. Each set is a snapshot of the children at that moment, and the copies share
		// the template child's own children vector.
		for (int i=this.class2subclass.size(); i <= class_idx; i++) {
			System.out.println("will add new subclussifers for class: " + i);
			
			Vector<ClassTreeElem<A>> v = new Vector<ClassTreeElem<A>>();
			
			for (ClassTreeElem<A> ch : this.children) {
				ClassTreeElem<A> nch = new ClassTreeElem<A>(this, ch.name, ch.classifier.cloneClassifier(), ch.children);
				nch.classifier.setSave(ch.classifier.isSaving());
				System.out.println("\t add new sub: " + nch.getPath());				
				
				v.add(nch);
			}
			
			this.class2subclass.add(v);
		}
						
			for (ClassTreeElem<A> ch : this.class2subclass.get(class_idx)) {
				ch.classify(data);
			}
		
	}
	
	public Vector<ClassTreeElem<A>> getSubClassifiers(int class_idx) {
		// Null until a datum of that class has reached this node.
		if (this.class2subclass.size()<=class_idx) return null;
		return this.class2subclass.get(class_idx);
	}
	
	public void classify(A a) {
		
		try {
		Iterator<Integer> it = this.classifier.classify(a);
		
		// Reading each index is what makes the classifier count it, and the datum goes down once
		// per reported class.
		while(it.hasNext()) {
			int i = it.next();
			this.updateSubclassifier(i, a);		
		}
		}
		catch (Exception e) {
			
			//classify again to include the classifier result in the error message
			String cres = "";
			try {
				// This second call raises the classifier's total again and counts the indices once
				// more while iterating.
				Iterator<Integer> it = this.classifier.classify(a);
				if (it == null) 
					cres = "null iterator!";
				else
					while(it.hasNext()) {
						cres += " " + it.next();	
					}
			}
			catch (Exception e2) {
				cres = " error: " + e2.getMessage();
			}
			
			
			
			throw new RuntimeException("error: " + e.getMessage() + " at classifier: " + this.name + " on data: " + a + " classifier result: " + cres,e);
		}
			
		
	}
	
	public void printn(String prefix) {
		System.out.printf("%s%s total: %d num classes: %d\n",prefix,this.name,this.classifier.getTotal(),this.classifier.getNumCategories());
		String chprefix = prefix +"\t";
		for (int i=0; i < this.classifier.getNumCategories(); i++) {
			System.out.printf("%s %s (class %d): passed %s\n", 
					chprefix, 
					this.classifier.getCategoryName(i),
					i,
					this.classifier.getN(i)
					);
			
			
			// Copies exist only for classes already seen, hence the size check.
			if(this.children != null && this.class2subclass.size()>i) {
					
				Vector<ClassTreeElem<A>> class_children = this.class2subclass.get(i); 
				for (ClassTreeElem<A> cte : class_children) {
					cte.printn(chprefix);
				}
			}
			
		}
	}
	
}
