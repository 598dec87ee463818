/*
 * Holds a pairing between a source and a destination region vector, with two seqid values,
 * optional protein subregions and an optional protein alignment. Instances are built by parsing an
 * XML element or stream through initFromXML and written back through writeXML, which getXML wraps
 * to produce a JDOM element. The last three methods cut the protein subregions out of the two
 * given protein sequences and count identities through the stored alignment, so they need both
 * protein regions and the alignment to be set.
 */
package genome;

import algo.alignment.Alignment;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import lmu.utils.BufferPrintWriter;
import lmu.utils.FRuntimeException;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 *
 A RegionAlignment represents an alignment between regions of two seqs.

 The xml element carries the dna and prot seqids as attributes, followed by the
 optional protein alignment, the src and dst region vectors and the optional
 src/dst protein regions.

 */
public class RegionAlignment {
    public static final String RA_ELEM_NAME="ra";

    public double dna_seqid;
    public double prot_seqid;

    public Region1D src_prot_region;
    public Region1D dst_prot_region;
    public RegionVector src;
    public RegionVector dst;
    public Alignment ali = null;

    public RegionAlignment() {

    }

    /**
     * The result shares the same region vector and region objects, swapped between the src and dst
     * sides, while the seqids are kept unchanged. Only the alignment is rebuilt, through
     * reverseAli.
     */
    public RegionAlignment reverse() {
        RegionAlignment ra = new RegionAlignment();
        ra.src = dst;
        ra.dst = src;
        ra.dna_seqid = dna_seqid;
        ra.prot_seqid = prot_seqid;
        ra.src_prot_region = dst_prot_region;
        ra.dst_prot_region = src_prot_region;
        ra.ali = ali == null ? null : ali.reverseAli();
        return ra;
    }

    /**
     * The attributes are read first, so the reader must be positioned on the start tag of this
     * element. Child elements with other names are skipped, and a repeated child overwrites the
     * earlier value.
     */
    void initFromXML(XMLStreamReader xsr) throws XMLStreamException {
        dna_seqid = XMLUtils.getDoubleAttrib(xsr, "dna");
        prot_seqid = XMLUtils.getDoubleAttrib(xsr, "prot");

        // Reading stops at the first end tag named "ra", which leaves the reader on this element's
        // closing tag.
        while (xsr.hasNext()) {
            int event = xsr.next();
            if (event == XMLStreamReader.END_ELEMENT && xsr.getLocalName().equals(RA_ELEM_NAME)) {
                break;
            } else if (event == XMLStreamReader.START_ELEMENT) {
                if (xsr.getLocalName().equals("src_p_reg")) {
                    src_prot_region = new Region1D(xsr);
                } else if (xsr.getLocalName().equals("dst_p_reg")) {
                    dst_prot_region = new Region1D(xsr);
                } else if (xsr.getLocalName().equals("src")) {
                    src = new RegionVector(XMLUtils.readElemFromStream(xsr));
                } else if (xsr.getLocalName().equals("dst")) {
                    dst = new RegionVector(XMLUtils.readElemFromStream(xsr));
                } else if (xsr.getLocalName().equals("ali")) {
                    ali = Alignment.parseAliFromXML(XMLUtils.readElemFromStream(xsr));
                }
            }
        }

        // This check runs only after the whole element has been read, so a missing src or dst is
        // reported even if other children parsed.
        if (!(dst != null && src != null)) throw new RuntimeException("invalid region alignment elem, dst/src missing!");
    }

    public RegionAlignment(Element e) {
        try {
            initFromXML(XMLUtils.getReader(e));
        } catch (XMLStreamException xse) {
            // The pretty-printed element is added to the message, so a parse failure shows the
            // input that caused it.
            throw new FRuntimeException("xml error while reading xml buffer: %s", xse, XMLUtils.prettyXML(e));
        }
    }

    public RegionAlignment(XMLStreamReader xsr) throws XMLStreamException {
        initFromXML(xsr);
    }

    public Element getXML() {
        return getXML(RA_ELEM_NAME);
    }

    public Element getXML(String elemname) {
        XMLUtils.Stream2ElemWriter sew = new XMLUtils.Stream2ElemWriter(true);

        try {
            writeXML(elemname, sew.getWriter());
        } catch (XMLStreamException xse) {
            throw new RuntimeException("xml error while writing to buffer", xse);
        }

        return sew.getElem();
    }

    public void writeXML(XMLStreamWriter xsw) throws XMLStreamException {
        writeXML(RA_ELEM_NAME, xsw);
    }

