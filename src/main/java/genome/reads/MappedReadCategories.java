/*
 * Keeps, for one named classification of mapped reads, sets of read indices by category type,
 * biotype and chromosome, and by mismatch or clip count on the forward and reverse strand, and
 * reads and writes them as XML. There are two storage forms. The plain maps hold the bitsets
 * themselves, encoded inline in the XML. The container maps and vectors refer to numbered slots in
 * a BitSetIndex, and readXML fills one form or the other depending on whether it is given an
 * index. writeXML copies containers back into the plain maps where needed, numbers index slots
 * consecutively and returns the next free slot, so several classifications can share one index
 * file.
 */
package genome.reads;

import java.io.File;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.AutoResizeBitSet.IndexedBitSetContainer;
import lmu.utils.BufferPrintWriter;
import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.index.BitSetIndex;

public class MappedReadCategories
{
  /**
   * Shared counter for the Types constants: each constant copies it into its own n and increments
   * it when constructed, so the constants get 0, 1, 2 and so on in declaration order, MAPPED being
   * 0 and RW_CLIPPED 11.
   */
  private static int cn=0;
  public enum Types
  {
    MAPPED, RRNA, PAIRMAPPED, SAMECHRMAPPED, STRANDSPECIFIC, STRANDINVERSESPECIFIC, EXON, MULTIMAPPED, SMALLINSERT ,SPLIT, FW_CLIPPED, RW_CLIPPED;
    int n=cn++;
    /**
     * Registers each constant under its name, so get can turn the name attribute of a type element
     * back into the constant.
     */
    Types(){EnumGetter.add(this + "", this);}
    public static Types get(String n){return (Types)EnumGetter.get(n);};
  };
  String name="";
  /**
   * Total number of reads in the classification; it bounds the universe in getCumulative, scales
   * the percentages in toString and is what getClipsUnder returns when no container exists for a
   * count.
   */
  int n=0;
  static final String ELEM_NAME="classification";
  
  /**
   * Plain read sets, filled by readXML without an index or, inside writeXML, copied from the
   * containers; each set bit is a read index.
   */
  HashMap<Types, BitSet> classes=new HashMap<Types, BitSet>();
  HashMap<String, BitSet> biotype2reads=new HashMap<String,BitSet>();
  HashMap<String, BitSet> chr2reads=new HashMap<String,BitSet>();
  
  /**
   * Per-strand maps from a mismatch or clip count to the reads having it; filled only by readXML
   * without an index.
   */
  HashMap<Integer, BitSet> fw_mismatches=new HashMap<Integer, BitSet>();
  HashMap<Integer, BitSet> rw_mismatches=new HashMap<Integer, BitSet>();
  HashMap<Integer, BitSet> fw_clips=new HashMap<Integer, BitSet>();
  HashMap<Integer, BitSet> rw_clips=new HashMap<Integer, BitSet>();

  /**
   * The four vectors are filled only by readXML with an index, appended in document order, so
   * position i holds the set that writeIntMap wrote with value i. The three maps are filled by
   * readXML with an index, or built from the plain maps on the first call of their getters.
   */
  Vector<IndexedBitSetContainer> fw_clips_c=new Vector<IndexedBitSetContainer>();
  Vector<IndexedBitSetContainer> rw_clips_c=new Vector<IndexedBitSetContainer>();
  Vector<IndexedBitSetContainer> fw_mismatches_c=new Vector<IndexedBitSetContainer>();
  Vector<IndexedBitSetContainer> rw_mismatches_c=new Vector<IndexedBitSetContainer>();
  HashMap<Types, AutoResizeBitSet.IndexedBitSetContainer> classes_c=new HashMap<Types, IndexedBitSetContainer>();
  HashMap<String, AutoResizeBitSet.IndexedBitSetContainer> biotype2reads_c=new HashMap<String, IndexedBitSetContainer>();
  HashMap<String, AutoResizeBitSet.IndexedBitSetContainer> chr2reads_c=new HashMap<String, IndexedBitSetContainer>();

  public MappedReadCategories() {}
  /**
   * Expects xsr to stand on a classification start element, since readXML first reads its type and
   * n attributes.
   */
  public MappedReadCategories(XMLStreamReader xsr, String src_info, BitSetIndex bsi)
  {
    this();
    readXML(xsr, src_info, bsi);
  }

