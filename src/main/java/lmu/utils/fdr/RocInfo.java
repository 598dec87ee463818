/*
 * Computes areas under ROC and precision-recall curves for scored predictions with true/false
 * labels. It can integrate in Java over runs of equal scores, or write the data to a temporary
 * file and have an R session with the ROCR and PerfMeas packages compute it. calc_roc fills the
 * auroc, data, cutoffs and img fields, which the getters and drawROC then read. The static
 * calcAUPR and the nested AUPRCalc compute precision-recall areas without an instance. R-based
 * calls need init_session first and destroy afterwards. main is a command-line driver that
 * compares these paths.
 */
package lmu.utils.fdr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Rsession;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.PlotCreator;

public class RocInfo { 
	/**
	 * How a step where FPR and TPR (or recall and precision) change together is counted:
	 * PESSIMISTIC keeps only the rectangle under the previous height, OPTIMISTIC adds the whole
	 * step rectangle, and AVERAGE adds half of it, which is a trapezoid.
	 */
	public enum PerformanceEvaluationStrategy{ OPTIMISTIC, PESSIMISTIC, AVERAGE };
	
	/**
	 * Selects the R path in calc_roc and stops getImage from plotting in Java.
	 */
	boolean r_based = false;
	Rsession session = null;
	BufferedImage img;
	/**
	 * data holds the (FPR, TPR) points returned by getData; odata is rebuilt by every calc_roc_own
	 * call and copied into data only by the non-R branch of calc_roc.
	 */
	Vector<UPair<Double>> data=null, odata=null;
	
	/**
	 * One path, created by init_session, is reused for every exchange with R and deleted after
	 * each one.
	 */
	File tmpfile = null;
	/**
	 * o_auroc holds the last area from calc_roc_own; auroc is what getAUROC returns.
	 */
	double auroc, o_auroc;
	Vector<Double> cutoffs = null;
	/**
	 * Set only by calc_auprc(File).
	 */
	double auprc =  0;
	
	public static UPair<String> LABELS = UPair.createU("FPR", "TPR");
	
	public RocInfo(){
		this( false );
	}
	
	public RocInfo(boolean r_based){
		this.r_based = r_based;
	}
		
	/**
	 * Plots the current data with a legend built by String.format; data stays null until calc_roc
	 * has run.
	 */
	public Line drawROC(PlotCreator pc, String fmt, Object... fdata){
		return pc.line( String.format( fmt, fdata ), data, _p -> _p.getFirst(), _p -> _p.getSecond());
	}
	
	public static void setLabels( PlotCreator pc, String legendpos ){
		pc.setLabels(LABELS.getFirst(), LABELS.getSecond(), legendpos); 
	}
		
	/**
	 * Synchronized with an early return, so concurrent or repeated callers create only one
	 * session; both calc_roc and calc_auprc depend on the two libraries loaded here.
	 */
	synchronized void init_session(){
		if ( session != null ){
			return;
		}
		tmpfile = FileUtils.createTmpFile(null, "roc", ".R");
		// This is a static field of Rsession, so the timeout applies to every session constructed
		// after this point, not just this one.
		Rsession.default_timeout = 40000000;
		session = new Rsession();
		
		// R warnings are discarded by an empty handler, so they never reach the caller.
		session.setWarnHandler( w -> { } );
		
		session.invokeCommand("library(ROCR);");
		session.invokeCommand("library(PerfMeas)");
	}
	
	/**
	 * Splits on single spaces, which is how R's write() separates the values it prints.
	 */
	static FileUtils.StringSplitter SP = FileUtils.getRecordSplitter(" ");
	
	/**
	 * Parses every token on every line as a double, in file order, so R's multi-column write
	 * output comes back as one flat vector.
	 */
	static Vector<Double> readValues(File f){
		final Vector<Double> v = new Vector<Double>();
		ObjectGetter.apply( FileUtils.getLineIterator( f ), l -> {
			v.addAll( ObjectGetter.map(SP.split(l), _s -> SimpleTypeConverter.toDouble(_s)));
		});
		return v;
	}
	
	public Double getAUROC(){
		return auroc;
	}
	
	public Vector<UPair<Double>> getData(){
		return data;
	}
	
	public Vector<Double> getCutoffs(){
		return cutoffs;
	}

	/**
	 * Plots lazily on first call. In R mode img is set only by calc_roc with get_img true,
	 * otherwise this returns null.
	 */
	public BufferedImage getImage(){
		if(img == null && !r_based ){
			final PlotCreator pc = new PlotCreator();
			pc.line( "", data, _p -> _p.getFirst(), _p -> _p.getSecond() );
			pc.setTitle( "auroc: %2.3f" , getAUROC() );
			pc.setLabels("FPR", "TPR", null);
			img = pc.getImage(true);
		}
		return img;
	}
	
