/*
 * Identifies a transcription factor motif by source and id, orders motifs by source and then id,
 * and prints them as source:id.
 */
package genome;

public class TranscriptionFactorMotif implements Comparable<TranscriptionFactorMotif>{
		public String source,id;
		public TranscriptionFactorMotif(String src, String id) {
			this.source=src; this.id=id;
		}

		@Override
		public String toString() {
			return source+":"+id;
		}

		@Override
		public int compareTo(TranscriptionFactorMotif o) {
			int diff=source.compareTo(o.source);
			if(diff!=0) return diff;
			return id.compareTo(o.id);
		}
	}
