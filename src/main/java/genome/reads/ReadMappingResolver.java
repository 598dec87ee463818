/*
 * Reports how read pairs align to transcripts and how reads are shared between transcripts of the
 * same gene. Transcripts come from a FASTA file whose headers carry a numeric id, and they are
 * linked to genes through a GTF annotation. main walks a transcript-aligned BAM one integer read
 * name at a time, pairs each record with its mate on the same transcript, and builds a
 * fragment-length histogram plus per-transcript pair counts. Genes with at least two counted
 * transcripts are then re-queried in a second transcript BAM and a genome BAM, to count reads
 * hitting several transcripts and reads shared with the gene's genomic region.
 */
package genome.reads;

import fasta.FastaReader;
import fasta.HeaderParser;

import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomeSequenceExtractor;
import genome.GenomicAnnot;
import genome.Transcript;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.AutoResizeVector;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PeakableIterator;
import lmu.utils.RegexUtils;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StaticMemoryTester;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.SAMSequenceRecord;

/** 
 * collects statistics on read pairs mapped to transcripts and on reads shared
 * between the transcripts of genes with several expressed transcripts.
 */

public class ReadMappingResolver {

  /**
   * Opens the whole file with the index expected at the same path plus ".bai". SILENT validation
   * keeps malformed records from throwing during iteration.
   */
  static SAMRecordIterator getSAMIterator(final File f) {
    final SAMFileReader sfr = new SAMFileReader(f, new File(f.getAbsolutePath() + ".bai"));
    sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
    return sfr.iterator();
  }


  /**
   * Peeking lets callers group consecutive records by read name without consuming the first record
   * of the next read.
   */
  public static class ReadIterator extends PeakableIterator<SAMRecord>{
    File f;
    SAMFileReader sfr;
    public ReadIterator(final File f){
      super(getSAMIterator(f));
      this.f = f;      
    }

    /**
     * Read names must parse as integers, otherwise NumberFormatException. The -1 returned at the
     * end can never equal a read counter starting at 0, so readNext then returns null.
     */
    public int peakNextReadId(){
      if(!hasNext()) return -1;
      return Integer.parseInt(peak().getReadName());
    } 

    public void close(){sfr.close();}
  }



  /**
   * id is the numeric FASTA header id, which is also the reference sequence name in the BAMs.
   * gene, transcript and sequence stay null until main fills them.
   */
  public static class TranscriptInfo{
    public int id ;
    public String chr;
    public int start;

    public int end;
    public String transcriptid;
    public Gene gene;
    public Transcript transcript;

    public String sequence;
  };

  public static class TransFastaHeaderParser implements HeaderParser<TranscriptInfo> {
    /**
     * find() is used rather than matches(), so extra text around the match is allowed. \w stops at
     * dots and dashes. Example: "12 chr1:100-200 T1" gives id 12, chr "chr1", start 100, end 200,
     * transcriptid "T1".
     */
    public static Pattern p = java.util.regex.Pattern.compile("(\\d+) (\\w+):(\\d+)-(\\d+) (\\w+)");      

    @Override
    public TranscriptInfo parse(String fasta_header){
      final TranscriptInfo ti = new TranscriptInfo();
      final Matcher m = p.matcher(fasta_header);
      if(!m.find()) throw new RuntimeException("cannot match transcript info fasta header to : "
          + fasta_header + " pattern: " + p.pattern());

      ti.id = RegexUtils.getInt(m, 1);
      ti.chr = m.group(2);
      ti.start = RegexUtils.getInt(m, 3);
      ti.end = RegexUtils.getInt(m, 4);
      ti.transcriptid = m.group(5);
      return ti;
    }
  }

  /**
   * collects all mapped records of the read with the given numeric read name;
   * null if the next read in the iterator has another id.
   */
  static Vector<SAMRecord> readNext(ReadIterator rit, int read_id){
    // The early null separates an id with no records from one whose records are all unmapped,
    // which yields an empty vector. Records must be sorted by ascending integer name, because a
    // record is only consumed once the caller asks for its id.
    if(rit.peakNextReadId() != read_id) return null;
    final Vector<SAMRecord> v = new Vector<SAMRecord>();
    while(rit.peakNextReadId() == read_id) {
      final SAMRecord sr = rit.next();
      // Records with a negative reference index are unmapped. They are consumed but not returned.
      if(sr.getReferenceIndex() < 0) continue;
      v.add(sr);
    }
    return v;
  }

