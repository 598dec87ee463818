package genome;

import algo.alignment.Alignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.XMLUtils;

import org.jdom.Element;

import ortholog.intron.ExonMapping;

import protein.aminoacid.AminoAcidType;

/**
 * Pairs two genomic proteins: each side has its coding exons, protein sequence and cDNA, plus one
 * protein alignment that is split into contiguous codon runs (cdnaAli).
 */
public class GenomicProteinAlignment  {
	Logger log = LogConfig.getLogger();

	public final String ELEM_NAME = "genomic_protali";
	
	/** Protein sequence identity over entire alignment */
	public double pseqid=0;
	
	/** DNA sequence identity over entire alignment */
	public double dnaseqid=0;
	/** cache gene structure id here */
	private Double geneStructureId = null;
	/**
	 * Raw counts of identical amino acids and identical codon bases over the whole protein
	 * alignment; pseqid and dnaseqid are derived from them.
	 */
	int num_aa_id=0, num_dna_id=0;
	
	/**
	 * Coding exons of the source (p1) and destination (p2) protein; exon indices used by the
	 * start/end and mapping methods index into these.
	 */
	RegionVector p1, p2;
	/** cDNA sequence from which the alignment was created */
	String cdna1, cdna2;			
	String protseq1, protseq2;
	
	/** Alignment between the two proteins */
	public Alignment protAli;
	
	public RegionVector getSrc() { return p1; }
	public RegionVector getDst() { return p2; }
	
	public int getNumSrcExons() {
		return p1.getNumRegions();
	}
	
	public int getNumDstExons() {
		return p2.getNumRegions();
	}
		
	public int getNumAlignedRegions() {
		return cdnaAli.size();
	}
	
	public String getSrcSequence() {
		return protseq1;
	}
	
	public String getDstSequence() {
		return protseq2;
	}
	
	/** each set of neighbouring codons which have a gap of maxgap
	 *  or fewer codons between them is broken into different 
	 *  alignments
	 */	 
	public Vector<RegionAlignment> cdnaAli = new Vector<RegionAlignment>();

	/** Protein regions which were used to create the individual cdna alignments */
	public Vector<Pair<String,String>> protRegions = new Vector<Pair<String,String>>();
	
	public Vector<Alignment> regionProtAlis = new Vector<Alignment>();

	public Element getXML() {
		return getXML(ELEM_NAME);
	}
	
	/**
	 * Writes all fields except geneStructureId, protRegions and regionProtAlis, so those are empty
	 * or recomputed after reading back.
	 */
	public Element getXML(String elem) {
		Element e = new Element(elem);
		e.setAttribute("num_aa_id", ""+ num_aa_id);
		e.setAttribute("num_dna_id", ""+ num_dna_id);
		e.setAttribute("pseqid", ""+pseqid);
		e.setAttribute("dnaseqid", ""+dnaseqid);
		e.setAttribute("protseq1", protseq1);
		e.setAttribute("protseq2", protseq2);
		e.setAttribute("cdna1", cdna1);
		e.setAttribute("cdna2", cdna2);
		e.addContent(p1.getXML("p1"));
		e.addContent(p2.getXML("p2"));
		e.addContent(protAli.getXML("protali"));
		for(RegionAlignment ra : cdnaAli) {
			e.addContent(ra.getXML());
		}
		return e;
	}
	
