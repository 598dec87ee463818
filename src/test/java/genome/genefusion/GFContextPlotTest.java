package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GFContextPlotTest {
	@Test
	void job(@TempDir File t) throws Exception {
		// Every row of the table points to t, so the context and gf.bam both have to lie there.
		GFData.copy(GFData.context(), t, "ctx.xml");
		Files.copy(new File(GFData.sample(), "gf.bam").toPath(), new File(t, "gf.bam").toPath());
		// 20 pixels a bar: three samples leave R room for the plot margins
		File p = GFData.write(new File(t, "p.tsv"), "name\treplicate\tpath\nS1\t1\t" + t + "\nS1\t2\t" + t + "\nS2\t1\t" + t + "\n");
		String out = GFData.run(GFContextPlot.class, "-pathes", p.getPath(), "-o", t + "/ctx.png").out;
		// none of the fusion pairs 3, 4, 7, 9 maps in the context of the pairs 1, 2, 10, 11
		assertTrue(out.contains("S1:1 4/4"), out);
		assertTrue(ImageIO.read(new File(t, "ctx.png")).getHeight() > 0);
	}
}