	/**
	 * A run of points sharing one score, with positives counted in num_tp and negatives in num_fp;
	 * num_points is their sum.
	 */
	static class ScoreBlock {
		double score;
		int num_tp, num_fp, num_points=0;

		/**
		 * The first point is counted here, so a block is never empty.
		 */
		ScoreBlock( Pair<Double,Boolean> point ){
			score = point.getFirst();
			update(point);
		}
		
		public boolean isSameScore(Pair<Double,Boolean> point) {
			// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
			return 0 == Double.compare(score, point.getFirst());
		}
		
		void update(Pair<Double,Boolean> point){
			num_points++;
			if ( point.getSecond() ){
				num_tp++;
			}else{
				num_fp++;
			}		
		}
		
		@Override
		public String toString(){
			return String.format("<block: %.2f TP: %d FP :%d NP: %d>", score, num_tp, num_fp, num_points);
		}
	}
	
	/**
	 * Maps arbitrary items to (score, label) pairs and hands them to the pair version.
	 */
	static <A> List<ScoreBlock> getScoreBlocks( Vector<A> data, boolean is_sorted, boolean sort_reverse, Function<A, Double> score_getter, Function<A, Boolean> label_getter){
		if ( data == null || data.size() == 0 ){
			throw new FRuntimeException("cannot calculate performance on empty data!");
		}
		return getScoreBlocks( ObjectGetter.map(data, _d -> Pair.create(score_getter.apply(_d), label_getter.apply(_d))), is_sorted, sort_reverse);
	}
	

	/**
	 * Defaults to unsorted input, sorted so that high scores come first.
	 */
	static <A> List<ScoreBlock> getScoreBlocks( Vector<Pair<Double,Boolean>> data){
		return getScoreBlocks(data, false, true);
	}
	
	static <A> List<ScoreBlock> getScoreBlocks( Vector<Pair<Double,Boolean>> data, boolean is_sorted, boolean sort_reverse ){
		if ( data == null || data.size() == 0 ){
			throw new FRuntimeException("cannot calculate performance on empty data!");
		}
		
		// Equal scores must be adjacent to merge, so when is_sorted is true the caller must
		// already have ordered the data.
		if ( ! is_sorted ){
			NumUtils.sort(data, _p -> _p.getFirst(), sort_reverse);
		}
		
		// consecutive points with equal scores are merged into one block
		List<ScoreBlock> blocks = new ArrayList<ScoreBlock>();
		// Example: scores 0.9, 0.9, 0.5 with labels T, F, T give blocks [0.9 TP 1 FP 1] and [0.5
		// TP 1 FP 0].
		ScoreBlock lastBlock = new ScoreBlock(data.get(0));
		blocks.add(lastBlock);
		for ( int i = 1; i < data.size(); i++ ){
			if ( lastBlock.isSameScore( data.get(i) ) ){
				lastBlock.update( data.get(i) );
			}else{
				blocks.add( lastBlock = new ScoreBlock(data.get(i)) );
			}
		}
		return blocks;
	}
	
	/**
	 * By default the data is sorted in reverse, so the highest scores come first.
	 */
	public double calc_roc_own(Vector<Pair<Double,Boolean>> data){
		return calc_roc_own( data, true );
	}
	
	public double calc_roc_own(Vector<Pair<Double,Boolean>> data, boolean reverse ){		
		// Note that this wrapper uses PESSIMISTIC, while calc_roc defaults to AVERAGE.
		return calc_roc_own(data, false, reverse, PerformanceEvaluationStrategy.PESSIMISTIC);
	}
	