	/**
	 * Expects the reader positioned on this element's start tag; attributes are read first, then
	 * child elements until the matching end tag of the same local name.
	 */
	public GenomicProteinAlignment(XMLStreamReader xsr) throws XMLStreamException {
			num_aa_id = XMLUtils.getIntAttrib(xsr, "num_aa_id", null);		
			num_dna_id = XMLUtils.getIntAttrib(xsr, "num_dna_id", null);		
			pseqid = XMLUtils.getDoubleAttrib(xsr, "pseqid", null);		
			dnaseqid = XMLUtils.getDoubleAttrib(xsr, "dnaseqid", null);		
			protseq1 = XMLUtils.getAttrib(xsr, "protseq1", null,true);		
			protseq2 = XMLUtils.getAttrib(xsr, "protseq2", null,true);		
			cdna1 = XMLUtils.getAttrib(xsr, "cdna1", null,true);		
			cdna2 = XMLUtils.getAttrib(xsr, "cdna2", null,true);		
			String en = xsr.getLocalName();
				// parse the path
			while(xsr.hasNext()) {
					int event = xsr.next();
					// Stops at the end tag whose name equals this element's own name, so a nested
					// child with that same name would end parsing early.
					if(event == XMLStreamReader.END_ELEMENT && en.equals(xsr.getLocalName()))
						return;
					else if(event != XMLStreamReader.START_ELEMENT) continue;
					String ln = xsr.getLocalName();
					if(ln.equals("p1")) {
						p1 = new RegionVector(xsr);
					} else if(ln.equals("p2")) {
						p2 = new RegionVector(xsr);						
					} else if(ln.equals("protali")) {
						protAli = Alignment.parseAliFromXML(xsr);
					} else if(ln.equals("ra")) {
						cdnaAli.add(new RegionAlignment(xsr));
					}
				}
	}

	/**
	 * DOM counterpart of the stream constructor; p1, p2 and protali children must be present,
	 * while "ra" children may be absent.
	 */
	public GenomicProteinAlignment(Element e) {
		num_aa_id = XMLUtils.getIntAttrib(e, "num_aa_id", null);		
		num_dna_id = XMLUtils.getIntAttrib(e, "num_dna_id", null);		
		pseqid = XMLUtils.getDoubleAttrib(e, "pseqid", null);		
		dnaseqid = XMLUtils.getDoubleAttrib(e, "dnaseqid", null);		
		protseq1 = XMLUtils.getAttrib(e, "protseq1", null,true);		
		protseq2 = XMLUtils.getAttrib(e, "protseq2", null,true);		
		cdna1 = XMLUtils.getAttrib(e, "cdna1", null,true);		
		cdna2 = XMLUtils.getAttrib(e, "cdna2", null,true);		
		p1 = new RegionVector(e.getChild("p1"));
		p2 = new RegionVector(e.getChild("p2"));
		protAli = Alignment.parseAliFromXML(e.getChild("protali"));
		for(Element rae : XMLUtils.getChildren(e,"ra")) {
			cdnaAli.add(new RegionAlignment(rae));
		}
	}
	
	
	/**
	 * Collects destination segments of the given region alignments that are strictly longer than
	 * MIN_MATCH_LENGTH.
	 */
	private List<Region1D> getDstRegions(Vector<RegionAlignment> ras) {
		List<Region1D> dst = new ArrayList<Region1D>();
		ObjectGetter.apply(ras, ra -> {
			for(Region1D r : ra.dst.getRegions()) {
				if(r.getLength() > MIN_MATCH_LENGTH) {
					dst.add(r);
				}
			}
		});
		return dst;
	}
	
	/**
	 * used by getGeneStructureId to deal with alignments occurring at ends
	 * @return the first and last matching exons
	 * @see getGeneStructureId
	 */
	public Pair<Integer,Integer> getMatchedStartEndExons(boolean src) {
		ExonMapping ex = getExonMapping(src);
		RegionVector exons = src ? getSrc() : getDst();
		return getMatchedStartEndExons(ex,exons);
	}
	/**
	 * Returns a half-open exon index range [start, end) covering the first through last exon that
	 * is at least MIN_MATCH_LENGTH long and has a destination segment. With no such exon both
	 * values equal exons.size(), giving an empty range.
	 */
	public Pair<Integer,Integer> getMatchedStartEndExons(ExonMapping ex, RegionVector exons) {
		
		// Both start at size so that an exon vector with no matches yields start == end.
		int start = exons.size();
		int end = exons.size();
		
		for(int i=0; i<end; i++) {
			Region1D exon =exons.getRegions().get(i);
			if(exon.getLength() >= MIN_MATCH_LENGTH) {
				Vector<RegionAlignment> ras = ex.getAlis(exon);
				List<Region1D> dst = getDstRegions(ras);
				if(dst.size()>0)  {
					start = i;
					break;
				}
			}
		}
		// Scanning back only to start keeps end > start whenever a match was found; e.g. matches
		// at exons 1 and 3 of 5 give (1, 4).
		for(int i=exons.size()-1; i>=start; i--) {
			Region1D exon =exons.getRegions().get(i);
			if(exon.getLength() >= MIN_MATCH_LENGTH) {
				Vector<RegionAlignment> ras = ex.getAlis(exon);
				List<Region1D> dst = getDstRegions(ras);
				if(dst.size()>0) {
					end = i+1;
					break;
				}
			}
		}
		return new Pair<Integer,Integer>(start, end);
	}
	
