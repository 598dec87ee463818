/*
 * Wraps a java.util.BitSet that is regrown by alloc_step extra bits when set is given an index
 * past its allocated size, and adds static helpers for converting between bitsets, integer
 * collections and index iterators. BitSetXML keys bitsets by tuples of name strings and writes
 * them to an XML file, with the bits themselves going to a companion BitSetIndex file at
 * consecutive slots. Reading the XML back yields IndexedBitSetContainer entries that fetch their
 * bits from that index whenever they are asked. getCumC, writeBitSetData and getRelevantBitSet
 * build running unions over a sequence of bitsets, walked forward or backward.
 */
package lmu.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import lmu.utils.index.BitSetIndex;

import org.jdom.Element;

//resizeable bitset
public class AutoResizeBitSet
{
	/**
	 * May be null only through setBitSet or the BitSet constructor; length, size, cardinality and
	 * isSet then report zero or false, and set creates a new one.
	 */
	BitSet bs = null;
	/**
	 * Extra bits added beyond the requested index whenever set has to regrow the bitset.
	 */
	int alloc_step = 10000;
    static final String BS_SUFFIX = ".bsindex";
    /**
     * The companion index file sits next to the XML, with .bsindex appended to its full path.
     */
    public static File getBSIndex(File xml)
    {
        return new File(xml.getAbsolutePath() + BS_SUFFIX);
    }
    /**
     * Shared view of a bitset that may be held in memory or loaded on demand; updateWithFilter
     * returns how many bits remain after intersecting with a filter.
     */
    public static interface BitSetInfoGetter
    {
        public int getCardinality();
        public BitSet getBitSet();
        public int updateWithFilter(BitSet bs);
    }
    /**
     * Holds named bitsets over a base size n; n is written as the root attribute and used for the
     * percentages in getInfo.
     */
    public static class BitSetXML
    {
        int n = 0;
        HashMap<Tuple, IndexedBitSetContainer>  tuple2bs = new HashMap<Tuple, IndexedBitSetContainer>();
        public BitSetXML(int n)
        {
            this.n = n;
        }
        /**
         * The names become the key tuple in their given order; the bitset is kept by reference in
         * an in-memory container.
         */
        public void add(BitSet bs, String... names)
        {
            Tuple k = new Tuple(names.length);
            for (int i=0;i<names.length;i++)
                k.set(i,names[i]);
            this.tuple2bs.put(k,new IndexedBitSetContainer(bs));
            System.out.printf("will add %s: %d\n", k, bs.cardinality());
        }
        public void write(File xml)
        {
            write(xml, getBSIndex(xml));
        }
        public String getInfo()
        {
            BufferPrintWriter bpw = new BufferPrintWriter();
            bpw.printf("indexed bitset base size: %d\n", n);
            // Percent per bit, so c*norm is the share of n: with n 200 and 50 bits set it prints
            // 25.00%. With n zero, norm is Infinity and an empty set prints NaN.
            double norm = 100.0/n;
            for (Map.Entry<Tuple,IndexedBitSetContainer>  e: tuple2bs.entrySet())
            {
                int c = e.getValue().getBitSet().cardinality();
                bpw.printf("\t%s: %d (%2.2f%%)\n", e.getKey(), c, c*norm);
            }
            return bpw.getBuffer();
        }
        /**
         * Each entry becomes a bitset element holding one n child per tuple name, followed by a
         * data element; bsi_index advances by one per stored bitset, so the entries take
         * consecutive slots in the index file starting at 0.
         */
        public void write(File xml, File bs_indexfile)
        {
            try
            {
                BitSetIndex bsi = new BitSetIndex(bs_indexfile);
                XMLStreamWriter xsw = XMLUtils.getWriter(xml);
                xsw.writeStartDocument();
                xsw.writeStartElement("bsxml");
                xsw.writeAttribute("n", ""+n);
                int bsi_index = 0;
                for (Map.Entry<Tuple,IndexedBitSetContainer>  e: tuple2bs.entrySet())
                {
                    IndexedBitSetContainer ibc = e.getValue();
                    xsw.writeStartElement("bitset");
                    for (int i=0;i<e.getKey().cardinality();i++)
                    {
                        xsw.writeEmptyElement("n");
                        xsw.writeAttribute("v", ""+e.getKey().get(i));

                    }
                    // The index is never null here, so the data element is empty and carries the
                    // slot in bs_index; the value index is 0 and the type is empty because each
                    // bitset element has a single data child.
                    bsi_index = writeEncoded(xsw, ibc.getBitSet(),bsi,"data", bsi_index,0,"");
                    xsw.writeEndElement();

                }
                xsw.writeEndElement();
                xsw.writeEndDocument();
                xsw.close();
            } catch (XMLStreamException xse)
            {
                throw new FRuntimeException("xml error:%s while writing bs-index xml: %s", xse.getMessage(), xml.getAbsolutePath());
            }
        }
        public BitSetXML(File xml)
        {
            this(xml, new File(xml.getAbsolutePath() + ".bsindex"));
        }
        public BitSetXML(File xml, File bs_indexfile)
        {
            // With a null index file the entries keep their counts but have no index to load bits
            // from.
            BitSetIndex bsi = (bs_indexfile==null)?null:new BitSetIndex(bs_indexfile);
            boolean rootelem = true;

            try
            {
                XMLStreamReader xsr = XMLUtils.getReader(FileUtils.getReader(xml));
                while (xsr.hasNext())
                {
                    int event = xsr.next();
                    if (event != XMLStreamReader.START_ELEMENT)
                        continue;
                    // The first start element is taken as the root and supplies n; any later start
                    // element the loop sees must be named bitset, otherwise reading stops with an
                    // exception.
                    if (rootelem)
                    {
                        n = XMLUtils.getIntAttrib(xsr, "n",null);
                        rootelem = false;
                        continue;
                    }
                    if (!xsr.getLocalName().equals("bitset"))
                        throw new FRuntimeException("unexcepted entry in bitsetxml: %s", xsr.getLocalName());
                    Element e = XMLUtils.readElemFromStream(xsr);
                    LinkedList<Element> names = XMLUtils.getChildren(e,"n");
                    Tuple key = new Tuple(names.size());
                    for (int i=0;i<names.size();i++)
                        key.set(i, XMLUtils.getAttrib(names.get(i), "v",null,true));
                    Element bse = e.getChild("data");
                    int value = XMLUtils.getIntAttrib(bse, "value",null);
                    Integer count = XMLUtils.getIntAttrib(bse, "count",null);
                    Integer bs_index = XMLUtils.getIntAttrib(bse, "bs_index",null);
                    // The bits themselves are not read here; only the count and the slot in the
                    // index are kept.
                    IndexedBitSetContainer ibs = new IndexedBitSetContainer(count,bsi,bs_index);
                    this.tuple2bs.put(key,ibs);
                }
            } catch (XMLStreamException xse)
            {
                throw new FRuntimeException("xml error: %s while reading from %s", xse, xse.getMessage(), xml);
            }
        }
    }
    /**
     * Holds either an in-memory bitset or a slot number in a BitSetIndex; getBitSet prefers the
     * in-memory one and otherwise reads the slot again on every call without keeping the result.
     */
    public static class IndexedBitSetContainer implements BitSetInfoGetter
    {
        BitSetIndex index;
        int bs_index;
        int cardinality = 0;
        int filtered_cardinality=0;
        BitSet cached = null;
        public IndexedBitSetContainer(BitSet bs)
        {
            this.cached = bs;
            this.cardinality = bs.cardinality();
        }
        public IndexedBitSetContainer(int cardinality, BitSetIndex index, int bs_index)
        {
            this.cardinality = cardinality;
            this.index = index;
            this.bs_index = bs_index;
        }
        public int getCardinality()
        {
            return cardinality;
        }
        public int updateWithFilter(BitSet bs)
        {
            // May load the bits from the index again; the stored and returned value is the size of
            // the intersection with the filter.
            return this.filtered_cardinality = SetInfo.intersect(bs,getBitSet()).cardinality();
        }
        public BitSet getBitSet()
        {
            if (cached != null)
                return cached;
            return this.index.read(bs_index);
        }

    }

