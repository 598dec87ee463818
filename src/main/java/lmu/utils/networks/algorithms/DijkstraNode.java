package lmu.utils.networks.algorithms;

import java.util.PriorityQueue;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.StringUtils;

/**
 * implements the version of the Dijkstra algorithm that only computes the shortest path 
 * for a specific start node to all other nodes.
 * 
 * Information: the path is the shortest path with regard to the start node.
 */
public class DijkstraNode<V> {

		V node;
		int indexNode;
		// queue containing all nodes
		PriorityQueue<QueueElement> q;
		/**
		 * Indexed by node index so optimize can reach every queue entry, including ones already
		 * polled from q.
		 */
		QueueElement[] queueElements;
		
		Vector<Integer> optimizedNodes;
		
		Logger log = LogConfig.getLogger();
		
		public DijkstraNode(V node,
				double[][] dist,
				int indexNode){
			
			this.node = node;
			this.indexNode = indexNode;

			// Every node starts in the queue with its current distance from indexNode, so dist
			// must be square and already hold direct edge weights with infinity for no edge.
			this.queueElements = new QueueElement[dist.length];
			
			this.q = new PriorityQueue<>(dist.length);
			for (int i =0; i < dist.length; i++){
				QueueElement e = new QueueElement(i, dist[indexNode][i]);
				log.trace("node with index "+e.index + " has distance "+e.dist);
				q.add( e );
				this.queueElements[i] = e;
			}
		}

		
		/**
		 * computes the shortest paths from this node __to__ the given nodes.
		 * 
		 * @param toNode all nodes to which the shortest path is computed
		 * for this node
		 * @param dist initialized distance array (w.r.t. to the directions of the edges)
		 * @param previous initialized previous array (w.r.t. to the directions of the edges)
		 * @param directed flag if the edges are directed
		 * 
		 */ 
		public void optimize(Vector<Integer> toNode,
				double[][] dist,
				int[][] previous,
				boolean directed){

			// make an internal copy, which is reduced in each loop iteration
			Vector<Integer> toNodes = (Vector<Integer>)toNode.clone();
			
			log.debug("optimizing "+this.indexNode+ " with regard to "+StringUtils.join(" ", toNode) );
			
			// while there is a node w/o determined shortest distance
			while (!q.isEmpty()){
				
				//get node with most update distance
				int u=q.poll().getIndex();
				log.debug("chose node with index "+u);
				// input (this.indexNode,u) is not connected and hence there is not 
				// shortest path to nodes in this component
				if (Double.isInfinite(dist[this.indexNode][u])) break;
				
				// stop if all requested nodes are found
				if (toNodes.contains(u))toNodes.removeElement(u);
				// Stops as soon as all requested targets are settled, so distances to other nodes
				// may not be final.
				if (toNodes.isEmpty()) break;
				
				// Goes over all nodes, not only those still queued, so settled nodes are relaxed
				// again as well; dist[u][v] must be infinity where there is no edge.
				for (QueueElement v_e : this.queueElements){
					
					int v = v_e.getIndex();
					
					double alt = (dist[this.indexNode][u]+dist[u][v]);
					// relax
					if (alt<dist[this.indexNode][v]){
						dist[this.indexNode][v]=alt;
						previous[this.indexNode][v]=u;

						if (!directed){
							// In the undirected case the symmetric entry is kept equal, so the row
							// of v also holds the distance back to this node.
							dist[v][this.indexNode] = alt;
							previous[v][indexNode]= u;
						}
						
						// as distance has changed -> update priority queue
						q.remove(v_e);
						v_e.setDist(alt);
						log.trace("node with index "+v_e.index + " has now distance "+v_e.dist);
						q.add(v_e);
					}
				}
			}
		}
		
		/**
		 * gets the shortest path from the source to the target node
		 * @param source the source node index
		 * @param target the target node index
		 * @param previous mapping from source to targets to previous (intermediate) nodes
		 * @return the shortest path from source to target ({@link #optimize(Vector, double[][], int[][], boolean)} 
		 * must be called first
		 */
		public static Vector<Integer> path(int source, int target, int[][] previous){

			Vector<Integer> path = new Vector<>();
			// Fills in only the intermediate nodes; the endpoints are added afterwards, so a
			// direct edge yields [source, target].
			path(source, target, previous, path, true);
			path.add(target);
			path.add(0, source);

			return path;
		}

		/**
		 * gets the shortest path from source to target, updates the intermediate nodes
		 * @param source the source index
		 * @param target the target index
		 * @param previous source to target intermediate nodes
		 * @param path the intermediate nodes path
		 * @param addToEnd where to added the intermediate node
		 */
		private static void path(int source, int target, int[][] previous, Vector<Integer> path, boolean addToEnd) {
			int intermediate = previous[source][target];
			
			LogConfig.getLogger().debug("path between "+source+" and "+target+" over "+intermediate);
			// -1 in previous means no intermediate node, which ends the recursion.
			if (intermediate == -1) return;
			
			if (addToEnd) path.add(path.size(),intermediate);
			else path.add(0,intermediate);

			// Splits at the intermediate node and expands both halves, so previous may hold any
			// node on the path, not only the last one before target.
			path(source, intermediate, previous, path, false);
			path(intermediate, target , previous, path, true);
		}

		/**
		 * used for priority queue
		 */
		public static class QueueElement implements Comparable<QueueElement>{
			int index;double dist;
			
			public QueueElement(int index, double dist){
				this.index=index;
				this.dist=dist;
			}
			@Override
			public int compareTo(QueueElement e) {
				return Double.compare(this.dist, e.dist);
			}
			
			public double getDist(){
				return dist;
			}
			
			public int getIndex(){
				return index;
			}
			
			public void setDist(double d) {
				this.dist=d;
			}
		}		
		
		
		private void outputDistances(double[][]  dist){
			for (int i =0; i < dist.length; i++){
				for (int j = 0; j < dist[0].length; j++){
					System.out.print(dist[i][j]+"\t");
				}
				System.out.println();
			}	
		}
}
