package lmu.utils;

import java.sql.Connection;

/** hands out a (re)opened database connection */
public interface ConnectionGetter {
	/**
	 * Calls made after setErrorState may give a different connection.
	 */
	Connection getConnection();

	/** marks the current connection as broken, so the next getConnection opens a new one */
	void setErrorState();
}