	/**
	 * Walks the score blocks from the highest score, adding area with FPR on the x-axis and TPR on
	 * the y-axis, and records each curve point in odata.
	 */
	public double calc_roc_own(Vector<Pair<Double,Boolean>> data, boolean isSorted, boolean reverse, PerformanceEvaluationStrategy strategy ){
		if (data == null || data.size() == 0){
			throw new FRuntimeException("cannot calculate performance on empty data!");
		}
		
		List<ScoreBlock> blocks = getScoreBlocks(data, isSorted, reverse);
		// odata is rebuilt on every call and starts at the origin.
		odata = new Vector<UPair<Double>>();
		odata.add( UPair.createU(0.0, 0.0));
		
		int npos = NumUtils.sum(blocks, _b -> _b.num_tp);
		// If every label is negative or every label is positive, the method returns 0 or 1 at
		// once; odata then holds only the origin and o_auroc keeps its previous value.
		if ( npos == 0 ){
			return 0;
		}
		if ( npos == data.size() ){
			return 1;
		}
		
		double norm_pos = 1.0 / npos;
		double norm_false = 1.0 / (data.size() - npos);
		double norm = 1.0/data.size();
		
		int num_trues_seen_so_far = 0, num_falses_seen_so_far=0;
		
		double lastFalsePositiveRate = 0.0, lastTruePositiveRate = 0.0; // note that these start at 0.0, 0.0 since the plot starts in the origin
		int num_points_so_far = 0;
		
		double sum = 0;
		
		// Example: blocks [TP 1 FP 1], [TP 1 FP 0], [TP 0 FP 1] with 2 positives and 2 negatives.
		// Step 1 goes to (0.5, 0.5) with a base of 0 and a block of 0.25. Step 2 goes to (0.5, 1)
		// with zero width. Step 3 goes to (1, 1) with a base of 0.5. The area is 0.5 for
		// PESSIMISTIC, 0.625 for AVERAGE and 0.75 for OPTIMISTIC.
		for ( ScoreBlock block : blocks ){
			num_trues_seen_so_far += block.num_tp; 
			num_falses_seen_so_far += block.num_fp;
			num_points_so_far += block.num_points;

			double rate_norm = 1.0/(0+num_points_so_far);

			double truePostiveRate = num_trues_seen_so_far * norm_pos;
			double falsePositiveRate = num_falses_seen_so_far * norm_false;
			
			odata.add( UPair.createU(falsePositiveRate, truePostiveRate));
			
			// calculate increments:
			// since this is inserted one by one it is either on x, y or both
			double xwidth = falsePositiveRate - lastFalsePositiveRate;
			double ywidth = truePostiveRate - lastTruePositiveRate;
			
			// The base is the rectangle under the previous TPR. The block is the rectangle of the
			// diagonal step that a tie block with both positives and negatives produces.
			double baseIncrement = lastTruePositiveRate * xwidth;
			double blockIncrement = xwidth * ywidth;
			
			sum += baseIncrement;
			switch( strategy ){
				case OPTIMISTIC:  sum += blockIncrement; break;
				case AVERAGE: 	  sum += 0.5*blockIncrement; break;
				case PESSIMISTIC: break;
			}
			
			lastFalsePositiveRate = falsePositiveRate;
			lastTruePositiveRate = truePostiveRate;
		}
		// After the last block both rates are already 1, and this closes the curve at (1, 1).
		odata.add( UPair.createU(1.0, 1.0) );
		o_auroc = sum;
		return sum;
	}
	
	/**
	 * Writes the data as tab-separated score and 0/1 label with no header, so read.table names the
	 * columns V1 and V2, which calc_auprc(File) relies on.
	 */
	public double calc_auprc( Vector<Pair<Double,Boolean>> data){
		init_session();
		 
		PrintWriter pw = FileUtils.getWriter(tmpfile);
		ObjectGetter.apply(data, p -> pw.printf("%f\t%d\n", p.getFirst(), p.getSecond() ? 1 : 0) );
		pw.close();
		
		double rv = calc_auprc(tmpfile);
		tmpfile.delete();
		return rv;
	}
	
	/**
	 * Uses session directly, so init_session must have run first. The file's first column holds
	 * the scores and its second the 0/1 labels.
	 */
	public double calc_auprc( File f){
		session.invokeCommand( String.format("t<-read.table(\"%s\")", f.getAbsolutePath()) );
		session.invokeCommand("d<-t$V1");
		session.invokeCommand("l<-t$V2");
		session.invokeCommand("a<-list(precision.at.all.recall.levels(d, l))");
		
		// Only the last line of R's printed output is parsed, and it must consist of just the
		// number.
		String[] sp = session.invokeCommand("AUPRC(a)").split("\n");
		return auprc = Double.parseDouble( sp[sp.length-1] );
	}
	
	public void calc_roc(Vector<Pair<Double,Boolean>> data, boolean get_img ){
		calc_roc(data, get_img, PerformanceEvaluationStrategy.AVERAGE);
	}
	