  /**
   * For keys 1 up to the largest key, entry i is the union of m's sets for 1..i, and entry 0 is
   * every read in 0..n-1 outside all of them; a key 0 in m is not used. Example: n=5, m={1:{0},
   * 2:{3}} gives [{1,2,4}, {0}, {0,3}]. A null maximum key yields an empty vector.
   */
  public Vector<BitSet> getCumulative(HashMap<Integer, BitSet> m)
  {
    Integer max=NumUtils.max(m.keySet());
    if(max==null) return new Vector<BitSet>();
    BitSet full=new BitSet(n);
    int i=0; while(i<n) full.set(i++);
    Vector<BitSet> v=new Vector<BitSet>();
    // Placeholder for slot 0, filled after the loop once the union over all counts is known.
    v.add(null);
    BitSet last=null;
    for(int i1=1; i1<=max; i1++)
    {
      BitSet bs=m.get(i1); 
      bs=(last==null) ? bs : SetInfo.union(bs, last);
      v.add(bs);
      last=bs;
    }
    // slot 0 holds all reads not contained in any of the cumulative sets
    if(last!=null) full=SetInfo.minus(full, last);
    v.set(0, full);
    return v;
  }
  public Vector<BitSet> getCumulativeSplits(boolean fw)
  {
    return getCumulative(fw ? fw_clips : rw_clips);
  }
  public Vector<BitSet> getCumulativeMismatches(boolean fw)
  {
    return getCumulative(fw ? fw_mismatches : rw_mismatches);
  }
  public BitSet getStrandSpecific(boolean inverse)
  {
    return inverse ?  classes.get(Types.STRANDINVERSESPECIFIC) : classes.get(Types.STRANDSPECIFIC);
  }
  public Map<Types, AutoResizeBitSet.IndexedBitSetContainer> getClasses()
  {
    // The wrappers are built only once; later changes to classes are not reflected while this
    // cache is non-empty.
    if(classes_c.size()!=0) return classes_c;
    for(Map.Entry<Types, BitSet> e: classes.entrySet())
    {
      classes_c.put(e.getKey(), new IndexedBitSetContainer(e.getValue()));
    }
    return classes_c;
  }
  public Map<String, AutoResizeBitSet.IndexedBitSetContainer> getBiotypes()
  {
    if(biotype2reads_c.size()!=0) return biotype2reads_c;
    for(Map.Entry<String, BitSet> e: biotype2reads.entrySet())
    {
      biotype2reads_c.put(e.getKey(), new IndexedBitSetContainer(e.getValue()));
    }
    return biotype2reads_c;
  }
  public Map<String, AutoResizeBitSet.IndexedBitSetContainer> getChrs()
  {
    if(chr2reads_c.size()!=0) return chr2reads_c;
    for(Map.Entry<String, BitSet> e: chr2reads.entrySet())
    {
      chr2reads_c.put(e.getKey(), new IndexedBitSetContainer(e.getValue()));
    }
    return chr2reads_c;
  }
  public Vector<AutoResizeBitSet.IndexedBitSetContainer> getMismatches(boolean fw)
  {
    return fw ? fw_mismatches_c : rw_mismatches_c;
  }
  /**
   * The parameter n shadows the read-count field, which is reached as this.n. Returns the recorded
   * cardinality of the container at position n, or the total read count when there is no such
   * position; with 3 containers, n=3 returns this.n.
   */
  public Integer getClipsUnder(boolean fw, int n)
  {
    Vector<AutoResizeBitSet.IndexedBitSetContainer> v=getClips(fw);
    if(v.size()<=n) return this.n;
    return v.get(n).getCardinality();
  }
  public Vector<AutoResizeBitSet.IndexedBitSetContainer> getClips(boolean fw)
  {
    return fw ? fw_clips_c : rw_clips_c ;
  }
  public String toString()
  {
    BufferPrintWriter bpw=new BufferPrintWriter();
    bpw.printf("read categories name: %s, %d reads\n", name,  n);
    // Percent per read; with n of 0 this is infinite, and the printed percentages become infinite
    // or NaN.
    double norm=100.0/n;
    // Calling the getters here also fills the container caches from the plain maps.
    for(Map.Entry<Types, AutoResizeBitSet.IndexedBitSetContainer> e: getClasses().entrySet())
    {
      int rn=e.getValue().getCardinality();
      bpw.printf("\t%s: %d (%2.2f%%) reads\n", e.getKey(), rn,  norm*rn);
    }
    for(Map.Entry<String, AutoResizeBitSet.IndexedBitSetContainer> e: getBiotypes().entrySet())
    {
      int rn=e.getValue().getCardinality();
      bpw.printf("\tbiotype: %s: %d reads (%2.2f %%)\n", e.getKey(), rn,  norm*rn);
    }
    for(Map.Entry<String, AutoResizeBitSet.IndexedBitSetContainer> e: getChrs().entrySet())
    {
      int rn=e.getValue().getCardinality();
      bpw.printf("\tbiotype: %s: %d reads (%2.2f %%)\n", e.getKey(), rn,  norm*rn);
    }
    return bpw.getBuffer();
  }
  public BitSet getReadsUnderMM(int mm)
  {
    return null;
  }

