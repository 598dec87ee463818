/*
 * Builds the test annotation database once per run on a server named by environment variables,
 * loading the schema and then the small genome's rows. Each SQL file has its comment lines removed
 * and is split on semicolons into statements.
 */
package extsource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Assumptions;

/** the annotation database of the small test genome on the MariaDB of DB_HOST (DB_USER, DB_PASSWORD) */
public class SmallCoreDb
{
	public static final String DB = "g3_small_core";
	/**
	 * Set only after every statement succeeded, so a failed load is tried again on the next call.
	 */
	static boolean made = false;

	public static synchronized String create() throws Exception
	{
		// Without DB_USER the calling test is skipped, not failed; this check comes before the
		// cached return.
		Assumptions.assumeTrue(System.getenv("DB_USER") != null, "needs DB_HOST, DB_USER, DB_PASSWORD");
		if (made) return DB;
		String host = System.getenv().getOrDefault("DB_HOST", "localhost"), pw = System.getenv().getOrDefault("DB_PASSWORD", "");
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + host + ":3306/", System.getenv("DB_USER"), pw); Statement s = c.createStatement()) {
			// Dropping first lets each run start from the files alone.
			s.execute("DROP DATABASE IF EXISTS " + DB);
			s.execute("CREATE DATABASE " + DB);
			s.execute("USE " + DB);
			// The schema comes first, as the data rows need its tables.
			for (String f : new String[] { "src/main/resources/sql/ensembl_schema.sql", "src/test/resources/genomecore/small_ensembl.sql" })
				for (String sql : Files.readString(Path.of(f)).replaceAll("(?m)^--.*$", "").split(";"))
					if (!sql.isBlank()) s.execute(sql);
		}
		made = true;
		return DB;
	}
}
