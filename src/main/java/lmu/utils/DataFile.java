/*
 * Reads a delimited text file into a vector of row objects, detecting a type for each column from
 * its values. read collects raw strings column by column into pos2data, using either a CsvReader
 * or a line loop that skips comment lines and splits each line with FileUtils.RecordIterator. It
 * then passes each column through TYPES.autodetect and copies the converted values row-wise into
 * an ObjectGetterHeader, recording each column's type in header2type. The setters must be called
 * before read, and when no separator is set and no Reader is passed, read auto-detects one from
 * the first two non-comment lines.
 */
package lmu.utils;

import com.csvreader.CsvReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

///Data file with header as first line
public class DataFile<A> {
    Logger log = LogConfig.getLogger();

    /**generate the csv header infos*/
    static  public  void printHeaderOverview(File f, String separator) {
        // A null separator triggers auto-detection and "tab" in any case becomes a tab character,
        // but CsvReader receives only the first character, so a multi-character separator is cut
        // to its first character.
        if(separator == null) {
            separator = auto_detect_separator(f);
        }
        if(separator.equalsIgnoreCase("tab")) {
            separator = "\t";
        }
        try {
            CsvReader csvreader = new CsvReader(new FileReader(f), separator.charAt(0));
            if (!csvreader.readHeaders()) {
                throw new RuntimeException("could not read csv headers from file: " + f.getAbsolutePath());
            }
            System.out.printf("read csv headers: %d\n", csvreader.getHeaderCount());
            String[] headers = new String[csvreader.getHeaderCount()];
            for (int i = 0; i < csvreader.getHeaderCount(); i++) {
                headers[i] = csvreader.getHeader(i);
                System.out.printf("csv header[%d] = %s\n", i, headers[i]);
            }
        }
        catch(IOException e) {
            throw new RuntimeException("i/o error: " +e.getMessage() +  " while creating header overview for " + f.getAbsolutePath());
        }
    }
    /**
     * Compiled in the static block further down, before any autodetect call can use them.
     */
    static Pattern BOOLE_PATTERN;
    static Pattern   NUM_PATTERN;
    static Pattern EVAL_PATTERN;
    enum TYPES {
        INT,
        LONG,
        DOUBLE,
        BOOLEAN,
        STRING,
        STRINGSET,
        DOUBLESET,
        LONGSET;

        public Object convert() {
            return null;
        }


        /**
         * Parses only INT and DOUBLE; every other type yields null, and unparsable text throws
         * NumberFormatException.
         */
        public static Object convert(TYPES t, String s) {
            switch(t) {
                case INT:
                    return Integer.parseInt(s);
                case DOUBLE:
                    return Double.parseDouble(s);
            }
            return null;
        }


