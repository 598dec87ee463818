/*
 * Reads alignment records from a tab-separated SAM text file one at a time and turns each into a
 * SeqRead. It can also write a SeqRead back as a SAM line. readNext skips blank lines and '@'
 * header lines, splits the next line on tabs and takes the name, reference, position, CIGAR and
 * the strand bit of FLAG. toSAM emits the HEADER columns in declaration order. MAPQ has no case
 * there, so its column is left empty.
 */
package genome.reads;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class SamReader {


		static char HEADER_CHAR = '@';
		static String SEPARATOR = "\t"; 
		static Pattern SEPARATOR_P = Pattern.compile(SEPARATOR);
		
		/**
		 * index is the zero-based field position in a tab-split line; readNext indexes the split
		 * array with it.
		 */
		enum HEADER {
							QNAME(0),
							FLAG(1),
							RNAME(2),
							POS(3),
							MAPQ(4),
							CIGAR(5); 
							
							int index;
							
							HEADER(int index)
							{
								this.index = index;
								
							}
							    
							
		};
		
		/**
		 * Only the strand bit is encoded: "16" for reverse, otherwise "0".
		 */
		public static String getReverseFlag  (boolean  reverse)
		{	
			if (!reverse) return "0";
			return String.format("%d",FLAGBIT.REVERSE_COMPLEMENT.value);
		}
		enum FLAGBIT { 
			MULTI_SEGMENT(1),
			ALL_SEGMENTS_PROPERLY_ALIGNED(2),
			SEGMENT_UNMAPPED(4),
			NEXT_TEMPLATE_SEGMENT_UNMAPPED(8),
			REVERSE_COMPLEMENT(16),
			NEXT_TEMPLATE_SEGMENT_RCOMPLEMENT(32),
			FIRST_TEMPLATE_SEGMENT(64),
			LAST_TEMPLATE_SEGMENT(128),
			SECONDARY_ALIGNMENT(256),
			QUAL_CONTROL_NOTPASSED(512),
			PCR_OR_OPTICAL_DUPLICATE(1024);
			int value;
			
			
			FLAGBIT(int v)
			{
				this.value = v;
			}
			public boolean isSet(int flag)
			{
				// A bit test; for example, flag 272 (256+16) & 16 gives 16, so REVERSE_COMPLEMENT
				// counts as set.
				return (flag&value)>0;
			}
			
			
			
			
		}
		
		
		public static String toSAM(SeqRead r) throws IOException {
			StringBuffer sb = new StringBuffer();
		
			for (HEADER h : HEADER.values())
			{
				// A separator goes before every column but the first, including MAPQ, which then
				// gets nothing appended.
				if (sb.length()>0) sb.append(SEPARATOR);
				// add separator
				switch  (h) {
				case QNAME : sb.append(r.id); // COL 1
							break;
				case FLAG  : sb.append(r.getFlagString()); // COL 2
							break;
				case RNAME :  sb.append(r.ref_id); break; // COL 3
				case POS   :  sb.append(""+r.start);  break; // COL 4
				case CIGAR :  	sb.append(r.cigar);
								break;
				default: break;
				}
			} 
			
			

			sb.append('\n');
			return sb.toString();
		}
		
		
		/**
		 * Set to null once end of file is reached, after which readNext keeps returning null.
		 */
		BufferedReader  bfr= null;
		String line = null;
		String reader_id = null;
		
		public String getReaderId() {	return reader_id; }
		
		public  SamReader(File f) throws IOException
		{
			reader_id = f.getAbsolutePath();
			bfr =  new BufferedReader(new FileReader(f));
		}
		
		
		public SeqRead readNext()  {
			try {
			if (bfr == null) return null;
			
			// skip empty lines and header lines
			while ( null!= (line = bfr.readLine())) {
			  // The loop stops at the first non-empty line not starting with '@', or with line
			  // null at end of file.
			  if (line.length() == 0) continue;
			  if (line.charAt(0)!=HEADER_CHAR) 
				  break;
			  }
			
			if (line == null) {
				bfr.close();
				bfr = null;
				return (null);
			}
			// A line with fewer than six fields makes the indexing below throw, and a non-numeric
			// POS or FLAG makes parseInt throw.
			String sp[] = SEPARATOR_P.split(line);
			
			SeqRead read = new SeqRead(	sp[HEADER.QNAME.index],
												sp[HEADER.RNAME.index],
												Integer.parseInt(sp[HEADER.POS.index]),
												SamReader.FLAGBIT.REVERSE_COMPLEMENT.isSet( Integer.parseInt(sp[HEADER.FLAG.index]) ),
												sp[HEADER.CIGAR.index] );
			return read;
			
						
		} catch (IOException e) {
			// IO errors are rethrown unchecked, so callers see no checked exception.
			throw new RuntimeException(e);
		}
		}
}