	public ExonMapping getExonMapping(boolean src) {
		return new ExonMapping(src ? getSrc() : getDst(), this, src);
	}

	/**
	 * @param src  if true, then the src exons to dst exons mapping is returned, otherwise
	 *             the inverse mapping returnend
	 * @return a mapping of Region1D's (exons). The Region1D's returned by getSrc()/getDst()
	 * may be used as references.
	 * @see ExonMapping
	 */
	public HashMap<Region1D, Set<Region1D>> getExonExonMapping(boolean src) {
		HashMap<Region1D, Set<Region1D>>  map = new HashMap<Region1D, Set<Region1D>>();
		ExonMapping exSrc = getExonMapping(src);
		ExonMapping exDst = getExonMapping(!src);
		
		Pair<Integer,Integer> start_end = getMatchedStartEndExons(src);
		
		// Only exons inside the matched range get an entry; unmatched leading and trailing exons
		// are left out of the map.
		for(int i=start_end.first; i<start_end.second;i++) {
			Region1D exon = src ? getSrc().getRegions().get(i) : getDst().getRegions().get(i); 
			Vector<RegionAlignment> ras = exSrc.getAlis(exon);
			Set<Region1D> mapped = new HashSet<>();
			for(RegionAlignment ra : ras) {
				if(ra.src.getLength() < MIN_MATCH_LENGTH) {
					continue;
				}
				for(Region1D dst : ra.dst.getRegions()) {
					if(dst.getLength() < MIN_MATCH_LENGTH) {
						continue;
					}
					// Each destination segment is lifted to its whole exon, so several segments in
					// one exon add a single entry to the set.
					Region1D dstExon = exDst.getExon(dst);
					mapped.add(dstExon);
				}
			}
			map.put(exon, mapped);
		}
		return map;
	}

	/**
	 * Segments and exons shorter than this many positions are ignored throughout as spurious
	 * matches.
	 */
	private static int MIN_MATCH_LENGTH=5;
	
	/** Compute ortholog similarity in terms of positionally equvalent, splice variant sharing/non-sharing exons.
	 * full id (1.0): all shared exons in the two genes are positionally equvalent and share alternative exons
	 * full non id (0.0): none of the shared exons share 
	 * 
	 * @return {0..1}
	 */
	public double getGeneStructureId() {
		// The result is computed once and cached; later changes to the alignment are not picked
		// up.
		if(geneStructureId == null) {
			ExonMapping exSrc = getExonMapping(true);
			ExonMapping exDst = getExonMapping(false);
			// This only obeys the vector of exons in the source protein as a common reference
			float idents=0;
			
			// we now also catch the case where the global GSID is too high, since
			// two exons src1, src2 can both map to dst1 which can in turn map 
			// only onto src2.

			Pair<Integer,Integer> src_start_end = getMatchedStartEndExons(exSrc,getSrc());
			Pair<Integer,Integer> dst_start_end = getMatchedStartEndExons(exDst,getDst());
			
			// A source exon scores only if it has alignments and every long back-mapped source
			// segment, reached through each destination exon it hits, returns to this same exon.
			for(int i=src_start_end.first; i<src_start_end.second;i++) {
				Region1D exon =getSrc().getRegions().get(i);
				Vector<RegionAlignment> ras = exSrc.getAlis(exon);
				boolean ident = true;
				if(ras.size() == 0) {
					ident = false;
				}
				boolean foundOne = false;
				for(RegionAlignment ra : ras) {
					if(ra.src.getLength() < MIN_MATCH_LENGTH) {
						continue;
					}
					for(Region1D dst : ra.dst.getRegions()) {
						if(dst.getLength() < MIN_MATCH_LENGTH) {
							continue;
						}
						Region1D dstExon = exDst.getExon(dst);
						for(RegionAlignment  srcMapping: exDst.getAlis(dstExon)) {
							for(Region1D backSrc : srcMapping.src.getRegions()) {
								if(backSrc.getLength() < MIN_MATCH_LENGTH) {
									continue;
								}
								foundOne = true;
								if(!exSrc.getExon(backSrc).equals(exon)) {
									ident = false; 
								}
							}
						}
					}
				}

				if(!foundOne) {
					ident = false;
				}

				if(ident) {
					// Each identical exon counts 2, one for each side, to match a norm that sums
					// the exon counts of both sides; e.g. 3 identical of 4 src and 4 dst exons
					// gives 6/8 = 0.75.
					idents += 2;
				}

			}
			// Sum of matched exon counts on both sides; if neither side has a matched exon this is
			// 0 and the quotient is NaN, not infinity.
			float norm = src_start_end.second-src_start_end.first+dst_start_end.second-dst_start_end.first;
			geneStructureId = (double)idents/norm;
		}
		// The range check also runs on cached values, and NaN passes it because both comparisons
		// are false.
		if(geneStructureId > 1.0  || geneStructureId < 0.0 ) {
			throw new RuntimeException(String.format("Bug"));
		}
		return geneStructureId;
	}