	public AutoResizeBitSet()
	{
        // Starts empty, with regrowth adding 10000 extra bits.
        this(0,10000);
	}
	public AutoResizeBitSet(int init_size, int alloc_step)
	{
		bs = new BitSet(init_size);
		this.alloc_step = alloc_step;
	}
	public AutoResizeBitSet(BitSet bs, int alloc_step)
	{
		this.bs = bs;
		this.alloc_step = alloc_step;
	}
	/**
	 * BitSet.length is the highest set bit plus one, whereas size below is the allocated capacity
	 * in bits.
	 */
	public int length()
	{
		return (bs==null)?0:bs.length();
	}

    public void setBitSet(BitSet bs)
    {
        this.bs = bs;
    }

    public BitSet getBitSet()
    {
        return this.bs;
    }
	
	public int cardinality()
	{
		return (bs==null)?0:bs.cardinality();
	}
	/**
	 * Presizes to the largest element plus one so the following set calls need not regrow;
	 * alloc_step keeps its field default of 10000, and a negative element makes BitSet.set throw
	 * IndexOutOfBoundsException.
	 */
	public AutoResizeBitSet(Collection<Integer> col)
	{
		int maxx = 0;
		for (int i:col)
			maxx = Math.max(i, maxx);
		bs = new BitSet(maxx+1);
		this.set(col);
	}
	
