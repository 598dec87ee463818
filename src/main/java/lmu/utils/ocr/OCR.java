/*
 * Defines OCR engines that turn one image into a Result holding text and a box, plus shared
 * helpers that crop an image to a box and scan many boxes in parallel. The batch scan feeds boxes
 * through a queue to a pool of worker threads, which call the single-box scan and post each Result
 * to a queue that the caller drains. combineResults merges several such runs by grouping distinct
 * non-blank texts per box. Both engines write the image to temp files, run an external program
 * whose path comes from Config, and read its text output back.
 */
package lmu.utils.ocr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ocr.Layout.Box;

/***
 * Abstract class for different OCR-Engines
 */
public abstract class OCR {
	
	static Logger log = LogConfig.getLogger();
	
	/**
	 * Text stays null when an engine produced no output. bbox is set by the box-based scans and
	 * serves as the map key in combineResults.
	 */
	public static class Result{
		private String text;
		private Box bbox;
		
		public Result(){
			
		}
		
		/**
		 * Copies references, and Box is mutable, so a change to the box shows in both results.
		 */
		public Result(Result r){
			this.text=r.text;
			this.bbox=r.bbox;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public Box getBbox() {
			return bbox;
		}

		public void setBbox(Box bbox) {
			this.bbox = bbox;
		}
	}

	/***
	 * Scan an image with OCR
	 * 
	 * @param img
	 *            Image to scan
	 * @return recognized text
	 */
	abstract public Result scan(BufferedImage img);
	
	/**
	 * The box must lie inside img for getSubimage. The result carries the box so that parallel
	 * results can be matched back to their regions.
	 */
	public Result scan(BufferedImage img, Box bbox) {
		BufferedImage subImg = img.getSubimage(bbox.x,bbox.y,bbox.width,bbox.height);
		Result res = scan(subImg);
		res.setBbox(bbox);
		return res;
	}
	
	/**
	 * Number of threads started by each call of the batch scan.
	 */
	public int NUM_OF_WORKERS = 9;
	
	@SuppressWarnings("serial")
	public Collection<Result> scan(BufferedImage img, Collection<Box> bboxes){
		Collection<Result> res = new LinkedList<>();
		
		
		BlockingQueue<Box> toDo = new LinkedBlockingQueue<Box>();
		BlockingQueue<Result> result = new LinkedBlockingDeque<Result>();
		// Polls with a one-second timeout so it rechecks shouldRun at least once per second. A
		// RuntimeException from scanning becomes a text-less Result, so the caller's count of
		// results still matches the number of boxes.
		class Worker extends Thread{
			boolean shouldRun = true;

			@Override
			public void run() {
				while (shouldRun){
					try {
						Box b = toDo.poll(1, TimeUnit.SECONDS);
						if (b == null){
							continue;
						}
						Result res;
						try {
							res = scan(img, b);
						} catch (RuntimeException ex) {
							log.error("Could not scan bbox.");
							log.info(ex);
							res = new Result();
							res.setBbox(b);
						}
						result.put(res);
					} catch (InterruptedException ex) {
						log.error("Interrupted during scanning.");
						log.info(ex);
					}
				}
				
			}
			
		}
		
		List<Worker> threads = new LinkedList<>();
		
		// Workers start before any box is queued and idle on the timed poll until work arrives.
		for (int i=0; i< NUM_OF_WORKERS; i++){
			Worker w = new Worker();
			w.start();
			threads.add(w);
		}
		
		try {
			// The queue is unbounded, so put only fails if the thread is interrupted.
			for (Box box: bboxes){
				toDo.put(box);
			}
		} catch (InterruptedException ex) {
			log.error("Could not add all bboxes");
			return res;
		}
		
		try {
			// Waits for exactly one result per box; a scan that throws still posts a result without
			// text.
			for (int i=0; i < bboxes.size(); i++){
				res.add(result.take());
			}
		} catch (InterruptedException ex) {
			log.error("Could not read all ocr results");
		}
		// Clearing shouldRun lets each worker exit after its current poll. The threads are not
		// joined.
		for(Worker w: threads){
			w.shouldRun=false;
		}
		
		return res;
	}
	
	/**
	 * Groups results by bbox, relying on Box equality by coordinates, so the same region from
	 * different runs lands in one list. Every box seen gets an entry, possibly empty. Null or
	 * blank texts are skipped, and a text already listed for that box is not added again, so texts
	 * "abc", "abc" and "" for one box give a one-element list.
	 */
	public static Map<Box, Collection<Result>> combineResults(Collection<Collection<Result>> resList){
		Map<Box, Collection<Result>> res = new HashMap<>();
		
		
		for(Collection<Result> results: resList){
			for(Result oneRes: results){
				if(!res.containsKey(oneRes.getBbox())){
					res.put(oneRes.getBbox(), new LinkedList<Result>());
				}
				// failed scans leave the text unset
				if(oneRes.getText() != null && !oneRes.getText().trim().equals("")){
					boolean newRes = true;
					for(Result resForBbox: res.get(oneRes.getBbox())){
						if (resForBbox.getText().equals(oneRes.getText())){
							newRes=false;
						}
					}
					if (newRes){
						res.get(oneRes.getBbox()).add(oneRes);
						
					}
				}
			}
		}
		
		return res;
	}

