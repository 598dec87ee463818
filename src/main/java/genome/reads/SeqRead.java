/*
 * Holds one aligned read and turns its CIGAR into blocks of reference positions paired with read
 * positions. getLastMappedPos builds on that mapping, and getFlagString falls back to the
 * strand-only flag from SamReader.
 */
package genome.reads;

import java.util.Collections;
import java.util.Vector;

import lmu.utils.Region1D;

public class SeqRead {

		public boolean reverse;
		public String cigar;
		public int start;
		public String id;
		public String ref_id;
		public String flagstring;
		public int num_mismatches;
		
		public  String toString() {
					return String.format("read: %s pos: %s %d- cigar: %s reverse: %s mm: %d", 
							id,ref_id,start,cigar,reverse,num_mismatches);
		}
		public SeqRead(String id, String ref_id, int start, boolean reverse,
				String cigar)
		{
			this.id = id;
			this.ref_id = ref_id;
			this.start = start;
			this.reverse = reverse;
			this.cigar = cigar;
		}
		
		/**
		 * An explicit flagstring wins; otherwise the flag is "0" or "16" from reverse.
		 */
		public String getFlagString()
		{
			if (this.flagstring != null) return this.flagstring;
			return SamReader.getReverseFlag(this.reverse);
			
		}
		
		
		public Vector<Region1D<Region1D>> getMapping()
		{
			return getMapping(start,cigar,false);
		}
		
		
		public int getLastMappedPos()
		{
			Vector<Region1D<Region1D>> v = getMapping();
			// The mapping is null when the CIGAR holds an unsupported operation, which also yields
			// -1.
			if (v==null || v.isEmpty()) return -1;
			return v.get(v.size()-1).getX2();
		}	
		
		

		// only M and N operations are supported; any other operation yields null
		static Vector<Region1D<Region1D>> getMapping(int leftmos_pos,String cigar,boolean reverse)
		{
			// Example: start 100 with "3M5N2M" gives block 100-103 paired with read 0-3, N moves
			// to 108, then block 108-110 paired with read 3-5.
			Vector<Region1D<Region1D>> rv = new Vector<Region1D<Region1D>>();
			int read_pos = 0;
			int matchpos = leftmos_pos;
			int start = 0;
			for (int i=0;i< cigar.length();++i) {
				char c = cigar.charAt(i);
				
				
				// Any non-digit ends a number. A CIGAR such as "*" or one starting with a letter
				// leaves nmb empty and throws.
				if ( c<'0' || c> '9' )
				{
					int length  = -1;
					String nmb = cigar.substring(start,i);
					try { 
						length = Integer.parseInt(nmb);
					}
					catch (Exception e)
					{
						throw new RuntimeException("error in parsing cigar string: " + cigar +" could not get number for >"+nmb+"< op: "+c);
					}
					int ref_length = length;
					switch (c) {
						case 'M' : rv.add (  new Region1D(matchpos,matchpos+length,new Region1D(read_pos,read_pos+length,null)));
								  	matchpos += ref_length;
								  	read_pos += length;
								  	break;
						case 'N' : matchpos += ref_length;
								  	break;
						
						// Any other operation, such as I, D or S, discards the whole mapping.
						default: return null;
					}
					// The next number starts just after this operator character.
					start = i+1;
				}
			}
			// Only the block order is reversed; coordinates stay the same, and getMapping() always
			// passes false.
			if  (reverse) Collections.reverse(rv);
			return rv;
		
				
		}
}