	/**
	 * Keeps the elements of col whose bit is set, in col's order and with duplicates kept;
	 * negative or out-of-range values count as unset.
	 */
	public Vector<Integer> filter(Collection<Integer> col)
	{
		Vector<Integer> rv = new Vector<Integer>();
		for (int i:col)
		{
			if (!this.isSet(i))
				continue;
			rv.add(i);
		}			
		return rv;
	}
	
	/**
	 * Expects one non-negative decimal integer per line; a malformed line throws
	 * NumberFormatException unwrapped, while IOExceptions are rethrown with ln, the count of lines
	 * already applied.
	 */
	public void readFromFile(File f)
	{
        String line = null;
        int ln = 0;
		try
		{
			BufferedReader bfr =  new BufferedReader(new FileReader(f));
			while (null != (line = bfr.readLine()) )
			{
				this.set(Integer.parseInt(line));
                ln++;
			}
			bfr.close();
		} catch (IOException e)
		{
			throw new RuntimeException("error: "+e.getMessage()+
                    " at setting bits from file: "+f.getAbsolutePath()+
                    " at line: "+ln+
                    " last line: " + line,e);
		}
		
	}
	public int size()
	{
		return (bs==null)?0:bs.size();
	}

	/**
	 * BitSet.get throws on a negative index, so this guard turns negatives into false along with
	 * indices past the capacity.
	 */
	public boolean isSet(int i)
	{
		if (bs==null || i < 0 || i >= bs.size())
			return false;
		return bs.get(i);
	}
	public void set(Collection<Integer> toset)
	{
        if (toset==null)
            return;
		for (int i: toset)
			this.set(i);
		
	}
	/**
	 * Regrows only when i reaches the allocated size; extend copies the old bits into a larger set
	 * rather than letting BitSet grow one step at a time.
	 */
	public void set(int i)
	{
		if (bs == null || bs.size() <= i)
		{
			// Floating-point division makes this about i plus alloc_step rather than a rounded
			// multiple: with alloc_step 10000 and i 12345 it gives 10000*(1+1.2345) = 22345 bits.
			int nsize =(int) (alloc_step * (1.0+i/(double)alloc_step)); 
			bs = extend(bs,nsize);
		}
		
		bs.set(i);
	}
	public static BitSet toBitSet(int maxsize, int [] c)
	{
		return toBitSet(maxsize, CollectionIterator.getIterator(c));
	}
	public static BitSet toBitSet(int maxsize, Collection <Integer> c)
	{
		return toBitSet(maxsize,c.iterator());
	}
	/**
	 * maxsize is only the initial capacity; larger values are still set because BitSet grows.
	 */
	public static BitSet toBitSet(int maxsize, Iterator <Integer> it)
	{
		BitSet bs = new BitSet(maxsize);
		ObjectGetter.apply(it, i->bs.set((int)i));
		return bs;
	}
	/**
	 * Yields set bit indices in ascending order, up to the allocated size.
	 */
	public static Iterator<Integer> toIndexIterator(BitSet bs)
	{
		return new BitSetIndexOperator(bs);
	}
    public static Iterator<Integer> toIndexIterator(BitSet bs, int length)
    {
        return new BitSetIndexOperator(bs,false,length);
    }
    public static  Iterator<Integer> toIndexIterator(BitSet bs, boolean invert, int length)
    {
        return new BitSetIndexOperator(bs,invert,length);
    }
	public static Iterator<Integer> iterator(BitSet bs)
	{
		return new BitSetIndexOperator(bs);
	}
    public static Iterator<Integer> iterator(BitSet bs, boolean invert, int length)
    {

        return new BitSetIndexOperator(bs,invert,length);
    }
	/**
	 * Copies every set bit of old into a new BitSet presized to n bits, leaving old unchanged; an
	 * n below old's highest bit still keeps all bits because BitSet grows.
	 */
	public static BitSet extend(BitSet old, int n)
	{
		BitSet nbs = new BitSet(n);
		if (old==null)
			return nbs;
		ObjectGetter.apply(iterator(old), idx->nbs.set((int)idx));
		return nbs;
	}
	/**
	 * Iterates set bits, or clear bits when invert is true, limited to indices below N; next_set
	 * holds the upcoming index, or -1 once the iteration is exhausted.
	 */
	static class BitSetIndexOperator implements Iterator<Integer>
	{

