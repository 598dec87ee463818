/*
 * Builds per-gene display info from a tab-separated table: id, symbol, description, and database
 * references. Each reference is turned into an HTML link through a format string looked up by
 * database name. readGeneInfos reads the whole file and indexes the records by gene id.
 */
package genome;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;

public class GeneInfo {
    static String WIKIFMT = "https://www.wikigenes.org/e/gene/e/%s.html";
    static String SGDFMT = "https://www.yeastgenome.org/locus/%s";
    static String ENTREZFMT = "https://www.ncbi.nlm.nih.gov/gene/%s";
    static String UNIPROTMFT = "http://www.uniprot.org/uniprot/%s";
    static String MGIFMT = "http://www.informatics.jax.org/marker/%s";
    static String HGNCFMT = "https://www.genenames.org/cgi-bin/gene_symbol_report?hgnc_id=HGNC:%s";
    static HashMap<String, String> DB2FMT = MapBuilder.build("SGD_GENE", SGDFMT).add("Uniprot/SWISSPROT", UNIPROTMFT).add("WikiGene", 
									   WIKIFMT).add("EntrezGene", ENTREZFMT).add("MGI", MGIFMT).add("HGNC", HGNCFMT);		
    
    public int idx; public String id; public String symbol; public String description;
    public Vector<UPair<String>> links = new Vector<UPair<String>>();
    public Vector<String[]> dblinks =  new Vector<String[]>();

    public GeneInfo(FileUtils.HeaderedReader hr) {
	idx = hr.getInt("idx");
	id = hr.getString("geneid");
	symbol = hr.getString("symbol");
	// A missing symbol, or the literal text null, falls back to the gene id.
	symbol = (symbol != null && !symbol.equals("null"))  ? symbol : id;
	description=  hr.getString("description");
	String refs = hr.getString("refs");
	if (refs == null) return;
	for (String rinfo: refs.split("\\|")) {
	    // DSP is a static field, so it is ready at class load even though it is declared after
	    // this constructor.
	    String[] preinfo = DSP.split(rinfo);
	    if (preinfo.length < 3) throw new FRuntimeException("invalid gene ref info: >%s< expected at least three ':' separated fields", rinfo);
	    int fieldCount = preinfo.length;
	    // The last field is the database name, the one before it is kept as-is, and all earlier
	    // fields are joined back with ':'. For example, a:b:c:HGNC gives {a:b, c, HGNC}, which
	    // lets the id itself contain colons.
	    String[] info = {StringUtils.join(":",(Collection)VectorUtils.slice(preinfo, 0, fieldCount-2)), preinfo[fieldCount-2], preinfo[fieldCount-1]};	  
	    dblinks.add(info);
	    String fmt = DB2FMT.get(info[2]);
	    // A database without an entry in DB2FMT stops parsing of the whole record with an error.
	    if (fmt == null) throw new FRuntimeException("unknown db type: %s", info[2]);
	    // Each link pairs the database name with an anchor whose URL is the format filled with
	    // info[0].
	    links.add(UPair.createU(info[2], String.format("<a href=\"%s\" target=\"%s_%s\">%s</a>", String.format(fmt, info[0]), info[2], info[0], info[2])));
	    
	}
    }
    static FileUtils.StringSplitter DSP = FileUtils.getRecordSplitter(":");


    public String getSymbol() {return symbol != null ? symbol : id;}

    // reads a tab separated table with the columns idx, geneid, symbol, description, refs
    public static  HashMap<String, GeneInfo> readGeneInfos(File geneinfos) {
	// The map is keyed by each record's id, and the last false is passed on to the headered
	// iterator.
	return ObjectGetter.buildReverseMap(FileUtils.getConvertedHrIterator(geneinfos, new FileUtils.HeaderedReader("\t")
									       .add("idx",  "geneid", "symbol", "description", "refs"), false, _hr -> new GeneInfo(_hr)), _g -> _g.id);
    }
}
