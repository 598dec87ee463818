/*
 * Streams an XML file with StAX, finds each element with a given local name, and reports a key for
 * it together with the char offsets where it starts and ends. A key extractor reads the key and
 * leaves the cursor on the element's closing tag; the offset read at the next event is taken as
 * the end. Hits go to a handler that writes tab-separated index lines, collects them in a Vector,
 * or fills the map of XMLLookup. XMLLookup can later load those lines and cut single elements back
 * out of the file with extractBuffer. When the parser's int char offset overflows, index reopens
 * the file at the current element behind a saved header, and keeps a running base offset.
 */
package lmu.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jdom.Element;

/**
 * a class that creates a set of keyed positions (offsets in chars or bytes) in a large xml file
 *
 */
public class XmlIndexer  {

    
    /**
     * Writes one "key<TAB>start<TAB>end" line per hit, the format initLookups(boolean) splits back
     * into three fields; a key containing a tab yields more fields and that line is skipped on
     * load.
     */
    public static class XmlIndexWriter implements XmlIndexHandler {
        PrintWriter pw; 
        File f;
        public XmlIndexWriter(File f) throws IOException {
            this.f=f;
            pw = new PrintWriter(f);
        }

        public void onHit(String key, long start, long end) {
            pw.printf("%s\t%d\t%d\n", key, start,end);
        }
        
        /**
         * The PrintWriter buffers its output, so lines may not reach the file until this is
         * called.
         */
        public void close() throws IOException {
            pw.close();
        }
    }
  
    /**
     * move cursor in xsr to matching closing element
     * @param xsr
     * @param elemname
     * @throws XMLStreamException
     */
    public static void readUntilClosed(XMLStreamReader xsr, String elemname, int num_open) throws XMLStreamException {
        // num_open is the number of elements named elemname already open; nested elements of the
        // same name raise it, so the loop stops only at the tag that closes the outer one.
        // Example: called with 1 just after <entry>, a nested <entry> makes 2, its end makes 1,
        // the outer end makes 0 and breaks with the cursor on that END_ELEMENT. If no closing tag
        // comes, it reads to the end of the document.
        while (xsr.hasNext()) {
            int event=xsr.next();
            if (event==XMLStreamConstants.START_ELEMENT && 
                    xsr.getLocalName().equals(elemname)) {
                num_open++;
            } else if (event==XMLStreamConstants.END_ELEMENT && 
                    xsr.getLocalName().equals(elemname)) {
                if ((--num_open)==0) {
                    break;
                }
            }
        }
    }

    /**
     * Uses an attribute of the matched start tag as the key; the attribute is looked up with a
     * null namespace and the result is null when it is absent.
     */
    public static class XmlAttribReader implements XmlIndexKeyExtractor {
        String attribname;
        public XmlAttribReader(String attribname) {
            this.attribname=attribname;
        }
        public String extractKey(XMLStreamReader xsr) throws XMLStreamException {
            String rv = xsr.getAttributeValue(null, attribname);
            // The attribute is read before advancing, because attributes are only available while
            // the cursor is on the START_ELEMENT.
            readUntilClosed(xsr, xsr.getLocalName(), 1);
            return rv;
        }
    }
    
    /**
     * Uses as key the first text event whose most recently opened element is elemname, e.g. "42"
     * in <entry><id>42</id></entry> with elemname "id"; returns null if the main element closes
     * without such text.
     */
    public static class XmlElementTextReader implements XmlIndexKeyExtractor {
        String elemname;
        public XmlElementTextReader(String elemname) {
            this.elemname=elemname;
        }
        public String toString() {
            return "subelemreader with elemname: " + elemname;

        }
        public String extractKey(XMLStreamReader xsr) throws XMLStreamException {
            String rv = null;
            // The cursor must be on the matched START_ELEMENT here; its name is the one counted
            // for nesting and for the closing tag.
            String main_elem=xsr.getLocalName();
            int nopen=1;
            // lastname is only updated on start tags, not on end tags, so text that follows a
            // closed key element still counts as following it.
            String lastname=main_elem;
            while (xsr.hasNext()) {
                int event=xsr.next();
                if (event == XMLStreamConstants.END_ELEMENT && 
                        xsr.getLocalName().equals(main_elem)) {
                    if (0==(--nopen))
                        break;
                } else {
                    if (event==XMLStreamConstants.START_ELEMENT && 
                            xsr.getLocalName().equals(main_elem)) {
                        nopen++;
                    }
                    if (event == XMLStreamConstants.CHARACTERS &&  //data
                            lastname.equals(elemname)) { //was the elem preceding this text our key elem
                        String key=xsr.getText();
                        // The rest of the element is consumed with the current nesting count, so
                        // the cursor ends on the main element's closing tag as index expects.
                        readUntilClosed(xsr, main_elem,nopen);
                        return key;
                    } else if (event==XMLStreamConstants.START_ELEMENT) { //new elem
                        lastname=xsr.getLocalName(); //was open last
                    }
                }
            }
            return rv;
        }
    }
    
