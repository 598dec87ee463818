/*
 * Reads BED files, or tab-separated tables of merged region vectors, into lazy iterators of
 * BedEntry. It can also load them into KeyedIntervalForest indexes keyed by chromosome, or by
 * chromosome plus strand, for overlap queries. main uses an unstranded index to annotate a table
 * of regions with the ids of the BED entries they overlap.
 */
package genome;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PeakableIterator;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;

public class BedReader {
	/** read merged vectors: a tab separated file with a header containing the columns
	 *  chr, regionid, regvec, regiontype and strand, where regvec is the simple representation of a region vector.
	 */
	public static Iterator<BedEntry> readMergedVectors(File f) {
		// Maps the file's column names to short keys. The header must be the first line.
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("chr","chr").add("regionid","id").add("regvec", "rv").add("regiontype","type").add("strand", "strand");
		Iterator<String> lit = FileUtils.getLineIterator(f);
		// read header
		hr.init(lit.next());
		// Lines are parsed only while the iterator advances, and the single reader hr is
		// overwritten for each record.
		return ObjectGetter.getTransformedIterator(lit,line->{
			hr.setRecord(line);
			BedEntry be = new BedEntry();
			be.chr = hr.getString("chr");
			be.id = hr.getString("id");
			be.strand = GenomicUtils.getStrand(hr.getString("strand"));
			be.regvec = RegionVector.parseSimpleRepresentation(hr.getString("rv"));
			be.type = hr.getString("type");
			return be;
		});
	}
	
	public static Iterator<BedEntry> readBED(File f) { return readBED(f, false);}
	public static Iterable<BedEntry> getBedEntries(File f, boolean savesp) {return ()->readBED(f,savesp);}
	public static Iterator<BedEntry> readBED(File f, boolean savesp) {return readBED(f, savesp, true);}
	// we remove the chr_prefix by default to normalise the chromosome names
	public static Iterator<BedEntry> readBED(File f, boolean savesp, boolean remove_chr_prefix){
		// c and c2 are shared by every line of the returned iterator. c is reset to the block list
		// below, so all fields must be read from the line before that.
		FileUtils.StringSplitter TSP = FileUtils.getRecordSplitter("\t");
		FileUtils.StringSplitter CSP = FileUtils.getRecordSplitter(",");
		FileUtils.Converter c = new FileUtils.Converter();
		FileUtils.Converter c2 = new FileUtils.Converter();
		PeakableIterator<String> pit = new PeakableIterator<>(FileUtils.getLineIterator(f));
		// Only one leading track line is skipped.
		if (pit.hasNext() && pit.peak().startsWith("track")) pit.next();
		return ObjectGetter.getTransformedIterator(pit, line->{
			String[] sp = TSP.split(line);
			c.set(sp);
			BedEntry be = new BedEntry();
			be.id = c.toString(3);
			be.chr = c.toString(0);
			// E.g. "chr1" becomes "1".
			if (remove_chr_prefix && be.chr.length()>0 && be.chr.startsWith("chr")) be.chr = be.chr.substring(3);
			be.strand = GenomicUtils.getStrand(c.toString(5));
			be.sp = (!savesp)?null:sp;
			Region1D r = new Region1D(c.toInt(1), c.toInt(2));
			
			String lengths = c.toString(10);
			lengths = (lengths==null)?"":lengths.trim();
			// A missing or blank column 10 yields a single block spanning start to end.
			if (lengths.length()==0) {
				be.regvec.addRegion(r);
				return be;
			}
			String sizes = c.toString(11);
			
			c.set(CSP.split(lengths));
			c2.set(CSP.split(sizes));
			for (int i = 0; i < c.length(); i++) {
				be.regvec.addRegion(r.getX1()+c2.toInt(i),r.getX1()+c2.toInt(i)+c.toInt(i));
			}
			return be;
		});
	}
	
	public static KeyedIntervalForest<BedEntry,Pair<String, Boolean>> readStrandedBEDMap(File f){
		return readStrandedBEDMap(readBED(f));
	}

	public static KeyedIntervalForest<BedEntry,Pair<String, Boolean>> readStrandedBEDMap(File f, boolean keepSp){
		return readStrandedBEDMap(readBED(f,keepSp));
	}

	public static KeyedIntervalForest<BedEntry,Pair<String, Boolean>> readStrandedBEDMap(Iterator<BedEntry> it){
		KeyedIntervalForest<BedEntry,Pair<String, Boolean>> kif = 
				new KeyedIntervalForest<>(be->Pair.create(be.chr, be.strand), be->be.regvec.getX1(), be->be.regvec.getX2());
		ObjectGetter.apply(it, be->kif.add(be));
		return kif;
	}
	

	public static KeyedIntervalForest<BedEntry,String> readUnStrandedBEDMap(File f){
		// By default raw fields are not kept and the chr prefix is removed.
		return readUnStrandedBEDMap(f,false, true);
	}

	
	public static KeyedIntervalForest<BedEntry,String> readUnStrandedBEDMap(File f, boolean savesp, boolean remove_chr_prefix){
		return readUnStrandedBEDMap(readBED(f,savesp,remove_chr_prefix));
	}

	
	public static KeyedIntervalForest<BedEntry,String> readUnStrandedBEDMap(Iterator<BedEntry> it){
		KeyedIntervalForest<BedEntry,String> kif = 
				new KeyedIntervalForest<>(be->be.chr, be->be.regvec.getX1(), be->be.regvec.getX2());
		ObjectGetter.apply(it, be->kif.add(be));
		return kif;
	}

	
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("bed","table","o");
		cmd.setFile("bed","table");
		if (!OptionParser.parseParams(args, true, false, true,true, cmd)) return;
		// keep the chr prefix, the lookup below queries "chr"-prefixed names
		KeyedIntervalForest<BedEntry,String> lookup = readUnStrandedBEDMap(cmd.getFile("bed"), false, false);
		Vector<Vector<BedEntry>> overlaps = new Vector<>();
		DataTable dt = DataTable.readFile(cmd.getFile("table"),"\t");
		for (int i = 0; i < dt.getSize(); i++) {
			ObjectGetter og = dt.getDataAt(i);
			String chr = og.getString("chr");
			int start = og.getInt("start");
			int end = og.getInt("end");
			// Table chromosome names carry no prefix, so "chr" is prepended before lookup. The
			// overlaps list stays parallel to the table rows.
			Vector<BedEntry> entries = lookup.getIntersecting("chr"+chr, start, end);
			overlaps.add(entries);
		}
		// Adds an "overlaps" column of comma-joined ids, which is empty for rows with no hit.
		dt.extendTable(overlaps, DataTable.buildHeader("overlaps", row->StringUtils.joinObjects(",", row, be->be.id)));
		dt.writeCSV(cmd.getFile("o"));
		// Reports how many rows had at least one overlapping entry.
		System.out.printf("got %d/%d entries with overlaps\n", ObjectGetter.filteredSize(overlaps, v->v.size()>0),overlaps.size());
	}
}