	/**
	 * The non-R branch only updates auroc and data; cutoffs and img keep whatever earlier calls
	 * left in them.
	 */
	public void calc_roc(Vector<Pair<Double,Boolean>> data, boolean get_img, PerformanceEvaluationStrategy strategy ){
		if ( ! r_based ){
			calc_roc_own(data, false, true, strategy);
			this.auroc = o_auroc;
			this.data = odata;
			return;
		}
		init_session();
		
		PrintWriter pw = FileUtils.getWriter(tmpfile);
		// The header names the columns that p$predictions and p$labels read back in R.
		pw.printf("predictions\tlabels\n");
		ObjectGetter.apply(data, p -> pw.printf("%f\t%d\n", p.getFirst(), p.getSecond() ? 1 : 0) );
		pw.close();
		
		session.invokeCommand(String.format( "p<-read.table(\"%s\", header=T)", tmpfile.getAbsolutePath() ) );
		session.invokeCommand( "pred<-prediction(p$predictions, p$labels)" );
		session.invokeCommand( "roc.perf = performance(pred, measure=\"tpr\", x.measure=\"fpr\")" );
	
		// The same file is overwritten by each write, so each readValues must finish before the
		// next write command. x.values are FPRs, y.values are TPRs, and the x.values of the
		// tpr-only performance object are the cutoffs.
		session.invokeCommand( "t<-slot(roc.perf, \"x.values\")[[1]]");
		session.invokeCommand(String.format("write(t, \"%s\")", tmpfile.getAbsolutePath()));
		 
		Vector<Double> x = readValues(tmpfile);
		
		session.invokeCommand( "t<-slot(roc.perf, \"y.values\")[[1]]");
		session.invokeCommand(String.format("write(t, \"%s\")", tmpfile.getAbsolutePath()));
		Vector<Double> y = readValues(tmpfile);
		
		session.invokeCommand( "t<-slot(performance(pred, measure=\"tpr\"), \"x.values\")[[1]]");
		session.invokeCommand(String.format("write(t, \"%s\")", tmpfile.getAbsolutePath()));
		cutoffs = readValues(tmpfile);
		
		tmpfile.delete();
		
		// Every ROC point must have an FPR, a TPR and a cutoff, matched by index.
		if ( ! (x.size() == y.size() && x.size() == cutoffs.size())){
			throw new FRuntimeException("error at R-roc x and y differs got %d vs %d", x.size(), y.size());
		}
		this.data = ObjectGetter.mapIndex(x.size(), _i -> UPair.createU(x.get(_i), y.get(_i)));

		if(get_img){
			final File tmpimg = FileUtils.createTmpFile(null, "roc", ".png");
			// Plots the ROC curve with a diagonal reference line into a temporary PNG, which is
			// read back and then deleted.
			session.invokeCommand( String.format("png(\"%s\"); plot(roc.perf); abline(a=0, b=1); dev.off();", tmpimg.getAbsolutePath()) );
			img = ImageUtils.readImage(tmpimg);
			tmpimg.delete();
		}
		final String auroc = session.invokeCommand( "print(sprintf(\"%f\", slot(performance(pred, measure=\"auc\"), \"y.values\")[[1]]))");
		// Assumes R's print form for a string, with five characters before the number and two
		// after it, and cuts out only the digits.
		this.auroc = Double.parseDouble( auroc.substring(5, auroc.length()-2) );
	}
	
	/**
	 * Safe to call repeatedly. Afterwards init_session would start a fresh session and temporary
	 * file.
	 */
	public void destroy(){
		if ( session == null ){
			return;
		}
		
		session.destroy();
		session = null;
	}
	
	/**
	 * Pairs are given as (label, score) here, the reverse of calc_roc's order.
	 */
	public static double getAUPRC( Vector<Pair<Boolean, Double>> data ){
		return getAUPRC(data, false);
	}
	
	public static double getAUPRC( Vector<Pair<Boolean, Double>> data, boolean verbose ){
		AUPRCalc ac = new AUPRCalc();
		ac.setData( data, verbose );
		return ac.calc(verbose);
	}
	
