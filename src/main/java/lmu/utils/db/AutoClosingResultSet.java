/*
 * Wraps a JDBC result set so that reading it to the end also releases it and the statement behind
 * it. Only next() and close() add behaviour. When next() finds no further row, it calls close().
 * close() first takes the statement from the wrapped set, then closes the set, then closes that
 * statement. Every other method of the interface goes straight to the wrapped set. A caller that
 * loops with while (next()) until it returns false need not close anything. A caller that leaves
 * the loop early still has to call close() itself.
 */
package lmu.utils.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A result set that closes itself and the statement it came from once next() runs past the last
 * row, or when it is closed. Everything else is passed to the wrapped result set.
 */
@SuppressWarnings("deprecation")
public class AutoClosingResultSet implements ResultSet {
	/**
	 * The wrapped result set, owned by this wrapper from construction on. Code that keeps its own
	 * reference to it bypasses the automatic closing, so it should only be read through the
	 * wrapper.
	 */
	ResultSet rs;

	/**
	 * The wrapper does not move the cursor or check the set. Whatever state rs is in at this point
	 * is what the first next() continues from.
	 */
	public AutoClosingResultSet(ResultSet rs) {
		this.rs = rs;
	}

	/**
	 * Calling next() again after exhaustion keeps returning false and does not throw. For example,
	 * with two rows the calls return true, true, then false (which closes everything), then false
	 * again.
	 */
	@Override
	public boolean next() throws SQLException {
		// Once the set is closed, calling rs.next() would throw under the JDBC contract. This
		// check turns every call after the automatic close, or after an explicit close(), into a
		// plain false.
		if (rs.isClosed())
			return false;
		// A row is available, so the set and the statement stay open for the getters that follow.
		if (rs.next())
			return true;
		// The cursor has run past the last row, so the set and its statement are released right
		// here. A query that returns no rows is therefore closed on the very first call to next().
		close();
		return false;
	}

	/**
	 * close() can be called any number of times, and after next() has already closed the set,
	 * because a closed set returns immediately. It releases the statement as well as the set.
	 */
	@Override
	public void close() throws SQLException {
		// Without this early return, a second close would call getStatement() on a closed set.
		// Under the JDBC contract that call throws an SQLException.
		if (rs.isClosed())
			return;
		// The statement must be fetched before the set is closed, because getStatement() on a
		// closed result set throws under the JDBC contract. After rs.close() the statement could
		// no longer be reached.
		Statement st = rs.getStatement();
		// The result set is closed first and its statement second. Closing the statement would
		// close its current result set anyway, but this order ensures the set itself is released
		// even if closing the statement throws.
		rs.close();
		// The JDBC contract lets getStatement() return null, for example for result sets that come
		// from database metadata. In that case only the set is closed. A non-null statement is
		// closed as well, so the statement is closed together with the set, and result sets from a
		// statement that is still meant to be executed again should not be wrapped.
		if (st != null)
			st.close();
	}