    /**
     * Contract: called with the cursor on the START_ELEMENT, returns with it on the matching
     * END_ELEMENT.
     */
    public static interface XmlIndexKeyExtractor  {
        /** parse xsr until matching closing element and provide the key of the opening element */
        public String extractKey(XMLStreamReader xsr) throws XMLStreamException;
    }
    
    /**
     * Always parses as plain text; unlike indexByAttrib and indexBySubElem it does not look at a
     * .gz suffix.
     */
    public static void index (File xml, String elemname, XmlIndexKeyExtractor extractor, XmlIndexHandler handler) {
        index(xml, false, elemname, extractor, handler);
    }
    
    /**
     * Presents several readers as one stream; index uses it to put the saved header in front of a
     * reader positioned mid-file, so the new parser starts on a well-formed document. pos counts
     * all chars returned, index is the current reader and tread counts chars taken from it.
     */
    static class ConcatReader extends Reader {
        int pos;
        Reader[] reader;
        int index=0;
        int tread=0;
        Logger log;
        ConcatReader(Reader ... reader) {
            log=LogConfig.getLogger();
            this.reader=reader;
        }
        public int read(char[] cbuf, int off, int len) throws IOException {
            if (index>=reader.length) return -1;
            int nread=0;
            int niter=0;
            while (nread<len && index<reader.length) {
                // Each call may loop at most ten times over the underlying reads before it throws.
                if (++niter>10) throw new RuntimeException(String.format("after %d iteration, still reading  %d bytes from %d TOTAL FOR THIS: %d\n",niter,len-nread,index,tread));
                int nnread=reader[index].read(cbuf, off+nread, len-nread);
                // A reader that returns end or zero is closed and the next one takes over.
                if ((nnread<=0) && index<reader.length) {
                    reader[index].close();
                    index++; tread=0;
                }
                if (nnread<=0 && index==reader.length-1) return nread==0?nnread==0?nnread:-1:nread; //finished, return data read to buffer
                nread+=nnread;
                tread+=nnread;
            }
            pos+=nread;
            return nread;
        }
        public void close() throws IOException {
            reader[index].close();
        }
    }

    /** stream reader factory that does not resolve external entities */
    private static XMLInputFactory newInputFactory() {
        XMLInputFactory xif=XMLInputFactory.newInstance();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return xif;
    }

