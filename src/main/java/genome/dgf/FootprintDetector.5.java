/*
 * Compares per-base signal from two bigWig tracks around hits of sequence patterns and renders the
 * results as images. A static pipeline reads the patterns of one block of an enrichment file and
 * scans a tab-separated sequence file for hits of each pattern, each with a direction flag. Each
 * TFEnrichInfo then fetches a window per hit from both tracks, turns each pair into a difference
 * row, splits the rows by direction and finds the largest cluster in each direction. One index per
 * hit is shared by regexp_hits, motif2hitdirection, cond1_values, cond2_values and diff_instances;
 * the direction and cluster lists store those indices. Images draw one two-pixel row per hit under
 * the pattern's letters.
 */
package genome.dgf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import lmu.utils.FileUtils;
import lmu.utils.Pair;
import lmu.utils.Region1D;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.WigItem;

/**
 * Static methods below read input files, build TFEnrichInfo objects and render images; all
 * per-pattern state lives in the nested class.
 */
public class FootprintDetector{

	
	/**
	 * Per-pattern state runs in this order: loadData fetches windows and splits them by direction,
	 * calcClusters clusters them, then an image method draws them. getClusterDiffImage and
	 * getDiffImage run the missing earlier steps themselves.
	 */
	public static class TFEnrichInfo{
		public TFEnrichInfo(String r){
		// The chained assignment keeps the pattern both here and on the TFRegexp that
		// loadOccurences uses for matching.
		this.tf.regexp  = this.regexp = r;
		this.tf.rcregexp = rc_regexp = revcomp(this.tf.regexp);
	}
	public TFRegexp tf = new TFRegexp();
	public String regexp;
	public String rc_regexp;

	/**
	 * Cluster members are indices into diff_instances, not into forward_cuts. fw_centroid stays
	 * null until calcClusters sets it, and recalcDiffData treats null as no clusters yet.
	 */
	public double[] fw_centroid;
	public Vector<Integer> fw_cluster_instances = new Vector<Integer>();
	public double[] rw_centroid;
	public Vector<Integer> rw_cluster_instances = new Vector<Integer>();

	/**
	 * loadData must run first, since diff_instances is null until then and its size is read.
	 */
	public  String getInfos(){
		String fw_infos= this.forward_cuts==null? "not yet loaded":""+forward_cuts.size();
		String rw_infos= this.backward_cuts==null? "not yet loaded":""+backward_cuts.size();
		String fwcinfo= this.fw_centroid==null? "unknown":""+fw_cluster_instances.size();
		String rwcinfo= this.rw_centroid==null? "unknown":""+rw_cluster_instances.size();
		return String.format("regexp: %s loaded values: %d fw: %s rw: %s fw cluster: %s rw cluster: %s\n"
		+ "settings: around: %d maxd: %2.2f PSEUDO: %2.2f",
				regexp,this.diff_instances.size(),fw_infos,rw_infos,fwcinfo,rwcinfo,
		around,maxd,PSEUDO);
	}
	/**
	 * The lists are cleared so a repeat call with a new maxd replaces the members instead of
	 * appending. getBiggestCutCluster returns positions within the list it is given, which are
	 * mapped back through fw_instance_ids or rw_instance_ids; if fw_instance_ids.get(2) is 4,
	 * forward row 2 becomes id 4.
	 */
	public void calcClusters(double maxd) {
		this.maxd  =maxd;
		fw_cluster_instances.clear();
		rw_cluster_instances.clear();

		if (forward_cuts == null) separateDirections();
		Pair<double[],Vector<Integer>> v = getBiggestCutCluster(forward_cuts, maxd,this.around,this.tf.regexp.length());
		fw_centroid = v.getFirst();
		for (int fw_i : v.getSecond()) fw_cluster_instances.add(fw_instance_ids.get(fw_i));

		Pair<double[],Vector<Integer>> v2 = getBiggestCutCluster(backward_cuts, maxd,this.around,this.tf.regexp.length());
		rw_centroid = v2.getFirst();
		for (int rw_i : v2.getSecond()) rw_cluster_instances.add(rw_instance_ids.get(rw_i));

	}

	/**
	 * Bases fetched on each side of a hit; loadData overwrites it.
	 */
	public int around = 20;
	/**
	 * Kept so recalcDiffData can redo the clusters with the last distance used.
	 */
	public double maxd = 2.0;
	public double PSEUDO=2.0;