		BitSet bs;

		int next_set = -1;
        boolean invert = false;
		int N=-1;
        int length;
		BitSetIndexOperator(BitSet bs)
		{
			this(bs, false, -1);
		}
		BitSetIndexOperator(BitSet bs, boolean invert, int length)
		{
			this.bs = bs;
            // A negative length means the allocated size, which also bounds the clear bits that
            // would otherwise never run out: inverting an empty BitSet of size 64 yields 0 to 63.
            N = length < 0 ? bs.size() : length;

            next_set = invert ? bs.nextClearBit(0) : bs.nextSetBit(0);
            next_set = next_set >= N ?-1 : next_set;
			this.invert = invert;
		}
		
		@Override
		public boolean hasNext()
		{
			return next_set >=0;
		}

		@Override
		public Integer next()
		{
			// Once exhausted, next returns -1 rather than throwing NoSuchElementException.
			int rv = next_set;
			if (next_set >= 0)
			{
				next_set = invert ? bs.nextClearBit(next_set + 1) : bs.nextSetBit(next_set+1);
                next_set = next_set >= N ? -1 : next_set;
			}
			return rv;
		}
		
	}

    public static Vector<Integer> getAutoCumulativeCardinality(Vector<AutoResizeBitSet> bsets, boolean up)
    {
        return getCumulativeCardinality(toBitSets(bsets), up);
    }

