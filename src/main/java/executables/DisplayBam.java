package executables;

import gedi.core.genomic.Genomic;
import gedi.region.bam.Strandness;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

/**
 * Panel showing the read coverage of BAM tracks at a genomic location ("chr:start-end", 1 based),
 * with the reference sequence when zoomed in far enough. Strand specific experiments show the
 * coverage of the plus strand above and of the minus strand below their base line.
 */
public class DisplayBam extends JPanel {

	/** one sample: its BAM files (indices null: next to them), colour and library strandness */
	public static class DisplayBamExperiment {
		String label;
		String[] indices, bams;
		Color color;
		Strandness strandness;
		int[] plus, minus;

		public DisplayBamExperiment(String label, String[] indices, String[] bams, Color color, Strandness strandness) {
			this.label = label;
			this.indices = indices;
			this.bams = bams;
			this.color = color;
			// A null strandness counts as Unspecific.
			this.strandness = strandness == null ? Strandness.Unspecific : strandness;
		}
	}

	public static class DisplayBamTrack {
		String name;
		DisplayBamExperiment[] experiments;

		public DisplayBamTrack(String name, DisplayBamExperiment[] experiments) {
			this.name = name;
			this.experiments = experiments;
		}
	}

	/** longest location whose reads are loaded */
	static final int MAXLOAD = 2000000;

	Genomic genome;
	Viewer viewer = new Viewer();
	JTextField locfield = new JTextField();
	DisplayBamTrack[] tracks = new DisplayBamTrack[0];
	/**
	 * The sequence is shown at up to 0.2 bases per pixel, that is at least 5 pixels per base.
	 */
	double seq_resolution = 0.2;
	String chr;
	int start, end;

	public DisplayBam(Genomic genome) {
		this.genome = genome;
		setLayout(new BorderLayout());
		add(locfield, BorderLayout.NORTH);
		add(viewer, BorderLayout.CENTER);
		locfield.addActionListener(e -> setGenomicLocation(locfield.getText()));
	}

	public Viewer getViewer() {
		return viewer;
	}

	/** the sequence is drawn while a pixel holds at most this many bases (0: never) */
	public void setSeqResolution(double bases_per_pixel) {
		seq_resolution = bases_per_pixel;
		viewer.repaint();
	}

	/** "chr:start-end" or "chr"; null shows the start of the first reference */
	public void setGenomicLocation(String loc) {
		if (loc == null || loc.trim().length() == 0) {
			if (genome.getReferenceSequences().isEmpty()) return;
			// Without a location, shows the first 10000 bases of the first reference.
			loc = genome.getReferenceSequences().iterator().next() + ":1-10000";
		}
		// Commas are removed so that positions like 1,000,000 parse.
		loc = loc.trim().replace(",", "");
		int c = loc.lastIndexOf(':');
		chr = c < 0 ? loc : loc.substring(0, c);
		// end is held exclusive: chr:1-10000 becomes start 1, end 10001; a bare chr gets that same
		// window.
		start = 1;
		end = 10001;
		if (c >= 0) {
			String[] se = loc.substring(c + 1).split("-");
			// Starts below 1 are raised to 1.
			start = Math.max(1, Integer.parseInt(se[0].trim()));
			// Without an end, only the start base is shown.
			end = se.length > 1 ? Integer.parseInt(se[1].trim()) + 1 : start + 1;
		}
		// Guarantees at least one base, so the coverage arrays in load are never empty.
		if (end <= start) end = start + 1;
		locfield.setText(String.format("%s:%d-%d", chr, start, end - 1));
		load();
	}

	public void loadTracks(DisplayBamTrack... tracks) {
		this.tracks = tracks == null ? new DisplayBamTrack[0] : tracks;
		load();
	}

	/**
	 * tracks from a tab separated file: track name, label, BAM file(s) (comma separated, relative
	 * to reldir if given), colour (#rrggbb) and strandness (Unspecific, Specific or Inverted); lines
	 * starting with # are skipped
	 */
	public void loadTracks(String reldir, String bamview) throws IOException {
		// Lines with the same track name join one track; tracks keep the order of their first
		// line.
		LinkedHashMap<String, Vector<DisplayBamExperiment>> t2e = new LinkedHashMap<String, Vector<DisplayBamExperiment>>();
		try (BufferedReader br = new BufferedReader(new FileReader(bamview))) {
			String l;
			while ((l = br.readLine()) != null) {
				if (l.trim().length() == 0 || l.startsWith("#")) continue;
				String[] sp = l.split("\t");
				String[] bams = sp[2].split(",");
				for (int i = 0; i < bams.length; i++)
					if (reldir != null && !new File(bams[i]).isAbsolute()) bams[i] = new File(reldir, bams[i]).getPath();
				Color col = sp.length > 3 && sp[3].length() > 0 ? Color.decode(sp[3]) : Color.GRAY;
				Strandness st = sp.length > 4 && sp[4].length() > 0 ? Strandness.valueOf(sp[4].trim()) : Strandness.Unspecific;
				t2e.computeIfAbsent(sp[0], k -> new Vector<DisplayBamExperiment>()).add(new DisplayBamExperiment(sp[1], null, bams, col, st));
			}
		}
		Vector<DisplayBamTrack> v = new Vector<DisplayBamTrack>();
		t2e.forEach((n, e) -> v.add(new DisplayBamTrack(n, e.toArray(new DisplayBamExperiment[0]))));
		loadTracks(v.toArray(new DisplayBamTrack[0]));
	}