  /**
   * Writes one element per key. With an index, the sets become numbered slots starting at
   * bitset_idx, and the returned value is the next free slot. Without an index, the sets are
   * embedded inline and bitset_idx is returned unchanged. An empty m with containers read from
   * an index writes the containers' sets as they are (they are filtered already).
   */
  int writeIntMap(XMLStreamWriter xsw, Map<Integer, BitSet> m, Vector<IndexedBitSetContainer> read_c, int norm, String elem, boolean fw, int bitset_idx, BitSetIndex bsi) throws XMLStreamException
  {
    // Nothing is written, and no slot is used, when there is neither a map nor any read
    // containers.
    if((m==null || m.size()==0) && read_c.size()==0) return bitset_idx;
    if(bsi!=null)
    {      
      // m must be non-null on this path, as its key set is printed and used.
      System.out.printf("get %s:%s keys: %s\n", elem, fw, m.keySet());
      // From m, builds a dense vector over keys 0..max with null where a key is missing, so keys
      // {0,2} give [m0, null, m2]; with an empty m it takes the sets loaded through the
      // containers.
      Vector<BitSet> v=m.size()==0 ? ObjectGetter.map(read_c, c -> c.getBitSet()) : ObjectGetter.map(IteratorUtils.getIntIterator(0, NumUtils.max(m.keySet())+1), idx -> m.get(idx));
      if(m.size()>0) v=AutoResizeBitSet.getRelevantBitSet(norm, v, 0.99, true);
      int rv=bitset_idx;
      for(int i=0; i<v.size(); i++)
      {
        xsw.writeEmptyElement(elem);
        // value is the position in v, not necessarily the original key; readXML ignores it when
        // reading with an index and relies on document order instead.
        xsw.writeAttribute("value", ""+i);
        xsw.writeAttribute("fw", ""+fw);
        xsw.writeAttribute("count", ""+v.get(i).cardinality());
        xsw.writeAttribute("bsi_index", ""+rv);
        // Each set goes into the next consecutive slot, so the returned rv is bitset_idx plus the
        // number of sets written.
        bsi.write(v.get(i), rv);
        rv++;        
      }
      return rv;
    } else
    for(Map.Entry<Integer, BitSet> e: m.entrySet())
    {
      xsw.writeStartElement(elem);
      xsw.writeAttribute("fw", ""+fw);
      xsw.writeAttribute("num", "" + e.getKey());
      XMLUtils.writeEncodedCData(xsw, e.getValue());
      xsw.writeEndElement();
    }
    return bitset_idx;
  }
  /**
   * Slots are assigned in a fixed order: classes, biotypes and chromosomes, then forward and
   * reverse mismatches, then forward and reverse clips. The return value is the next free slot.
   * Also sets this.name to the given name.
   */
  public int writeXML(XMLStreamWriter xsw, String name, int bitset_idx, BitSetIndex bsi)
  {
    int rv=bitset_idx;
    try
    {
      xsw.writeStartElement(ELEM_NAME);      
      this.name=name;
      xsw.writeAttribute("type", name);
      xsw.writeAttribute("n", ""+n);
      // read with an index, only the containers hold the sets
      if(classes.size()==0) for(Map.Entry<Types, IndexedBitSetContainer> e: classes_c.entrySet()) classes.put(e.getKey(), e.getValue().getBitSet());
      if(biotype2reads.size()==0) for(Map.Entry<String, IndexedBitSetContainer> e: biotype2reads_c.entrySet()) biotype2reads.put(e.getKey(), e.getValue().getBitSet());
      if(chr2reads.size()==0) for(Map.Entry<String, IndexedBitSetContainer> e: chr2reads_c.entrySet()) chr2reads.put(e.getKey(), e.getValue().getBitSet());
      for(Map.Entry<Types, BitSet> e: classes.entrySet())
      {
        if(bsi!=null)
        {
          xsw.writeEmptyElement("type");
          xsw.writeAttribute("name", ""+e.getKey());
          xsw.writeAttribute("count", ""+e.getValue().cardinality());
          xsw.writeAttribute("bsi_index", ""+rv);
          bsi.write(e.getValue(), rv++);
        } else
        {
          xsw.writeStartElement("type");
          xsw.writeAttribute("name", ""+e.getKey());
          XMLUtils.writeEncodedCData(xsw, e.getValue());
          xsw.writeEndElement();
        }
      };
      if(biotype2reads.size()>0)
      for(Map.Entry<String, BitSet> e: biotype2reads.entrySet())
      {
        if(bsi!=null)
        {
          xsw.writeEmptyElement("biotype");
          xsw.writeAttribute("name", ""+e.getKey());
          xsw.writeAttribute("count", ""+e.getValue().cardinality());
          xsw.writeAttribute("bsi_index", ""+rv);
          bsi.write(e.getValue(), rv++);
        } else
        {
          xsw.writeStartElement("biotype");
          xsw.writeAttribute("name", ""+e.getKey());
          XMLUtils.writeEncodedCData(xsw, e.getValue());
          xsw.writeEndElement();
        }        
      };
      if(chr2reads.size()>0)
      for(Map.Entry<String, BitSet> e: chr2reads.entrySet())
      {
        if(bsi!=null)
        {
          xsw.writeEmptyElement("chr");
          xsw.writeAttribute("name", ""+e.getKey());
          xsw.writeAttribute("count", ""+e.getValue().cardinality());
          xsw.writeAttribute("bsi_index", ""+rv);
          bsi.write(e.getValue(), rv++);
        } else
        {
          xsw.writeStartElement("chr");
          xsw.writeAttribute("name", ""+e.getKey());
          XMLUtils.writeEncodedCData(xsw, e.getValue());
          xsw.writeEndElement();
        }        
      };
      // classes must contain MAPPED here; its read count is passed to writeIntMap as norm.
      int norm=classes.get(Types.MAPPED).cardinality();
      rv=writeIntMap(xsw, fw_mismatches, fw_mismatches_c, norm, "mismatches", true, rv, bsi);
      rv=writeIntMap(xsw, rw_mismatches, rw_mismatches_c, norm, "mismatches", false, rv, bsi);
      rv=writeIntMap(xsw, fw_clips, fw_clips_c, norm,  "clips", true, rv, bsi);
      rv=writeIntMap(xsw, rw_clips, rw_clips_c, norm,  "clips", false, rv, bsi);
      xsw.writeEndElement();
    } catch (XMLStreamException xse)
    {
      // XML errors are rethrown unchecked, carrying the classification name.
      throw new FRuntimeException("xml error: %s while writing classification %s", xse, xse.getMessage(), name); 
    }
    return rv;
  }