    /**
     * run an XmlIndexHandler on all elements elemname in xml file.
     * extract key according to extractor 
     * for each hit, call handler with keyname from extractor
     * @param xml
     * @param gzip
     * @param elemname
     * @param extractor
     * @param handler
     */
    public static void index (File xml, boolean gzip, String elemname, XmlIndexKeyExtractor extractor, XmlIndexHandler handler) {
        // barf is opened in both modes, but only the plain branch parses through its reader; the
        // gzip branch reads a separate GZIPInputStream.
        XMLStreamReader xsr=null;
        Logger log=LogConfig.getLogger();
        log.debug("will index xml:"+xml+" with elem: "+elemname+" extractor: "+extractor);
        int buffersize=10000;
        BufferedRandomAccessFile barf=null;
        try {
            barf = new BufferedRandomAccessFile(xml,"r",buffersize);
            if (gzip) {
                xsr = newInputFactory().createXMLStreamReader(new GZIPInputStream(new FileInputStream(xml)));
            } else {
                xsr = newInputFactory().createXMLStreamReader(barf.getReader());
            }
        } catch (FileNotFoundException fne) {
            throw new RuntimeException("xml file not found: "+xml.getAbsolutePath(),fne);
        } catch (XMLStreamException e) {
            throw new RuntimeException("error:"+e.getMessage()+" at opening xmlfile "+xml.getAbsolutePath(),e);
        } catch (IOException ie) {
            throw new RuntimeException("error:"+ie.getMessage()+" at opening xmlfile "+xml.getAbsolutePath(),ie);
        }
        // HEADER is the text before the first matched element (declaration, root start tag),
        // captured once at the first reinit; firstreported is where that first element began.
        String HEADER=null; int firstreported=-1;
        boolean gotfirstelem=false;
        int nhits=0;
        try {
            int start=-1;
            
            String key=null;
            // current is the base added to parser offsets to get file offsets after a reinit; last
            // is the end of the previous hit, used as a fallback start.
            long current = 0; int current_i = 0;
            long last=0;
            while (xsr.hasNext()) {
                int event=xsr.next();
                if (event==XMLStreamConstants.START_ELEMENT && 
                        xsr.getLocalName().equals(elemname)) {
                    // getCharacterOffset returns an int, so past the int range it can be negative
                    // or Integer.MAX_VALUE; then the previous hit's end, or the header length just
                    // after a reinit, stands in.
                    start=xsr.getLocation().getCharacterOffset();
                    if (start<0 || start==Integer.MAX_VALUE) start=(int)last;
                    key=extractor.extractKey(xsr);
                } else {
                    // Events outside a matched element are ignored until the next start.
                    if (start<0) continue;
                    int offset=xsr.getLocation().getCharacterOffset();
                    if (firstreported<0)
                        firstreported=start;
                    // the reader's char offset overflowed: reopen the file at the current element, prefixed by the header
                    boolean reinit = offset<0 || offset==Integer.MAX_VALUE;
                    // Trace with a 100-char header and an overflowing element starting at S with
                    // current 0: current becomes S, the file is read from S behind the header, and
                    // current becomes S-100, so the element at new offset 100 maps back to
                    // S-100+100=S. start is reset so this element is not reported now; the new
                    // parser reads it again from its start tag.
                    if (reinit) { 
                        current+=start;
                        log.info("after "+nhits+" reinit xml by key "+key+" current: "+current);
                        xsr.close();
                        barf.close();
                        barf = new BufferedRandomAccessFile(xml,"r",buffersize);
                        if (HEADER==null) {
                            HEADER=barf.readString(firstreported);
                            System.out.printf("got header: "+HEADER);
                        }
                        barf.seek(current);
                        ConcatReader cr=new ConcatReader(new CharArrayReader(HEADER.toCharArray()),barf.getReader());
                        current-=(long)HEADER.length();
                        last=HEADER.length();
                        xsr = newInputFactory().createXMLStreamReader(cr);
                        start=-1;
                        continue;
                    }
                    // Both offsets are made absolute by adding the base; the end is the location
                    // of the first event after the extractor's closing tag.
                    handler.onHit(key, current+start,current+offset);
                    last=offset;
                    nhits++;
                    // Clearing start makes later events be skipped until the next matching start
                    // tag.
                    start=-1;
                }
            } //END while xsr.hasNext
        } catch (XMLStreamException e) {
            e.printStackTrace();
            throw new RuntimeException("error:"+e.getMessage()+" while reading from xmlfile "+xml.getAbsolutePath()+" line: "+xsr.getLocation().getLineNumber()+":"+xsr.getLocation().getColumnNumber(),e);
        } catch (IOException ie) {
            throw new RuntimeException("i/o error: "+ie.getMessage()+" while indexing "+xml.getAbsolutePath(),ie);
        }
    }
    /**
     * Keeps hits in the order they were found; duplicate keys are kept as separate entries.
     */
    public static class IndexCollector implements XmlIndexHandler {
        Vector<Pair<String,Pair<Long,Long>>> indeces=new Vector<Pair<String,Pair<Long,Long>>>();
        public void onHit(String key,long start, long end) {
            indeces.add(new Pair<String,Pair<Long,Long>>(key,new Pair<Long,Long>(start,end)));
        }
        public Vector<Pair<String,Pair<Long,Long>>> get() {
            return indeces;
        }
    }
    /* get offsets
     */
    public static Vector<Pair<String,Pair<Long,Long>>> getKeyPositionsByAttrib(File xml, String elemname, String attrib) {
        IndexCollector ic=new IndexCollector();
        indexByAttrib(xml, elemname, attrib, ic);
        return ic.get();
    }

    /* 
     *  get offsets
     */
    public static Vector<Pair<String,Pair<Long,Long>>> getKeyPositionsBySubElem(File xml, String elemname, String subelem) {
        IndexCollector ic=new IndexCollector();
        indexBySubElem(xml, elemname, subelem, ic);
        return ic.get();
    }

