/*
 * Runs ExperimentDBInfos jobs against a scratch database, recreated before the tests and dropped
 * after them. A job with -analysis and -taxid must create that taxon's classification tables and
 * one analysis entry. A second run must reuse the entry, and -drop must remove every table in the
 * database.
 */
package lmu.utils.experiment;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lmu.utils.DbConnection;
import testutil.Job;

class ExperimentDBInfosTest {
	static final String DB = "sc_test_expdb";
	static DbConnection admin;

	/**
	 * An unset or empty variable falls back to def.
	 */
	static String env(String k, String def) {
		String v = System.getenv(k);
		return v == null || v.isEmpty() ? def : v;
	}

	@BeforeAll
	static void createDb() {
		admin = new DbConnection(env("DB_HOST", "localhost"), "information_schema", env("DB_USER", "sc"), env("DB_PASSWORD", "sc"));
		admin.exec("drop database if exists " + DB);
		admin.exec("create database " + DB);
	}

	@AfterAll
	static void dropDb() {
		admin.exec("drop database if exists " + DB);
	}

	/**
	 * Puts -db, -user and -password in the first six slots, then copies the test's own arguments
	 * after them.
	 */
	Job run(String... args) throws Exception {
		String[] a = new String[args.length + 6];
		System.arraycopy(new String[] { "-db", DB, "-user", env("DB_USER", "sc"), "-password", env("DB_PASSWORD", "sc") }, 0, a, 0, 6);
		System.arraycopy(args, 0, a, 6, args.length);
		return Job.run(ExperimentDBInfos.class, a);
	}

	int count(String q) {
		return admin.queryInt(q);
	}

	@Test
	void jobCreatesAnAnalysisPerTaxonAndDropsAll() throws Exception {
		Job j = run("-analysis", "screen", "-taxid", "9606");
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("edb inited!"), j.out);
		// The taxon has exactly one row in tax2class.
		assertEquals(1, count("select count(1) from " + DB + ".tax2class where taxid=9606"));
		assertEquals(1, count("select count(1) from " + DB + "._tax_9606_classification_dags where name='screen' and provider='screen'"));
		// the experiment classification dag holds its default entry
		assertEquals(1, count("select count(1) from " + DB + "._daghandler_dag1_dagnodes where name='all experiments'"));
		// a second start reuses the stored analysis
		assertEquals(0, run("-analysis", "screen", "-taxid", "9606").exit);
		// The second run must not add a second analysis.
		assertEquals(1, count("select count(1) from " + DB + "._tax_9606_classification_dags"));
		j = run("-drop");
		assertEquals(0, j.exit, j.toString());
		// No table of the database remains after -drop.
		assertEquals(0, count("select count(1) from information_schema.tables where table_schema='" + DB + "'"));
	}
}