  /**
   * Advances all iterators in lockstep by read id and prints every record of that id per file. It
   * counts ids with at least one mapped mate and ids with no mapped record in any file.
   */
  static void eval(Vector<ReadIterator> iterators){
    boolean gotnext = true;
    int readid = 0;
    int unmapped = 0;    
    int pair_mapped = 0;
    while(gotnext){      
      gotnext = false;
      final Vector<Vector<SAMRecord> > vv = new Vector<Vector<SAMRecord> >();
      for(ReadIterator rit : iterators){
        // The loop stops only when every iterator is exhausted. A file that runs out early just
        // contributes null.
        if(rit.hasNext()) gotnext = true;
        vv.add(readNext(rit, readid));
      }
      if(!gotnext) break;
      int total_mapped = 0;
      boolean pairm = false;
      System.out.printf("next read: %d\n", readid);
      for(int i =0 ; i < iterators.size(); i++){
        if(vv.get(i) == null) continue;
        final int nm = vv.get(i).size();
        total_mapped += nm;
        final String n = iterators.get(i).f.getName();
        System.out.printf("\t%s\n", n);

        for(final SAMRecord sr : vv.get(i)){
          // One record with a mapped mate, in any file, marks the whole read id as pair mapped.
          if(!sr.getMateUnmappedFlag()) pairm = true;
          System.out.printf("\t\t%s %d-%d (%c) pair mapped: %s cigar: %s\n",
              sr.getReferenceName(),
              sr.getAlignmentStart(),sr.getAlignmentEnd(),(sr.getReadNegativeStrandFlag()?'-':'+'),
              !sr.getMateUnmappedFlag(),sr.getCigar());
        }
      }
      if(pairm) pair_mapped ++;
      if(total_mapped == 0) unmapped ++;
      if(readid > 0 && readid%100000 == 0)
        System.out.printf("read: %2.2f Mio pair mapped: %2.2f Mio unmapped: %d\n",
            readid/1000000.0, pair_mapped/1000000.0, unmapped);
      readid ++;
    }
    System.out.printf("last read id: %d\n", readid);
  }


  /** 
   * return mate if mate can be found, mark mate as used and return it.
   */
  static SAMRecord getMate(final SAMRecord sr, Vector<SAMRecord> v, boolean [] used, boolean verbose){
    // A record flagged with an unmapped mate has nothing to search for.
    if(sr.getMateUnmappedFlag()) return null;

    if(verbose){
      System.out.printf(
        "look for mate for %s %s (%c)%d-%d mate: %s(%d) %c %d- v: %d\n",
        sr.getReadName(),
        sr.getReferenceName(),
        (sr.getReadNegativeStrandFlag()?'-':'+'),
        sr.getAlignmentStart(),sr.getAlignmentEnd(),    
        sr.getMateReferenceName(),sr.getMateReferenceIndex(),
        (sr.getMateNegativeStrandFlag()?'-':'+'),
        sr.getMateAlignmentStart(),
        v.size()
      );
    }

    // A candidate must match the mate reference index, mate start and mate strand recorded in sr.
    // The first unused match wins and is marked used, so no later record can claim it.
    for(int i =0 ; i < v.size(); i++){
      if(used[i]) {
        if(verbose){
          final SAMRecord msr = v.get(i);
          System.out.printf("\t %d already used (%s(%d) %c %d-\n",
              i,
              msr.getReferenceName(),msr.getReferenceIndex(),
              (msr.getReadNegativeStrandFlag()?'-':'+'),
              msr.getAlignmentStart());
        }
        continue;
      }
      final SAMRecord msr = v.get(i);
      if(verbose){
        System.out.printf("\ttest : %s(%d)%c %d-\n",
          msr.getReferenceName(),msr.getReferenceIndex(),
          (msr.getReadNegativeStrandFlag()?'-':'+'),
          msr.getAlignmentStart());
      }
      // Guards against sr matching itself when the caller has not already marked it used.
      if(msr == sr) continue;
      // intValue() compares the numbers rather than the Integer objects.
      if(msr.getReferenceIndex().intValue()!=sr.getMateReferenceIndex().intValue()) {
        if(verbose) System.out.println("skip due to ref index diff!");
        continue;
      }
      if(msr.getAlignmentStart() != sr.getMateAlignmentStart()) {
        if(verbose) System.out.println("skip due to ali start diff!");        
        continue;
      }
      if(sr.getMateNegativeStrandFlag() != msr.getReadNegativeStrandFlag()) {
        if(verbose) System.out.println("skip due to negative  strand diff!");                
        continue;
      }
      if(verbose){
        System.out.printf("read: %s set used[%d]=true by mate mapping\n",
          sr.getReadName(),i);
      }
      used[i] = true;
      return msr;
    }
    return null;
  }

