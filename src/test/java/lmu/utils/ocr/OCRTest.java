package lmu.utils.ocr;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Collection;

import org.junit.jupiter.api.Test;

class OCRTest {
	static BufferedImage picture(String... lines) {
		// Each line gets 90 pixels of height. The baseline at 60 + 90*i leaves room for the 40
		// point glyphs.
		BufferedImage img = new BufferedImage(420, 90 * lines.length, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 20, 60 + 90 * i);
		g.dispose();
		return img;
	}

	@Test
	void tesseractReadsTheTextOfAPicture() {
		// trim: only the recognised words are compared, not the surrounding whitespace.
		assertEquals("HELLO WORLD", new OCR.Tesseract().scan(picture("HELLO WORLD")).getText().trim());
		// the layout finds one box per line (letters closer than two letter widths join); each is
		// scanned on its own
		BufferedImage img = picture("HELLO", "WORLD 42");
		Collection<Layout.Box> words = new Layout(img).getBBoxes();
		assertEquals(2, words.size(), "" + words);
		StringBuilder sb = new StringBuilder();
		OCR.Tesseract t = new OCR.Tesseract();
		// page segmentation mode 7: one text line per box
		t.mode = 7;
		for (OCR.Result w : t.scan(img, words))
			sb.append(w.getText().trim()).append(' ');
		assertTrue(sb.toString().contains("HELLO") && sb.toString().contains("WORLD 42"), sb.toString());
	}

	@Test
	void scanOfABoxAtTheImageEdgeEnds() {
		// two marks, the first at the left edge: their word box starts at x = -1 and cannot be cut
		// out
		BufferedImage img = picture("");
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 20, 20, 40);
		g.fillRect(30, 20, 20, 40);
		g.dispose();
		Collection<Layout.Box> boxes = new Layout(img).getBBoxes();
		// Checks the first box really starts left of the image, so the edge case is the one being
		// scanned.
		assertEquals(-1, boxes.iterator().next().x);
		// A preemptive timeout turns a scan that never returns into a failure instead of a hang.
		// The one box still gives one result.
		assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new OCR.Tesseract().scan(img, boxes)).size());
	}
}