	/**
	 * For a hit at p of a pattern of length L, each track is read from p-around to p+L+around;
	 * p=1000, L=8, around=10 gives 990 to 1018. Rows follow regexp_hits order, so row i is hit i.
	 */
	public void loadData(BBFileReader bbf1, BBFileReader bbf2, int around,double PSEUDO){
		this.diff_instances = new Vector<>();
		this.around =around;
		int length = this.tf.regexp.length();
		this.cond1_values.clear();
		this.cond2_values.clear();
		for (Pair<String, Integer> rhit : this.regexp_hits) {
			String chr = rhit.getFirst();
			cond1_values.add(getCutData(bbf1, chr, rhit.getSecond() - around, rhit.getSecond() + length + around));
			cond2_values.add(getCutData(bbf2, chr, rhit.getSecond() - around, rhit.getSecond() + length + around));
		}
		recalcDiffData(PSEUDO);

	}
	/**
	 * Rebuilds each difference row from the stored windows, so PSEUDO can change without reading
	 * the tracks again.
	 */
	public void recalcDiffData(double PSEUDO){
		diff_instances = new Vector<double[]>();

		for (int i=0; i<cond1_values.size(); i++) 
			diff_instances.add(toDiffLog(cond1_values.get(i), cond2_values.get(i),PSEUDO));


		// Needed so forward_cuts and backward_cuts refer to the new rows rather than those of the
		// previous diff_instances.
		separateDirections();
		// Clusters are redone only if they were computed before; after a first load the caller
		// must call calcClusters.
		if (this.fw_centroid==null) return;
		calcClusters(maxd);

	}
	

	/**
	 * Adds n copies of b: one direction flag per row appended to an image's data.
	 */
	void addDirs(int n,boolean b, Vector<Boolean> target) {
		for (int i=0; i<n; i++) target.add(b);
	}
	/**
	 * The forward cluster is listed first, then the reverse one, and ndir is filled in step so
	 * flag i belongs to row i. Returns null when no row is selected.
	 */
	public BufferedImage getClusterDiffImage(boolean fw,boolean rw){



		if (fw_centroid==null) calcClusters(maxd);

	
		Vector<double[]> data = new Vector<>();
		Vector<Boolean>  ndir = new Vector<>();

		if (fw)
		{
		for (int fw_i : this.fw_cluster_instances) data.add(diff_instances.get(fw_i));
		addDirs(data.size(),(boolean) true,ndir);
		}

		if (rw)
		{
		int presize = data.size();
		for(int rw_i : this.rw_cluster_instances) data.add(diff_instances.get(rw_i));
			addDirs(data.size()-presize,(boolean) false,ndir);
	}
		return getDiffCutInstancesImage(data, this.tf.regexp,ndir);
	}
	/**
	 * Same layout as getClusterDiffImage, but with every row of each chosen direction.
	 */
	public BufferedImage getDiffImage(boolean fw, boolean rw) {
		if (forward_cuts == null) separateDirections();

		Vector<double[]> data = new Vector<>();
		Vector<Boolean>  ndir = new Vector<>();
		if (fw) {
		data.addAll(forward_cuts);
		addDirs(forward_cuts.size(),(boolean) true,ndir);
		}
		if (rw) {
		data.addAll(backward_cuts);
		addDirs(backward_cuts.size(),(boolean) false,ndir);
		}
		return getDiffCutInstancesImage(data, this.tf.regexp,ndir);
	}