    /**
     * Attributes must be written before any child element, so they come first, and src and dst
     * must not be null. The alignment is written first, then src and dst, then the protein regions
     * that are present.
     */
    public void writeXML(String elemname, XMLStreamWriter xsw) throws XMLStreamException {
        xsw.writeStartElement(elemname);

        // The double is turned into a string by concatenation, so 87.5 is written as "87.5".
        xsw.writeAttribute("dna", ""+dna_seqid);
        xsw.writeAttribute("prot", ""+prot_seqid);
        if (ali != null) {
            XMLUtils.writeElem2Stream(xsw, ali.getXML("ali"));
        }

        src.writeXML(xsw, "src");
        dst.writeXML(xsw, "dst");
        if (src_prot_region != null) src_prot_region.writeXML(xsw, "src_p_reg");
        if (dst_prot_region != null) dst_prot_region.writeXML(xsw, "dst_p_reg");

        xsw.writeEndElement();
    }

    public String toString() {
        return String.format("%s -> %s", src.getRegions(), dst.getRegions());
    }

    /**
     * Orders by the src vectors first; only when those compare equal is the order decided by dst.
     */
    public int compareTo(RegionAlignment ra) {
        int diff=0;
        if (0 != (diff = src.compareTo(ra.src))) return diff;
        if (0 != (diff = dst.compareTo(ra.dst))) return diff;
        return diff;
    }

    /*
    consistent with compareTo - only compares the src and dst region vectors
    */
    public boolean equals(RegionAlignment ra) {
        return 0 == compareTo(ra);
    }


    // NB: this is a totally global "local" seqid... even though we could feasibly be
    // interested in even more local seqids, i.e. a seqid between segments of a
    // protein region, to make sure segment assigments fit
    public double localSeqId(String p1seq, String p2seq) {
        RegionAlignment ra = this;
        Region1D preg1 = ra.src_prot_region;
        Region1D preg2 = ra.dst_prot_region;

        // substring treats X1 as inclusive and X2 as exclusive, so a region from 10 to 25 yields
        // 15 residues.
        String psub1 = p1seq.substring(preg1.getX1(), preg1.getX2());
        String psub2 = p2seq.substring(preg2.getX1(), preg2.getX2());

        Alignment ali = ra.ali;
        int num_id = ali.getNumId(psub1, psub2);

        // Identities are divided by the length of the longer subsequence. For example, 12
        // identities with lengths 15 and 20 give 100 * 12 / 20 = 60.0.
        return 100.0 * (num_id) / Math.max(psub1.length(), psub2.length());
    }

    public int getNumId(String p1seq, String p2seq) {
        RegionAlignment ra = this;
        Region1D preg1 = ra.src_prot_region;
        Region1D preg2 = ra.dst_prot_region;

        String psub1 = p1seq.substring(preg1.getX1(), preg1.getX2());
        String psub2 = p2seq.substring(preg2.getX1(), preg2.getX2());

        Alignment ali = ra.ali;
        return ali.getNumId(psub1, psub2);
    }

    // NB: this function is ONLY for being able to view the protein alignments
    // that happened between two regions.
    public String getFormattedProtAli(String pid1, String p1seq, String pid2, String p2seq) {
        RegionAlignment ra = this;
        Region1D preg1 = ra.src_prot_region;
        Region1D preg2 = ra.dst_prot_region;
        // Only the first region of each vector is shown in the header, even if the vectors hold
        // more regions.
        Region1D r1 = ra.src.getRegions().get(0);
        Region1D r2 = ra.dst.getRegions().get(0);


        String psub1 = p1seq.substring(preg1.getX1(), preg1.getX2());
        String psub2 = p2seq.substring(preg2.getX1(), preg2.getX2());

        Alignment ali = ra.ali;
        int num_id = ali.getNumId(psub1, psub2);

        double local_seqid = 100.0 * (num_id) / Math.max(psub1.length(), psub2.length());

        BufferPrintWriter pw = new BufferPrintWriter();
        pw.printf("ra lengths: %d, %d aligned: %d seqid: %2.3f%%\n", psub1.length(), psub2.length(), num_id, local_seqid);
        pw.printf("%s (%s) -> %s (%s)\n", r1, preg1, r2, preg2);
        // The alignment is wrapped into blocks 80 columns wide, each row labelled with the given
        // protein ids.
        pw.print(ali.getFormattedBy(80, pid1, psub1, pid2, psub2));
        return pw.getBuffer();
    }
}
