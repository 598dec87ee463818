/*
 * Yields DigraphNode data in topological order by counting in-degrees: nodes with none start the
 * ready list, and each next() lowers the counts of its out-nodes, readying those that reach zero.
 * Nodes on a cycle never reach zero and are never returned.
 */
package lmu.utils.partialorder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class PartialOrderIterator<A>
    implements Iterator<A>
{
	LinkedList<DigraphNode<A>> zeroList = new LinkedList<DigraphNode<A>>(); 
					
	Map<DigraphNode<A>, Integer> inDegrees = new HashMap<DigraphNode<A>, Integer>();
	
	public PartialOrderIterator(Iterator<DigraphNode<A>> iter) {
		while (iter.hasNext()) {
			DigraphNode<A> node = iter.next();
			
			int inDegree = node.getInDegree();
			inDegrees.put(node, inDegree);
			if (inDegree != 0)
				continue;
			zeroList.add(node);
		}
	}
	
	public boolean hasNext() {
		return !zeroList.isEmpty();
	}

	public A next() {
		DigraphNode<A> first = zeroList.removeFirst();
		Iterator<DigraphNode<A>> outNodes = first.getOutNodes();
		while (outNodes.hasNext()) {
			DigraphNode<A> node = outNodes.next();
			
			// Each out-node must have come from the constructor's iterator, since its count is
			// read here.
			int inDegree = inDegrees.get(node) - 1;
			inDegrees.put(node, inDegree);
			
			if (inDegree != 0)
				continue;
			
			zeroList.add(node);
		}
		return first.getData();
	}
}