	public Vector<int[]> cond1_values = new Vector<>() ;
	public Vector<int[]> cond2_values = new Vector<>();
	/**
	 * Applies doLog to one hit's two windows over the pattern span, from around to around plus the
	 * pattern length. It appends both results to the caller's lists and returns their largest
	 * value, which sets the plot height.
	 */
	int addData(Vector<int[]> c1_logvalues,Vector<int[]> c2_logvalues, int instance_id){

		int[] d1 = cond1_values.get(instance_id);
		int[] d2 = cond2_values.get(instance_id);

		d1 = convert2int(doLog(d1,around,around+this.regexp.length()));
		d2 = convert2int(doLog(d2,around,around+this.regexp.length()));
		c1_logvalues.add(d1);
		c2_logvalues.add(d2);
		int  maxlogvalue = 0;
		for (int i : d1) maxlogvalue = Math.max(maxlogvalue, i);
		for (int i : d2) maxlogvalue = Math.max(maxlogvalue, i);
		return maxlogvalue;
	}
	/**
	 * Point i is at x = i*pointwidth and y = c[i]*linewidth, so larger values sit lower; c={0,2}
	 * with widths 20 and 15 draws from (0,0) to (20,30).
	 */
	void draw(Graphics2D g2, int[] c, int pointwidth,int linewidth) {

		for (int i = 1; i < c.length; i++) 
			g2.drawLine((i-1)*pointwidth, c[i-1]*linewidth, i*pointwidth, c[i]*linewidth);


	}
	/**
	 * Takes up to maxn hits per chosen direction from fw_instance_ids or rw_instance_ids, so
	 * separateDirections must have run. All hits go into one shared image, the first track in red
	 * and the second in blue.
	 */
	public BufferedImage getInstances(boolean fw, boolean rw, int maxn) {
		Vector<int[]> c1_logvalues = new Vector();
		Vector<int[]> c2_logvalues = new Vector();
		int maxlogvalue = 0;

		if (fw)
		for (int i = 0; i < maxn && i < fw_instance_ids.size(); i++) {
			int fi = fw_instance_ids.get(i);
			maxlogvalue = Math.max(maxlogvalue,addData(c1_logvalues,c2_logvalues,fi));
		}	
		if (rw)
		for (int i = 0; i < maxn && i < rw_instance_ids.size(); i++) {
			int ri=rw_instance_ids.get(i);
			maxlogvalue = Math.max(maxlogvalue, addData(c1_logvalues, c2_logvalues,ri));
		}

		int pointheight = 15;
		// If every value is 0 the height is 0, and the BufferedImage constructor throws
		// IllegalArgumentException.
		int picheight = maxlogvalue * pointheight;
		int pointwidth = 20;
		int picwidth = pointwidth * this.regexp.length();

		Vector<BufferedImage> images = new Vector<>();

		System.out.printf("will get %d instances width: %d height to each: %d\n",c1_logvalues.size(),picwidth,picheight);
		BufferedImage merged = new BufferedImage(picwidth, picheight, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D mg2 = merged.createGraphics();

		mg2.setColor(Color.WHITE);
		mg2.fillRect(0, 0, merged.getWidth(), merged.getHeight());


		for (int i = 0; i < c1_logvalues.size(); i++) {
			BufferedImage bim = new BufferedImage(picwidth, picheight, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g2 = bim.createGraphics();
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, bim.getWidth(), bim.getHeight());
			int[] c1 =  c1_logvalues.get(i);
			int[] c2 =  c2_logvalues.get(i);
			//draw log c1
			//draw log c2

			mg2.setColor(Color.RED);
			draw(mg2, c1, pointwidth, pointheight);
			mg2.setColor(Color.BLUE);
			draw(mg2, c2, pointwidth, pointheight);

		}
		mg2.dispose();
		return merged;
	}
	public Vector<double[]> forward_cuts;
	public Vector<double[]> backward_cuts;
	public Vector<double[]> diff_instances;

	/**
	 * The first pass collects rows whose flag is true and the second rows whose flag is false,
	 * recording each row's index. Row arrays are shared with diff_instances, not copied.
	 * motif2hitdirection needs at least as many entries as diff_instances.
	 */
	public void separateDirections() {
		Vector<Boolean> vb = this.motif2hitdirection;
		forward_cuts = new Vector();
		backward_cuts = new Vector();
		fw_instance_ids.clear();
		rw_instance_ids.clear();
		Vector<double[]> target=forward_cuts;
		Vector<Integer> target_ids=fw_instance_ids;
		for (int i=0; i<2; i++) {

			boolean dir = i==0 ? true:false;//first pass to collect forward values, second backward
			if (i==1) {
				target=backward_cuts;
				target_ids = rw_instance_ids;
			}
			
			for (int j=0; j<diff_instances.size(); j++) {
				if (vb.get(j) == dir){
				target.add(this.diff_instances.get(j));
				target_ids.add(j);
				
				}
			}
		}
		return ;

	}


	/**
	 * Filled by loadOccurences with the sequence name and absolute start of each hit, in the order
	 * found; motif2hitdirection holds the flag at the same index.
	 */
	Vector<Pair<String,Integer>> regexp_hits = new Vector<Pair<String,Integer>>();
	Vector<Boolean> motif2hitdirection=new Vector<Boolean>();

	/**
	 * Position in diff_instances of each row, aligned with forward_cuts and backward_cuts.
	 */
	public Vector<Integer> fw_instance_ids=new Vector<>();
	public Vector<Integer> rw_instance_ids=new Vector<>();
}
	