  /**
   * fragmentsizes maps a fragment length to its count. size is the number of reads processed, so
   * percentages are per read, not per pair.
   */
  public static void printFragmentDistrib(AutoResizeVector<Integer> fragmentsizes, int size){
    System.out.printf("fragmentsize distirb:\n");
    final double n = 100.0 / size;
    for(int i =0 ;i < fragmentsizes.size(); i++){
      if(fragmentsizes.get(i) == null) continue;
      int w = 0;
      // Sums counts over the window i-50 to i+49. A length is printed only if that window holds at
      // least 5%. For size 1,000,000, n is 0.0001: a window sum of 60,000 gives 6% and is printed,
      // while 40,000 gives 4% and is skipped.
      for(int j = Math.max(0, i-50) ; j < fragmentsizes.size() && j < i+50; j++){
        if(fragmentsizes.get(j) == null) continue;
        w += fragmentsizes.get(j);
      }
      if(n*w < 5) continue;
      System.out.printf("\t%d: %d (%2.2f%% +- 50: %2.2f%%)\n", i, fragmentsizes.get(i),
        n*fragmentsizes.get(i),n*w);
    }
  }

  /**
   * "on same" is true when the record and its mate lie on the same reference index.
   */
  public static String rinfo(SAMRecord sr, TranscriptInfo ti){
    return String.format("read: %s on %s(%s) %c %d-%d (blocks: %d) mate found: %s on same: %s %c %d-",
       sr.getReadName(),
       ti.transcriptid,
       ti.gene.id,
       (sr.getReadNegativeStrandFlag()?'-':'+'),
       sr.getAlignmentStart(),sr.getAlignmentEnd(),
       sr.getAlignmentBlocks().size(),
       !sr.getMateUnmappedFlag(),
       (sr.getReferenceIndex().intValue() == sr.getMateReferenceIndex().intValue() ? true:false),
       (sr.getMateNegativeStrandFlag()?'-':'+'),
       sr.getMateAlignmentStart()
      );
  }

  /**
   * A record and the mate that getMate found for it, both on the transcript in info.
   */
  public static class ReadPair{
    TranscriptInfo info;
    SAMRecord read1;
    SAMRecord read2;

    public String toString(){
      return String.format("read pair:\n\t%s\n\t%s\n",
       rinfo(read1, info),
       rinfo(read2, info));
    }
  }





  /**
   * tinfos holds (pair count, transcript) entries for transcripts with a nonzero count.
   * secondcount is set after sorting and is used to rank genes.
   */
  public static class GeneInfo{
    public int secondcount = 0;
    public Gene g; 
    public Vector<Pair<Integer,TranscriptInfo> > tinfos = new Vector<Pair<Integer,TranscriptInfo> > ();
  }