    /**
     * index xml and produce index of offsets
     * @param xml
     * @param elemname
     * @param attrib
     * @param handler
     */
    public static void indexByAttrib(File xml, String elemname, String attrib, XmlIndexHandler handler) {
        // The gzip mode is chosen by a ".gz" name suffix.
        index(xml, xml.getName().endsWith(".gz") , elemname, new XmlAttribReader(attrib), handler);
    }
    /**
     * index xml and produce index of offsets
     * @param xml
     * @param gzipped
     * @param elemname
     * @param attrib
     * @param handler
     */
    public static void indexByAttrib(File xml, boolean gzipped, String elemname, String attrib, XmlIndexHandler handler) {
        index(xml, gzipped, elemname, new XmlAttribReader(attrib), handler);
    }
    /**
     * index xml and produce index of offsets by extracting subelempart
    */
    public static void indexBySubElem(File xml, String elemname, String subelem, XmlIndexHandler handler) {
        indexBySubElem(xml, xml.getName().endsWith(".gz"), elemname,subelem, handler);
    }
    
    /**
     * index xml and produce index of offsets by extracting subelempart
    */
    public static void indexBySubElem(File xml,boolean gzipped, String elemname, String subelem, XmlIndexHandler handler) {
        index(xml, gzipped, elemname, new XmlElementTextReader(subelem), handler);
    }
    /**
     * Picks gzip by the ".gz" suffix and reads by skipping rather than seeking.
     */
    public static StringBuffer extractBuffer(File f, long start, long end) {
       
        return extractBuffer(f,f.getName().endsWith(".gz"),start,end,false);
    }
    /**
     * The range is inclusive, so start 10 and end 19 read 10 units. With force_seek it seeks in a
     * RandomAccessFile and reads bytes; otherwise it skips start units of the (possibly gunzipped)
     * stream and reads chars. Both paths re-split the text into lines and append '\n' after each,
     * so line endings become '\n' and a trailing newline is added.
     */
    public static StringBuffer extractBuffer(File f,boolean gzip, long start, long end, boolean force_seek) {
        Logger log = LogConfig.getLogger();
        StringBuffer xbuff=new StringBuffer(); 
        try {
            char[] cdata = new char[(int)(end-start+1)];
            if (force_seek) {
                RandomAccessFile raf=new RandomAccessFile(f,"r");
                raf.seek(start);
                byte[] bdata=new byte[(int)(end-start+1)];
                raf.read(bdata, 0, bdata.length);
                BufferedReader bfr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bdata)));
                