	/**
	 * Reads the block under the line '>' plus enrich_line, such as '>3', up to an empty line, a
	 * '>' line or end of file. Each first tab field splits at ':' into a pattern and an integer,
	 * so 'ACGT:12' gives (ACGT, 12). An empty first field ends the block, and a missing header
	 * gives an empty list.
	 */
	public static Vector<Pair<String,Integer>> getEnrichedPatterns(File enrichfile, int enrich_line) {
		String enrich_header = ">" + enrich_line;
		Vector<Pair<String,Integer>> enriched_motifs = new Vector<>();

	try {
		BufferedReader bfr = new BufferedReader(new FileReader(enrichfile));
		String line;
		while( null != (line = bfr.readLine())) {
			if (!enrich_header.equals(line)) continue;
			while (null != (line = bfr.readLine()) && line.length()>0 && line.charAt(0) != '>') {
				String tfinfo = line.split("\t")[0];
				if (tfinfo.length() == 0) break;
				String[] sp = tfinfo.split(":");

				enriched_motifs.add(new Pair<>(sp[0], Integer.parseInt(sp[1])));

			}

		}
		bfr.close();
	}catch(IOException e) {
		throw new RuntimeException("error:" + e.getMessage() + " while loading enriched data from " + enrichfile.getAbsolutePath(), e);
	}
		return enriched_motifs;
	}

	
	/**
	 * Reads hits from the first enrich_line rows of oligofile, at most instance_to_get_pattern per
	 * pattern. Each pattern is loaded with a 10-base flank and pseudocount 2, clustered, and saved
	 * as a PNG named by its position, such as regexp_00003.png for the fourth.
	 */
	public static void writeEnrichedMotifCutPatternImages(File enrichfile, File oligofile,int enrich_line, int instance_to_get_pattern, BBFileReader bbf1, BBFileReader bbf2, File outdir) {
		


		Vector<Pair<String,Integer>> motifs = getEnrichedPatterns(enrichfile, enrich_line);
		Vector<TFEnrichInfo> tfdata = loadOccurences(Pair.reduceFirst(motifs), oligofile, enrich_line, instance_to_get_pattern);
		

		
		for (int ti=0; ti<tfdata.size(); ti++) {
			 TFEnrichInfo te = tfdata.get(ti);
			te.loadData(bbf1,bbf2, 10,2);
			// Needed because loadData does not cluster while fw_centroid is still null.
			te. calcClusters(te.maxd);
			BufferedImage bim = te.getClusterDiffImage(true,true);
			// A pattern with no cluster rows gets no file.
			if (bim == null) continue;
			try {
				ImageIO.write(bim, "png", new File(outdir,String.format("regexp_%05d.png", ti)));
			}
			catch(IOException e) {
				throw new RuntimeException("error: "+ e.getMessage() + " while writing image for regexp: " + te.regexp,e);
			}
			
		}
	}
	