  public static void main(String[] args){
    LogConfig lc = LogConfig.configureLog(null, true);
    // tbam is walked read by read, and tbams is queried per transcript. Both need a .bai index
    // next to them.
    final SimpleOptionParser cmdline = new SimpleOptionParser("gtf", "tbam", "gbam", "tfasta","tbams","genome");
    cmdline.setFile("gtf", "tbam", "gbam", "tfasta","tbams");
    cmdline.setDir("genome");

    // Returns quietly when the options fail to parse.
    if(!OptionParser.parseParams(args, true, false, true, new OptionParser[]{cmdline,lc} )) return;

    final GenomeSequenceExtractor gex = new GenomeSequenceExtractor(cmdline.getFile("genome"));

    // A GTF already registered under "gtf" is reused, so it is loaded only once per registry.
    GTFAnnotation gtf = (GTFAnnotation) StaticMemoryTester.registry.get("gtf");
    if(gtf == null){
      final long t1 = System.currentTimeMillis();
      gtf = new GTFAnnotation(cmdline.getFile("gtf"));
      final long t2 = System.currentTimeMillis();
      StaticMemoryTester.registry.put("gtf", gtf);
      System.out.printf("loading gtf took: %2.3f sec\n", (t2-t1)/1000.0);
    }

    System.out.println("got gtf : " + gtf);

    final long t1 = System.currentTimeMillis();
    // Builds a transcript-id lookup over all genes, passing null for every filter.
    final HashMap<String,Transcript> t = GenomicAnnot.getTranscriptLookup(gtf.getGenes(null, null, null)); 
    final long t2 = System.currentTimeMillis();
    System.out.printf("got transcript lookip, took: %2.3f sec\n", (t2-t1)/1000.0);



    AutoResizeVector<TranscriptInfo> v = null;

    if(v == null){


      // Each entry is stored at its header id, so v.get(id) finds it later. Every FASTA transcript
      // id must exist in the GTF, or the parentGene access throws NullPointerException.
      final FastaReader<TranscriptInfo> fr = new FastaReader<TranscriptInfo>(new TransFastaHeaderParser(),cmdline.getFile("tfasta"));
      v = new AutoResizeVector<TranscriptInfo>();
      while(fr.hasNext()){
        final Pair<TranscriptInfo,String> p = fr.next();
        final TranscriptInfo ti = p.getFirst();
        ti.transcript = t.get(ti.transcriptid);
        ti.gene = ti.transcript.parentGene;
        ti.sequence = p.getSecond();
        v.set(ti.id, ti);
      }
      StaticMemoryTester.registry.put("trans", v);
    }

    final File tbam = cmdline.getFile("tbam");
    final ReadIterator rit = new ReadIterator(tbam); 

    System.out.printf("got %d transcripts\n", v.size());
    // Maps BAM reference indexes to transcripts. The BAM sequence names must be the numeric FASTA
    // ids.
    AutoResizeVector<TranscriptInfo> refindex2transcript = new AutoResizeVector<TranscriptInfo>();

    // Per-transcript pair counters, indexed by TranscriptInfo.id.
    Vector<Integer> tr2count = new Vector<Integer> ();
    for(int i=0;i<v.size();i++){
      tr2count.add(0);
    }


    // This second reader is used only for the header's sequence dictionary.
    SAMFileReader sfr = new SAMFileReader(tbam, new File(tbam.getAbsolutePath() + ".bai"));
    sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);


    for(SAMSequenceRecord ssr: sfr.getFileHeader().getSequenceDictionary().getSequences()){
      refindex2transcript.set(ssr.getSequenceIndex(),
          v.get(Integer.parseInt(ssr.getSequenceName())));
    }

    int nsame = 0;
    int nunaligned = 0;
    int ri = 0;

    int nprinted = 0;
    final AutoResizeVector<Integer> fragmentsizes = new AutoResizeVector<Integer>();