  /**
   * Consumes child elements until the end of the enclosing classification element and returns
   * there, so a caller can go on with the next one; the reader is closed only if the stream runs
   * out first. Elements other than mismatches, clips, type, biotype and chr are skipped.
   */
  public void readXML(XMLStreamReader xsr, String src_info, BitSetIndex bsi)
  {
    try
    {
      name=XMLUtils.getAttrib(xsr, "type", null, false);
      n=XMLUtils.getIntAttrib(xsr, "n", null);
      while(xsr.hasNext())
      {
        int event=xsr.next();
        if (event == XMLStreamConstants.END_ELEMENT && xsr.getLocalName().equals(ELEM_NAME))
          return;
        if(event!=XMLStreamConstants.START_ELEMENT) continue;
        if(xsr.getLocalName().equals("mismatches"))
        {
          Integer count=XMLUtils.getIntAttrib(xsr, "count", null);
          Integer bs_index=XMLUtils.getIntAttrib(xsr, "bsi_index", null);
          boolean fw=XMLUtils.getBooleanAttrib(xsr, "fw", null);
          Integer num_mm=XMLUtils.getIntAttrib(xsr, "num", null);
          // Inline files carry the count in num, indexed ones in value.
          if(num_mm==null) num_mm=XMLUtils.getIntAttrib(xsr, "value", null);
          // With an index only the stored count and slot are kept and the count key is not used,
          // so the vector position comes from the order of the elements in the file.
          if(bsi!=null)
          {          
            Vector<IndexedBitSetContainer> t2=fw ? fw_mismatches_c : rw_mismatches_c;
            t2.add(new IndexedBitSetContainer(count, bsi, bs_index));
          } else
          {
            HashMap<Integer, BitSet> target=fw ? fw_mismatches : rw_mismatches;
            target.put(num_mm, XMLUtils.<BitSet>readEncodedCData(xsr));
          }
        } else if(xsr.getLocalName().equals("clips"))
        {
          Integer count=XMLUtils.getIntAttrib(xsr, "count", null);
          Integer bs_index=XMLUtils.getIntAttrib(xsr, "bsi_index", null);
          Integer num_clips=XMLUtils.getIntAttrib(xsr, "num", null);
          if(num_clips==null) num_clips=XMLUtils.getIntAttrib(xsr, "value", null);
          boolean fw=XMLUtils.getBooleanAttrib(xsr, "fw", null);
          if(bsi!=null)
          {          
            Vector<IndexedBitSetContainer> t2=fw ? fw_clips_c : rw_clips_c;
            t2.add(new IndexedBitSetContainer(count, bsi, bs_index));
          } else
          {
            HashMap<Integer, BitSet> target=fw ? fw_clips : rw_clips;
            target.put(num_clips, XMLUtils.<BitSet>readEncodedCData(xsr));
          }
        } else if(xsr.getLocalName().equals("type"))
        {
          Types t=Types.get(XMLUtils.getAttrib(xsr, "name", null, true));
          Integer count=XMLUtils.getIntAttrib(xsr, "count", null);
          Integer bs_index=XMLUtils.getIntAttrib(xsr, "bsi_index", null);
          if(bsi!=null)
          {          
            classes_c.put(t, new IndexedBitSetContainer(count, bsi, bs_index));
          } else
          {
            BitSet bs=(BitSet)XMLUtils.readEncodedCData(xsr);
            classes.put(t, bs);
          }
        } else if(xsr.getLocalName().equals("biotype"))
        {
          String t=XMLUtils.getAttrib(xsr, "name", null, true);
          Integer count=XMLUtils.getIntAttrib(xsr, "count", null);
          Integer bs_index=XMLUtils.getIntAttrib(xsr, "bsi_index", null);
          if(bsi!=null)
          {          
            biotype2reads_c.put(t, new IndexedBitSetContainer(count, bsi, bs_index));
          } else
          {
            BitSet bs=(BitSet)XMLUtils.readEncodedCData(xsr);
            biotype2reads.put(t, bs);
          }
        } else if(xsr.getLocalName().equals("chr"))
        {
          Integer count=XMLUtils.getIntAttrib(xsr, "count", null);
          Integer bs_index=XMLUtils.getIntAttrib(xsr, "bsi_index", null);
          String t=XMLUtils.getAttrib(xsr, "name", null, true);
          if(bsi!=null)
          {          
            chr2reads_c.put(t, new IndexedBitSetContainer(count, bsi, bs_index));
          } else
          {
            BitSet bs=(BitSet)XMLUtils.readEncodedCData(xsr);
            chr2reads.put(t, bs);
          }
        }
      }
      xsr.close();
    } catch (XMLStreamException xse)
    {
      throw new FRuntimeException("xml error: %s while reading classification from %s", xse, xse.getMessage(), src_info); 
    }
  }
  public static HashMap<String, MappedReadCategories> readXML(File f, File indexf)
  {
    // The index is used only when its file exists; otherwise every classification is read inline.
    BitSetIndex bsi=indexf!=null && indexf.exists() ? new BitSetIndex(indexf) : null;
    final BitSetIndex lbsi=bsi;
    Iterator<MappedReadCategories> it=XMLUtils.getConvertedIterator(f, ELEM_NAME, xsr -> new MappedReadCategories(xsr,""+f, lbsi));
    // The result is keyed by each classification's type attribute.
    return ObjectGetter.buildReverseMap(it, mc -> mc.name);
  }
  /**
   * norm is the percentage per read: c=50 with norm 0.1 (100 reads) gives "name: 50 (5.00 %)".
   */
  static String getInfo(String name, BitSet bs, double norm)
  {
    int c=bs.cardinality();
    return String.format("%s: %d (%2.2f %%)\n", name, c, c*norm);
  }
  public static void main(String[] args)
  {
    SimpleOptionParser cmd=new SimpleOptionParser("xml", "test", "convert"); 
    cmd.setFile("xml");
    cmd.setSwitches("test");
    cmd.setOptional(new String[]{"convert"});
    if(!OptionParser.parseParams(args, true, false, true, cmd)) return;
    File f=cmd.getFile("xml");
    // The index is looked for next to the XML file, under its path plus .bs_index, and the
    // converted output uses the same naming.
    File indexf=new File(f.getAbsolutePath()+".bs_index");
    HashMap<String, MappedReadCategories> infos=readXML(f, indexf);
    if(cmd.isOptionSet("convert"))
    {
      File of=cmd.getFile("convert");
      File of_index=new File(of.getAbsolutePath()+".bs_index");
      BitSetIndex bsi=new BitSetIndex(of_index);
      XMLStreamWriter xsw=XMLUtils.getWriter(FileUtils.getWriter(of));
      try
      {
        xsw.writeStartDocument();
        xsw. writeStartElement("mapping");
        // Slot numbers run on across all classifications, because each writeXML call returns the
        // next free slot.
        int bs_index=0;
        for(MappedReadCategories mc: infos.values())
          bs_index=mc.writeXML(xsw, mc.name, bs_index, bsi);
        xsw.writeEndElement();
        xsw.writeEndDocument();          
        xsw.close();
      } catch (XMLStreamException xse)
      {
        throw new FRuntimeException("xml error: %s while writing mapping infos", xse, xse.getMessage()); 
      }
    }
    for(MappedReadCategories rc: infos.values())
    {
      System.out.println(rc);
      // Compares the count stored in each forward clip container with the cardinality of its
      // loaded set.
      for(IndexedBitSetContainer ibc:rc.getClips(true))
        System.out.printf("fw clip: %d vs %d\n", ibc.getCardinality(), ibc.getBitSet().cardinality());
    }
    if(cmd.isSet("test"))
    {    
      // The test assumes categories named first, second and paired. With an index present, only
      // the container maps are filled, so the plain maps used below stay empty unless -convert
      // filled them while writing.
      MappedReadCategories fw=infos.get("first");
      MappedReadCategories rw=infos.get("second");
      MappedReadCategories paired=infos.get("paired");
      // The digits in each expression refer to the bitset arguments that follow it, by position.
      BitSet prot_coding_pairs=SetInfo.evalBitSetExpression(fw.n, " (0 ^ 1)", paired.classes.get(Types.SAMECHRMAPPED), fw.biotype2reads.get("protein_coding"));
      double norm=100./fw.n;
      System.out.println(getInfo("prot coding pairs", prot_coding_pairs, norm));
      BitSet split_reads=SetInfo.evalBitSetExpression(fw.n, " (0 + 1)", fw.classes.get(Types.SPLIT), rw.classes.get(Types.SPLIT));
      System.out.println(getInfo("split reads", split_reads, norm));
      BitSet clipped_reads=SetInfo.evalBitSetExpression(fw.n, " (0 + 1 + 2 +3)", fw.classes.get(Types.FW_CLIPPED), rw.classes.get(Types.FW_CLIPPED), fw.classes.get(Types.RW_CLIPPED), rw.classes.get(Types.RW_CLIPPED));
      System.out.println(getInfo("clipped reads", clipped_reads, norm));
      BitSet proper_pairs=SetInfo.evalBitSetExpression(fw.n, "0 - 1 - 2", prot_coding_pairs,split_reads, clipped_reads);
      System.out.println(getInfo("proper reads", proper_pairs, norm));

      BitSet rRna__pairs=SetInfo.evalBitSetExpression(fw.n, " (0 ^ (1 + 2))", paired.classes.get(Types.SAMECHRMAPPED), fw.biotype2reads.get("rRNA"), fw.biotype2reads.get("Mt_rRNA"));
      BitSet rRna_proper_pairs=SetInfo.evalBitSetExpression(fw.n, "0 - 1 - 2", rRna__pairs, split_reads, clipped_reads);
      System.out.println(getInfo("rRna proper reads", rRna_proper_pairs, norm));      
    }
  }
}
