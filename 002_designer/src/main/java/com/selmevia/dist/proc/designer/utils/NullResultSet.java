/*
 * Each ResultSet method declared here answers with a constant, and the class holds no fields, so
 * call order never matters: the same answers come before and after close, cursor moves or updates.
 * Cursor moves answer false, and of these methods only unwrap can throw. The descriptive methods
 * report a read-only, forward-only set whose cursors close at commit, with fetch size 0 and row 0.
 */
package com.selmevia.dist.proc.designer.utils;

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
 * A result set without rows or columns, a stand-in row source for trying out a script: next()
 * answers false, every getter gives SQL NULL (null, 0 or false) and every update is ignored.
 */
public class NullResultSet implements ResultSet {

	/**
	 * Returns false for any row number, including 0 and negatives, so callers see an empty set.
	 */
	public boolean absolute(int row) { return false; }
	public void afterLast() {}
	/**
	 * Does nothing; isBeforeFirst and isAfterLast still answer false, which JDBC also specifies
	 * for a set with no rows.
	 */
	public void beforeFirst() {}
	public void cancelRowUpdates() {}
	public void clearWarnings() {}
	/**
	 * Does nothing and isClosed keeps answering false, so calls made after close behave exactly as
	 * before it.
	 */
	public void close() {}
	public void deleteRow() {}
	/**
	 * Returns 0 for any label, null included; JDBC columns start at 1, so 0 names no column.
	 */
	public int findColumn(String columnLabel) { return 0; }
	public boolean first() { return false; }
	public Array getArray(String columnLabel) { return null; }
	public Array getArray(int columnIndex) { return null; }
	public InputStream getAsciiStream(String columnLabel) { return null; }
	public InputStream getAsciiStream(int columnIndex) { return null; }
	/**
	 * The scale is ignored; the result is null for any scale.
	 */
	public BigDecimal getBigDecimal(String columnLabel, int scale) { return null; }
	public BigDecimal getBigDecimal(String columnLabel) { return null; }
	public BigDecimal getBigDecimal(int columnIndex, int scale) { return null; }
	public BigDecimal getBigDecimal(int columnIndex) { return null; }
	public InputStream getBinaryStream(String columnLabel) { return null; }
	public InputStream getBinaryStream(int columnIndex) { return null; }
	public Blob getBlob(String columnLabel) { return null; }
	public Blob getBlob(int columnIndex) { return null; }
	/**
	 * False for any column, while wasNull answers true, so this false stands for SQL NULL.
	 */
	public boolean getBoolean(String columnLabel) { return false; }
	public boolean getBoolean(int columnIndex) { return false; }
	public byte getByte(String columnLabel) { return 0; }
	public byte getByte(int columnIndex) { return 0; }
	/**
	 * Gives null, not an empty array, so callers must test for null before reading a length.
	 */
	public byte[] getBytes(String columnLabel) { return null; }
	public byte[] getBytes(int columnIndex) { return null; }
	public Reader getCharacterStream(String columnLabel) { return null; }
	public Reader getCharacterStream(int columnIndex) { return null; }
	public Clob getClob(String columnLabel) { return null; }
	public Clob getClob(int columnIndex) { return null; }
	/**
	 * Reports read-only, yet the update methods below return without effect for any input.
	 */
	public int getConcurrency() { return CONCUR_READ_ONLY; }
	public String getCursorName() { return null; }
	/**
	 * The Calendar argument is never used, so null is accepted here and in the other Calendar
	 * overloads.
	 */
	public Date getDate(String columnLabel, Calendar cal) { return null; }
	public Date getDate(String columnLabel) { return null; }
	public Date getDate(int columnIndex, Calendar cal) { return null; }
	public Date getDate(int columnIndex) { return null; }
	public double getDouble(String columnLabel) { return 0; }
	public double getDouble(int columnIndex) { return 0; }
	/**
	 * Stays FETCH_FORWARD whatever setFetchDirection is given, because that setter stores nothing.
	 */
	public int getFetchDirection() { return FETCH_FORWARD; }
	/**
	 * Always 0, the JDBC value that leaves the choice to the driver; setFetchSize does not change
	 * it.
	 */
	public int getFetchSize() { return 0; }
	public float getFloat(String columnLabel) { return 0; }
	public float getFloat(int columnIndex) { return 0; }
	public int getHoldability() { return CLOSE_CURSORS_AT_COMMIT; }
	public int getInt(String columnLabel) { return 0; }
	public int getInt(int columnIndex) { return 0; }
	public long getLong(String columnLabel) { return 0; }
	public long getLong(int columnIndex) { return 0; }
	/**
	 * No metadata object exists, so code that asks for the column count must handle null rather
	 * than expect 0.
	 */
	public ResultSetMetaData getMetaData() { return null; }
	public Reader getNCharacterStream(String columnLabel) { return null; }
	public Reader getNCharacterStream(int columnIndex) { return null; }
	public NClob getNClob(String columnLabel) { return null; }
	public NClob getNClob(int columnIndex) { return null; }
	public String getNString(String columnLabel) { return null; }
	public String getNString(int columnIndex) { return null; }
	/**
	 * Returns null for any requested type, so a caller unboxing the result, as with Integer.class
	 * into an int, gets a NullPointerException.
	 */
	public <T> T getObject(String columnLabel, Class<T> type) { return null; }
	public Object getObject(String columnLabel, Map<String, Class<?>> map) { return null; }
	public Object getObject(String columnLabel) { return null; }
	public <T> T getObject(int columnIndex, Class<T> type) { return null; }
	public Object getObject(int columnIndex, Map<String, Class<?>> map) { return null; }
	public Object getObject(int columnIndex) { return null; }
	public Ref getRef(String columnLabel) { return null; }
	public Ref getRef(int columnIndex) { return null; }
	/**
	 * 0 is the JDBC answer when there is no current row, matching next never succeeding.
	 */
	public int getRow() { return 0; }
	public RowId getRowId(String columnLabel) { return null; }
	public RowId getRowId(int columnIndex) { return null; }
	public SQLXML getSQLXML(String columnLabel) { return null; }
	public SQLXML getSQLXML(int columnIndex) { return null; }
	public short getShort(String columnLabel) { return 0; }
	public short getShort(int columnIndex) { return 0; }
	/**
	 * No Statement produced this set, so the answer is null.
	 */
	public Statement getStatement() { return null; }
	public String getString(String columnLabel) { return null; }
	/**
	 * Null for any index, since no column index is checked.
	 */
	public String getString(int columnIndex) { return null; }
	public Time getTime(String columnLabel, Calendar cal) { return null; }
	public Time getTime(String columnLabel) { return null; }
	public Time getTime(int columnIndex, Calendar cal) { return null; }
	public Time getTime(int columnIndex) { return null; }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) { return null; }
	public Timestamp getTimestamp(String columnLabel) { return null; }
	public Timestamp getTimestamp(int columnIndex, Calendar cal) { return null; }
	public Timestamp getTimestamp(int columnIndex) { return null; }
	/**
	 * Reports forward-only, and first, last, previous, absolute and relative all answer false on
	 * every call.
	 */
	public int getType() { return TYPE_FORWARD_ONLY; }
	public URL getURL(String columnLabel) { return null; }
	public URL getURL(int columnIndex) { return null; }
	public InputStream getUnicodeStream(String columnLabel) { return null; }
	public InputStream getUnicodeStream(int columnIndex) { return null; }
	/**
	 * No warnings are ever recorded, so this is null and clearWarnings has nothing to clear.
	 */
	public SQLWarning getWarnings() { return null; }
	/**
	 * Does nothing; moveToInsertRow sets up no insert row, so nothing is added.
	 */
	public void insertRow() {}
	public boolean isAfterLast() { return false; }
	public boolean isBeforeFirst() { return false; }
	public boolean isClosed() { return false; }
	public boolean isFirst() { return false; }
	public boolean isLast() { return false; }
	/**
	 * Answers false for every interface, ResultSet included, although unwrap succeeds for any
	 * interface this class implements.
	 */
	public boolean isWrapperFor(Class<?> iface) { return false; }
	public boolean last() { return false; }
	public void moveToCurrentRow() {}
	public void moveToInsertRow() {}
	/**
	 * A loop such as while (rs.next()) runs zero times, and no other call moves the cursor onto a
	 * row.
	 */
	public boolean next() { return false; }
	public boolean previous() { return false; }
	public void refreshRow() {}
	/**
	 * False for any offset, 0 included, since there is no row to stay on or move to.
	 */
	public boolean relative(int rows) { return false; }
	public boolean rowDeleted() { return false; }
	public boolean rowInserted() { return false; }
	public boolean rowUpdated() { return false; }
	public void setFetchDirection(int direction) {}
	/**
	 * Ignored, so any value, negative ones included, is accepted.
	 */
	public void setFetchSize(int rows) {}
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Returns this when it already is an instance of iface; for example,
		// unwrap(ResultSet.class) returns this object, while unwrap(Statement.class) reaches the
		// throw below. A null iface fails here with a NullPointerException.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + iface.getName());
	}
	public void updateArray(String columnLabel, Array x) {}
	public void updateArray(int columnIndex, Array x) {}
	/**
	 * The int and long length overloads alike ignore both stream and length; nothing is read from
	 * the stream and it is not closed here.
	 */
	public void updateAsciiStream(String columnLabel, InputStream inputStream, int length) {}
	public void updateAsciiStream(String columnLabel, InputStream inputStream, long length) {}
	public void updateAsciiStream(String columnLabel, InputStream inputStream) {}
	public void updateAsciiStream(int columnIndex, InputStream inputStream, int length) {}
	public void updateAsciiStream(int columnIndex, InputStream inputStream, long length) {}
	public void updateAsciiStream(int columnIndex, InputStream inputStream) {}
	public void updateBigDecimal(String columnLabel, BigDecimal x) {}
	public void updateBigDecimal(int columnIndex, BigDecimal x) {}
	public void updateBinaryStream(String columnLabel, InputStream inputStream, int length) {}
	public void updateBinaryStream(String columnLabel, InputStream inputStream, long length) {}
	public void updateBinaryStream(String columnLabel, InputStream inputStream) {}
	public void updateBinaryStream(int columnIndex, InputStream inputStream, int length) {}
	public void updateBinaryStream(int columnIndex, InputStream inputStream, long length) {}
	public void updateBinaryStream(int columnIndex, InputStream inputStream) {}
	public void updateBlob(String columnLabel, InputStream inputStream, long length) {}
	public void updateBlob(String columnLabel, InputStream inputStream) {}
	public void updateBlob(String columnLabel, Blob x) {}
	public void updateBlob(int columnIndex, InputStream inputStream, long length) {}
	public void updateBlob(int columnIndex, InputStream inputStream) {}
	public void updateBlob(int columnIndex, Blob x) {}
	public void updateBoolean(String columnLabel, boolean x) {}
	public void updateBoolean(int columnIndex, boolean x) {}
	public void updateByte(String columnLabel, byte x) {}
	public void updateByte(int columnIndex, byte x) {}
	public void updateBytes(String columnLabel, byte[] x) {}
	public void updateBytes(int columnIndex, byte[] x) {}
	/**
	 * The reader is never read or closed, whatever length is passed.
	 */
	public void updateCharacterStream(String columnLabel, Reader reader, int length) {}
	public void updateCharacterStream(String columnLabel, Reader reader, long length) {}
	public void updateCharacterStream(String columnLabel, Reader reader) {}
	public void updateCharacterStream(int columnIndex, Reader reader, int length) {}
	public void updateCharacterStream(int columnIndex, Reader reader, long length) {}
	public void updateCharacterStream(int columnIndex, Reader reader) {}
	public void updateClob(String columnLabel, Reader reader, long length) {}
	public void updateClob(String columnLabel, Reader reader) {}
	public void updateClob(String columnLabel, Clob x) {}
	public void updateClob(int columnIndex, Reader reader, long length) {}
	public void updateClob(int columnIndex, Reader reader) {}
	public void updateClob(int columnIndex, Clob x) {}
	public void updateDate(String columnLabel, Date x) {}
	public void updateDate(int columnIndex, Date x) {}
	public void updateDouble(String columnLabel, double x) {}
	public void updateDouble(int columnIndex, double x) {}
	public void updateFloat(String columnLabel, float x) {}
	public void updateFloat(int columnIndex, float x) {}
	/**
	 * Data written by any update is discarded, so a later getInt still returns 0.
	 */
	public void updateInt(String columnLabel, int x) {}
	public void updateInt(int columnIndex, int x) {}
	public void updateLong(String columnLabel, long x) {}
	public void updateLong(int columnIndex, long x) {}
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) {}
	public void updateNCharacterStream(String columnLabel, Reader reader) {}
	public void updateNCharacterStream(int columnIndex, Reader reader, long length) {}
	public void updateNCharacterStream(int columnIndex, Reader reader) {}
	public void updateNClob(String columnLabel, Reader reader, long length) {}
	public void updateNClob(String columnLabel, Reader reader) {}
	public void updateNClob(String columnLabel, NClob x) {}
	public void updateNClob(int columnIndex, Reader reader, long length) {}
	public void updateNClob(int columnIndex, Reader reader) {}
	public void updateNClob(int columnIndex, NClob x) {}
	public void updateNString(String columnLabel, String x) {}
	public void updateNString(int columnIndex, String x) {}
	public void updateNull(String columnLabel) {}
	/**
	 * Ignored like every other write; wasNull was already true.
	 */
	public void updateNull(int columnIndex) {}
	public void updateObject(String columnLabel, Object x, int scaleOrLength) {}
	public void updateObject(String columnLabel, Object x) {}
	public void updateObject(int columnIndex, Object x, int scaleOrLength) {}
	public void updateObject(int columnIndex, Object x) {}
	public void updateRef(String columnLabel, Ref x) {}
	public void updateRef(int columnIndex, Ref x) {}
	/**
	 * Does nothing, so rowUpdated, rowInserted and rowDeleted keep answering false after
	 * updateRow, insertRow or deleteRow.
	 */
	public void updateRow() {}
	public void updateRowId(String columnLabel, RowId x) {}
	public void updateRowId(int columnIndex, RowId x) {}
	public void updateSQLXML(String columnLabel, SQLXML x) {}
	public void updateSQLXML(int columnIndex, SQLXML x) {}
	public void updateShort(String columnLabel, short x) {}
	public void updateShort(int columnIndex, short x) {}
	public void updateString(String columnLabel, String x) {}
	public void updateString(int columnIndex, String x) {}
	public void updateTime(String columnLabel, Time x) {}
	public void updateTime(int columnIndex, Time x) {}
	public void updateTimestamp(String columnLabel, Timestamp x) {}
	public void updateTimestamp(int columnIndex, Timestamp x) {}
	/**
	 * True on every call, even before any getter runs, matching the SQL NULL every getter reports;
	 * for example, getInt gives 0 and wasNull gives true, marking that 0 as NULL rather than a
	 * stored zero.
	 */
	public boolean wasNull() { return true; }
}
