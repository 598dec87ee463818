/*
 * Chaining works because each setter returns this, e.g. setInt(1, id).setString(2,
 * name).execute(). Failures carry the parameter index and the statement text, and keep the
 * SQLException as cause.
 */
package lmu.utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** a prepared statement whose setters report sql errors as runtime exceptions */
public class EPreparedStatement {
	PreparedStatement ps;

	public EPreparedStatement(PreparedStatement ps) {
		this.ps = ps;
	}

	public EPreparedStatement setInt(int idx, int v) {
		try {
			ps.setInt(idx, v);
		} catch (SQLException se) {
			throw new RuntimeException("sql error: " + se.getMessage() + " setting param " + idx + " of " + ps, se);
		}
		return this;
	}

	public EPreparedStatement setString(int idx, String v) {
		try {
			ps.setString(idx, v);
		} catch (SQLException se) {
			throw new RuntimeException("sql error: " + se.getMessage() + " setting param " + idx + " of " + ps, se);
		}
		return this;
	}

	/**
	 * Unlike the setters, this passes SQLException on as a checked exception. It returns true only
	 * when the statement yields a result set.
	 */
	public boolean execute() throws SQLException {
		return ps.execute();
	}
}
