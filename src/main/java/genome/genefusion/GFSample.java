/*
 * Holds one sample replicate: its directory, fixed file names inside it, and the result directory
 * per fusion-calling method. readSamples builds these objects from a samples table, grouped by
 * sample name and then by replicate number. It then attaches result directories from an optional
 * predictions table. getPredictions resolves a method's directory to a result file, parses it with
 * that method's reader, and caches the result. updateGFPairs reads gf.bam twice. The first pass
 * counts distinct reads per transcript pair and adds these counts to the TRStats. The second pass
 * rewrites every alignment onto a joined pair reference in tf.bam.
 */
package genome.genefusion;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Transcript;
import genome.genefusion.readers.GFPredictionReader;
import genome.genefusion.readers.METHOD;
import genome.reads.BAMHandler;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.BitSetXML;
import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;

import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

/**
 * a simple container for samples to investigate
 */
public class GFSample {
	
	Logger log = LogConfig.getLogger();
	
	
	public String name, samplegroup;
	
	public int repl_no;
	public String description;
	public File dir;
	
	public TRStats stats;
	
	public File tbam,fwbam,rwbam,gfbam,tfbam;
	public File mapping_context;
	public File comb_mapping_context;
	
	File trstatfile = null;
	
	
	HashMap<METHOD,GFPredictionReader> readers;
	
	/**
	 * Parsed predictions per method; an entry is filled by the first successful read and returned
	 * on every later call.
	 */
	HashMap<METHOD,Vector<GeneFusion>> method2gf = new HashMap<>();
	/**
	 * Filled by readSamples from the predictions table; a method without an entry gets no
	 * predictions.
	 */
	public HashMap<METHOD,File> method2dir = new HashMap<>();
	
	
	
	public GFSample(HashMap<METHOD,GFPredictionReader>  readers,String name,File dir) {
				this.name = name;
				
				this.readers = readers;
				this.dir = dir;
				
				trstatfile = new File(dir,"trstats.map");
				tbam = new File(dir,"trans.bam");
				fwbam = new File(dir,"fw.bam");
				rwbam = new File(dir,"rw.bam");
				gfbam = new File(dir,"gf.bam");
				tfbam = new File(dir,"tf.bam");
				
				
				
				mapping_context = new File(dir,"mappingcontext.xml");
				comb_mapping_context = new File(dir,"combined.ctxml");
				
				
	}
	
	public BitSetXML getContextXML() {
		return new BitSetXML(mapping_context);
		
	}
	public BitSetXML getCombinedContextXML() {
		return new BitSetXML(comb_mapping_context);
		
	}
	
	

	/**
	 * Loads trstats.map on the first call only; later calls return the same object, and so do
	 * updates made through it, such as addTPairCounts.
	 */
	public TRStats getTRStats() {
		if (stats!=null) return stats;
		
		return stats = new TRStats(trstatfile);
		
	}
	
	
	public String toString() {
		return String.format("%s[rep: %d]",name,repl_no);
	}
	
	public Vector<GeneFusion> getPredictions(METHOD m) {
		return getPredictions(m,null);
		
	}
	
	/**
	 * Returns null when no directory is registered for the method; otherwise the method itself
	 * maps the directory to its result file.
	 */
	public File getPredictionFile(METHOD m) {
		File f = method2dir.get(m);
		log.info("will get predictions for %s in %s file: %s",m,this,f==null?"<not specified>":f.getAbsolutePath());
		if (f==null) return null;
		return m.getResultFile(f);
		
	}
	