	/** reads the coverage of all experiments at the current location */
	void load() {
		if (chr == null) return;
		for (DisplayBamTrack t : tracks) {
			for (DisplayBamExperiment e : t.experiments) {
				int l = end - start;
				// Cleared first, so a location over MAXLOAD leaves them null, which the viewer
				// shows as a zoom-in hint.
				e.plus = e.minus = null;
				if (l > MAXLOAD) continue;
				e.plus = new int[l];
				// Unstranded experiments share one array for both strands; the viewer tells them
				// apart by minus != plus.
				e.minus = e.strandness == Strandness.Unspecific ? e.plus : new int[l];
				for (int b = 0; b < e.bams.length; b++) {
					File bam = new File(e.bams[b]);
					File bai = e.indices == null || e.indices[b] == null ? null : new File(e.indices[b]);
					SAMFileReader r = bai == null ? new SAMFileReader(bam) : new SAMFileReader(bam, bai);
					// Silent validation keeps malformed records from stopping the loading.
					r.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
					// The query is 1 based and inclusive, hence end - 1.
					SAMRecordIterator it = r.queryOverlapping(chr, start, end - 1);
					while (it.hasNext()) {
						SAMRecord sr = it.next();
						// Unmapped and secondary alignments are skipped.
						if (sr.getReadUnmappedFlag() || sr.getNotPrimaryAlignmentFlag()) continue;
						// the transcribed strand: that of the first read for Specific libraries
						boolean plus = !sr.getReadNegativeStrandFlag() ^ (sr.getReadPairedFlag() && sr.getSecondOfPairFlag())
								^ e.strandness == Strandness.Inverted;
						int[] cov = plus ? e.plus : e.minus;
						// Only aligned blocks add coverage, so gaps between blocks stay uncovered;
						// positions are clipped to start..end-1.
						for (AlignmentBlock ab : sr.getAlignmentBlocks())
							for (int p = Math.max(start, ab.getReferenceStart()); p < Math.min(end, ab.getReferenceStart() + ab.getLength()); p++)
								cov[p - start]++;
					}
					it.close();
					r.close();
				}
			}
		}
		viewer.repaint();
	}

	/** draws the tracks of the enclosing panel */
	public class Viewer extends JComponent {
		static final int SEQH = 16, EXPH = 60;

		public Genomic getGenome() {
			return genome;
		}

		/** the maximum of cov over the bases of pixel x */
		int max(int[] cov, int x, double bpp) {
			int m = 0;
			// The end bound takes one extra base, so neighbouring pixels overlap and no base is
			// missed; bpp 10 and x 2 read bases 20 to 30.
			for (int p = (int) (x * bpp); p < Math.min(cov.length, (int) ((x + 1) * bpp) + 1); p++) m = Math.max(m, cov[p]);
			return m;
		}

		@Override
		protected void paintComponent(Graphics g) {
			int w = getWidth();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, getHeight());
			if (chr == null || w == 0) return;
			// Bases per pixel: 10000 bases on 500 pixels give 20.
			double bpp = (end - start) / (double) w;
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
			int y = 0;
			if (bpp <= seq_resolution) {
				try {
					// Asks for start - 1 to end - 1 on the plus strand: chr:1-10000 requests
					// chr+:0-10000.
					CharSequence seq = genome.getSequence(chr + "+:" + (start - 1) + "-" + (end - 1));
					g.setColor(Color.BLACK);
					// Base i is drawn at pixel i/bpp.
					for (int i = 0; i < seq.length(); i++) g.drawString("" + seq.charAt(i), (int) (i / bpp), SEQH - 4);
				} catch (RuntimeException re) {
					g.drawString("no sequence for " + chr, 2, SEQH - 4);
				}
				y += SEQH;
			}
			for (DisplayBamTrack t : tracks) {
				g.setColor(Color.BLACK);
				g.drawString(t.name, 2, y + 12);
				y += 14;
				for (DisplayBamExperiment e : t.experiments) {
					if (e.plus == null) {
						g.setColor(Color.GRAY);
						g.drawString(e.label + ": zoom in to show reads", 2, y + 12);
						y += 16;
						continue;
					}
					boolean stranded = e.minus != e.plus;
					// top starts at 1 so empty coverage does not divide by zero; stranded
					// experiments split the height between the strands.
					int top = 1, h = stranded ? EXPH / 2 : EXPH;
					// Both strands share one scale, so their heights compare directly.
					for (int x = 0; x < w; x++) top = Math.max(top, Math.max(max(e.plus, x, bpp), stranded ? max(e.minus, x, bpp) : 0));
					int base = y + h;
					g.setColor(e.color);
					for (int x = 0; x < w; x++) {
						// Integer scaling: 50 reads at a maximum of 200 on 60 pixels draw 15
						// pixels.
						g.drawLine(x, base, x, base - max(e.plus, x, bpp) * h / top);
						if (stranded) g.drawLine(x, base, x, base + max(e.minus, x, bpp) * h / top);
					}
					g.setColor(Color.DARK_GRAY);
					g.drawString(String.format("%s (max %d)", e.label, top), 2, y + 12);
					y += EXPH + 4;
				}
			}
		}
	}
}
