/*
 * Records, per read or read pair, where each read sits in its source file and which range of it is
 * kept, as an XML lookup file, and reads such a file back. The constructor opens a lookup element
 * holding the source file paths. Optional barcode names follow, then one empty r element per write
 * call inside a single reads element, and close ends the document. An optional tab-separated side
 * file maps each record id to its read header. LookupInfo parses the same layout back into
 * parallel per-read vectors and can seek to a stored offset to fetch one read line.
 */
package genome.reads;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import lmu.utils.AutoResizeVector;
import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.XMLUtils;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class ReadTrimInfoWriter {
	public static class ReadInfo{
		long fp;
		int fw_cut1;
		int fw_cut2;
		int rw_cut1;
		int rw_cut2;
		
		int num_n;
		int num_lq;
	}
	
	/**
	 * In-memory form of a lookup file: index n in lookup_1, fw_cut1 and fw_cut2, and in the rw
	 * vectors when paired_end, belongs to the n-th r element parsed.
	 */
	public static class LookupInfo{
		boolean paired_end=false;
		File f1=null;
		File f2=null;
		public HashMap<String,String> settings=new HashMap<String,String>();
		Vector<Long> lookup_1=new Vector<Long>();
		Vector<Long> lookup_2=new Vector<Long>();
		Vector<Integer> fw_cut1=new Vector<Integer>();
		Vector<Integer> fw_cut2=new Vector<Integer>();
		
		/**
		 * Quality lists are appended only for r elements that carry fw_nlq or rw_nlq, so they can
		 * be shorter than lookup_1 and their indices need not line up with read ids.
		 */
		Vector<Integer> fw_nlq=new Vector<Integer>();
		Vector<Integer> fw_n=new Vector<Integer>();
		Vector<Integer> fw_lq=new Vector<Integer>();

		Vector<Integer> rw_cut1=new Vector<Integer>();
		Vector<Integer> rw_cut2=new Vector<Integer>();
		
		Vector<Integer> rw_nlq=new Vector<Integer>();
		Vector<Integer> rw_n=new Vector<Integer>();
		Vector<Integer> rw_lq=new Vector<Integer>();

		
		String [] barcode_names=null;
		
		/**
		 * Filled by loadOriginalIds, indexed by record id.
		 */
		AutoResizeVector<String> orig_ids=null;
		
		File f=null;
		
		public LookupInfo(File f){
			this.f=f;
		}
		/**
		 * Opened lazily by the first getReadSeq call for each direction and released by close.
		 */
		RandomAccessFile raf1=null;
		RandomAccessFile raf2=null;
		
		public void setFwFile(File f1){
			this.f1=f1;
		}
		public void setRwFile(File f2){
			this.f2=f2;
		}
		
		/**
		 * Opens the forward or reverse file on first use, seeks to the byte offset stored for read
		 * n and returns the single line found there, also echoing it to standard output. n must be
		 * below the size of the chosen lookup vector.
		 */
		public String getReadSeq(int n,boolean fw){
			try{
				if(fw && raf1==null){
					raf1=new RandomAccessFile(f1,"r");
				}
				if(!fw && raf2==null){
					raf2=new RandomAccessFile(f2,"r");
				}
			}catch(IOException e){
				throw new RuntimeException("error:"+e.getMessage()+" at initing file lookup for "+(fw?"forward":"backward")+" reads from "+(fw?f1:f2),e);
			}
			Vector<Long> l=fw ? lookup_1 : lookup_2;
			RandomAccessFile raf=fw?raf1:raf2;
			String rv=null;
			try{
				raf.seek(l.get(n));
				rv=raf.readLine();
			}catch(IOException e){
				throw new RuntimeException("error:"+e.getMessage()+" at seek for "+l.get(n)+" for "+(fw?"forward":"backward")+" read "+n+" in  "+(fw?f1:f2),e);
			}
			System.out.println("read seq for "+n+" : "+rv);
			return rv;
		}
		
		/**
		 * Failures while closing are ignored.
		 */
		public void close(){
			try{
				if(raf1!=null)
					raf1.close();
				if(raf2!=null)
					raf2.close();
			}catch(IOException e){
				
			}
		}
		
		/**
		 * Called with the reader on the barcodes start tag. It sizes the name array from num and
		 * stores each child's name at its idx until the closing barcodes tag. An idx at or above
		 * num fails with an array index error.
		 */
		public void parseBarcodes(XMLStreamReader xsr) throws XMLStreamException{
			int nbarcode=XMLUtils.getIntAttrib(xsr, "num");
			barcode_names=new String[nbarcode];
			while(xsr.hasNext()){
				int event=xsr.next();
				if(event==XMLStreamReader.END_ELEMENT && xsr.getName().getLocalPart().equals("barcodes")){
					break;
				}
				if(event!=XMLStreamReader.START_ELEMENT){
					continue;
				}
				int idx=XMLUtils.getIntAttrib(xsr, "idx");
				String name=xsr.getAttributeValue(null, "name");
				barcode_names[idx]=name;
			}
			

		}
		
		
		/**
		 * Expects tab-separated lines of integer id and header, the layout write puts into the
		 * header side file, and stores each header at its id.
		 */
		public void loadOriginalIds(File f){
			orig_ids=new AutoResizeVector<String>();
			for(Object [] record: FileUtils.readConvertedCols(f, "\t", 0,SimpleTypeConverter.getConverter("int", true),1,SimpleTypeConverter.getConverter("string", true))){
				orig_ids.set((Integer)record[0], (String)record[1]);
			}
		}
		
		/**
		 * Called on the reads start tag. Every later start element up to the end of the document
		 * is taken as one record. The rw attributes are read only if paired_end was already set
		 * from the lookup element.
		 */
		public void parseReads(XMLStreamReader xsr,boolean read_qual_infos) throws XMLStreamException{
			int num_read=0;
			while(xsr.hasNext()){
				int event=xsr.next();
				if(event!=XMLStreamReader.START_ELEMENT) continue;
				
				lookup_1.add(XMLUtils.getLongAttrib(xsr, "fw_fp"));
				fw_cut1.add(XMLUtils.getIntAttrib(xsr, "fw_start"));
				fw_cut2.add(XMLUtils.getIntAttrib(xsr, "fw_end"));
				if(read_qual_infos){
					Integer tmp=XMLUtils.getIntAttrib(xsr, "fw_nlq", null);
					if(tmp!=null){
						fw_nlq.add(tmp);
						fw_n.add(XMLUtils.getIntAttrib(xsr, "fw_n"));
						fw_lq.add(XMLUtils.getIntAttrib(xsr, "fw_lq"));
					}
				}
				if(paired_end){
					lookup_2.add(XMLUtils.getLongAttrib(xsr, "rw_fp"));
					rw_cut1.add(XMLUtils.getIntAttrib(xsr, "rw_start"));
					rw_cut2.add(XMLUtils.getIntAttrib(xsr, "rw_end"));
					if(read_qual_infos){
						Integer tmp=XMLUtils.getIntAttrib(xsr, "rw_nlq", null);
						if(tmp!=null){
							rw_nlq.add(tmp);
							rw_n.add(XMLUtils.getIntAttrib(xsr, "rw_n"));
							rw_lq.add(XMLUtils.getIntAttrib(xsr, "rw_lq"));
						}
					}
				}
				num_read++;
				// Progress is printed every 100000 records.
				if(num_read % 100000 ==0){
					System.out.printf("looup read: %d reaads\n",num_read);
				}
			}
		}
		
		/**
		 * Streams the file, unpacking it with bzip2 when its name ends in .bz2. The lookup element
		 * must come before reads because it sets f1, f2 and paired_end, which parseReads depends
		 * on. XML and I/O errors are rethrown unchecked with the file path.
		 */
		public void read(boolean read_qual_infos){
			try{
				InputStream i=new FileInputStream(f);
				if(f.getName().endsWith(".bz2")){
					i=new BZip2CompressorInputStream(i);
				}
				XMLStreamReader xsr=infactory.createXMLStreamReader(i);
				boolean got_header=false;
				while(xsr.hasNext()){
					int event=xsr.next();
					if(event!=XMLStreamReader.START_ELEMENT) continue;
					if(xsr.getName().getLocalPart().equals("lookup")){
						f1=new File(xsr.getAttributeValue(null, "f1"));
						String f2a=xsr.getAttributeValue(null, "f2");
						if(f2a!=null){
							paired_end=true;
							f2=new File(xsr.getAttributeValue(null, "f2"));
						}
					} else if(xsr.getName().getLocalPart().equals("barcodes")){
						parseBarcodes(xsr);
					} else if(xsr.getName().getLocalPart().equals("reads")){
						parseReads(xsr, read_qual_infos);
					}
				}
				
			}catch(XMLStreamException xse){
				throw new RuntimeException("error:"+xse.getMessage()+" while reading trim infos from "+f.getAbsolutePath(),xse);
			}catch(IOException ie){
				throw new RuntimeException("i/o error:"+ie.getMessage()+" while reading trim infos from "+f.getAbsolutePath(),ie);
			}
		}
	}
	
	/**
	 * Shared factories: DTDs and external entities are turned off on the input factory before any
	 * reader is created.
	 */
	static XMLOutputFactory outfactory=XMLOutputFactory.newInstance();
	static XMLInputFactory infactory=XMLInputFactory.newInstance();
	static{
		infactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		infactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	}
	PrintWriter header_infos=null;
	XMLStreamWriter xsw;
	/**
	 * Next record id, starting at 0 and raised once per write.
	 */
	int nrecords_written=0;
	int lq_treshold=0;
	/**
	 * Scratch buffers reused for each read: getLQInfos fills them and writeQualInfos reads them
	 * right after. n_lq holds that read's N and low-quality counts.
	 */
	StringBuffer combined_buff=new StringBuffer();
	StringBuffer n_buff=new StringBuffer();
	StringBuffer lq_buff=new StringBuffer();
	Pair<Integer,Integer> n_lq=new Pair<Integer,Integer>(0,0);
	File output;
	FileOutputStream out_stream=null;
	
	/**
	 * Set by the first write, so that close knows whether a reads element has to be ended.
	 */
	boolean read_elem_started=false;
	
	/**
	 * Writes the document start and an open lookup element with absolute source paths, the
	 * threshold and params taken as alternating attribute name and value, so barcodes and reads
	 * nest inside it. f2 is written only for a non-null fasta2, which LookupInfo uses to detect
	 * paired-end data.
	 */
	public ReadTrimInfoWriter(File output,File header_out,File fasta1,File fasta2, int lowqual_treshold,String ...params){
		this.output=output;
		
		lq_treshold=lowqual_treshold;
		try {
			if(header_out!=null)
				header_infos=new PrintWriter(header_out);
			out_stream=new FileOutputStream(output);
			xsw=outfactory.createXMLStreamWriter(out_stream);
			xsw.writeStartDocument();
			xsw.writeStartElement("lookup");
			xsw.writeAttribute("f1", fasta1.getAbsolutePath());
			if(fasta2!=null){
				xsw.writeAttribute("f2",fasta2.getAbsolutePath());
			}
			xsw.writeAttribute("lowqual_treshold", ""+lowqual_treshold);
			if(params!=null){
				for(int i=0;i<params.length;i+=2){
					xsw.writeAttribute(params[i], params[i+1]);
				}
			}
			
		} catch (IOException e) {
			throw new RuntimeException("i/o error: "+e.getMessage() +" while starting to write trim info lookup file to "+output.getAbsolutePath(),e);
		} catch (XMLStreamException e) {
			throw new RuntimeException("xml error: "+e.getMessage() +" while starting to write trim info lookup file to "+output.getAbsolutePath(),e);
		}
	}
	
	/**
	 * Writes each name with its list position as idx. It has to run before the first write, or the
	 * barcodes would land inside reads. A null vector writes nothing.
	 */
	public void setBarcodeInfos(Vector<String> barcodes){
		if(barcodes==null)
			return;
		try {
			xsw.writeStartElement("barcodes");
			xsw.writeAttribute("num", ""+barcodes.size());
			for(int i=0;i<barcodes.size();i++){
				xsw.writeEmptyElement("barcode");
				xsw.writeAttribute("name", barcodes.get(i));
				xsw.writeAttribute("idx", ""+i);
			}
			xsw.writeEndElement();
		} catch (XMLStreamException e) {
			throw new RuntimeException("xml error: "+e.getMessage() +" while writing barcode infos to lookup file to "+output.getAbsolutePath(),e);
		}
	}
	
	/**
	 * Builds a comma-separated list, adding the separator only after the first entry.
	 */
	void append(StringBuffer sb,int num){
		if(sb.length()>0){
			sb.append(',');
		}
		sb.append(""+num);
	}
	
	// collects the positions (relative to start) of N and low quality bases in [start,end) and returns their count
	int getLQInfos(FastQRecord fqr,int start, int end){
		int []q=fqr.getQuality();
		StringBuffer rs=fqr.readseq;
		combined_buff.setLength(0);
		lq_buff.setLength(0);
		n_buff.setLength(0);
		int num_n=0;
		int num_lq=0;
		int rv=0;
		boolean is_n=false;
		boolean is_lq=false;
		// Positions are reported relative to start. With start=5, an N at index 5 and a quality
		// below threshold at index 7 give combined "0,2", n "0", lq "2" and a return value of 2.
		for(int i=start,j=0;i<end;i++,j++){
			is_lq=false;
			// The N test runs first and short-circuits, so an N base is never also counted as low
			// quality, even when its score is below lq_treshold.
			if(!((is_n=(rs.charAt(i)=='N')) || (is_lq=(q[i]<lq_treshold)))){
				continue;
			}
			rv++;
			append(combined_buff,j);
			if(is_n){
				append(n_buff,j);
				num_n++;
			}
			if(is_lq){
				append(lq_buff,j);
				num_lq++;
			}
		}
		
		n_lq.setFirst(num_n);
		n_lq.setSecond(num_lq);
		return rv;
	}
	
	/**
	 * Adds attributes to the r element that write has just opened, so it must run before any other
	 * element is written. A read with no N or low-quality base in [fw_trim, rw_trim) gets no
	 * quality attributes, and the _nstr and _lqstr lists appear only when their counts are
	 * positive.
	 */
	void writeQualInfos(String prefix,FastQRecord r,int fw_trim,int rw_trim){
		if(r==null)
			return;
		int nlq=getLQInfos(r, fw_trim,rw_trim);
		if(nlq==0)
			return;
		try {
			xsw.writeAttribute(prefix+"_nlq", ""+nlq);
			xsw.writeAttribute(prefix+"_n", ""+n_lq.getFirst());
			xsw.writeAttribute(prefix+"_lq", ""+n_lq.getSecond());
			xsw.writeAttribute(prefix+"_nlqstr", combined_buff.toString());
			if(n_lq.getFirst()>0){
				xsw.writeAttribute(prefix+"_nstr", n_buff.toString());
			}
			if(n_lq.getSecond()>0){
				xsw.writeAttribute(prefix+"_lqstr", lq_buff.toString());
			}
		} catch (XMLStreamException e) {
			throw new RuntimeException("xml error: "+e.getMessage() +"  writing the qual infos to "
					+ nrecords_written+"-th entry to trim info lookup file to "+output.getAbsolutePath(),e);
		}
	}
	
	/**
	 * Writes one r element with a sequential id, each read's file offset and its kept range, with
	 * the fw_trim values going to *_start and the rw_trim values to *_end. The returned id is the
	 * record's 0-based position and, when a header file was given, is paired there with r1's
	 * header. r2 is null for single-end data.
	 */
	public int write(
			FastQRecord r1,int fw_trim1,int rw_trim1,
			FastQRecord r2,int fw_trim2,int rw_trim2,
			int barcode_idx){
		try {
			if(!read_elem_started){
				xsw.writeStartElement("reads");
				read_elem_started=true;
			}
			int read_id=nrecords_written++;
			xsw.writeEmptyElement("r");
			xsw.writeAttribute("id", ""+read_id);
			if(header_infos!=null){
				header_infos.printf("%d\t%s\n",read_id,r1.header.toString());
			}
			xsw.writeAttribute("fw_fp", ""+r1.fp);
			xsw.writeAttribute("fw_start", ""+fw_trim1);
			xsw.writeAttribute("fw_end", ""+rw_trim1);
			writeQualInfos("fw", r1, fw_trim1, rw_trim1);
			if(r2!=null){
				xsw.writeAttribute("rw_fp", ""+r2.fp);
				xsw.writeAttribute("rw_start", ""+fw_trim2);
				xsw.writeAttribute("rw_end", ""+rw_trim2);
				writeQualInfos("rw", r2, fw_trim2, rw_trim2);
			}
			return read_id;
		} catch (XMLStreamException e) {
			throw new RuntimeException("xml error: "+e.getMessage() +"  writing the "+ nrecords_written+"-th entry to trim info lookup file to "+output.getAbsolutePath(),e);
		}
	}
		
	/**
	 * Closes "reads" if it was opened, then "lookup". The writer and the underlying
	 * FileOutputStream are then flushed and closed.
	 */
	public void close(){
		try {
			if(header_infos!=null)
				header_infos.close();
			if(read_elem_started)
				xsw.writeEndElement();
			xsw.writeEndElement();
			xsw.writeEndDocument();
			xsw.flush();
			xsw.close();
			out_stream.close();
		} catch (XMLStreamException e) {
			throw new RuntimeException("xml error: "+e.getMessage() +"  while closing after "+
					nrecords_written+" entries the lookup file to "+output.getAbsolutePath(),e);
		} catch (IOException e) {
			throw new RuntimeException("i/o error: "+e.getMessage() +"  while closing after "+
					nrecords_written+" entries the lookup file to "+output.getAbsolutePath(),e);
		}

	}	
	/**
	 * Loads the lookup file given by the i option without quality lists and prints how many
	 * forward offsets it holds.
	 */
	public static void main(String [] args){
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd=new SimpleOptionParser("i");
		cmd.setFile("i");
		if(!OptionParser.parseParams(args, true, false, true,cmd)) return;
		LookupInfo li=new LookupInfo(cmd.getFile("i"));
		li.read(false);
		System.out.printf("read %d entries\n",li.lookup_1.size());
	}
}