	/**
	 * Columns 0, 1 and 7 of each data row give the sequence name, start and sequence. A verify
	 * result of 1 becomes direction true; any other positive result becomes false.
	 */
	public static Vector<TFEnrichInfo> loadOccurences(Vector<String> regexps, File oligofile,int enrich_line, int instance_to_get_pattern) {
		Vector<TFEnrichInfo> enriched_motifs = new Vector<>();
		for (String r : regexps) {
			enriched_motifs.add(new TFEnrichInfo(r));
		}
			System.out.println("found "+enriched_motifs.size()+" motfis");
	
		// for each enriched motif, collect hits (with their direction) from the oligo file
		FileUtils.FileFieldSetIterator it = new FileUtils.FileFieldSetIterator(oligofile,"\t");
		// Skips the first row.
		it.next();
		int ln = 0;
		int nvalid = 0;
		// One Pair is reused for every pattern and holds that pattern's latest hit, or ("", -1) if
		// it has none.
		Pair<String,Integer> last = new Pair<String,Integer>("",-1);
		while(ln < enrich_line && it.hasNext()) {
			ln++;
			String[] sp = it.next();
			String seq = sp[7];
			int start = Integer.parseInt(sp[1]);
			int end = Integer.parseInt(sp[2]);
			
			for (int ti=0; ti<enriched_motifs.size(); ti++)  {
				TFEnrichInfo tf = enriched_motifs.get(ti);
				if (tf.regexp_hits.size() > instance_to_get_pattern) continue;
				Vector<Pair<String,Integer>> occurences = tf.regexp_hits;
				Vector<Boolean> vb = tf.motif2hitdirection;
				// Stops adding once a pattern holds instance_to_get_pattern hits.
				if (occurences.size() >= instance_to_get_pattern) continue;

				int last_start = -1;
				if (occurences.size() == 0) {
					last.setFirst("");
					last.setSecond(-1);
				}
				else {
					Pair<String,Integer> lasthit = occurences.get(occurences.size() - 1);
					last.setFirst(lasthit.getFirst());
					last.setSecond(lasthit.getSecond());
				}
				
					int valid = -1;
					Integer hitAt=null;
					// Offsets run from 0 to the sequence length minus the regexp string length
					// minus one, such as 0 to 11 for 20 bases and 8 characters. The first offset
					// where verify is positive wins.
					for (int i = 0; valid < 1 && i < seq.length() - tf.regexp.length(); i++) {
						if ((valid = tf.tf.verify(seq, i, tf.regexp.length(), true)) > 0) hitAt = i;
					}
				// A hit is skipped if it has the same name and absolute start as the pattern's
				// previous hit. The absolute start is the row start plus the offset, such as
				// 5000+7=5007.
				if (valid > 0 && (!last.getFirst().equals(sp[0]) || last.getSecond()!=start+hitAt)) {
					vb.add(valid == 1);

					int hitstart = start+hitAt;
					occurences.add(new Pair<>(sp[0],hitstart));
				}
				
			}

		
		}

	it.close();
	return enriched_motifs;
	}	

	public static BufferedImage getDiffCutInstancesImage(Vector<double[]> data, String regexp) {
		return getDiffCutInstancesImage(data, regexp, null);
	}
	/**
	 * Returns null for empty data. The leading column is black for a true flag and white for false
	 * or when direction is null. Each value fills one cell pointwidth pixels wide.
	 */
	public static BufferedImage getDiffCutInstancesImage(Vector<double[]> data, String regexp,Vector<Boolean> direction) {
		
		Vector<int[]> instances;

		if (data.size() == 0) return null;
		instances = convert2int(data);

		int width = getWidth(instances);
	
		// get pointwidht from regexp

		BufferedImage bim = new BufferedImage(100,100,BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2 = bim.createGraphics();

		Font f = g2.getFont();
		// The cell width is that of the widest pattern character, at least 5 pixels.
		int pointwidth = 5;	
		for (int i=0; i<regexp.length(); i++) {
			int w = (int)f.getStringBounds(""+regexp.charAt(i), g2.getFontRenderContext()).getWidth();
			pointwidth = Math.max(w, pointwidth);
		}
		Rectangle2D regexp_bonds = f.getStringBounds(regexp, g2.getFontRenderContext());
		int regexp_offset_y =(int)regexp_bonds.getHeight();
		
		bim = new BufferedImage((1+pointwidth)*width, regexp_offset_y+2 * instances.size(), BufferedImage.TYPE_3BYTE_BGR);
		// The flank is half of the columns not covered by the pattern: width 28 and 8 characters
		// give 10.
		int around = (int)(0.5*(width-regexp.length()));
		int regexp_offset = pointwidth+pointwidth*(around);
		 g2 = bim.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, bim.getWidth(), bim.getHeight());

		Color[] colors = new Color[6];
		Color[] negcolors = new Color[colors.length];

		// Shades 41 steps apart fade from white to red for positive values and to green for
		// negative ones; colors[3] is (255,132,132).
		int gstep = (int)(250. / colors.length);
		for (int i=0; i<colors.length; i++) {
			int gray = 255-i*gstep;
			colors[i]=new Color(255,gray,gray);
			negcolors[i] = new Color(gray,255,gray);
		}
		int y = regexp_offset_y;
		for (int i=0; i<instances.size(); i++,y+=2) {
			int[] v = instances.get(i);
			if (v == null) continue;
			int x = pointwidth;
			boolean dir = direction==null?false:direction.get(i);
			g2.setColor(dir? Color.BLACK:Color.WHITE);
			g2.fillRect(0,y,pointwidth,2);
			for (int j=0; j<v.length; j++, x+= pointwidth){
				Color[] ca = v[j]<0?negcolors:colors;
				int lv=Math.abs(v[j]);
				// Magnitudes of 5 or more share the last shade, so -8 draws as (50,255,50).
				g2.setColor(lv>=ca.length?ca[ca.length-1]:ca[lv]);
				g2.fillRect(x, y, pointwidth, 2);
			}

		}
		g2.setColor(Color.WHITE);
		int apw = around*pointwidth;
		int apw2 = bim.getWidth()-apw;
		System.out.printf("motif markers at: %d-%d\n",apw,apw2);
		g2.drawLine(apw, 0, apw, bim.getHeight());
		g2.drawLine(apw2, 0, apw2, bim.getHeight());
		g2.setColor(Color.BLACK);
		System.out.printf("draw string: %s at %d,%d\n",regexp,regexp_offset,bim.getHeight()-regexp_offset_y);
		// One letter per cell, starting at around*pointwidth, on the baseline at the bottom of the
		// text band.
		for (int i=0,j=around*pointwidth; i<regexp.length();i++, j+=pointwidth) {
			g2.drawString(""+regexp.charAt(i), j,regexp_offset_y);
		}
		
		g2.dispose();
		return bim;
	}