	public Vector<GeneFusion> getPredictions(METHOD m, Vector<Pair<String,GFValidator>> validators) {
		log.info("will get predictions for %s in %s",m,this);
		
		
		// A cached result is returned before validators are looked at, so validators run only on
		// the first read for a method.
		Vector<GeneFusion> v = method2gf.get(m);
		if (v!=null) return v;
		
		File resfile = getPredictionFile(m);
		if(resfile==null) return null;
		
		
		log.info("will read from %s\n",resfile);
		
		GFPredictionReader r = readers.get(m);
		
		// A directory registered without a matching reader aborts with an exception instead of
		// returning null.
		if (r==null) {
			throw new FRuntimeException("no prediction result reader  is given for %s for sample %s replicate: %d",m,this.name,this.repl_no);
			
		}
		
		method2gf.put(m, v = r.readPrediction(resfile));
		
		if (validators==null) return v;
		
		
		// v is assigned twice, so the lambda needs this effectively final copy.
		Vector<GeneFusion> _v = v;
		ObjectGetter.apply(validators, va->va.getSecond().validate(this.name, _v));
		
		return v;
		
	}

	
	/**
	 * Order follows HashMap iteration, not the row order of the table.
	 */
	public static Vector<GFSample> getSampleVec(HashMap<String, HashMap<Integer, GFSample>> m) {
		Vector<GFSample> samples = new Vector<>();
		ObjectGetter.apply(m.values(),s->samples.addAll(s.values()));
		return samples;
		
		
	}
	
	
	/**
	 * Reads only the samples table, with no prediction directories and no readers.
	 */
	public static Vector<GFSample> getSampleVec(File samples_tsv) {
		return getSampleVec(readSamples(samples_tsv,null,null));
		
	}
	