    static public int DIRECT_BS_FLAG=1;
    static public int CUM_UP_BS_FLAG=2;
    static public int CUM_DOWN_BS_FLAG=4;
    /**
     * Flags for writeBitSetData, combined by sum or bitwise or; ALL_BS_FLAG is 7 and selects all
     * three kinds.
     */
    static public int ALL_BS_FLAG = DIRECT_BS_FLAG + CUM_UP_BS_FLAG + CUM_DOWN_BS_FLAG;
	/**
	 * Without an index the element holds the bits as encoded character data and bsi_index is
	 * returned unchanged; with an index the element is empty, gets a bs_index attribute, the bits
	 * go to that slot and the next slot is returned. A null bitset writes nothing. Attributes are
	 * written before any content, as the stream writer requires.
	 */
	static int writeEncoded(XMLStreamWriter xsw, BitSet bs, BitSetIndex bsi, String elem_name, int bsi_index, int value_index, String typename) throws XMLStreamException {
        Logger log = LogConfig.getLogger();
        if (bs == null)
            return bsi_index;
		if (bsi == null)
		{
			xsw.writeStartElement(elem_name);
		} else
		{
			xsw.writeEmptyElement(elem_name);
		}
        // Share of set bits in the allocated size: 640 of 64000 logs 1.00%.
        log.info("will write %s:%d to idx: %s type: %s count: %d/%d (%2.2f%%)\n", elem_name, value_index  , bsi_index, typename, bs.cardinality(), bs.size(), 100.0*bs.cardinality()/bs.size());
		xsw.writeAttribute("value", ""+value_index);
		xsw.writeAttribute("type",typename);
		xsw.writeAttribute("count","" + bs.cardinality());
		if (bsi == null)
		{
			
			XMLUtils.writeEncodedCData(xsw, bs);
			xsw.writeEndElement();
			return bsi_index;
		} 
		xsw.writeAttribute("bs_index", ""+bsi_index);
		bsi.write(bs,bsi_index);
		return bsi_index+1;
	}
	/**
	 * For each position i, writes up to three elements in the order direct, cumup, cumdown, all
	 * with value i, threading the slot counter through so the slots stay consecutive; returns the
	 * next free slot.
	 */
	public static int writeBitSetData(XMLStreamWriter xsw, 
			String elem_name,
			Vector<BitSet> bitsets, 
			BitSetIndex bsi,
			int bsi_index,
            int WRITE_BITSET_FLAGS)
	{
		int rv = bsi_index;

        // Each kind is picked by masking: a flag value of 5 selects direct and cumdown but not
        // cumup.
        boolean cum_up = (WRITE_BITSET_FLAGS & CUM_UP_BS_FLAG) > 0;
        boolean cum_down = (WRITE_BITSET_FLAGS & CUM_DOWN_BS_FLAG)>0;
        boolean w_direct = (WRITE_BITSET_FLAGS & DIRECT_BS_FLAG) > 0;

        // Both running unions are computed once, before the loop, rather than per element.
        Pair<Vector<Integer>, Vector<BitSet>> cumUpPair = !cum_up ? null : getCumC(bitsets,true);
        Pair<Vector<Integer>, Vector<BitSet>> cumDownPair = !cum_down ? null : getCumC(bitsets, false);
		try {
            for (int i = 0; i < bitsets.size(); i++)
            {
                if (w_direct)
                    rv = writeEncoded(xsw, bitsets.get(i), bsi, elem_name, rv, i, "direct");
                if (cum_up)
					rv = writeEncoded(xsw, cumUpPair.getSecond().get(i), bsi, elem_name, rv,i, "cumup");
                if (cum_down)
					rv = writeEncoded(xsw, cumDownPair.getSecond().get(i), bsi, elem_name, rv,i, "cumdown");

            }
            return rv;

        } catch (XMLStreamException xse)
        {
            throw new FRuntimeException("xml error: %s while writing %d %s elems with bitset indeces", xse,xse.getMessage(), bitsets.size(),elem_name);
        }

	}
	