        /**
         * Chooses a column type by precedence: any non-number, non-boolean value makes STRING,
         * then BOOLEAN, then DOUBLE, then INT, then LONG; null is returned only when the integer
         * values fit neither int nor long. Null, empty, null_string and "NA" values count as unset
         * and become null in typed results. For example ["1", "", "2.5"] gives DOUBLE [1.0, null,
         * 2.5], while ["1", "x"] stops at "x" and returns the raw strings as STRING.
         */
        public static Pair<TYPES, Vector> autodetect(String header, Vector<String> v, String null_string) {
            Logger log = LogConfig.getLogger();
            boolean is_string = false;
            boolean gotnumber = false;
            boolean gotdecimal = false;
            boolean got_boolean = false;
            HashMap<Integer, Boolean> infinities = new HashMap<Integer, Boolean>();
            HashSet<Integer> unset = new HashSet<Integer>();
            HashSet<Integer> nan = new HashSet<Integer>();
            for(int i= 0; i < v.size() ; i++) {
                String s= v.get(i);
                if(s == null || s.length() == 0 || (null_string != null && null_string.equals(s))) {
                    unset.add(i);
                    continue;
                }

                // Booleans are only flagged here; mixing them with numbers is resolved later in
                // the boolean pass, which returns STRING.
                Matcher m = BOOLE_PATTERN.matcher(s);
                if(m.matches()) {
                    got_boolean = true;
                    continue;
                }

                 m = NUM_PATTERN.matcher(s);
                if(!m.matches()) {
                    //there is no number at all !
                    gotnumber = false;
                    is_string = true;
                    log.trace(header + " is not a number due: " + s  + " set is_string (i:" + i + ")");
                    break;
                }
                if(i == 0) log.trace("found number: " + m.group() + " for " + header + "\n");

                gotnumber = true;
                // The stored flag is true when there is no leading minus, so "inf" becomes the
                // type's MAX_VALUE and "-inf" its MIN_VALUE in the integer pass.
                if(m.group(2) != null) {
                    infinities.put(i, (null == m.group(1)));
                    continue;
                }
                if(null != m.group(3)) {
                    unset.add(i);
                    continue;
                }
                // NaN forces DOUBLE because integer types have no NaN value.
                if(null != m.group(4)) {
                    gotdecimal = true;
                    nan.add(i);
                    continue;
                }
                // Group 6 is the fractional part, for example "3.5" or "3,5", and group 7 the
                // exponent, as in "1e-10"; either forces double.
                if(null != m.group(6) || null != m.group(7)) {
                    gotdecimal = true;
                    continue;
                }
            }

            log.trace("header: %s after checking got number: %s decimal: %s got string: %s\n", header, ""+gotnumber,""+gotdecimal, "" + is_string);
            if(is_string) {
                return new Pair<TYPES, Vector>(STRING, v);
            }

            // Any failing value returns the original strings v, not the partly built rd.
            if(got_boolean) {
                Vector<Boolean> rd = new Vector<Boolean>();
                for (int i = 0; i < v.size(); i++) {
                    // Unset rows are kept as null; any other non-boolean value makes the column STRING.
                    if(unset.contains(i)) {
                        rd.add(null);
                        continue;
                    }
                    if(!BOOLE_PATTERN.matcher(v.get(i)).matches()) {
                        return new Pair<TYPES, Vector>(STRING, v);
                    }
                    // Lower-casing is needed because the pattern is case-insensitive, so "TRUE"
                    // also matches.
                    rd.add(Boolean.parseBoolean(v.get(i).toLowerCase()));
                }
                return new Pair<TYPES, Vector>(BOOLEAN, rd);

            }


            if(gotdecimal) {
                StringConverter sc = SimpleTypeConverter.getConverter("double", false);
                Vector<Double> rd = new Vector<Double>();
                for (int i = 0; i < v.size(); i++) {
                    if(nan.contains(i)) {
                        rd.add(Double.NaN);
                        continue;
                    }
                    if(unset.contains(i)) {
                        rd.add(null);
                        continue;
                    }
                    rd.add((Double) sc.convert(v.get(i)));
                }
                return new Pair<TYPES, Vector>(DOUBLE, rd);
            }

            // Pass 0 tries int; an overflow such as "3000000000" throws inside Integer.parseInt,
            // is caught below, and pass 1 parses every value again as long. ri is only returned
            // from pass 0, so its leftover entries do not matter.
            Vector<Integer> ri = new Vector<Integer>();
            Vector<Long> rl = new Vector<Long>();
            for(int longtest = 0 ; longtest < 2 ; longtest++) {
                try {
                    for (int i = 0; i < v.size(); i++) {
                        // nan is always empty here, since any NaN value sets gotdecimal and
                        // returns from the DOUBLE branch above.
                        if(nan.contains(i)) {
                            ri.add(null);
                        }
                        if(unset.contains(i)) {
                            if(longtest == 0) ri.add(null); else rl.add(null);
                            continue;
                        }
                        Boolean inftype = infinities.get(i);
                        if(inftype == null) {
                            if(longtest == 0) ri.add(Integer.parseInt(v.get(i))); else rl.add(Long.parseLong(v.get(i)));
                            continue;
                        }
                        if(longtest == 0)
                            ri.add(inftype ? Integer.MAX_VALUE : Integer.MIN_VALUE);
                        else
                            rl.add(inftype ? Long.MAX_VALUE : Long.MIN_VALUE);

                    }
                    if(longtest == 0) return new Pair<TYPES, Vector>(INT, ri);
                    return new Pair<TYPES, Vector>(LONG, rl);

                } catch (Exception e) {
                    log.trace(header + " is not int due to error: " + e.getMessage());
                }
            }
            return null;
        }
    }

