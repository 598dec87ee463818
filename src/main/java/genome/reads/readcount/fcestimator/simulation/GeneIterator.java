/*
 * Reads a tab-separated file of gene id, read type name and comma-separated integer read ids, and
 * merges consecutive lines with the same gene into one GeneInfo per gene. The iterator reads one
 * gene ahead: next holds the complete gene that next() returns, while after_next collects the
 * lines of the following gene, which readNext finishes on its next call. Lines of one gene must be
 * adjacent, or that gene comes out more than once. MultiGeneIterator merges several such iterators
 * through a priority queue and yields each gene with the index of the sample it came from.
 */
package genome.reads.readcount.fcestimator.simulation;

import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.fcestimator.simulation.Simulator.GeneInfo;
import genome.reads.readcount.fcestimator.simulation.Simulator.READ_TYPE;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Spliterator;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.Pair;

public class GeneIterator implements Iterable<GeneInfo>,Iterator<GeneInfo> {
	private Iterator<String> lines;
	/**
	 * Example: lines A/type1/1,2, A/type2/3 and B/type1/4 leave after_next=A after the
	 * constructor's first line. readNext adds type2 to A, then on B sets next=A and after_next=B.
	 * next() returns A and moves B into next, with after_next null.
	 */
	private GeneInfo after_next,next;
	private GFFBasedIsoformRegionGetter annotation;

	public GeneIterator(File info_file) {
		lines=FileUtils.getLineIterator(info_file);
		if (lines.hasNext()) {
			//init g1
			String [] sp=lines.next().split("\t");
			String gene=sp[0];
			READ_TYPE rt=READ_TYPE.valueOf(sp[1]);
			// The annotation is only set by setAnnotation, after the constructor, which annotates
			// the genes read ahead here.
			after_next=new GeneInfo(gene);
			after_next.setReads(rt, Arrays.stream(sp[2].split(",")).mapToInt(s->Integer.parseInt(s)).boxed().collect(Collectors.toList()));
		}
		readNext();
	}
	
	/**
	 * Call this before the first next() so that every gene is annotated: the two genes buffered so
	 * far get their region here, and all later ones get it in readNext.
	 */
	public void setAnnotation(GFFBasedIsoformRegionGetter annot) {
		this.annotation=annot;
		if (next!=null) next.setAnnot(annot.getRegionById(next.id));
		if (after_next!=null) after_next.setAnnot(annot.getRegionById(after_next.id));
	}
	
	public static class MultiGeneIterator implements Iterator<Pair<GeneInfo,Integer>> {
		private Vector<GeneIterator> its=new Vector<GeneIterator>();
		private GeneIterator [] compiled;
		public Vector<GeneIterator> getIts() {
			return its;
		}
		/**
		 * Holds at most one gene per sample, so polling yields the smallest head by GeneInfo
		 * order. The output is fully ordered only if each sample is already in that order.
		 */
		PriorityQueue<Pair<GeneInfo, Integer>> q=new PriorityQueue<>((p1,p2)->p1.getFirst().compareTo(p2.getFirst()));
		
		/**
		 * Must run after every addSample and before hasNext or next; compiled fixes the sample
		 * indices that the queue pairs refer to.
		 */
		public void init(GFFBasedIsoformRegionGetter annotation) {
			for (int i=0;i<its.size();i++) {
				// This takes the head and advances the iterator, so the next() call below enqueues
				// the sample's following gene.
				its.get(i).setAnnotation(annotation);
				q.add(Pair.create(its.get(i).next(), i));
			}
			compiled=new GeneIterator[its.size()];
			for (int i=0;i<compiled.length;i++) {
				compiled[i]=its.get(i);
			}
		}
		
		public void addSample(GeneIterator gi) {
			its.add(gi);
		}
		
		public void addSample(File info_file) {
			its.add(new GeneIterator(info_file));
		}
		
		@Override
		public boolean hasNext() {
			return !q.isEmpty();
		}
		@Override
		public Pair<GeneInfo, Integer> next() {
			Pair<GeneInfo, Integer> tmp=q.poll();
			int i=tmp.getSecond();
			// Refilling from the same sample index keeps that sample's next gene competing in the
			// queue.
			if (compiled[i].hasNext()) q.add(Pair.create(compiled[i].next(), i));
			return tmp;
		}
		
		@Override
		public void remove() {
			throw new FRuntimeException("not implemented yet");
		}
		
		@Override
		public void forEachRemaining(Consumer<? super Pair<GeneInfo, Integer>> action) {
			while (hasNext()) action.accept(next());
		}
	}
	
	public void readNext() {
		while (lines.hasNext()) {
			String [] sp=lines.next().split("\t");
			String gene=sp[0];	
			// A new gene id ends the buffered gene: it becomes next, and this line starts
			// after_next, which later lines of the same gene extend on the following call.
			if (!gene.equals(after_next.id)) {
				next=after_next;
				after_next=new GeneInfo(gene, annotation==null?null:annotation.getRegionById(gene));
				after_next.setReads(READ_TYPE.valueOf(sp[1]), Arrays.stream(sp[2].split(",")).mapToInt(s->Integer.parseInt(s)).boxed().collect(Collectors.toList()));
				return;
			}
			READ_TYPE rt=READ_TYPE.valueOf(sp[1]);
			after_next.setReads(rt, Arrays.stream(sp[2].split(",")).mapToInt(s->Integer.parseInt(s)).boxed().collect(Collectors.toList()));
		}
		// At end of input the buffered gene moves to next; one more readNext then sets next to
		// null, so hasNext returns false.
		if (!lines.hasNext()) {
			next=after_next;
			after_next=null;
			return;
		}
		
	}

	@Override
	public Iterator<GeneInfo> iterator() {
		// Returns itself, so it can be traversed only once; a second loop resumes where the first
		// stopped.
		return this;
	}

	@Override
	public void forEach(Consumer<? super GeneInfo> action) {
		while (hasNext()) action.accept(next());
	}

	@Override
	public Spliterator<GeneInfo> spliterator() {
		return null;
	}

	@Override
	public boolean hasNext() {
		return null!=next;
	}

	public GeneInfo peek() {
		return next;
	}
	
	@Override
	public GeneInfo next() {
		GeneInfo tmp=next;
		readNext();
		return tmp;
	}

	@Override
	public void remove() {
	}

	@Override
	public void forEachRemaining(Consumer<? super GeneInfo> action) {
		while (hasNext()) action.accept(next());
	}

	public static void main(String [] args) {
		Integer [] tmp=new Integer[5];
		Arrays.stream(tmp).forEach(v->System.out.println(v));
		for (int i=0;i<3;i++) tmp[i]=i;
		tmp[3]=null;
		Arrays.stream(tmp).forEach(v->System.out.println(v));
		System.exit(1);
		File infile=new File("/Users/jdoe/Desktop/diff_exp_simul_full/test/rep_4_WT_1h_rep_4_1");
		Iterator<GeneInfo> it=new GeneIterator(infile);
		int i=0;
		while (it.hasNext()) {
			System.out.println(it.next().id);
			i++;
		}
		System.out.printf("iterated over %d genes!\n",i);
	}
}