	public static class Tesseract extends OCR {
		/**
		 * Passed to tesseract as its --psm page segmentation mode.
		 */
		public int mode=3;

		@Override
		public Result scan(BufferedImage img) {
			Config config = Config.getInstance();
	        	Result res = new Result();
	        
			File tmpOut;
			File tmpImg;
			try {
				tmpOut = File.createTempFile("ocr-tesseract-",".txt");
				tmpImg = new File(tmpOut.getAbsolutePath().replaceAll(".txt", ".png"));
			} catch (IOException ex) {
				log.error("Could not create temp files for tesseract");
				log.debug(ex);
		            return  res;
			}
	
			try {
				ImageIO.write(img, "png", tmpImg.getAbsoluteFile());
			} catch (IOException ex) {
				log.error("Could not save image for tesseract");
				log.debug(ex);
				return  res;
			}
	            
			String out = tmpOut.getAbsolutePath();
	        	// Tesseract appends .txt to the output base it is given, so the suffix is stripped
	        	// to make it write into tmpOut.
	        	out = out.substring(0, out.length() - 4);
	        	ProcessBuilder pb = new ProcessBuilder(config.getLocation("tesseract"), "--psm", Integer.toString(mode), tmpImg.getAbsolutePath(), out);
	            
			try {
				log.trace("Start Tesseract: " + pb.command());
				Process process = pb.start();
				// A non-zero exit is only logged. The output file is still read, and since
				// createTempFile made it, the text may be empty.
				int exitCode = process.waitFor();
				if (exitCode != 0) {
					log.error("Tesseract exited with code: " + exitCode + ", command: " + pb.command());
				}
			} catch (IOException ex) {
				log.error("Could not start tesseract: " + pb.command());
				log.debug(ex);
				return  res;
			} catch (InterruptedException ex) {
				log.error("Tesseract was interrupted");
				log.debug(ex);
				return  res;
			}
	        

			String text;
			try {
		        	text = new String(Files.readAllBytes(tmpOut.toPath()));
			} catch (IOException ex) {
				log.error("Could not read output from tesseract.");
				log.debug(ex);
				return  res;
			}
			res.setText(text);
	        
	        	tmpImg.delete();
	        	tmpOut.delete();
			return res;
		}
	}
	
	/**
	 * Follows the same steps as Tesseract, but first saves the image as PNG and runs the external
	 * convert command to produce the BMP2 file that cuneiform reads.
	 */
	public static class Cuneiform extends OCR{
		int mode=3;

		@Override
		public Result scan(BufferedImage img) {
			Config config = Config.getInstance();
	        	Result res = new Result();
	        
			File tmpOut;
			File tmpConvImg;
			File tmpImg;
			try {
				tmpOut = File.createTempFile("ocr-cuneiform-",".txt");
				tmpConvImg = File.createTempFile("ocr-cuneiform-",".png");
				tmpImg = File.createTempFile("ocr-cuneiform-",".bmp");
			} catch (IOException ex) {
				log.error("Could not create temp files for cuneifrom");
				log.debug(ex);
		            return  res;
			}
	
			try {
				ImageIO.write(img, "png", tmpConvImg.getAbsoluteFile());
			} catch (IOException ex) {
				log.error("Could not save image for cuneiform");
				log.debug(ex);
				return  res;
			}
			
			
			// Convert PNG to BMP
			ProcessBuilder convertPNG2BMP = new ProcessBuilder("convert", tmpConvImg.getAbsolutePath(), "BMP2:"+tmpImg.getAbsolutePath());
			try {
				Process process = convertPNG2BMP.start();
				int exitCode = process.waitFor();
				if (exitCode != 0) {
					log.error("PNG2BMP conversion exited with code: " + exitCode + ", command: " + convertPNG2BMP.command());
				}
			} catch (IOException ex) {
				log.error("Could not covert png to bmp for cuneiform: " + convertPNG2BMP.command());
				log.debug(ex);
			} catch (InterruptedException ex) {
				log.error("PNG2BMP conversion was interrupted");
				log.debug(ex);
				return  res;
			}
			
	        
	        	// cuneiform writes its recognized text directly to the path given after -o.
	        	ProcessBuilder pb = new ProcessBuilder(config.getLocation("cuneiform"), "-o", tmpOut.getAbsolutePath(), tmpImg.getAbsolutePath());
	            
			try {
				log.trace("Start Cuneiform: " + pb.command());
				Process process = pb.start();
				int exitCode = process.waitFor();
				if (exitCode != 0) {
					log.error("Cuneiform exited with code: " + exitCode + ", command: " + pb.command());
				}
			} catch (IOException ex) {
				log.error("Could not start cuneiform: " + pb.command());
				log.debug(ex);
				return  res;
			} catch (InterruptedException ex) {
				log.error("Cuneiform was interrupted");
				log.debug(ex);
				return  res;
			}
	        

			String text;
			try {
		        	text = new String(Files.readAllBytes(tmpOut.toPath()));
			} catch (IOException ex) {
				log.error("Could not read output from cuneiform.");
				log.debug(ex);
				return  res;
			}
			res.setText(text);
	        
	        	tmpOut.delete();
			return res;
		}
		
	}

}