    /**
     * Set by setHeaders, read from the file's first record, or generated as field1..fieldN by
     * initHeaders.
     */
    String[] headers = null;
    Vector<TYPES> types = new Vector<TYPES>();
    String separator = null;
    /**
     * Selects the CsvReader path in read; a Reader passed to read uses CsvReader regardless.
     */
    boolean iscsv = false;
    boolean contains_header  =true;
    Vector<Pattern> pos2setsep = new Vector<Pattern>();

    /**
     * maximal number of records to read from the file
     * -1 for all
     */
    int peaksize = -1;

    public void setCSV(boolean b) {
        this.iscsv = b;
    }

    public String[] getHeaders()    {
        return this.headers;
    }

    /**
     * Only "tab" is mapped; any other string is used as given, compiled as a regex for header
     * splitting and reduced to its first character for CsvReader.
     */
    public void setSeparator(String s) {
        if(s != null && s.equalsIgnoreCase("tab")) {
            s= "\t";
        }
        this.separator = s;
    }

    /**
     * Honoured only by the line-based path of read; the CsvReader branch continues before the
     * limit check.
     */
    public void setPeakSize(int num_lines) {
        this.peaksize = num_lines;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }



    public void setContainsHeader(boolean b) {
        this.contains_header = b;
    }

    /**
     * Acts only on the first record, because pos2data has buckets afterwards. Without headers it
     * names columns from the first record's width, so a first record of 3 fields gives field1,
     * field2, field3; it creates one bucket per header.
     */
    void initHeaders(int l, Vector<Vector<String>> pos2data) {
        if (pos2data.size() > 0) return;
        if(headers == null) {
            headers = new String[l];
            for(int i = 0; i < l; i++) {
                headers[i] = "field" + (i + 1);
            }

        }
        for(int i = 0; i < headers.length ; i++) {
            pos2data.add(new Vector<String>());
        }
    }


    public static String auto_detect_separator(File f) {
        return auto_detect_separator(f, (Vector)null);
    }

    public static String auto_detect_separator(File f, String ... comment_signs) {
        return auto_detect_separator(f, ObjectGetter.toVector(comment_signs));
    }

    /**
     * Tries tab, comma, semicolon and space in that order on the first two non-comment lines and
     * takes the first one that splits the first line into more than one field, with field counts
     * on both lines differing by at most one. For "a,b,c" then "1,2,3", tab gives a single field
     * and fails, while comma gives 3 and 3 and wins. With only one line, tab is always returned;
     * when nothing fits, the regex "\\s+" is used. An IOException is rethrown as RuntimeException.
     */
    public static String auto_detect_separator(File f, Collection<String> comment_signs) {
        String rv= "\t";
        try {
            BufferedReader bfr = FileUtils.getReader(f);
            String header = readNextLine(bfr, comment_signs);
            String line = readNextLine(bfr, comment_signs);
            bfr.close();
            String[] seps = new String[]{"\t", ",", ";", " "};
            String[] seps2 = seps;

            if(line != null && seps2.length < seps.length)
                seps = seps2;
            CountUpdater cu = new CountUpdater();
            for(int i = 0 ; i < seps.length ; i++) {
                cu.update(seps[i], 1);
            }
            cu.getSortedCounts();

            String separator = null;
            for(String s_test : seps) {
                String[] sp1 = null;
                try {
                    sp1 = header.split(s_test);
                } catch(PatternSyntaxException pe) {
                    continue;
                }
                if(line == null) {separator = s_test; break;}
                String[] sp2 = line.split(s_test);
                if(Math.abs(sp1.length - sp2.length) <= 1 && sp1.length != 1) {
                    separator = s_test;
                    break;
                }
            }
            if(separator == null) { //last try with white space
                separator = "\\s+";
            }
            String sepname = separator;
            if(Character.isWhitespace(separator.charAt(0)) && sepname.length() == 1 && '\t' == sepname.charAt(0))
                sepname = "TAB";
            return separator;
        } catch (IOException e) {
            throw new RuntimeException("i/o error: " + e.getMessage() + " while auto-detecting separator from : " + f.getAbsolutePath(), e);
        }

    }


