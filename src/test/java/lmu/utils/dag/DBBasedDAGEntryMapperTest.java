/*
 * Creates a scratch database and stores a molecular-function mapping through
 * DBBasedDAGEntryMapper. It checks counts, index lists and ids read from the tables, and that the
 * stored dag can be read back. It also checks that delete drops the mapping table. The database is
 * recreated before the tests and dropped after all of them.
 */
package lmu.utils.dag;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lmu.utils.DbConnection;

class DBBasedDAGEntryMapperTest {
	static final String DB = "sc_test_dagmapper";
	static DbConnection admin, con;

	/**
	 * An unset or empty variable falls back to def.
	 */
	static String env(String k, String def) {
		String v = System.getenv(k);
		return v == null || v.isEmpty() ? def : v;
	}

	@BeforeAll
	static void createDb() {
		// admin connects to information_schema, so it can drop and create the test database before
		// anything connects to it.
		admin = new DbConnection(env("DB_HOST", "localhost"), "information_schema", env("DB_USER", "sc"), env("DB_PASSWORD", "sc"));
		admin.exec("drop database if exists " + DB);
		admin.exec("create database " + DB);
		// con can only be opened after the database exists.
		con = new DbConnection(env("DB_HOST", "localhost"), DB, env("DB_USER", "sc"), env("DB_PASSWORD", "sc"));
	}

	@AfterAll
	static void dropDb() {
		admin.exec("drop database if exists " + DB);
	}

	@Test
	void storedMappingKeepsDirectAndLiftedEntities() {
		DAG mf = DAG.readFromObo("mf", "go", new File("src/test/resources/graphs/mini.obo"), "molecular_function");
		Vector<String> genes = new Vector<>(java.util.List.of("g1", "g2", "g3"));
		DAGEntryMapper<String> mem = new DAGEntryMapper<>(mf, "genes", genes, true);
		mem.addMappingByTerm("g1", "GO:0033218", false);
		mem.addMappingByTerm("g2", "GO:0005515", false);
		mem.addMappingByTerm("g3", "GO:0005488", false);
		// "t1_" becomes the prefix of the mapping's table names, as the t1_dag2entry check at the
		// end shows.
		DBBasedDAGEntryMapper<String> db = new DBBasedDAGEntryMapper<>(con, "t1_", mem, null);
		DAGEntry binding = mf.getByName("binding"), amide = mf.getByName("amide binding");
		// only g3 is mapped to binding itself; g1 and g2 reach it through its children
		assertEquals(1, db.getNumEntities(binding, true));
		// Binding also counts g1 and g2, which are mapped to terms below it, giving 3.
		assertEquals(3, db.getNumEntities(binding, false));
		// Indices are the genes' positions in the vector passed to the mapper: g1 = 0, g2 = 1, g3
		// = 2.
		assertEquals(java.util.List.of(0, 1, 2), db.getEntryIndecesVector(binding, false));
		assertEquals(java.util.List.of(0), db.getEntryIndecesVector(amide, true));
		// g1 reaches its term, the term's ascendants and the root (-1)
		Set<Integer> ids = Set.copyOf(lmu.utils.ObjectGetter.toVector(db.getDAGEntriesIds("g1", false)));
		assertEquals(Set.of(-1, amide.id, binding.id, mf.getByName("molecular_function").id), ids);

		// the dag was stored too and answers from its table
		DAG stored = new DAG(con, mf.getPrefix(), false);
		assertTrue(stored.isInDbLookupMode());
		DAGEntry a = stored.getByTerm("GO:0033218");
		assertEquals("amide binding", a.getName());
		assertEquals(Set.of("binding", "molecular_function"), DAGTest.names(a.getAscendetsIterator(-1)));

		// loadFully runs before the count of annotated entries is taken.
		db.loadFully();
		assertEquals(4, db.getAnnotatedDAGEntries(false).size());
		db.delete();
		// A count of 0 means delete dropped the t1_dag2entry table.
		assertEquals(0, admin.queryInt("select count(1) from information_schema.tables where table_schema='" + DB + "' and table_name='t1_dag2entry'"));
	}
}