	/**
	 * reads information about fusion prediction results
	 * @param samples_tsv a table with the columns sample, replicate, path and group describing the sample directories
	 * @param predictions a table with the columns sample, method, replicate and path giving the result directories
	 */
	public static HashMap<String,HashMap<Integer,GFSample>> readSamples(File samples_tsv,File predictions,HashMap<METHOD,GFPredictionReader>  readers) {
		Logger log = LogConfig.getLogger();
		
		log.info("read samples: %s predictions: %s",samples_tsv,predictions);
		
		HashMap<String,HashMap<Integer,GFSample>> samples = new HashMap<>();
		
		DataTable dt = DataTable.readFile(samples_tsv);
		for (int i=0;i<dt.getSize();i++) {
			ObjectGetter og = dt.getDataAt(i);
			
			String name = og.getString("sample");
			int repl = og.getInt("replicate");

			File path = new File(og.getString("path"));
			
			
			GFSample gf = new GFSample(readers,name,path);
			gf.repl_no = repl;
			gf.samplegroup = og.getString("group");
			
			
			// If a (sample, replicate) pair appears twice, the later row replaces the earlier
			// sample object.
			HashMap<Integer,GFSample> m = samples.get(name);
			
			if (m==null) samples.put(name,m = new HashMap<>());
			
			m.put(repl, gf);
			
			
		}
		
		// Without a predictions table every sample keeps an empty method2dir.
		if (predictions==null) return samples;
	
		
		dt = DataTable.readFile(predictions);
		
		
		for (int i=0;i<dt.getSize();i++) {
			ObjectGetter og = dt.getDataAt(i);
			
			System.out.println(og);
			
			
			String name = og.getString("sample");
			String method = og.getString("method");
			METHOD meth  = METHOD.get(method);
			
			// One unknown method name aborts the whole read.
			if (meth==null) throw new FRuntimeException("unknown method: %s",method);
			
			int repl = og.getInt("replicate");

			File path = new File(og.getString("path"));
			
			// Prediction rows whose sample or replicate is not in the samples table are skipped. A
			// repeated method for the same replicate keeps the last path.
			HashMap<Integer,GFSample> m = samples.get(name);
			if (m!=null) {
				GFSample gf = m.get(repl);
				if (gf!=null) {
					
					log.info("%s %d %s add: %s",name,repl,method,path);
					
					gf.method2dir.put(meth, path);
					
				}
			}
			
		}
		
		return samples;
		
	}
	
	
	void updateGFPairs(GTFAnnotation annot) {
		
		
		// The key is the sorted pair of reference names, so reads with mates on A/B and on B/A
		// share one key. The values are sets, so a read aligned several times to one pair is
		// counted once.
		HashMap<UPair<String>,HashSet<Integer>> n2c = new HashMap<>();
		
		
		
		
		Iterator<SAMRecord> it = BAMHandler.getReads(gfbam);
		int added = 0;
		while (it.hasNext()) {
			SAMRecord sr = it.next();
			int rid = Integer.parseInt(sr.getReadName());
			
			UPair<String> k = UPair.createUSorted(sr.getReferenceName(),sr.getMateReferenceName());
			
			MapBuilder.update(n2c,k,rid);
			
			added++;
			
			if (added%1000==0) {
				System.out.printf("added %d alignments, got %d tr pairs\n",added,n2c.size());
			}
			
			
		}
		
		System.out.printf("got counts for %d transcript pairs\n",n2c.size());
		
		HashMap<UPair<String>,Integer> n2count = ObjectGetter.buildMap(n2c.entrySet(),e->e.getKey(),e->e.getValue().size());
		this.getTRStats().addTPairCounts(n2count);
		
		BAMFileWriter target = new BAMFileWriter(tfbam);
		
		// Adds one reference per transcript pair, named from the two transcript ids, with length
		// equal to the two transcript lengths added together; for example, 1500 and 2300 give
		// 3800.
		SAMFileHeader sfh = new SAMFileHeader();
		
		int nheaders =0;
		for (UPair<String> tp : n2c.keySet()) {
			
			Transcript t1 = annot.getTranscript(tp.getFirst());
			Transcript t2 = annot.getTranscript(tp.getSecond());
			
			String n = t1.id+"."+t2.id;
			
			sfh.addSequence(new SAMSequenceRecord(n,t1.getLength()+t2.getLength()));
			nheaders++;
			
			if (nheaders%1000==0) {
				System.out.printf("added %d/%d trpair header\n",nheaders,n2c.size());
			}
		}
		
		// The header must be set before alignments are added, since records are resolved against
		// its sequence dictionary.
		target.setHeader(sfh);
		
		
		// The first iterator is used up, so gf.bam is opened again for the rewriting pass.
		it = BAMHandler.getReads(gfbam);
		added = 0;
		
		while (it.hasNext()) {
			SAMRecord sr = null;
			try {
				// Works on a clone, so the header and reference changes below apply to the copy.
				sr = (SAMRecord) it.next().clone();
				
			}
			catch (CloneNotSupportedException cex) {
				throw new FRuntimeException("clone exception at copying sam records");
			}
			
			// The new header is attached first so that the joined reference name set next can be
			// found in it.
			sr.setHeader(sfh);
			
			UPair<String> k = UPair.createUSorted(sr.getReferenceName(),sr.getMateReferenceName());
			// A record whose own reference comes first in the sorted pair is flagged first of
			// pair. For example, with key (A,B), a record on B whose mate is on A gets the flag
			// false.
			boolean first = sr.getReferenceName().equals(k.getFirst());
			sr.setReferenceName(String.format("%s.%s",k.getFirst(),k.getSecond()));
			// the mate lies on the same joined reference; its index must resolve in the new header
			sr.setMateReferenceName(sr.getReferenceName());
			sr.setFirstOfPairFlag(first);
			
			target.addAlignment(sr);
			
			
			
			added++;
			
			if (added%1000==0) {
				System.out.printf("converted %d alignments, got %d tr pairs\n",added,n2c.size());
			}
			
		}
		
		
		
		
		// tf.bam is complete only after close.
		target.close();
	}
	
	
	/**
	 * With the updategfpairs switch it rewrites gf.bam of directory i using the annotation of org
	 * (default human). Without it, it only loads trstats.map.
	 */
	public static void main(String [] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("org","i","updategfpairs");
		
		cmd.getOption("org").setDefaultValue("human");
		cmd.setFile("i");
		cmd.setSwitches("updategfpairs");
		
		if (!OptionParser.parseParams(args,true,false,true,true,  cmd))
			return;
		
		
		GTFAnnotation gtf = ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot();
		GFSample gfs = new GFSample(null,"dummy",cmd.getFile("i"));
		
		if (cmd.isSet("updategfpairs")) {
			gfs.updateGFPairs(gtf);
			return;
			
		}
		
		gfs.getTRStats();
		
		
	}
	
	

}