	/**
	 * Returns (AUROC, AUPRC) computed in Java, with the ROC part using calc_roc's AVERAGE default
	 * and the PR part using calcAUPR's PESSIMISTIC default.
	 */
	public static <A> UPair<Double> getAUValuesFromPvalues( Collection<A> data, Function<A, Double> pval_getter, Function<A, Boolean> label_getter, boolean sort, boolean verbose ){
		RocInfo ri = new RocInfo();
		// The p-values are flipped with 1 - p so that small p-values count as high scores for the
		// ROC part. calcAUPR receives the same flipped values.
		Vector<Pair<Double,Boolean>> vals = ObjectGetter.map(data, _a -> Pair.create( 1.0-pval_getter.apply(_a), label_getter.apply(_a)));
		// calc_roc sorts again through getScoreBlocks anyway, so this flag only changes the order
		// of the verbose output.
		if ( sort ){
			NumUtils.sort( vals, _p -> _p.getFirst(), true );
		}
		
		if ( verbose ){
			System.out.printf("got %d trues from %d\n", ObjectGetter.filteredSize( vals, _p -> _p.getSecond()), vals.size());
			System.out.printf("first 20 pvals with labels: %s\n", VectorUtils.slice( ObjectGetter.map(data, _a -> Pair.create( pval_getter.apply(_a), label_getter.apply(_a))), 0, 10) );
			System.out.printf("first 20: %s\n", VectorUtils.slice(vals, 0, 20));
			System.out.printf("first 20 trues: %s\n", VectorUtils.slice( ObjectGetter.filter(vals, _p -> _p.getSecond()), 0, 20));
		}
		
		ri.calc_roc( vals, false );
		double auroc = ri.getAUROC();
		
		// Builds its own (label, 1 - p) pairs from data rather than reusing vals, so it ignores
		// the sort flag.
		double auprc = calcAUPR( ObjectGetter.map(data, _p -> Pair.create(label_getter.apply(_p), 1.0-pval_getter.apply(_p))), verbose);
		return UPair.createU(auroc, auprc);
	}

	
	/**
	 * Defaults to no curve output, unsorted data sorted with high scores first, and PESSIMISTIC.
	 */
	public static double calcAUPR( Vector<Pair<Boolean, Double>> data, boolean verbose ){
		return calcAUPR(data, verbose, null, false, true );
	}
	
	public static double calcAUPR( Vector<Pair<Boolean, Double>> data, boolean verbose, PerformanceEvaluationStrategy strategy ){
		return calcAUPR(data, verbose, null, false, true, strategy == null ? PerformanceEvaluationStrategy.PESSIMISTIC : strategy );
	}
	
	public static double calcAUPR(Vector<Pair<Boolean, Double>> data, boolean verbose, Vector<UPair<Double>> line, boolean isSorted, boolean sort_reverse ) {
		return calcAUPR(data, verbose, line, isSorted, sort_reverse, PerformanceEvaluationStrategy.PESSIMISTIC);
	}
	
	/**
	 * Accumulates precision and recall down the score blocks, keeps the highest precision at each
	 * truncated recall, and integrates with recall on the x-axis.
	 */
	public static double calcAUPR(Vector<Pair<Boolean, Double>> data, boolean verbose, Vector<UPair<Double>> line, boolean isSorted, boolean sort_reverse, PerformanceEvaluationStrategy evaluationStrategy ) {
		if ( data == null || data.size() == 0 ){
			throw new FRuntimeException("cannot calculate performance on empty data!");
		}
		
		// Swaps to (score, label) so that the shared block builder can be used.
		List<ScoreBlock> blocks = getScoreBlocks(ObjectGetter.map(data, _p -> Pair.swap(_p)), isSorted, sort_reverse);
		final Logger log = LogConfig.getLogger();
		
		// With no positive labels this is 1/0 = Infinity; 0 * Infinity is NaN and (int) NaN is 0,
		// so every block then lands on recall key 0.
		double norm_trues = 1.0/NumUtils.sum(blocks, _b->_b.num_tp);
		// The (int) casts truncate, so recall and precision are kept to four decimals of a
		// fraction.
		double factor = 10000; //so we have 0.01 percent resolution...
		int total_pred = 0, num_tp = 0;
		
		TreeMap<Integer, HashSet<Integer>> rec2prec=new TreeMap<Integer, HashSet<Integer>>();
		
		if(verbose){
			log.info("got %d blocks total trues/all: %d/%d\n", blocks.size(), NumUtils.sum(blocks, _b->_b.num_tp), NumUtils.sum(blocks, _b->_b.num_points)); 
		}
		
		for ( ScoreBlock sb : blocks ){
			num_tp += sb.num_tp;
			total_pred += sb.num_points;
			double recall = num_tp * norm_trues;
			double precision = num_tp / (0.0 + total_pred);
			if(verbose)
				log.info("%s total TP: %d total pred: %d prec: %.4f rec: %.4f", sb, num_tp, total_pred, precision, recall );
			// Several blocks can share one truncated recall, so their precisions are collected as
			// a set under that key.
			MapBuilder.update(rec2prec, (int)(factor *recall), (int)(factor * precision) );
		}
		double area = 0;
		
		double last_rec = 0, last_prec = 0, maxrec = 0;
		// The TreeMap yields recall keys in ascending order. Example, with labels T, F, T at
		// distinct scores: key 5000 holds precisions {1.0, 0.5} and key 10000 holds 0.6666. The
		// first step adds 0 base and a 0.5 block; the second adds a 0.5 base and a -0.1667 block.
		// That gives 0.5 for PESSIMISTIC, 0.6667 for AVERAGE and 0.8333 for OPTIMISTIC.
		for(int recRounded : rec2prec.keySet() ){
			double rec = recRounded / factor;
			double prec = NumUtils.max(rec2prec.get(recRounded))/factor;

			if(line != null){
				line.add(UPair.createU(rec, prec));
			}
			
			// Despite the names, xwidth is the change in precision and ywidth is the change in
			// recall, which is the x-axis here; when precision falls the block term is negative.
			double xwidth = prec - last_prec;
			double ywidth = rec - last_rec;

			double baseIncrement = last_prec * ywidth;
			double blockIncrement = xwidth * ywidth;
			
			area += baseIncrement;
			switch( evaluationStrategy ){
				case OPTIMISTIC:  area += blockIncrement; break;
				case AVERAGE: 	  area += 0.5*blockIncrement; break;
				case PESSIMISTIC: break;
			}
			
			if(verbose){
				System.out.printf("next rec key: %d rec: %.2f prec: %.2f last rec: %.2f width: x: %.4f y: %.4f maxrec: %.4f new area: %.4f\n", recRounded, rec, prec, last_rec, xwidth, ywidth, maxrec, area); 
			}
			last_rec = rec; last_prec = prec;
		}
		return area;
	}
	