	/**
	 * The pattern comes from column 4 of the first row; getDiffCutData then reads the file again,
	 * and no direction flags are passed.
	 */
	public static BufferedImage getAllInstanceDiffImage(File fpfile,double PSEUDO, int max_inst, int max_line ,int around,boolean gotheader, BBFileReader bbf1, BBFileReader bbf2)
			{
				
		int ln = 0;
		FileUtils.FileFieldSetIterator it = new FileUtils.FileFieldSetIterator(fpfile, "\t");
		String regexp = it.next()[4];
		it.close();
		return getDiffCutInstancesImage(getDiffCutData(fpfile,PSEUDO,max_inst,max_line,around,gotheader,bbf1,bbf2),regexp);
			}
	/**
	 * A row whose start or end is not an integer, such as a header, or any failure reading the
	 * track, is printed to stderr and skipped.
	 */
	public static BufferedImage getAllInstanceImage(File fpfile,  int max_inst, int max_lines, int around, boolean gotheader,  BBFileReader bbf) {

		Vector<int[]> instances = new Vector<int[]>();

		Region1D last=null;
		int ln = 0;
		Iterator<String[]> it = FileUtils.getFieldSetIterator(fpfile, "\t");
		while (ln < max_lines && instances.size() < max_inst && it.hasNext()) {
			ln++;
			String[] sp = it.next();
			//just to check if start not number
			try {
				int start = Integer.parseInt(sp[1]);
				int end = Integer.parseInt(sp[2]);
				
				Region1D n = new Region1D(start,end,null);
				// Only a region equal to the row just before is skipped.
				if (last!=null && last.compareTo(n)==0) continue;
				last=n;
				start -=around;
				end +=around;

				int width = end-start;
				// Each track value is written at its base minus the window start; bases without a
				// value stay 0. Region 100 to 110 with around 5 gives 20 cells, and base 97 goes
				// to cell 2.
				int[] cp = new int[width]; 
				// The query start is clipped at 0, while offsets stay relative to the unclipped
				// start.
				Iterator<WigItem> wit = bbf.getBigWigIterator(sp[0], Math.max(start,0),sp[0],end,false);
				while (wit.hasNext()) {
					WigItem wi = wit.next();
					int v = (int)wi.getWigValue();
					cp[wi.getStartBase()-start] = v;
				}
				instances.add(cp);	

			}
			catch(Exception e) {
				System.err.println(e.getMessage());
				continue;
			}
		}
			return getImage(instances);
	}
}