    /**
     * With this set, a short line in the line-based path is padded with nulls up to the header
     * count; longer lines still throw.
     */
    boolean fillup_with_null = true;

    public void setFillUpWithNull(boolean b) {
        this.fillup_with_null = b;
    }


    String nullstr =null;
    /**
     * Values equal to this string are treated as unset, so they become null after type detection.
     */
    public void setNullString(String n) {
        this.nullstr = n;
    }


    /**
     * Any line starting with one of these prefixes is skipped. CsvReader supports only one, by its
     * first character, so two or more force the line-based path.
     */
    HashSet<String> comment_signs = new HashSet<String>();

    public void addCommentSigns(String ... s) {
        ObjectGetter.apply(s, _s ->  comment_signs.add(_s));
    }


    public Vector<ObjectGetter<A>>  read(File f) {
        return read(f, (Reader)null);
    }

    /**
     * A null line at end of input is not a comment, which is what ends the loop in readNextLine.
     */
    static boolean isComment(String line, Collection<String> comment_signs) {
        if(comment_signs == null || line == null || comment_signs.size() == 0) return false;
        for(String s : comment_signs) {
            if(line.startsWith(s)) return true;
        }
        return false;
    }

    /**
     * Returns the next non-comment line, or null at end of input; empty lines are returned and
     * skipped by the caller.
     */
    static String readNextLine(BufferedReader bfr, Collection<String> comment_signs) throws IOException {
        String  l = null;
        do {
            l = bfr.readLine();
        } while(isComment(l, comment_signs));
        return l;

    }



    /**
     * Rebuilt on each read; a duplicate header name keeps only the type of its last column.
     */
    HashMap<String, TYPES> header2type = new HashMap<String, TYPES>();

    static {
        // Sets the default locale of the whole JVM as soon as the class is loaded, which affects
        // locale-dependent formatting everywhere.
        Locale.setDefault(Locale.UK);
        BOOLE_PATTERN = Pattern.compile("(true|false)", Pattern.CASE_INSENSITIVE);
        // Groups: 1 sign, 2 inf, 3 NA, 4 NaN, 5 digits, 6 fraction with '.' or ',', 7 exponent.
        // The exponent sign is optional, so both "1e5" and "1e+5" are numbers.
        NUM_PATTERN = Pattern.compile("(-)?(?:([Ii][Nn][fF])|(NA)|(NaN)|(\\d+((?:\\.|,)\\d+)?([e|E][-|+]?\\d+)?))");
        EVAL_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");
    }