	/**
	 * Walks bsets forward when up is true and backward otherwise, recording for each step the
	 * union of all non-null sets seen so far and its cardinality. Results are appended in walk
	 * order, so going down the first entry belongs to the last input. Leading nulls give an empty
	 * BitSet and 0, and the first non-null set is recorded as the input object itself. Example, up
	 * over [{1}, null, {2,3}]: counts 1, 1, 3.
	 */
	public static Pair<Vector<Integer>,Vector<BitSet>> getCumC(Vector<BitSet>bsets, boolean up)
	{
        Vector<Integer> rv = new Vector<Integer>();
        Vector<BitSet> rv_bsets = new Vector<BitSet>();
		int start = (up)?0:bsets.size()-1;
		int end = up?bsets.size():-1;
		int inc = up?1:-1;
		BitSet last = null;
        int value = 0 ;
		for (int i=start;i!= end; i += inc)
		{
            BitSet current = bsets.get(i);
			if (last == null)
            {
                value = 0;
                last = current;
                value =  current==null ? 0 : current.cardinality();
            }
            else
            {
				if (current == null)
                    value = last== null ? 0  : last.cardinality();
                else {
                    last = SetInfo.union(last, current);
                    value = last.cardinality();
                }
            }
            if (last == null)
                rv_bsets.add(new BitSet(1));
            else
                rv_bsets.add(last);

			rv.add(value);


		}
		return Pair.create(rv,rv_bsets);
	}
    public static Vector<Integer> getCumulativeCardinality(Vector<BitSet>bsets, boolean up)
    {
        return getCumC(bsets,up).getFirst();
    }
    public static Vector<BitSet> getCumulativeBitSets(Vector<BitSet>bsets, boolean up)
    {
        return getCumC(bsets,up).getSecond();
    }

    public static Vector<BitSet> toBitSets(Vector<AutoResizeBitSet> v)
    {
        // Null entries stay null, which getCumC treats as empty.
        return ObjectGetter.map(v,arb->arb==null?null:arb.getBitSet());
    }

    //starts with the bits in none of the sets, then adds the sets one by one while fewer than max_level*n bits are set
    public static Vector<BitSet> getRelevantBitSet(int n, Vector<BitSet> direct_sets, double max_level, boolean up)
    {
        // Threshold in bits, truncated: n 1000 and max_level 0.5 give 500; the first union to
        // reach it ends the loop and is not included.
        int maxlevel = (int) (max_level * n);
        BitSet full =getFullBS(n);
        // With no direct sets the result is just the full range 0 to n-1.
        if (direct_sets.size()==0)
            return ObjectGetter.toVector(new BitSet[]{full});
        Vector<BitSet> v = getCumulativeBitSets(direct_sets,up);
        int sumbs_idx = up ? v.size()-1:0;
        full = SetInfo.minus(full, v.get(sumbs_idx));
        Vector<BitSet> rv = new Vector<BitSet>();
        if (up)
            rv.add(full);
        BitSet current = (full);

        int end = up ? direct_sets.size(): -1;
        int step = up ? 1:-1;
        for (int i=up ? 0 :direct_sets.size()-1;i != end;i += step)
        {
            // A null direct set leaves the union unchanged but, below the threshold, still adds
            // another entry.
            current = (direct_sets.get(i)==null) ? current : SetInfo.union(current,direct_sets.get(i));
            if (current.cardinality() >=maxlevel)
                break;
            rv.add(current);
        }
        // Going down, the unions were collected from the last set backward; reversing puts the
        // widest union first, then full is placed in front, as in the up case.
        if (!up)
        {
            Collections.reverse(rv);
            rv.insertElementAt(full,0);
        }
        return rv;
    }
    /**
     * Only the last element sizes the bitset, so v is expected in ascending order; unsorted input
     * still works because BitSet grows. An empty v gives an empty bitset.
     */
    public static BitSet sortedInttoBitSet(Vector<Integer> v)
    {
        if (v.size()==0)
            return new BitSet(1);
        BitSet rv = new BitSet(v.get(v.size()-1)+1);
        ObjectGetter.apply(v,idx->rv.set(idx));
        return rv;
    }
    /**
     * Sets bits 0 to size-1; a size of zero gives an empty set.
     */
    public static BitSet getFullBS(int size)
    {
        BitSet bs = new BitSet(size);
        for (int i=0;i<size;i++)
            bs.set(i);
        return bs;
    }

    /**
     * Flips every bit up to the allocated size, not just up to length: a BitSet of size 64 with
     * only bit 3 set ends with 63 bits set.
     */
    static void invert(BitSet bs)
    {
        for (int i = 0; i < bs.size();i++)
        {
            bs.flip(i);
        }
    }
    public static void main(String [] args)
    {
    }

}