	// delegates
	public boolean absolute(int a) throws SQLException { return rs.absolute(a); }
	/**
	 * The scrolling calls (afterLast, beforeFirst, first, last, absolute, relative, previous) are
	 * passed through without the automatic close. Only next() closes when it runs off the end.
	 * After that close, any of these calls reaches a closed set and throws under the JDBC
	 * contract.
	 */
	public void afterLast() throws SQLException { rs.afterLast(); }
	public void beforeFirst() throws SQLException { rs.beforeFirst(); }
	public void cancelRowUpdates() throws SQLException { rs.cancelRowUpdates(); }
	public void clearWarnings() throws SQLException { rs.clearWarnings(); }
	public void deleteRow() throws SQLException { rs.deleteRow(); }
	public int findColumn(String a) throws SQLException { return rs.findColumn(a); }
	public boolean first() throws SQLException { return rs.first(); }
	public Array getArray(String a) throws SQLException { return rs.getArray(a); }
	public Array getArray(int a) throws SQLException { return rs.getArray(a); }
	public InputStream getAsciiStream(String a) throws SQLException { return rs.getAsciiStream(a); }
	public InputStream getAsciiStream(int a) throws SQLException { return rs.getAsciiStream(a); }
	/**
	 * The ResultSet interface declares getBigDecimal with a scale argument and getUnicodeStream as
	 * deprecated. They still have to be implemented, and the deprecation suppression on the class
	 * covers their delegation here.
	 */
	public BigDecimal getBigDecimal(String a, int b) throws SQLException { return rs.getBigDecimal(a, b); }
	public BigDecimal getBigDecimal(String a) throws SQLException { return rs.getBigDecimal(a); }
	public BigDecimal getBigDecimal(int a, int b) throws SQLException { return rs.getBigDecimal(a, b); }
	public BigDecimal getBigDecimal(int a) throws SQLException { return rs.getBigDecimal(a); }
	public InputStream getBinaryStream(String a) throws SQLException { return rs.getBinaryStream(a); }
	public InputStream getBinaryStream(int a) throws SQLException { return rs.getBinaryStream(a); }
	public Blob getBlob(String a) throws SQLException { return rs.getBlob(a); }
	public Blob getBlob(int a) throws SQLException { return rs.getBlob(a); }
	public boolean getBoolean(String a) throws SQLException { return rs.getBoolean(a); }
	public boolean getBoolean(int a) throws SQLException { return rs.getBoolean(a); }
	public byte getByte(String a) throws SQLException { return rs.getByte(a); }
	public byte getByte(int a) throws SQLException { return rs.getByte(a); }
	public byte[] getBytes(String a) throws SQLException { return rs.getBytes(a); }
	public byte[] getBytes(int a) throws SQLException { return rs.getBytes(a); }
	public Reader getCharacterStream(String a) throws SQLException { return rs.getCharacterStream(a); }
	public Reader getCharacterStream(int a) throws SQLException { return rs.getCharacterStream(a); }
	public Clob getClob(String a) throws SQLException { return rs.getClob(a); }
	public Clob getClob(int a) throws SQLException { return rs.getClob(a); }
	public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
	public String getCursorName() throws SQLException { return rs.getCursorName(); }
	public Date getDate(String a, Calendar b) throws SQLException { return rs.getDate(a, b); }
	public Date getDate(String a) throws SQLException { return rs.getDate(a); }
	public Date getDate(int a, Calendar b) throws SQLException { return rs.getDate(a, b); }
	public Date getDate(int a) throws SQLException { return rs.getDate(a); }
	public double getDouble(String a) throws SQLException { return rs.getDouble(a); }
	public double getDouble(int a) throws SQLException { return rs.getDouble(a); }
	public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
	public float getFloat(String a) throws SQLException { return rs.getFloat(a); }
	public float getFloat(int a) throws SQLException { return rs.getFloat(a); }
	public int getHoldability() throws SQLException { return rs.getHoldability(); }
	public int getInt(String a) throws SQLException { return rs.getInt(a); }
	public int getInt(int a) throws SQLException { return rs.getInt(a); }
	public long getLong(String a) throws SQLException { return rs.getLong(a); }
	public long getLong(int a) throws SQLException { return rs.getLong(a); }
	/**
	 * Metadata comes from the wrapped set, so it describes the query's columns. Like the other
	 * getters, it is only usable while the set is still open, that is, before next() has returned
	 * false.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }
	public Reader getNCharacterStream(String a) throws SQLException { return rs.getNCharacterStream(a); }
	public Reader getNCharacterStream(int a) throws SQLException { return rs.getNCharacterStream(a); }
	public NClob getNClob(String a) throws SQLException { return rs.getNClob(a); }
	public NClob getNClob(int a) throws SQLException { return rs.getNClob(a); }
	public String getNString(String a) throws SQLException { return rs.getNString(a); }
	public String getNString(int a) throws SQLException { return rs.getNString(a); }
	public <T> T getObject(String a, Class<T> b) throws SQLException { return rs.getObject(a, b); }
	public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { return rs.getObject(a, b); }
	public Object getObject(String a) throws SQLException { return rs.getObject(a); }
	public <T> T getObject(int a, Class<T> b) throws SQLException { return rs.getObject(a, b); }
	public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { return rs.getObject(a, b); }
	public Object getObject(int a) throws SQLException { return rs.getObject(a); }
	public Ref getRef(String a) throws SQLException { return rs.getRef(a); }
	public Ref getRef(int a) throws SQLException { return rs.getRef(a); }
	public int getRow() throws SQLException { return rs.getRow(); }
	public RowId getRowId(String a) throws SQLException { return rs.getRowId(a); }
	public RowId getRowId(int a) throws SQLException { return rs.getRowId(a); }
	public SQLXML getSQLXML(String a) throws SQLException { return rs.getSQLXML(a); }
	public SQLXML getSQLXML(int a) throws SQLException { return rs.getSQLXML(a); }
	public short getShort(String a) throws SQLException { return rs.getShort(a); }
	public short getShort(int a) throws SQLException { return rs.getShort(a); }
	/**
	 * This returns the same statement that close() releases. After the automatic close it is asked
	 * of a closed set.
	 */
	public Statement getStatement() throws SQLException { return rs.getStatement(); }
	public String getString(String a) throws SQLException { return rs.getString(a); }
	public String getString(int a) throws SQLException { return rs.getString(a); }
	public Time getTime(String a, Calendar b) throws SQLException { return rs.getTime(a, b); }
	public Time getTime(String a) throws SQLException { return rs.getTime(a); }
	public Time getTime(int a, Calendar b) throws SQLException { return rs.getTime(a, b); }
	public Time getTime(int a) throws SQLException { return rs.getTime(a); }
	public Timestamp getTimestamp(String a, Calendar b) throws SQLException { return rs.getTimestamp(a, b); }
	public Timestamp getTimestamp(String a) throws SQLException { return rs.getTimestamp(a); }
	public Timestamp getTimestamp(int a, Calendar b) throws SQLException { return rs.getTimestamp(a, b); }
	public Timestamp getTimestamp(int a) throws SQLException { return rs.getTimestamp(a); }
	public int getType() throws SQLException { return rs.getType(); }
	public URL getURL(String a) throws SQLException { return rs.getURL(a); }
	public URL getURL(int a) throws SQLException { return rs.getURL(a); }
	public InputStream getUnicodeStream(String a) throws SQLException { return rs.getUnicodeStream(a); }
	public InputStream getUnicodeStream(int a) throws SQLException { return rs.getUnicodeStream(a); }
	public SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
	public void insertRow() throws SQLException { rs.insertRow(); }
	public boolean isAfterLast() throws SQLException { return rs.isAfterLast(); }
	public boolean isBeforeFirst() throws SQLException { return rs.isBeforeFirst(); }
	/**
	 * After next() has returned false, this reports true. Callers can use it to tell whether the
	 * wrapper has already released the set and its statement.
	 */
	public boolean isClosed() throws SQLException { return rs.isClosed(); }
	public boolean isFirst() throws SQLException { return rs.isFirst(); }
	public boolean isLast() throws SQLException { return rs.isLast(); }
	/**
	 * The wrapper check is decided by the wrapped set alone, not by this class.
	 */
	public boolean isWrapperFor(Class<?> a) throws SQLException { return rs.isWrapperFor(a); }
	public boolean last() throws SQLException { return rs.last(); }
	public void moveToCurrentRow() throws SQLException { rs.moveToCurrentRow(); }
	public void moveToInsertRow() throws SQLException { rs.moveToInsertRow(); }
	public boolean previous() throws SQLException { return rs.previous(); }
	public void refreshRow() throws SQLException { rs.refreshRow(); }
	public boolean relative(int a) throws SQLException { return rs.relative(a); }
	public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
	public boolean rowInserted() throws SQLException { return rs.rowInserted(); }
	public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
	public void setFetchDirection(int a) throws SQLException { rs.setFetchDirection(a); }
	public void setFetchSize(int a) throws SQLException { rs.setFetchSize(a); }
	/**
	 * unwrap hands out whatever the wrapped set returns. Reading through that object skips next()
	 * here, so running it past the last row closes neither the set nor its statement.
	 */
	public <T> T unwrap(Class<T> a) throws SQLException { return rs.unwrap(a); }
	public void updateArray(String a, Array b) throws SQLException { rs.updateArray(a, b); }
	public void updateArray(int a, Array b) throws SQLException { rs.updateArray(a, b); }
	public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { rs.updateAsciiStream(a, b, c); }
	public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { rs.updateAsciiStream(a, b, c); }
	public void updateAsciiStream(String a, InputStream b) throws SQLException { rs.updateAsciiStream(a, b); }
	public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { rs.updateAsciiStream(a, b, c); }
	public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { rs.updateAsciiStream(a, b, c); }
	public void updateAsciiStream(int a, InputStream b) throws SQLException { rs.updateAsciiStream(a, b); }
	public void updateBigDecimal(String a, BigDecimal b) throws SQLException { rs.updateBigDecimal(a, b); }
	public void updateBigDecimal(int a, BigDecimal b) throws SQLException { rs.updateBigDecimal(a, b); }
	public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { rs.updateBinaryStream(a, b, c); }
	public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { rs.updateBinaryStream(a, b, c); }
	public void updateBinaryStream(String a, InputStream b) throws SQLException { rs.updateBinaryStream(a, b); }
	public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { rs.updateBinaryStream(a, b, c); }
	public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { rs.updateBinaryStream(a, b, c); }
	public void updateBinaryStream(int a, InputStream b) throws SQLException { rs.updateBinaryStream(a, b); }
	public void updateBlob(String a, InputStream b, long c) throws SQLException { rs.updateBlob(a, b, c); }
	public void updateBlob(String a, InputStream b) throws SQLException { rs.updateBlob(a, b); }
	public void updateBlob(String a, Blob b) throws SQLException { rs.updateBlob(a, b); }
	public void updateBlob(int a, InputStream b, long c) throws SQLException { rs.updateBlob(a, b, c); }
	public void updateBlob(int a, InputStream b) throws SQLException { rs.updateBlob(a, b); }
	public void updateBlob(int a, Blob b) throws SQLException { rs.updateBlob(a, b); }
	public void updateBoolean(String a, boolean b) throws SQLException { rs.updateBoolean(a, b); }
	public void updateBoolean(int a, boolean b) throws SQLException { rs.updateBoolean(a, b); }
	public void updateByte(String a, byte b) throws SQLException { rs.updateByte(a, b); }
	public void updateByte(int a, byte b) throws SQLException { rs.updateByte(a, b); }
	public void updateBytes(String a, byte[] b) throws SQLException { rs.updateBytes(a, b); }
	public void updateBytes(int a, byte[] b) throws SQLException { rs.updateBytes(a, b); }
	public void updateCharacterStream(String a, Reader b, int c) throws SQLException { rs.updateCharacterStream(a, b, c); }
	public void updateCharacterStream(String a, Reader b, long c) throws SQLException { rs.updateCharacterStream(a, b, c); }
	public void updateCharacterStream(String a, Reader b) throws SQLException { rs.updateCharacterStream(a, b); }
	public void updateCharacterStream(int a, Reader b, int c) throws SQLException { rs.updateCharacterStream(a, b, c); }
	public void updateCharacterStream(int a, Reader b, long c) throws SQLException { rs.updateCharacterStream(a, b, c); }
	public void updateCharacterStream(int a, Reader b) throws SQLException { rs.updateCharacterStream(a, b); }
	public void updateClob(String a, Reader b, long c) throws SQLException { rs.updateClob(a, b, c); }
	public void updateClob(String a, Reader b) throws SQLException { rs.updateClob(a, b); }
	public void updateClob(String a, Clob b) throws SQLException { rs.updateClob(a, b); }
	public void updateClob(int a, Reader b, long c) throws SQLException { rs.updateClob(a, b, c); }
	public void updateClob(int a, Reader b) throws SQLException { rs.updateClob(a, b); }
	public void updateClob(int a, Clob b) throws SQLException { rs.updateClob(a, b); }
	public void updateDate(String a, Date b) throws SQLException { rs.updateDate(a, b); }
	public void updateDate(int a, Date b) throws SQLException { rs.updateDate(a, b); }
	public void updateDouble(String a, double b) throws SQLException { rs.updateDouble(a, b); }
	public void updateDouble(int a, double b) throws SQLException { rs.updateDouble(a, b); }
	public void updateFloat(String a, float b) throws SQLException { rs.updateFloat(a, b); }
	public void updateFloat(int a, float b) throws SQLException { rs.updateFloat(a, b); }
	public void updateInt(String a, int b) throws SQLException { rs.updateInt(a, b); }
	public void updateInt(int a, int b) throws SQLException { rs.updateInt(a, b); }
	public void updateLong(String a, long b) throws SQLException { rs.updateLong(a, b); }
	public void updateLong(int a, long b) throws SQLException { rs.updateLong(a, b); }
	public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { rs.updateNCharacterStream(a, b, c); }
	public void updateNCharacterStream(String a, Reader b) throws SQLException { rs.updateNCharacterStream(a, b); }
	public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { rs.updateNCharacterStream(a, b, c); }
	public void updateNCharacterStream(int a, Reader b) throws SQLException { rs.updateNCharacterStream(a, b); }
	public void updateNClob(String a, Reader b, long c) throws SQLException { rs.updateNClob(a, b, c); }
	public void updateNClob(String a, Reader b) throws SQLException { rs.updateNClob(a, b); }
	public void updateNClob(String a, NClob b) throws SQLException { rs.updateNClob(a, b); }
	public void updateNClob(int a, Reader b, long c) throws SQLException { rs.updateNClob(a, b, c); }
	public void updateNClob(int a, Reader b) throws SQLException { rs.updateNClob(a, b); }
	public void updateNClob(int a, NClob b) throws SQLException { rs.updateNClob(a, b); }
	public void updateNString(String a, String b) throws SQLException { rs.updateNString(a, b); }
	public void updateNString(int a, String b) throws SQLException { rs.updateNString(a, b); }
	public void updateNull(String a) throws SQLException { rs.updateNull(a); }
	public void updateNull(int a) throws SQLException { rs.updateNull(a); }
	public void updateObject(String a, Object b, int c) throws SQLException { rs.updateObject(a, b, c); }
	public void updateObject(String a, Object b) throws SQLException { rs.updateObject(a, b); }
	public void updateObject(int a, Object b, int c) throws SQLException { rs.updateObject(a, b, c); }
	public void updateObject(int a, Object b) throws SQLException { rs.updateObject(a, b); }
	public void updateRef(String a, Ref b) throws SQLException { rs.updateRef(a, b); }
	public void updateRef(int a, Ref b) throws SQLException { rs.updateRef(a, b); }
	public void updateRow() throws SQLException { rs.updateRow(); }
	public void updateRowId(String a, RowId b) throws SQLException { rs.updateRowId(a, b); }
	public void updateRowId(int a, RowId b) throws SQLException { rs.updateRowId(a, b); }
	public void updateSQLXML(String a, SQLXML b) throws SQLException { rs.updateSQLXML(a, b); }
	public void updateSQLXML(int a, SQLXML b) throws SQLException { rs.updateSQLXML(a, b); }
	public void updateShort(String a, short b) throws SQLException { rs.updateShort(a, b); }
	public void updateShort(int a, short b) throws SQLException { rs.updateShort(a, b); }
	public void updateString(String a, String b) throws SQLException { rs.updateString(a, b); }
	public void updateString(int a, String b) throws SQLException { rs.updateString(a, b); }
	public void updateTime(String a, Time b) throws SQLException { rs.updateTime(a, b); }
	public void updateTime(int a, Time b) throws SQLException { rs.updateTime(a, b); }
	public void updateTimestamp(String a, Timestamp b) throws SQLException { rs.updateTimestamp(a, b); }
	public void updateTimestamp(int a, Timestamp b) throws SQLException { rs.updateTimestamp(a, b); }
	/**
	 * This refers to the most recent getter call. Because every getter goes straight to the same
	 * wrapped set, the result matches the last value read through the wrapper.
	 */
	public boolean wasNull() throws SQLException { return rs.wasNull(); }
}
