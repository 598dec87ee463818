/*
 * Runs DbConnection's main against a MariaDB server, using DB_USER and DB_PASSWORD or sc/sc, and
 * against an in-memory H2 URL. Each query value is printed on its own line. It checks the message
 * given when neither a URL nor a database with a user is passed, and checks tableExists on an H2
 * table.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class DbConnectionTest {
	/**
	 * An unset or empty variable falls back to the default.
	 */
	static String env(String k, String def) {
		String v = System.getenv(k);
		return v == null || v.isEmpty() ? def : v;
	}

	@Test
	void jobQueriesMariaDb() throws Exception {
		Job j = Job.run(DbConnection.class, "-db", "information_schema", "-user", env("DB_USER", "sc"), "-password",
				env("DB_PASSWORD", "sc"), "-query", "select 6*7 as answer");
		assertEquals(0, j.exit, j.toString());
		assertEquals("42", j.out.trim());
	}

	@Test
	void jobQueriesUrl() throws Exception {
		Job j = Job.run(DbConnection.class, "-url", "jdbc:h2:mem:t", "-query", "select x from system_range(1, 3)");
		assertEquals(0, j.exit, j.toString());
		// system_range(1, 3) yields three rows, so the output is one value per line.
		assertEquals("1\n2\n3", j.out.trim());
	}

	@Test
	void jobNeedsUrlOrDbAndUser() throws Exception {
		Job j = Job.run(DbConnection.class, "-db", "information_schema", "-query", "select 1");
		// -db is given without -user, so the option check rejects the call.
		assertTrue(j.out.contains("one of: (-url) or (-db -user)"), j.out);
	}

	@Test
	void tableExistsForPopulatedTable() {
		// A named in-memory H2 database lives only inside this JVM.
		DbConnection db = new DbConnection("jdbc:h2:mem:exists");
		db.execWithError(null, "create table t (x int)");
		db.execWithError(null, "insert into t values (1)");
		assertTrue(db.tableExists("t"));
		assertFalse(db.tableExists("missing"));
	}
}