                String line;
                while (null!=(line=bfr.readLine())) {
                    xbuff.append(line);
                    xbuff.append('\n');
                }
                bfr.close();
                raf.close();
                return xbuff;
            } 
                
            FileInputStream fis = new FileInputStream(f);
            InputStream is=null;
            if (gzip) {
                GZIPInputStream gi=new GZIPInputStream(fis);
                // Skipping a GZIPInputStream counts uncompressed bytes, so start refers to the
                // decompressed content.
                gi.skip(start);
                is = gi;
            } else {
                fis.skip(start);
                is = fis;
            }
            BufferedReader bfr = new BufferedReader(new InputStreamReader(is));
            bfr.read(cdata, 0, cdata.length);

            bfr.close();
            is.close();
            BufferedReader bfr1 = new BufferedReader(new CharArrayReader(cdata));
            String line;
            while (null!=(line=bfr1.readLine())) {
                xbuff.append(line);
                xbuff.append('\n');
            }
            bfr1.close();
            return xbuff;
        } catch (IOException e) {
            String err=String.format("error:%s while reading %d-%d from %s\n",e.getMessage(),start,end,f.getAbsolutePath());
            log.warn(err);
            throw new RuntimeException(err,e);
        }
        
    }
    /**
     * get element from xml file
     * @param xml to get element from
     * @param start char offset for element begin
     * @param end char offset for element end
     * @return the extracted element
     */
    public static Element extractElement(File xml, long start, long end) {
        return extractElement(xml, xml.getName().endsWith(".gz"), start, end);
    }
    public static Element extractElementSeek(File xml, long start, long end) {
        // Always seeks in the raw file, so it is meant for uncompressed files.
        StringBuffer xbuff=extractBuffer(xml,false, start, end,true);
        return XMLUtils.makeElement(xbuff.toString());
    }
    public static Element extractElement(File xml, boolean gzip, long start, long end) {
        // Plain files are read by seeking; gzip files are decompressed from the beginning and
        // skipped forward.
        StringBuffer xbuff=extractBuffer(xml,gzip, start, end,!gzip);
        return XMLUtils.makeElement(xbuff.toString());
    }
    static Pattern tabP=Pattern.compile("\t");
    /**
     * Maps keys to (start, end) offsets, filled either from the index file or by indexing the data
     * file by attribute with itself as the handler; f, indexF and changed come from FileLookup.
     */
    public static class XMLLookup extends FileLookup implements XmlIndexHandler {
        Logger log=LogConfig.getLogger();
        String attribName=null;
        String elemName=null;
        public HashMap<String,Pair<Long,Long>> lookups=null; /// String key -> (long start offset,long end offset)
        public XMLLookup(File f, File indexF) {
            super(f,indexF);
        }
        public XMLLookup(File f, File indexF, String attribName, String elemName) {
            this(f,indexF);
            this.attribName=attribName;
            this.elemName=elemName;
        }
        /**
         * Without an attribute name the index file is read (once, unless forced); with one, the
         * data file is indexed again on every call.
         */
        public void initLookups() {
            if (attribName==null)
                initLookups(false);
            else
                initLookups(elemName, attribName);
            log.debug("after init of lookup it contains "+lookups.size()+" keys");
            changed=false;
        }
        /**
         * Builds a fresh map; a later line with the same key overwrites an earlier one. Lines
         * without exactly three tab fields are logged and skipped, while non-numeric offsets make
         * parseLong throw.
         */
        public void initLookups(boolean force) {
            if (lookups!=null && !force) return;
            try {
                lookups=new HashMap<String,Pair<Long,Long>>();
                BufferedReader bfr = new BufferedReader(new FileReader(indexF));
                String line=null;
                while (null!=(line=bfr.readLine())) {
                    String[] sp=tabP.split(line);
                    if (sp.length!=3) {
                        log.warn("unexpected line: >%s< in indexfile %s", line, indexF);
                        continue;
                    }
                    lookups.put(sp[0], new Pair<Long,Long>(Long.parseLong(sp[1]),Long.parseLong(sp[2])));
                }
                bfr.close();
            } catch (IOException e) {
                throw new RuntimeException("error:"+e.getMessage()+" while initing xml lookup from "+indexF.getAbsolutePath() +" index and "+f.getAbsolutePath()+" data file",e);
            }
        }
        /**
         * Adds to the existing map rather than clearing it; onHit creates the map on first use.
         */
        public void initLookups(String elemName, String attrib) {
            indexByAttrib(f, elemName, attrib, this);
        }
        /**
         * Loads lazily, reloading when the map is missing or marked changed; an unknown key gives
         * null.
         */
        public String getBuffer(String key) {
            if (lookups==null || changed) {
                initLookups();
            }
            if (lookups==null) ExceptionManager.throwRuntimeException("no keys found for element name "+elemName + " and attribute "+attribName+ " in file "+f.getAbsolutePath());
            Pair<Long,Long> p=lookups.get(key);
            if (p==null) return null;
            // The stored offsets are char positions in the uncompressed content; a .gz file is
            // read through gzip.
            boolean gz=f.getName().endsWith(".gz");
            StringBuffer xbuff=extractBuffer(f, gz, p.getFirst(),p.getSecond(),!gz);
            return xbuff.toString();
        }
        public Element get(String key) {
            String buf=getBuffer(key);
            return XMLUtils.makeElement(buf);
        }
        /**
         * Uses the given offsets directly; key is not consulted and the lookup map is not touched.
         */
        public Element get(String key, Pair<Long,Long> p) {
            if (p==null) return null;
            return extractElement(f, p.getFirst(), p.getSecond());
        }
        
        /**
         * A repeated key replaces the offsets stored for it.
         */
        public void onHit(String key, long start, long end) {
            if (lookups==null) {
                lookups=new HashMap<String,Pair<Long,Long>>();
                LogConfig.getLogger().debug("inited new lookup");
            }
            LogConfig.getLogger().debug("putting "+key+" into lookup. Lookup size is now "+lookups.size());
            lookups.put(key,new Pair<Long,Long>(start,end));
        }
        
    }
    /**
     * Command line: loads the tab-separated index given as "index", looks up "key" and prints that
     * element of the "xml" file.
     */
    public static void main(String[] args) {
        SimpleOptionParser cmd=new SimpleOptionParser("index","xml","key");
        cmd.setFile("index","xml");
        if (!OptionParser.parseParams(args,true,false,true,new OptionParser[] {cmd}))
            return;
        XMLLookup lookup=new XMLLookup(cmd.getFile("xml"),cmd.getFile("index"));
        System.out.println(XMLUtils.prettyXML(lookup.get(cmd.getValue("key"))));
    }
    /**
     * Receives one call per matched element with its key and its start and end char offsets.
     */
    public static interface XmlIndexHandler {
        /**
         * 
         * @param key  the key extracted from the xml data for the element/position
         * @param start char offset of begining of element
         * @param end char offset of end of element
         */
        public void onHit(String key,long start, long end);
    }
}