	public GenomicProteinAlignment(Protein p1, Protein p2, Alignment protali, GenomeSequenceExtractor gex1, GenomeSequenceExtractor gex2, int max_gap)
	{
		this(p1,p2,GenomicUtils.getProteinSeq(p1, gex1, false), GenomicUtils.getProteinSeq(p2, gex2, false),
				protali,gex1,gex2,max_gap);
	}
	
	/** note: the alignment must not span introns! for this, the protein sequence
	 *  must include an asterisk at positions in the original DNA sequence where
	 *  there is a stop codon. 
	 */
	public GenomicProteinAlignment(Protein p1, Protein p2, String pseq1, String pseq2, Alignment protali, 
			GenomeSequenceExtractor gex1, 
			GenomeSequenceExtractor gex2, 
			int max_gap) 
	{
		this(p1.getCodingRegionVector(false), 
				p2.getCodingRegionVector(false), 
				pseq1,pseq2,
				GenomicUtils.getProteinSeq(p1, gex1,true),
				GenomicUtils.getProteinSeq(p2, gex2,true),
				protali, max_gap);
	} 
	
	/**
	 * pseq and cdna must agree codon by codon with the exon vectors, since GenomicUtils.getCodons
	 * builds one Codon per residue from them.
	 */
	public GenomicProteinAlignment(RegionVector prot1vec, RegionVector prot2vec,
			String pseq1, String pseq2,
			String cdna1, 	String cdna2,
			Alignment protali,
			final int max_gap)
	{
		p1 = prot1vec;  p2 = prot2vec;
		protseq1 = pseq1; protseq2 = pseq2;
		
		this.cdna1 = cdna1;
		this.cdna2 = cdna2;
		this.protAli = protali;
		// An empty alignment leaves cdnaAli empty and both identities at 0.
		if(protali.alignment == null || protali.alignment.size()==0) {
			return;
		}
		// break up the protein alignment into smaller alignments
		// if either of the following hold:
		//  - the cDNAs become non-contiguous (that is, they cross an exon
		//    border)
		//  - the two neighbouring aligned codons are not adjacent within max_gap

		Vector<Codon> codons1 = GenomicUtils.getCodons(prot1vec.getRegions(),pseq1, cdna1);
		Vector<Codon> codons2 = GenomicUtils.getCodons(prot2vec.getRegions(),pseq2, cdna2);

		// Sorting is required for the segmenting loop below, which assumes consecutive pairs
		// advance along both sequences.
		Collections.sort(this.protAli.alignment);

		Codon start1 = codons1.get(protali.alignment.get(0).getFirst());
		Codon start2 = codons2.get(protali.alignment.get(0).getSecond());
		
		int alistart=0;

		Codon end1 = start1, 
		 		end2 = start2;

		
		for(Pair<Integer,Integer> p : protAli.alignment) {
		
			Codon c1 = codons1.get(p.getFirst()),
				  c2 = codons2.get(p.getSecond());
	
			if(c1.getAA() == c2.getAA()) {
				num_aa_id++;
			}
			
			int base1 = c1.getIdx()*3;
			int base2 = c2.getIdx()*3;
			char[] cod1 = c1.getCodon();
			char[] cod2 = c2.getCodon();
			for(int k=0;k<3;k++) {
				if(cod1[k] == cod2[k]) {
					num_dna_id++;
				}
			}
		}
		
		// Runs one step past the last pair; the null p at i == size forces the final open run to
		// be closed.
		for(int i=1;i<=protali.alignment.size(); i++) {

			Pair<Integer,Integer> p = protali.alignment.size() <= i ? null : protali.alignment.get(i);
			Codon c1 = (p==null ? null : codons1.get(p.getFirst())), 
				  c2 = (p==null ? null : codons2.get(p.getSecond()));
			// A run continues only while both sides stay within max_gap; a break on either side
			// ends the RegionAlignment.
			if(p != null && end1.isAdjacent(c1, max_gap) && end2.isAdjacent(c2,max_gap)) {
				// new codons are adjacent to the old alignment				
				end1 = c1; end2 = c2;
			} else {
				// end of an aligned region, create a new RegionAlignment
				RegionAlignment ra = new RegionAlignment();
				int ra_num_aa_id=0, ra_num_dna_id=0;
				ra.ali = new Alignment(pseq1.length(),pseq2.length());
				ra.ali.initAlignment();
				// positions are stored relative to the start of the region, which
				// makes the regions independent from one another
				int shift1 = protali.alignment.get(alistart).getFirst();
				int shift2 = protali.alignment.get(alistart).getSecond();
				// Region ends are exclusive, one past the last aligned residue of the run.
				ra.src_prot_region = new Region1D(shift1, protali.alignment.get(i-1).getFirst()+1, null);
				ra.dst_prot_region = new Region1D(shift2, protali.alignment.get(i-1).getSecond()+1, null);

				for(int j=alistart; j<i ; j++) {
					
					Pair<Integer,Integer> ap = protali.alignment.get(j);
					ra.ali.alignment.add(new Pair<Integer,Integer>(ap.getFirst()-shift1,ap.getSecond()-shift2));
					Codon cc1 = codons1.get(ap.getFirst()),
						cc2 = codons2.get(ap.getSecond());
					char[] cod1 = cc1.getCodon(),  cod2 = cc2.getCodon();
					if(cc1.getAA() == cc2.getAA()) {
						ra_num_aa_id++;
					}
					for(int k=0;k<3;k++) {
						if(cod1[k] == cod2[k]) {
							ra_num_dna_id++;
						}
					}
				}
				ra.ali.setLengths(ra.src_prot_region.getLength(), ra.dst_prot_region.getLength());
				
				// fill in the dna identity
				int l1 = end1.getIdx()-start1.getIdx()+1,
					l2 = end2.getIdx()-start2.getIdx()+1;
				double meanl = (l1+l2)*.5;
				double Dmeanl = 3*meanl;
				ra.dna_seqid = (double)ra_num_dna_id/Dmeanl;
				ra.prot_seqid = (double)ra_num_aa_id/meanl;
				
				// initalize the exon structures in the RA
				ra.src = new RegionVector();
				// One contiguous span from the start codon's first region to the end codon's first
				// region; a split end codon adds its remainder as a second region.
				ra.src.addRegion(new Region1D(start1.getFirstRegion().getFirst(),end1.getFirstRegion().getSecond(),null));
				if(end1.isSplit()) {
					ra.src.addRegion(new Region1D(end1.getSecondRegion()));
				}

				ra.dst = new RegionVector();
				ra.dst.addRegion(new Region1D(start2.getFirstRegion().getFirst(),end2.getFirstRegion().getSecond(),null));
				if(end2.isSplit()) {
					ra.dst.addRegion(new Region1D(end2.getSecondRegion()));
				}

				this.cdnaAli.add(ra);
				// The breaking pair starts the next run; on the final pass c1 and c2 are null but
				// no further run is built.
				end1=c1; start1=c1;
				end2=c2; start2=c2;
				alistart=i;
			}
		}

		// Global identities are normalised by the mean full protein length, not by the aligned
		// length.
		double ml = 0.5*(pseq1.length()+pseq2.length());
		 pseqid = (double)num_aa_id/ml;
		 dnaseqid = (double)num_dna_id/(3*ml);
	}

