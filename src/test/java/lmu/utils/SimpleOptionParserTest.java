/*
 * Builds a parser with a file option, an int option, a defaulted option, a switch, and optional
 * options. Either -url alone or both -db and -user must be given. Parsing is checked directly
 * through OptionParser.parseParams and through DataFile's job.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

/** the option errors the jobs rely on: a missing or a wrong option stops the job with a message */
class SimpleOptionParserTest {
	static final String TABLE = "src/test/resources/foundation/table.tsv";

	static SimpleOptionParser parser() {
		SimpleOptionParser cmd = new SimpleOptionParser("i", "n", "sep", "v", "url", "db", "user");
		cmd.setFile("i");
		cmd.setInt("n");
		cmd.setDefault("sep", "tab");
		cmd.setSwitches("v");
		cmd.setOptional("url", "db", "user");
		// Each array is one alternative; the message checked below shows that at least one of the
		// sets must be complete.
		cmd.setRequiredSubParamSets(ObjectGetter.toArray("url"), ObjectGetter.toArray("db", "user"));
		return cmd;
	}

	@Test
	void valuesDefaultsAndSwitches() {
		SimpleOptionParser cmd = parser();
		// -sep is not given and takes its default; -v is a switch and takes no value.
		assertTrue(OptionParser.parseParams(new String[] { "-i", TABLE, "-n", "3", "-url", "u", "-v" }, false, false, false, cmd));
		assertEquals(3, cmd.getInt("n"));
		assertEquals("tab", cmd.getValue("sep"));
		assertTrue(cmd.isSet("v"));
		// An option filled only by its default does not count as set.
		assertFalse(cmd.isSet("sep"));
		assertEquals("table.tsv", cmd.getFile("i").getName());
	}

	@Test
	void missingOrWrongOptionFails() {
		// -n missing
		assertFalse(OptionParser.parseParams(new String[] { "-i", TABLE, "-url", "u" }, false, false, false, parser()));
		// neither -url nor both of -db -user
		SimpleOptionParser cmd = parser();
		// Only -db is given, so the -db -user set is incomplete and -url is absent.
		assertFalse(OptionParser.parseParams(new String[] { "-i", TABLE, "-n", "1", "-db", "d" }, false, false, false, cmd));
		StringBuffer err = new StringBuffer();
		// isInited writes the reason for the failure into err.
		assertFalse(cmd.isInited(err));
		assertEquals("one of: (-url) or (-db -user)", err.toString());
		// not an int, not an existing file
		assertFalse(OptionParser.parseParams(new String[] { "-i", TABLE, "-n", "x", "-url", "u" }, false, false, false, parser()));
		assertFalse(OptionParser.parseParams(new String[] { "-i", "no/such.tsv", "-n", "1", "-url", "u" }, false, false, false, parser()));
	}

	@Test
	void jobReportsWrongOption() throws Exception {
		Job j = Job.run(DataFile.class, "-i", TABLE, "-maxdatalines2read", "abc");
		assertTrue(j.out.contains("maxdatalines2read requires an integer parameter"), j.out);
		// The bad integer stops DataFile before it prints its header.
		assertFalse(j.out.contains("header:"), j.out);
		j = Job.run(DataFile.class, "-sep", ",");
		// Without -i, the job lists the required options it is missing.
		assertTrue(j.out.contains("DataFile requires the following non-optional parameters:\n   -i"), j.out);
	}
}