	/**
	 * Counts positives and negatives per score key in two maps, then calc walks the keys in sorted
	 * order, accumulating precision and recall in percent and summing precision times recall step.
	 */
	public static class AUPRCalc{
		long factor = 100000000;
		FileUtils.Converter c = new FileUtils.Converter();
		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");
		
		HashMap<Double, Integer> tp_counts = new HashMap<Double, Integer>();
		HashMap<Double, Integer> fp_counts = new HashMap<Double, Integer>();
		HashMap<Integer, HashSet<Double>> fdr2rec = new HashMap<Integer, HashSet<Double>>();
		Vector<UPair<Double>> rec2perc2 = new Vector<UPair<Double>>();
		
		/**
		 * The running number of positives used as the recall denominator. setData and parse add to
		 * it and setTP overwrites it, so filling one calculator twice counts the positives twice.
		 */
		int[] total = new int[1];

		public void setTP(int tp) {
			total[0] = tp;
		}

		public int setData(Vector<Pair<Boolean, Double>> data) {
			return setData(data, false);
		}

		/**
		 * Keys are the log2 of the scores, while addData and parse store raw values, so one
		 * calculator should be filled through only one of these routes.
		 */
		public int setData(Vector<Pair<Boolean, Double>> data, boolean verbose ) {
			final int[] total_tp = new int[1];
			
			for(Pair<Boolean, Double> p : data ){
				boolean tp = p.getFirst();
				
				HashMap<Double, Integer> m = tp ? tp_counts : fp_counts;
				if(tp){
					total_tp[0]++;
					total[0]++;
				}
				if(verbose)
					System.out.printf("%s total. %d total tp: %d\n", p, total[0], total_tp[0] );
				// scores are counted on a log2 scale
				double key = NumUtils.logN(p.getSecond(), 2);
				
				MapBuilder.update(m, key);
			}
			return total_tp[0];
		}
		
		public void addData( boolean tp, double value ){
			HashMap<Double, Integer> m = tp ? tp_counts : fp_counts;
			MapBuilder.update(m, value);
		}
		
		public int parse(File f){
			final int[] total_tp = new int[1];
			ObjectGetter.apply(FileUtils.getLineIterator(f), _l -> {
				boolean tp;
				c.set( SP.split(_l) );
				// Label column value 1 marks a positive; any other integer counts as a negative.
				tp = c.toInt(1)-1 == 0;
				HashMap<Double, Integer> m = tp ? tp_counts : fp_counts;
				if(tp){
					total_tp[0]++;
					total[0]++;
				}
				MapBuilder.update(m, c.toDbl(0));
			});
			return total_tp[0];
		}
		
		public double calc(){
			return calc(false);
		}
		