	public String getCheckAlignmentInfo() {
		return getCheckAlignmentInfo(80, false, "", "");
	}
	
	/**
	 * Builds a text view that lays each residue beside the codon translated from the cDNA, or an
	 * alternating 0/1 exon track when includeExon is set.
	 */
	public String getCheckAlignmentInfo(int formattedBy, boolean includeExon, String id1, String id2) {
		Vector<Pair<Integer,Integer>> cdnali = new Vector<Pair<Integer,Integer>>();
		String pseq1 = protseq1;
		String pseq2 = protseq2;

		// Expands each residue pair to three base pairs at offsets 3i..3i+2 for the cDNA-level
		// display.
		for(Pair<Integer,Integer> p : protAli.alignment) {
			int base1 = p.getFirst()*3;
			int base2 = p.getSecond()*3;
			int i=base1, j=base2;
			for(int k=0;k<3;k++) {
				cdnali.add(new Pair<Integer,Integer>(i,j));
				i++; j++;
			}				
		}
		
		StringBuffer check1 = new StringBuffer();
		
		int w=0;
		int currentExon=0;
		Region1D exon = this.getSrc().get(currentExon);
		StringBuffer checkExon1 = new StringBuffer();
		// check if alignment was generated correctly
		// create two strings out of the two cdnas and make sure
		// they superimpose with the complete alignment
		for(int i=0, j=0; i<pseq1.length();  j+=3, i++) {
			if(includeExon) {
				int k=j;
				for(;k<j+3; k++) {
					// Switches to the next exon once w has covered the current exon's length, so
					// the track alternates 0 and 1 per exon.
					if(w > exon.getLength()-1) {
						w = 0;
						currentExon++;
						exon = this.getSrc().get(currentExon);
					}
					
					if(currentExon%2==0) {
						checkExon1.append("0");
					} else {
						checkExon1.append(1);
					}
					
					w++;
				}
				
				check1.append(pseq1.charAt(i));
				check1.append(' ');
				check1.append(' ');
			} else {
				check1.append(pseq1.charAt(i));
				check1.append(AminoAcidType.get(cdna1.substring(j,j+3)));
				check1.append('.');
			}
			
		}
		
		w = 0;
		currentExon = 0;
		exon = this.getDst().get(currentExon);
		
		StringBuffer check2 = new StringBuffer();
		StringBuffer checkExon2 = new StringBuffer();
		
		for(int i=0, j=0; i<pseq2.length();  j+=3, i++) {
			if(includeExon) {
				int k=j;
				for(;k<j+3; k++) {
					if(w > exon.getLength()-1) {
						w = 0;
						currentExon++;
						exon = this.getDst().get(currentExon);
					}
					
					if(currentExon%2==0) {
						checkExon2.append("0");
					} else {
						checkExon2.append(1);
					}
					
					w++;
				}
				
				
				check2.append(pseq2.charAt(i));
				check2.append(' ');
				check2.append(' ');
			} else {
				check2.append(pseq2.charAt(i));
				check2.append(AminoAcidType.get(cdna2.substring(j,j+3)));
				check2.append(':');
			}
			
		}
		
		Vector<Pair<String, String>> in1 = new Vector<Pair<String, String>>();
		Vector<Pair<String, String>> in2 = new Vector<Pair<String, String>>();
		// This overwrites the cdna1 and cdna2 fields with truncated copies, which stay in effect
		// for later calls and for getXML.
		cdna1 = cdna1.substring(0,check1.length());
		cdna2 = cdna2.substring(0,check2.length());
		
		if(includeExon) {
			in1.add(new Pair<String,String>("exons", checkExon1.toString()));
		}
		
		in1.add(new Pair<String,String>(id1, check1.toString()));
		in1.add(new Pair<String,String>("fromcdna", cdna1));
		in2.add(new Pair<String,String>("tocdna", cdna2));
		in2.add(new Pair<String,String>(id2, check2.toString()));
		
		if(includeExon) {
			in2.add(new Pair<String,String>("exons", checkExon2.toString()));
		}
		
		Alignment ca = new Alignment(cdna1.length(),cdna2.length(),cdnali);
		return ca.getFormattedBy(formattedBy,in1,in2);
	}
}