    /**
     * When csv_reader is given, separator must already be set, because it is neither auto-detected
     * nor null-checked before its first character is taken.
     */
    public Vector<ObjectGetter<A>>  read(File f, Reader csv_reader) {
        log.debug("will read %s comments: %s", f, this.comment_signs);
        if(this.separator == null && csv_reader == null)  {
            this.separator = auto_detect_separator(f, this.comment_signs);
        }
        CsvReader csvreader = null;
        // sepP is only used to split the header line on the line-based path.
        Pattern sepP = csv_reader != null ? null : Pattern.compile(this.separator);
        Vector<Vector<String>> pos2data = new Vector<Vector<String>>();
        try {
            log.debug("will read from %s csv: %s headeR: %s sep: >%s<\n", f == null ? null : f.getAbsolutePath(), this.iscsv, this.contains_header, this.separator);
            if(csv_reader != null) {
                csvreader = new CsvReader(csv_reader, separator.charAt(0));
                csvreader.setCaptureRawRecord(false);
            }
            if(csvreader == null && this.iscsv) {
                csvreader = new CsvReader(FileUtils.getReader(f), this.separator.charAt(0));
                csvreader.setCaptureRawRecord(false);
                // Comments are applied only to CsvReaders built here, not to a passed Reader.
                if(this.comment_signs.size() == 1) {
                    //support only comments starting from the line start
                    csvreader.setComment(this.comment_signs.iterator().next().charAt(0));
                    csvreader.setUseComments(true);
                }
                else if(this.comment_signs.size() > 1) {
                    csvreader = null; //fallback to old implementation
                }
            }

            String line = null;
            // The BufferedReader is opened only for the line-based path; each path closes its own
            // reader after the loop.
            BufferedReader bfr = csvreader == null ? FileUtils.getReader(f) : null;
            String headerline = null;
            // The first record is taken as the header only when contains_header is set.
            if(this.contains_header) {
                if(csvreader!=null) {
                    //headers have not been read jet on the 1st record read operation
                    //the read header operation is force here.
                    if(!csvreader.readHeaders()) {
                        throw new RuntimeException("could not read csv headers from file: " + f.getAbsolutePath());
                    }
                    headers = new String[csvreader.getHeaderCount()];
                    for(int i = 0 ; i < csvreader.getHeaderCount(); i++) {
                        headers[i] = csvreader.getHeader(i);
                    }
                    //create the data buckets for the columns
                    initHeaders(headers.length, pos2data);
                } else {
                    // A "#Format: " prefix is dropped together with anything from the first '('
                    // on, so "#Format: a\tb(x)" leaves "a\tb". If the separator yields a single
                    // name, the line is split on single spaces instead.
                    headerline = readNextLine(bfr, comment_signs);
                    String HEADERDEF = "#Format: ";
                    if(headerline.startsWith(HEADERDEF)) {
                        int ep = headerline.indexOf('(');
                        headerline = headerline.substring(HEADERDEF.length(), ep < 0 ? headerline.length() : ep);
                    }
                    headers = sepP.split(headerline);
                    if (headers.length == 1)
                        headers = headerline.split(" ");
                }
            }
            FileUtils.RecordIterator rit = new FileUtils.RecordIterator(separator);
            String[] dummy = null;
            int ndatalines = 0;
            // Each pass reads from whichever source is active: the next non-comment line, or the
            // next CsvReader record.
            while((csvreader == null && ((null != (line =readNextLine(bfr, comment_signs))) )) || (csvreader!=null && csvreader.readRecord())) {
                String[] sp = null;
                if(csvreader==null) {
                    // Empty lines are skipped before counting, so they neither count toward
                    // peaksize nor create a row.
                    if(line.length() == 0) continue;
                    sp = rit.split(line);
                    this.initHeaders(sp.length, pos2data);
                    // For example, with 4 headers and a line of 2 fields, sp becomes [f1, f2,
                    // null, null]; autodetect treats those nulls as unset.
                    if(fillup_with_null && sp.length < headers.length) {
                        dummy = sp;
                        sp = new String[headers.length];
                        for(int i = 0; i < dummy.length ; i++) {
                            sp[i] = dummy[i];
                        }
                    }
                    // The error lists each index with its header and value, so a misaligned field
                    // is visible.
                    if(sp.length != headers.length) {
                        BufferPrintWriter bpw = new BufferPrintWriter();
                        for(int i = 0 ; i < Math.max(sp.length, headers.length) ; i++) {
                            String header = headers.length > i ? headers[i] : null;
                            String data = sp.length > i ? sp[i] : null;
                            bpw.printf("\t[%d] header: %s data: %s\n", i, header, data);
                        }

                        throw new RuntimeException("invalid line : " + line + " field num (" + sp.length + ") does not match to header num (" + headers.length + "):\n" + headerline +"\n" + bpw.getBuffer());
                    }
                } else {
                    // Every column is read by index into its bucket.
                    ndatalines++;
                    this.initHeaders(csvreader.getColumnCount(), pos2data);
                    for(int i = 0 ; i < headers.length ; i++) {
                        pos2data.get(i).add(csvreader.get(i));
                    }

                    if(ndatalines % 10000 == 0  && f != null) {
                    }
                    continue;
                }


                // Bucket i always lines up with headers[i], since initHeaders made one bucket per
                // header in the same order.
                for(int i = 0 ; i < headers.length ; i++) {
                    pos2data.get(i).add(sp[i]);
                }
                ndatalines++;
                // Checked after storing the row, so exactly peaksize rows are kept; for example,
                // 100 breaks after the 100th.
                if(peaksize > 0 && ndatalines >= peaksize)
                    break;
                if(ndatalines % 10000 == 0) {
                    log.info("read %d entries from %s", ndatalines, f.getName());
                }
            }

            // One empty row is created per data line before columns are filled, so oh.getData(j)
            // exists for every converted value j.
            ObjectGetter.ObjectGetterHeader<A> oh = new ObjectGetter.ObjectGetterHeader<A>();
            oh.headers = headers;
            for(int i = 0 ; i < ndatalines ; i++) {
                oh.addData();
            }
            this.header2type.clear();
            // Columns are added in header order, so each row receives its values in that order.
            for(int i = 0 ; i < headers.length ; i++) {
                //find type
                oh.addField(headers[i], i);
                Pair<TYPES, Vector> pt = TYPES.autodetect(headers[i], pos2data.get(i), this.nullstr);
                // Reached only when integer values fit neither int nor long.
                if(pt == null) {
                    throw new RuntimeException("could not detect type for " + headers[i] + " in file " + f.getAbsolutePath());
                }
                this.header2type.put(headers[i], pt.getFirst());
                Vector v = pt.getSecond();
                for(int j = 0 ; j < v.size() ; j++) {
                    oh.getData(j).add(v.get(j));
                }
            }


            if(csvreader == null)
                bfr.close();
            else
                csvreader.close();

            return oh.getAllData();
        } catch (IOException e) {
            throw new RuntimeException("error: " + e.getMessage() + " by parsing " + f);
        }
    }