		/**
		 * total_area always equals npred, the number of predictions seen so far. The recall
		 * denominator total[0] must be non-zero; main skips files that have no positives.
		 */
		public double calc(boolean verbose){
			Vector<Double> keys = ObjectGetter.toSortedVector( SetInfo.union(tp_counts.keySet(), fp_counts.keySet()), false);
			int npred = 0;
			double lastrec = 0;
			int ntp=0, nfp=0;
			HashMap<UPair<Integer>, Integer> perf2count = new HashMap<UPair<Integer>, Integer>();
			 
			Vector<UPair<Double>> data = new Vector<UPair<Double>>();
			HashMap<Integer, HashSet<Integer>> rec2prec = new HashMap<Integer, HashSet<Integer>>();
			HashMap<Integer, Integer> rec2count = new HashMap<Integer, Integer>();
	
			double area = 0;
			int total_area = 0;

			for ( double logk : keys){
				// k is used only for printing; the counts are looked up under the log key.
				double k = Math.pow(2, logk);				
				
				int tp = tp_counts.getOrDefault(logk, 0),
					fp = fp_counts.getOrDefault(logk, 0);
				
				ntp += tp;
				nfp += fp;
				npred = ntp + nfp;
				
				total_area += tp+fp;
				double fdr = 100.0*nfp/total_area;
				double recall = 100.0*ntp/total[0];

				int fdrkey = (int)(fdr*100);
				MapBuilder.update( fdr2rec, fdrkey, recall );
				if(verbose){
					System.out.printf("key: %g ntp: %d nfpt: %d pred so far: %d FDR: %2.2f recall: %2.3f\n", k, ntp, nfp, npred, fdr, recall);
				}
				double prec = 100.0 * ntp / npred;
				// Keys and values are percentages times 100, so 50% recall becomes key 5000.
				MapBuilder.update(rec2prec, (int)(100*recall), (int) (100*prec) );
				
				MapBuilder.update(rec2count, (int)(100*recall), tp+fp);	
				MapBuilder.update(perf2count, UPair.createU((int)(100*recall), (int) (100*prec)), tp+fp );

				data.add( UPair.createU(recall, prec));
				if(verbose){
					System.out.printf("%g rec: %2.2f prec: %2.2f\n", k, recall, prec);
				}
			}
			
			rec2perc2 = new Vector<>();
			Vector<Integer> reckeys = ObjectGetter.toSortedVector( rec2prec.keySet(), true);
			final double norm = 100.0/total_area;
			
			int tw = 0;
			
			double last_rec = 0;
			// Example: counts of (TP 1, FP 0), (TP 0, FP 1) and (TP 1, FP 0) with 2 positives give
			// key 5000 with precisions {10000, 5000} and key 10000 with 6666. Taking the minimum,
			// 0.5 * 0.5 + 0.6666 * 0.5 = 0.5833. Unlike calcAUPR, this takes the lowest precision
			// at each recall.
			for ( int k : reckeys){
				double perc = (double)NumUtils.min(rec2prec.get(k)) / 10000.0;
				double rec = k/(double)10000;
				
				double width = rec - last_rec;
				area += perc * width;

				tw += (rec - last_rec);
				rec2perc2.add( UPair.createU(rec, perc));
				last_rec = rec;
			}
			
			return area;
		}
	}
	
