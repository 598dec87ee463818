/*
 * Finds word-like regions in an image. It thresholds the image into a black/white grid,
 * flood-fills connected foreground pixels into bounding boxes, and chains boxes that overlap
 * vertically and lie close to the right into words. The bw grid is shared state that getComponent
 * clears as it visits pixels, so findBoxes, getWords and getBBoxes consume it, and a second call
 * on the same Layout finds nothing. getWords repeatedly takes a remaining box, walks left to the
 * first character, then walks right collecting the word and removing used boxes. Each word is
 * finally merged into one bounding box padded by one pixel.
 */
package lmu.utils.ocr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Layout {
    public static class Point {
	public int x;
	public int y;

	public Point(int x, int y) {
	    this.x = x;
	    this.y = y;
	}
    }

    public static class Box {
	public int x;
	public int y;
	public int width;
	public int height;

	public Box(int x, int y, int width, int height) {
	    this.x = x;
	    this.y = y;
	    this.width = width;
	    this.height = height;
	}

	@Override
	public boolean equals(Object rhs) {
	    if (!(rhs instanceof Box)) {
		return false;
	    }
	    Box rhs2 = (Box) rhs;
	    return (x == rhs2.x) && (y == rhs2.y) && (width == rhs2.width) && (height == rhs2.height);
	}

	@Override
	public int hashCode() {
	    int PRIME = 97;
	    int hash = 1;
	    hash = PRIME * hash + x;
	    hash = PRIME * hash + y;
	    hash = PRIME * hash + width;
	    hash = PRIME * hash + height;
	    return hash;
	}
    }

    BufferedImage img;
    boolean[][] bw;

    /**
     * Grey is the sum of the red, green and blue channels, ranging from 0 to 765, so greyThreshold
     * uses that scale. A pixel becomes foreground when it is darker than the threshold, or, if
     * inverted, when it is at least that bright. For example, with threshold 382, rgb 0x404040
     * sums to 192 and is foreground.
     */
    static boolean[][] toBW(BufferedImage img, int greyThreshold, boolean inverted) {
	int width = img.getWidth();
	int height = img.getHeight();
	boolean[][] res = new boolean[width][height];

	int[] data = new int[width * height];
	img.getRGB(0, 0, width, height, data, 0, width);

	for (int x = 0; x < width; x++) {
	    for (int y = 0; y < height; y++) {
		// getRGB fills data row by row, so pixel (x, y) sits at x + y*width, while res is indexed
		// [x][y].
		int rgb = data[x + (y * width)];
		int grey = ((rgb & 0x00FF0000) >> 16) + ((rgb & 0x0000FF00) >> 8) + (rgb & 0x000000FF);
		if (inverted)
		    res[x][y] = grey >= greyThreshold;
		else
		    res[x][y] = grey < greyThreshold;
	    }
	}
	return res;
    }
    
    public static boolean[][] toBW(BufferedImage img, int greyThreshold) {
    	int width = img.getWidth();
    	int height = img.getHeight();
    	boolean[][] res = new boolean[width][height];

    	int[] data = new int[width * height];
    	img.getRGB(0, 0, width, height, data, 0, width);

    	for (int x = 0; x < width; x++) {
    	    for (int y = 0; y < height; y++) {
    		int rgb = data[x + (y * width)];
    		int grey = ((rgb & 0x00FF0000) >> 16) + ((rgb & 0x0000FF00) >> 8) + (rgb & 0x000000FF);
    		res[x][y] = grey < greyThreshold;
    	    }
    	}
    	return res;
        }

    int width;
    int height;
    /**
     * Minimum fraction of a component's bounding-box area that its pixels must fill for the
     * component to be kept as a box.
     */
    public double DENSITY_THRESHOLD = 0.2;
    /**
     * Given a vertical stroke, how much of its length should line up with the next one
     */
    public double OVERLAP_THRESHOLD = 0.2;

    /**
     * How far away in multiples of the character size can a character be horizontally.
     */
    public double MAX_DISTANCE = 2.0;

    /**
     * On the 0 to 765 channel-sum scale, 382 is about mid-grey.
     */
    int greyThreshold = 382;

    public Layout(BufferedImage img) {
	this.img = img;
	this.bw = toBW(img, greyThreshold);
	width = img.getWidth();
	height = img.getHeight();
    }
    
    public Layout(BufferedImage img, double overlap_tresh, int max_distance, int greytresh, boolean inverted) {
		this.img = img;
		this.bw = toBW(img, greytresh, inverted);
		width = img.getWidth();
		height = img.getHeight();
		this.OVERLAP_THRESHOLD=overlap_tresh;
		this.MAX_DISTANCE=max_distance;
		this.greyThreshold=greytresh;
	}

    /**
     * Returns the up to eight foreground pixels around (x, y), skipping the centre and anything
     * outside the image. Diagonals count, so components are 8-connected.
     */
    public Collection<Point> getNeighbours(int x, int y) {
	LinkedList<Point> res = new LinkedList<Point>();
	for (int x2 = x - 1; x2 <= x + 1; x2++) {
	    for (int y2 = y - 1; y2 <= y + 1; y2++) {
		if (x == x2 && y == y2) {
		    continue;
		}
		if (x2 < 0 || x2 >= width) {
		    continue;
		}
		if (y2 < 0 || y2 >= height) {
		    continue;
		}
		if (bw[x2][y2]) {
		    res.add(new Point(x2, y2));
		}
	    }
	}
	return res;
    }

    /**
     * Breadth-first flood fill from a foreground pixel that tracks the extent and the pixel count.
     * Width and height are max minus min, so a 3x2 block gives width 2 and height 1, and its
     * density 6/2 = 3 passes. A sparse component returns null, but its pixels stay cleared.
     */
    public Box getComponent(int x, int y) {
	int minX = x;
	int maxX = x;
	int minY = y;
	int maxY = y;
	int count = 1;

	// Pixels are cleared when queued so that getNeighbours never reports them again and none is
	// queued twice.
	bw[x][y] = false;
	Queue<Point> toDo = new LinkedList<Point>();
	toDo.add(new Point(x, y));
	while (!toDo.isEmpty()) {
	    Point next = toDo.poll();
	    Collection<Point> newPoints = getNeighbours(next.x, next.y);
	    for (Point p : newPoints) {
		bw[p.x][p.y] = false;
		toDo.add(p);
		minX = Math.min(p.x, minX);
		maxX = Math.max(p.x, maxX);
		minY = Math.min(p.y, minY);
		maxY = Math.max(p.y, maxY);
		count++;
	    }
	}
	int width = maxX - minX;
	int height = maxY - minY;
	if ((double) count / (width * height) >= DENSITY_THRESHOLD) {
	    return new Box(minX, minY, width, height);
	}
	return null;

    }

    /**
     * Each pixel still set starts a new component, and getComponent clears the whole component, so
     * each component is reported at most once.
     */
    public Collection<Box> findBoxes() {
	Collection<Box> res = new LinkedList<Layout.Box>();
	int width = img.getWidth();
	int height = img.getHeight();
	Graphics2D g = img.createGraphics();
	g.setColor(new Color(0, 0, 255, 255));
	for (int x = 0; x < width; x++) {
	    for (int y = 0; y < height; y++) {
		if (bw[x][y]) {
		    Box newComponent = getComponent(x, y);
		    if (newComponent != null) {
			res.add(newComponent);
		    }
		}
	    }
	}
	return res;
    }

    /**
     * Scores b2 as the character right after b1. The score is 0 unless the vertical overlap is at
     * least OVERLAP_THRESHOLD of the taller height, and b2.x lies right of b1.x but no further
     * than MAX_DISTANCE character sizes past b1's right edge. For example, with b1 at x=0 and size
     * 10x10, b2 of the same size at x=12, and MAX_DISTANCE 2, the limit is 10+20=30 and the score
     * is 1 - 12/30 = 0.6.
     */
    public double scoreNextBox(Box b1, Box b2) {
	double maxHeight = Math.max(b1.height, b2.height);
	int yOverlap = Math.min(b1.y + b1.height, b2.y + b2.height) - Math.max(b1.y, b2.y);
	if ((yOverlap == 0) || (yOverlap / maxHeight) < OVERLAP_THRESHOLD) {
	    return 0;
	}

	// Character size is the longer side of each box, taking the smaller of the two boxes' values.
	int charWidth = Math.min(Math.max(b1.width, b1.height), Math.max(b2.width, b2.height));

	if ((b2.x <= b1.x) || (b2.x > ((b1.x + b1.width) + (MAX_DISTANCE * charWidth)))) {
	    return 0;
	}

	return 1 - ((double) (b2.x - b1.x) / ((double) b1.width + (MAX_DISTANCE * charWidth)));
    }

    /**
     * Walks leftwards, each round picking the box for which start scores highest as successor,
     * until no box scores above 0. Boxes are not removed from boxList here.
     */
    public Box getFirstChar(Collection<Box> boxList, Box start) {
	while (true) {
	    Box newBox = null;
	    double score = 0;
	    for (Box b : boxList) {
		double newScore = scoreNextBox(b, start);
		if (newScore > score) {
		    score = newScore;
		    newBox = b;
		}
	    }
	    if (newBox == null) {
		return start;
	    }
	    start = newBox;
	}
    }

    /**
     * Walks rightwards, removing each chosen box from boxList before scoring the rest, so no box
     * is taken twice.
     */
    public List<Box> getWordFromStart(Collection<Box> boxList, Box start) {
	List<Box> res = new LinkedList<Box>();

	while (true) {
	    boxList.remove(start);
	    res.add(start);
	    Box newBox = null;
	    double score = 0;
	    for (Box b : boxList) {
		double newScore = scoreNextBox(start, b);
		if (newScore > score) {
		    score = newScore;
		    newBox = b;
		}
	    }
	    if (newBox == null) {
		return res;
	    }
	    start = newBox;
	}

    }

    public List<Box> getWord(Collection<Box> boxList, Box start) {
	Box first = getFirstChar(boxList, start);

	List<Box> word = getWordFromStart(boxList, first);
	// A lone box is not returned as a word, but getWordFromStart has already removed it from
	// boxList, so getWords still makes progress.
	if (word.size() > 1) {
	    return word;
	}
	return null;
    }

    public Collection<List<Box>> getWords() {
	Collection<List<Box>> res = new LinkedList<List<Box>>();
	Collection<Box> boxList = findBoxes();

	while (!boxList.isEmpty()) {
	    // Any remaining box can serve as a seed, because getWord removes at least the box it
	    // settles on, so boxList shrinks every round.
	    Box b = boxList.iterator().next();
	    List<Box> word = getWord(boxList, b);
	    if (word != null) {
		res.add(word);
	    }
	}
	return res;
    }

    public static Box wordToBBox(List<Box> word) {
	int minX = word.get(0).x;
	int minY = word.get(0).y;
	int maxX = word.get(0).x + word.get(0).width;
	int maxY = word.get(0).y + word.get(0).height;
	for (Box b : word) {
	    minX = Math.min(minX, b.x);
	    minY = Math.min(minY, b.y);
	    maxX = Math.max(maxX, b.x + b.width);
	    maxY = Math.max(maxY, b.y + b.height);
	}

	// Pads the union by one pixel on each side. For example, boxes spanning x 10 to 30 give x 9
	// and width 22.
	return new Box(minX - 1, minY - 1, maxX - minX + 2, maxY - minY + 2);
    }

    public static Collection<Box> words2BBoxes(Collection<List<Box>> wordList) {
	List<Box> res = new LinkedList<Box>();
	for (List<Box> word : wordList) {
	    res.add(wordToBBox(word));
	}
	return res;
    }

    public Collection<Box> getBBoxes() {
	return words2BBoxes(getWords());
    }

}