    /**
     * Command-line entry: configures a DataFile from options, reads the file given by -i and
     * prints each detected column type. CSV mode is on unless -nocsv is set, maxdatalines2read of
     * -1 reads all lines, and commentsigns is a ';'-separated list whose empty entries are
     * skipped.
     */
    public static void main(String[] args) {

        SimpleOptionParser cmd = new SimpleOptionParser("i", "noheader","sep","nocsv", "maxdatalines2read", "commentsigns"
        );
        cmd.setFile("i");
        cmd.setDefault("sep", "tab");
        cmd.setSwitches("nocsv", "noheader");
        cmd.setInt("maxdatalines2read");
        cmd.setDefault("maxdatalines2read", "-1");
        cmd.setDefault("commentsigns", "");

            if (!OptionParser.parseParams(args, true, false, true,true, cmd)) {
            return;
        }

        String sep = cmd.getValue("sep");
        if(sep.equals("tab")) sep = "\t";
        DataFile df = new DataFile();
        df.setContainsHeader(!cmd.isSet("noheader"));
        df.setCSV(!cmd.isSet("nocsv"));
        df.setSeparator(sep);
        df.setPeakSize(cmd.getInt("maxdatalines2read"));
        for(String commentsign : cmd.getValue("commentsigns").split(";")) {
            if(commentsign.length() == 0) continue;
            df.addCommentSigns(commentsign);
        }

        File f = cmd.getFile("i");
        df.read(f, (Reader)null);
        for(Object o : df.header2type.entrySet()) {
            Map.Entry<String, DataFile.TYPES> e = (Map.Entry<String, DataFile.TYPES>) o;
            System.out.printf("header: %s type: %s\n", e.getKey(), e.getValue());
        }
    }
}