    // ri is both the loop counter and the read id expected next. The loop ends when the transcript
    // BAM is exhausted.
    for(ri = 0; rit.hasNext(); ri++){
      // Progress every million ids, where aligned reads are ri minus nunaligned.
      if(ri > 0 && ri%1000000 == 0)
        System.out.printf("after %d (%2.2f Mio) reads aligned: %d(%2.2f%%) pair concordant aligned: %d (%2.2f%%)\n",
            ri, ri/1000000.0, ri - nunaligned, 100.0*(ri-nunaligned)/ri, nsame, 100.0*nsame/ri);


      if(ri > 0 && ri%1000000 == 0){
        printFragmentDistrib(fragmentsizes, ri);
      }


      final Vector<SAMRecord> reads = readNext(rit, ri); 

      // Both a missing id and an id with only unmapped records count as unaligned.
      if(reads == null || reads.size() == 0){
        nunaligned ++;
        continue;
      }
      int sametranscript = 0;
      // used is shared with getMate, so each record ends up in at most one pair.
      final boolean [] used = new boolean[reads.size()];

      final Vector<ReadPair> pairs = new Vector<ReadPair>();

      for(int sri_i = 0; sri_i < reads.size(); sri_i++){       
        if(used[sri_i]) continue;
        // Marking sr before getMate keeps it from being its own candidate.
        used[sri_i] = true;
        final SAMRecord sr = reads.get(sri_i);
        final TranscriptInfo ti = refindex2transcript.get(sr.getReferenceIndex());
        // The mate's reference is looked up only when the mate is mapped. Otherwise pairInfo is
        // null and the record is skipped below.
        final TranscriptInfo pairInfo = sr.getMateUnmappedFlag()?null:
          refindex2transcript.get(sr.getMateReferenceIndex());


        // Only records whose mate lies on the same Transcript object are paired.
        if(ti == null || pairInfo == null|| ti.transcript != pairInfo.transcript) continue;


        final SAMRecord mate = getMate(sr, reads, used, false);
        if(mate == null) continue;

        // The fragment runs from the leftmost start to the rightmost end, inclusive. Reads at
        // 100-199 and 250-349 give 100..349, a length of 250. The printed length, en-st, is one
        // less.
        final int st = Math.min(sr.getAlignmentStart(), mate.getAlignmentStart());
        final int en = Math.max(sr.getAlignmentEnd(), mate.getAlignmentEnd());
        final int frlength = en-st+1;
        final Integer old = fragmentsizes.get(frlength);
        fragmentsizes.set(frlength, 1 + (old == null? 0:old));


        // Only fragments of 151 to 249 count toward the transcript, so the 250 from the example
        // above is not counted.
        if(frlength > 150 && frlength < 250) 
          tr2count.set(ti.id , 1 + tr2count.get(ti.id));
        // The pre-increment limits this output to the first 99 pairs overall.
        if(((++nprinted) < 100))
        System.out.printf("read: %d next pair: %s %d,%d - %d,%d length: %d\n",
            ri, ti.id,

            sr.getAlignmentStart(),sr.getAlignmentEnd(), sr.getAlignmentBlocks().size(),     mate.getAlignmentStart(),mate.getAlignmentEnd(), mate.getAlignmentBlocks().size(),
            en-st);
        sametranscript ++;
        
        final ReadPair rp = new ReadPair();
        rp.read1 = sr;
        rp.read2 = mate;
        rp.info = ti;
        pairs.add(rp);        
      }

      if(pairs.size() > 1){
        System.out.printf("multi pair mapping: %d\n", pairs.size());
        for(final ReadPair rp : pairs) 
          System.out.println(rp);
      }
      // nsame counts reads with at least one pair on a single transcript, however many pairs they
      // have.
      if(sametranscript > 0){
        nsame ++;
        if(sametranscript > 1)
          System.out.printf("read has multi transcript mapping: %d\n", ri);
      }
    }

    System.out.printf("after %d (%2.2f Mio) reads aligned: %d(%2.2f%%) pair concordant aligned: %d (%2.2f%%)\n",
        ri, ri/1000000.0, ri - nunaligned, 100.0*(ri-nunaligned)/ri, nsame, 100.0*nsame/ri);


    printFragmentDistrib(fragmentsizes, ri);


    // Groups transcripts with a nonzero count by gene id, creating a GeneInfo on first sight of
    // each gene.
    final HashMap<String,GeneInfo> g2info = new HashMap<String,GeneInfo> ();
    for(int i =0 ;i < tr2count.size(); i++){
      if(tr2count.get(i) == 0) continue;
      final TranscriptInfo ti = v.get(i);

      GeneInfo gi = g2info.get(ti.gene.id);
      if(gi == null){
        gi = new GeneInfo();
        gi.g = ti.gene;
        g2info.put(gi.g.id, gi);
      }

      gi.tinfos.add(new Pair<Integer,TranscriptInfo>(tr2count.get(i), ti));
    }




