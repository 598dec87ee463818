package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

/**
 * Checks StringDecoder. Run without arguments, main prints a transliterated sample text; given a
 * file, it prints only the lines that contain non-ASCII characters. decode() replaces Greek
 * letters, dashes, the multiplication sign and Latin-1 letters with ASCII text and drops
 * characters it has no mapping for.
 */
class StringDecoderTest {

	@Test
	void jobTransliteratesSample() throws Exception {
		Job j = Job.run(StringDecoder.class);
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("miR-126's atheroprotective"), j.out);
		assertTrue(j.out.contains("by ss aeoeue @ \"therapeutic\""), j.out);
		assertTrue(j.out.contains("cell-type-specific"), j.out);
	}

	@Test
	void jobListsNonAsciiLines(@TempDir Path tmp) throws Exception {
		File f = tmp.resolve("t.txt").toFile();
		// Only the second of the three lines has non-ASCII characters, so exactly one output line
		// is expected.
		Files.write(f.toPath(), "plain\nGr\u00fc\u00dfe\nalso plain\n".getBytes(StandardCharsets.UTF_8));
		Job j = Job.run(StringDecoder.class, f.getPath());
		assertEquals(0, j.exit, j.toString());
		assertEquals(1, j.out.trim().split("\n").length, j.out);
		assertTrue(j.out.startsWith("not only ascii: Gr"), j.out);
	}

	@Test
	void unmappedCharsAreDropped() {
		StringDecoder sd = new StringDecoder();
		// alpha and beta are spelled out, the en dash becomes a hyphen and the multiplication sign
		// an x; the CJK character in the second case has no mapping and disappears.
		assertEquals("alpha-beta 5 x 3", sd.decode("\u03b1\u2013\u03b2 5 \u00d7 3"));
		assertEquals("ab", sd.decode("a\u4e2db"));
	}

	@Test
	void latin1LettersAreTransliterated() {
		StringDecoder sd = new StringDecoder();
		// Accented letters lose their accents and the ligature becomes two letters, for example
		// the capital AE ligature becomes Ae.
		assertEquals("Ecole cafe N Ae", sd.decode("\u00c9cole caf\u00e9 \u00d1 \u00c6"));
		// letters of the extended Latin block have no mapping
		assertEquals("ab", sd.decode("a\u0130\u0151b"));
	}
}