	/**
	 * Modes: -debugauprc plots one file's PR curve; -dream builds per-directory AUPRC histograms;
	 * -auprc compares AUPRCalc with R; with no mode it runs a random simulation comparing Java and
	 * R.
	 */
	public static void main(String[] argv){
		// Makes Java's printf write "." as the decimal separator, which R's read.table expects in
		// the temporary files.
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd = new SimpleOptionParser( "test", "auprc", "dream", "debugauprc");
		cmd.setFile("auprc");
		cmd.setSwitches("test", "debugauprc");
		cmd.setOptional("dream", "auprc");
		cmd.setFile("dream");

		if ( ! OptionParser.parseParams(argv, true, false, true, cmd ) ){
			return;
		}

		if ( cmd.isSet("debugauprc") ){
			File f = cmd.getOptionalFile("auprc");
			if ( f == null ){
				System.err.printf("missing input file (-auprc)\n");
				return;
			}
			// Each line holds a true/false label and then a score, separated by a tab.
			Vector<Pair<Boolean, Double>> data = ObjectGetter.map( FileUtils.getFieldSetIterator(f, "\t"), _sp -> Pair.create(Boolean.parseBoolean(_sp[0]), Double.parseDouble(_sp[1])));
			Vector<UPair<Double>> rec2prec = new Vector<UPair<Double>>();
			
			double auprc = calcAUPR(data, true, rec2prec, false, true);
			System.out.printf("AUPROC: %.4f\n", auprc);
			
			PlotCreator pc = new PlotCreator();
			pc.line(String.format("aupr = %.4f", auprc), rec2prec, _p -> _p.getFirst(), _p -> _p.getSecond());
			pc.setLabels("rec", "prec", "top");
			
			ImageUtils.showImage("test", pc.getImage(true));
			return;
		}
		// An R-based instance; calc_auprc(Vector) starts its session on first use.
		RocInfo ri = new RocInfo(true);
		
		if(cmd.isOptionSet("dream")){
			HashMap<String, HashMap<String, Vector<Double> > > tn2si = new HashMap<String, HashMap<String, Vector<Double> >>();
			HashSet<String> tns = new HashSet<String>();
			
			final RocInfo roci = new RocInfo();
			HashMap<String, HashMap<String, Vector<Double> > > data = new HashMap<String, HashMap<String, Vector<Double>>>();

			// Each listed file is grouped by the name stem before its first dot and, within that,
			// by its parent directory's name.
			for ( File f : FileUtils.readPaths(cmd.getFile("dream"))) {
				AUPRCalc aprcr = new AUPRCalc();
				// parse returns the number of positives; files with none would leave the recall
				// denominator at zero.
				if( 0 == aprcr.parse(f) ){
					System.out.printf("no tp on : %s\n", f.getName());
					continue;
				}
				
				// The ROC uses a second column of exactly "1" as positive, matching parse's label
				// rule for integer labels.
				Vector<Pair<Double,Boolean>> rocd = ObjectGetter.map(FileUtils.getFieldSetIterator(f, "\t"), _sp -> Pair.create( Double.parseDouble( _sp[0] ), _sp[1].equals("1") ) );
				double roc = roci.calc_roc_own(rocd);

				String tn = f.getParentFile().getName();
				double v = aprcr.calc();
				
				String cln = f.getName().split("\\.")[0];
				
				HashMap<String, Vector<Double> > cdata = data.get(cln);
				if ( cdata == null ){
					data.put(cln, cdata = new HashMap<String, Vector<Double>>());
				}
				
				System.out.printf("%s (%s) : %2.3f roc: %2.3f\n", f.getName(), tn, v, roc);
				MapBuilder.updateV(cdata, tn, v);
			}

			PlotCreator pc = new PlotCreator();
			Vector<BufferedImage> images = new Vector<BufferedImage>();
			
			for ( String cln : data.keySet() ){
				HashMap<String, Vector<Double>> cdata = data.get(cln);
				for ( String s : cdata.keySet() ){
					Vector<Double> d = cdata.get(s);
					// Draws one cumulative histogram of AUPRC values per directory, with a
					// separate image for each name stem.
					pc.cumhist( String.format("%s (%d)", s, d.size()) , d, d.size(), true, true);
				}
				pc.setLabels("auprc", "freq", "bottomright");
				pc.setTitle(cln);
				images.add(pc.getImage());
			}
			ImageUtils.showImage("test", ImageUtils.vconcat(images));
			return;
		}else if(cmd.isOptionSet("auprc")){
			AUPRCalc aprcr = new AUPRCalc();
			aprcr.parse(cmd.getFile("auprc"));
			System.out.printf("auprc: %2.3f\n",aprcr.calc());
			ri = new RocInfo(true);
			ri.init_session();
			// init_session must run before the File overload, which does not start the session
			// itself.
			System.out.printf("check: %2.5f\n", ri.calc_auprc(cmd.getFile("auprc")));
			ri.destroy();
			return;
		}else{
			final PlotCreator pc = new PlotCreator();
			final Vector<File> files = new Vector<File>();
			long otime=0, rtime=0, t1, t2;
			
			// Sorted so that the shift added to the positives grows across iterations, from weak
			// to strong separation.
			Vector<Double> randoms = ObjectGetter.mapIndex(100, _v -> Math.random());
			Collections.sort(randoms);
		
			for ( int i = 0; i < randoms.size(); i++ ){
				double pos_shift = randoms.get(i);
				Vector<Pair<Double, Boolean>> data = new Vector<Pair<Double, Boolean>>();
				// Each round has 100 positives shifted upward and 50000 unshifted negatives.
				data.addAll( ObjectGetter.mapIndex(100, _i -> Pair.create(Math.random()+pos_shift, true) ) );
				data.addAll( ObjectGetter.mapIndex(50000, _i -> Pair.create(Math.random(), false) ) );
				
				NumUtils.sort( data, _p -> _p.getFirst(), true);
				
				t1 = System.currentTimeMillis();
				// otime covers both getAUPRC and calcAUPR, but only calcAUPR's value is kept and
				// printed.
				double own = getAUPRC( ObjectGetter.map( data, p -> Pair.swap(p)), false );
				own = calcAUPR( ObjectGetter.map(data, p -> Pair.swap(p)), true);
				
				t2 = System.currentTimeMillis();
				otime+= (t2-t1);
			
				t1 = System.currentTimeMillis();
				
				double value = ri.calc_auprc(data);

				t2 = System.currentTimeMillis();
				rtime+= (t2-t1);
				
				System.out.printf("check: R: %2.5f own: %2.5f diff: %2.5f\n", value, own, value-own);
				System.out.printf("%d shift: %2.3f auprc: %2.3f\n", i, pos_shift, value);
			}
		
		// Closes the R session that the simulation loop used.
		ri.destroy();
		}
		return;
	}
}