    final Vector<GeneInfo> multitrgenes = new Vector<GeneInfo>();

    // Genes with fewer than two counted transcripts are skipped. After the sort and reverse,
    // secondcount is the count of the entry at index 1.
    for(GeneInfo gi : g2info.values()){
      if(gi.tinfos.size() < 2) continue;
      Collections.sort(gi.tinfos);
      Collections.reverse(gi.tinfos);
      gi.secondcount = gi.tinfos.get(1).getFirst();
      multitrgenes.add(gi);
    }

    // The field is given by name as a string, so it must match the GeneInfo field.
    ObjectGetter.sortBy(multitrgenes, "secondcount", false);

    System.out.printf("got %d/%d multitr genes\n", multitrgenes.size(), g2info.size());


    final File tbams = cmdline.getFile("tbams");
    SAMFileReader q_sfr = new SAMFileReader(tbams, new File(tbams.getAbsolutePath() + ".bai"));
    q_sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);

    final File gbam = cmdline.getFile("gbam");
    SAMFileReader g_sfr = new SAMFileReader(gbam, new File(gbam.getAbsolutePath() + ".bai"));
    g_sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);


    for(GeneInfo gi : multitrgenes){
      System.out.printf("gene: %s tr with counts: %s\n", gi.g.id, gi.tinfos.size());
      
      gex.getGenomeSeq(gi.g.chr, gi.g.start, gi.g.end);
      
      // Maps a read id to the set of positions t_i in gi.tinfos whose transcript it aligns to. The
      // positions are not transcript ids.
      final HashMap<Integer,HashSet<Integer>> read2tr = new HashMap<Integer,HashSet<Integer>>();


      final HashSet<Integer> globalreads = new HashSet<Integer> ();
      // With contained set to true, only records lying wholly inside the gene span are returned.
      // Their integer names are collected into globalreads.
      SAMRecordIterator g_sri = g_sfr.query(gi.g.chr, gi.g.start, gi.g.end, true);
      while(g_sri.hasNext()){
        final SAMRecord sr = g_sri.next();
        int g_ri = Integer.parseInt(sr.getReadName());
        globalreads.add(g_ri);
      }
      g_sri.close();


      System.out.printf("gene got %d global reads\n", globalreads.size());


      for(int t_i = 0 ; t_i < gi.tinfos.size(); t_i ++){
        final Pair<Integer,TranscriptInfo> p = gi.tinfos.get(t_i);
        System.out.printf("\t%s: %d read pairs\n", p.getSecond().transcriptid, p.getFirst());
        final TranscriptInfo ti = p.getSecond();



        // The reference name is the numeric transcript id as text, and the range covers the whole
        // transcript sequence.
        final SAMRecordIterator sri = q_sfr.query(ti.id + "", 0, ti.sequence.length(), true);
        while(sri.hasNext()){
          final SAMRecord sr = sri.next();
          int t_ri = Integer.parseInt(sr.getReadName());

          HashSet<Integer> tv = read2tr.get(t_ri);
          if(tv == null){
            read2tr.put(t_ri, tv = new HashSet<Integer> ());
          }
          // The set removes duplicates, so both mates of one pair on the same transcript add a
          // single entry.
          tv.add(t_i);

        }
        sri.close();
      }

      int nmultireads = 0;
      // Counts reads that hit at least two transcripts of this gene.
      for(Map.Entry<Integer, HashSet<Integer> > e : read2tr.entrySet()){
        if(e.getValue().size() < 2) continue;

        nmultireads ++;
      }

      // The key set holds every read id seen on the gene's transcripts. Its overlap with
      // globalreads is the number of those reads also found in the gene's genomic region.
      final Set<Integer> treads = read2tr.keySet();

      System.out.printf("gene got %d reads with %d multitranscript reads global reads: %d global trans intersection: %d\n",
          read2tr.size(),nmultireads, globalreads.size(), 
          SetInfo.getIntersectionSize(treads, globalreads));
    }
  }
}
