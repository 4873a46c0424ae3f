package com.tableau.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.OptionalLong;

/**
 * A Result contains the results of a query or command execution.
 *
 * The values of the current row can be accessed with results of matching type via @c getXX where @c XX is the
 * SQL Data Type, e.g. @c getString() or @c getBool() or with @c getObject.
 *
 * Normal operation steps through the result rows and inspects the values as follows:
 *
 *     while(result.nextRow()) {
 *       if (result.isNull(colIdx)) { continue; }
 *       int i = result.getInt(colIdx);
 *     }
 */
public final
class Result implements AutoCloseable {

  // Instance data
  // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private Connection connection;
  private Pointer rowsetHandle;
  private ResultSchema schema;
  private OptionalLong affectedRowCount = OptionalLong.empty();
  private Chunk currentChunk;
  private final Charset UTF8_CharSET = Charset.forName("UTF-8");

  // Special Constants
  private static ZoneId utcTimeZone  = ZoneId.of("UTC");

  // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  Result(final Connection connection, final Pointer resultHandle) {
    this.connection = connection;
    rowsetHandle = resultHandle;
    schema = new ResultSchema(HyperAPI.hyper_rowset_get_table_definition(resultHandle));
    long affectedRows = HyperAPI.hyper_rowset_get_affected_row_count(resultHandle);
    // A negative count from the native call means the count is not known, for example for a query.
    // In that case affectedRowCount stays empty.
    if (affectedRows >= 0) {
      affectedRowCount = OptionalLong.of(affectedRows);
    }
  }

  @Override
  protected void finalize() {
    // This only reports a leak. The native rowset is not released here, so callers must still call
    // close().
    if (rowsetHandle != null) {
      System.err.println("ERROR: Result.finalize called with an existing result handle."
        +  " Call close() or use try-with-resources.");
    }
  }

  @Override
  public void close() {
    // The chunk is closed before the rowset that produced it. close() can be called repeatedly,
    // because both helpers null their handle after releasing it.
    closeCurrentChunk();
    closeRowset();
  }

  /** Checks whether the result is open for usage */
  public boolean isOpen() {
    return rowsetHandle != null;
  }

  /**
   * Check if the result has been closed
   */
  private void throwIfClosed() {
    if (!isOpen()) {
      throw new InternalError("The result object is closed.");
    }
  }


  /**
   * Returns the schema of the result
   */
  public ResultSchema getSchema() {
    return schema;
  }

  /**
   * Returns how many rows the statement affected.
   * If the statement was a command (and not a query), this will contain how many rows were affected by the command.
   * It is empty if the statement was a query (or the number of affected rows in the command is not known).
   */
  public OptionalLong getAffectedRowCount() {
    return affectedRowCount;
  }

  /** Returns the connection that was used to create this Result */
  public Connection getConnection() {
    return connection;
  }

  /**
   * Advances to the next row of the result. Returns false if no rows are left.
   */
  public boolean nextRow() {
    // Once the last chunk has been consumed, nextChunk closes the rowset. Further calls then
    // return false here without touching the native handle again.
    if (!isOpen()) {
      return false;
    }

    // A fresh chunk starts at rowOffset -1, so the recursive call below advances it onto its first
    // row. A chunk with zero rows returns false there, and another chunk is fetched instead.
    if (currentChunk != null && currentChunk.nextRow()) {
      return true;
    }

    currentChunk = nextChunk();

    if (currentChunk != null) {
      return nextRow();
    }

    return false;
  }

  //============================================================================
  // getXXX Methods
  //============================================================================

  // Helpers
  //----------------------------------------------------------------------------

  static String getMatchingGetMethodName(TypeTag type) {
    switch (type) {
      case BOOL:
        return "getBool";
      case BIG_INT:
        return "getLong";
      case SMALL_INT:
        return "getShort";
      case INT:
      case OID: // same as INT
        return "getInt";
      case NUMERIC:
        return "getBigDecimal";
      case DOUBLE:
        return "getDouble";
      case BYTES:
      case GEOGRAPHY:
        return "getByteArray";
      case TEXT:
      case VARCHAR:
      case CHAR:
      case JSON:
        return "getString";
      case DATE:
        return "getLocalDate";
      case INTERVAL:
        return "getInterval";
      case TIME:
        return "getLocalTime";
      case TIMESTAMP:
        return "getLocalDateTime";
      case TIMESTAMP_TZ:
        return "getOffsetDateTime";
      default: // UNSUPPORTED
        return "getRaw";
    }
  }

  private Pointer getValue(int positionIdx, int expectedSize, SizeByRef sizeByRef) {
    return currentChunk.getValue(positionIdx, expectedSize, sizeByRef);
  }

  private Pointer getValue(int positionIdx, int expectedSize) {
    return getValue(positionIdx, expectedSize, null);
  }

  private IllegalStateException formatTypeViolationException(final String getMethodName,
                                                                     final SqlType expectedType,
                                                                     final Name columnName) {
    // The message names the getter that was used and suggests the matching one, derived from the
    // column's actual type tag.
    return new IllegalStateException("\"" + getMethodName + "\" cannot be used for column \"" +
      columnName.getUnescaped() + "\" which is of type " + expectedType + "." +
      "\'" + getMatchingGetMethodName(expectedType.getTag()) + "()\' could be used to read this column.");
  }


  /** Returns the value of the column at the specified position as a short. */
  public short getShort(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    switch(type.getTag()) {
      case SMALL_INT:
        return getValue(positionIdx, 2).getShort(0);
      default:
        throw formatTypeViolationException("getShort", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as an int. */
  public int getInt(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    switch(type.getTag()) {
      case SMALL_INT:
        return getValue(positionIdx, 2).getShort(0);
      case INT:
      case OID: // read as a 32-bit integer
        return getValue(positionIdx, 4).getInt(0);
      default:
        throw formatTypeViolationException("getInt", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as a long */
  public long getLong(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    switch(type.getTag()) {
      case BIG_INT:
        return getValue(positionIdx, 8).getLong(0);
      case SMALL_INT:
        return getValue(positionIdx, 2).getShort(0);
      case INT:
      case OID: // read as a 32-bit integer
        return getValue(positionIdx, 4).getInt(0);
      case NUMERIC:
        // BigDecimal.longValue discards any fractional digits. For example, 12.75 is read as 12.
        return getNumeric(positionIdx).longValue();
      default:
        throw formatTypeViolationException("getLong", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as a double */
  public double getDouble(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    switch(type.getTag()) {
      case BIG_INT:
        return getValue(positionIdx, 8).getLong(0);
      case SMALL_INT:
        return getValue(positionIdx, 2).getShort(0);
      case INT:
        return getValue(positionIdx, 4).getInt(0);
      case NUMERIC:
        return getNumeric(positionIdx).doubleValue();
      case DOUBLE:
        return getValue(positionIdx, 8).getDouble(0);
      default:
        throw formatTypeViolationException("getDouble", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as a String */
  public String getString(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    switch(type.getTag()) {
      case TEXT:
      case VARCHAR:
      case CHAR:
      case JSON: {
        SizeByRef sizeByRef = new SizeByRef();
        // The text length comes from the stored value size, not from a terminator. The bytes are
        // decoded as UTF-8.
        Pointer buffer = getValue(positionIdx, 0, sizeByRef);
        byte[] bb = buffer.getByteArray(0, sizeByRef.size);
        return new String(bb, UTF8_CharSET);
      }
      default:
        throw formatTypeViolationException("getString", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as a bool */
  public boolean getBool(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    if (type.getTag() == TypeTag.BOOL) {
      // The boolean occupies a single byte, and any non-zero value reads as true.
      return getValue(positionIdx, 1).getByte(0) != 0;
    } else {
      throw formatTypeViolationException("getBool", type, col.getName());
    }
  }

  /**
   *  Returns the value of the column at the specified position as a BigDecimal
   */
  public BigDecimal getBigDecimal(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    switch(type.getTag()) {
      case BIG_INT:
        return BigDecimal.valueOf(getValue(positionIdx, 8).getLong(0));
      case SMALL_INT:
        return BigDecimal.valueOf(getValue(positionIdx, 2).getShort(0));
      case INT:
      case OID: // read as a 32-bit integer
        return BigDecimal.valueOf(getValue(positionIdx, 4).getInt(0));
      case NUMERIC:
        return getNumeric(positionIdx);
      default:
        throw formatTypeViolationException("getBigDecimal", type, col.getName());
    }
  }

  /**
   * Returns raw byte array for the binary data
   */
  public byte[] getByteArray(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    switch(type.getTag()) {
      case BYTES:
      case GEOGRAPHY: {
        SizeByRef sizeByRef = new SizeByRef();
        return getValue(positionIdx, 0, sizeByRef).getByteArray(0, sizeByRef.size);
      }
      default:
        throw formatTypeViolationException("getByteArray", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as a LocalDate */
  public LocalDate getLocalDate(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    if (type.getTag() == TypeTag.DATE) {
      return HyperBinary.getLocalDate(getValue(positionIdx, 4).getInt(0));
    } else {
      throw formatTypeViolationException("getLocalDate", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as an Interval */
  public Interval getInterval(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    if (type.getTag() == TypeTag.INTERVAL) {
      // An interval is stored as 16 bytes, read as two consecutive 64-bit values that are passed
      // on to RawInterval.
      long[] values = getValue(positionIdx, 16).getLongArray(0, 2);
      return new Interval(new Interval.RawInterval(values[0], values[1]));
    } else {
      throw formatTypeViolationException("getInterval", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as a LocalTime */
  public LocalTime getLocalTime(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    if (type.getTag() == TypeTag.TIME) {
      return HyperBinary.getLocalTime(getValue(positionIdx, 8).getLong(0));
    } else {
      throw formatTypeViolationException("getLocalTime", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as a LocalDateTime */
  public LocalDateTime getLocalDateTime(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    if (type.getTag() == TypeTag.TIMESTAMP) {
      return HyperBinary.getLocalDateTime(getValue(positionIdx, 8).getLong(0));
    } else {
      throw formatTypeViolationException("getLocalDateTime", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as a ZonedDateTime */
  public ZonedDateTime getZonedDateTime(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    if (type.getTag() == TypeTag.TIMESTAMP_TZ) {
      // The stored timestamp is read as a UTC wall-clock time. The returned zone is therefore
      // always UTC, whatever the session's time zone.
      LocalDateTime dateTime = HyperBinary.getLocalDateTime(getValue(positionIdx, 8).getLong(0));
      return dateTime.atZone(utcTimeZone);
    } else {
      throw formatTypeViolationException("getZonedDateTime", type, col.getName());
    }
  }

  /** Returns the value of the column at the specified position as an OffsetDateTime  */
  public OffsetDateTime getOffsetDateTime(int positionIdx) {
    ResultSchema.Column col = schema.getColumn(positionIdx);
    SqlType type = col.getType();
    if (type.getTag() == TypeTag.TIMESTAMP_TZ) {
      LocalDateTime dateTime = HyperBinary.getLocalDateTime(getValue(positionIdx, 8).getLong(0));
      // Converting through the UTC zone gives an OffsetDateTime whose offset is always +00:00.
      return dateTime.atZone(utcTimeZone).toOffsetDateTime();
    } else {
      throw formatTypeViolationException("getOffsetDateTime", type, col.getName());
    }
  }

  /** Returns the value of the column as raw bin array. */
  public byte[] getRaw(int positionIdx) {
      // No type check is done here, so raw bytes can be read from a column of any type. This is
      // the fallback getObject uses for UNSUPPORTED columns.
      SizeByRef sizeByRef = new SizeByRef();
      return currentChunk.getValue(positionIdx, 0, sizeByRef).getByteArray(0, sizeByRef.size);
  }

  /** Returns the value of the column at the specified position */
  public Object getObject(int positionIdx) {

    Object result;
    // Each branch delegates to the typed getter, so getObject enforces the same size checks and
    // null errors as a direct call.
    switch (schema.getColumn(positionIdx).getTypeTag()) {
      case BOOL:
        result = getBool(positionIdx);
        break;
      case BIG_INT:
        result = getLong(positionIdx);
        break;
      case SMALL_INT:
        result = getShort(positionIdx);
        break;
      case INT:
      case OID: // read as a 32-bit integer
        result = getInt(positionIdx);
        break;
      case NUMERIC:
        result = getBigDecimal(positionIdx);
        break;
      case DOUBLE:
        result = getDouble(positionIdx);
        break;
      case BYTES:
      case GEOGRAPHY:
        result = getByteArray(positionIdx);
        break;
      case TEXT:
      case VARCHAR:
      case CHAR:
      case JSON:
        result = getString(positionIdx);
        break;
      case DATE:
        result = getLocalDate(positionIdx);
        break;
      case INTERVAL:
        result = getInterval(positionIdx);
        break;
      case TIME:
        result = getLocalTime(positionIdx);
        break;
      case TIMESTAMP:
        result = getLocalDateTime(positionIdx);
        break;
      case TIMESTAMP_TZ:
        result = getOffsetDateTime(positionIdx);
        break;
      case UNSUPPORTED:
        result = getRaw(positionIdx);
        break;
      default:
        throw new HyperException("Unsupported type \'" + schema.getColumn(positionIdx).getTypeTag() + "\'." ,
          "See supported types in the API documentation.",
          null, new HyperException.ContextId(-1912635560));
    }

    return result;
  }

  //----public---------------------------------------------------------------------------------------------------------

  /** Returns whether the value at the specified position of the current row is null */
  public boolean isNull(int positionIdx) {
    // This reads the current row of the current chunk, so it is only meaningful after nextRow()
    // has returned true.
    return currentChunk.isNull(positionIdx);
  }

  /** Returns the value of the current value of the Numeric type */
  private BigDecimal getNumeric(int positionIdx) {
    // Java signed long is always 64 bits and corresponds to a C type "long long".
    // Java unsigned long does not exist.
    SqlType type = schema.getColumn(positionIdx).getType();
    // A NUMERIC column is expected to always carry precision and scale. Without them the storage
    // width below cannot be chosen.
    int precision = type.getPrecision().orElseThrow(() -> new InternalError("Numeric column without precision."));
    int scale = type.getScale().orElseThrow(() -> new InternalError("Numeric column without scale."));

    // Handling the case if the precision fits into 18 decimal digits
    if (precision <= 18) {
      long unscaledValue = getValue(positionIdx, 8).getLong(0);
      return BigDecimal.valueOf(unscaledValue, scale);
    } else {
      // For larger bit array we need to reorder the data before loading into the BigInteger
      byte[] unscaledBytes = getValue(positionIdx, 16).getByteArray(0, 16);
      // Reversing the array
      for (int i = 0; i < 8; i++) {
        byte b = unscaledBytes[15 - i];
        unscaledBytes[15 - i] = unscaledBytes[i];
        unscaledBytes[i] = b;
      }
      BigInteger bigInt = new BigInteger(unscaledBytes);
      return new BigDecimal(bigInt, scale);
    }
  }

  //----private--------------------------------------------------------------------------------------------------------
  /**
   * Returns the next chunk of the result, or @c null if no chunks are left. After this returns @c null the result is
   * exhausted.
   */
  private Chunk nextChunk() {
    throwIfClosed();

    // The previous chunk is destroyed before the next one is requested. Value pointers come from
    // that chunk's handle, so every getter copies its bytes into Java objects before the row moves
    // on.
    closeCurrentChunk();

    PointerByReference chunkPtrRef = new PointerByReference();
    Pointer error = HyperAPI.hyper_rowset_get_next_chunk(rowsetHandle, chunkPtrRef);
    if (error != null) {
      throw new HyperException(error);
    }

    Pointer chunkHandle = chunkPtrRef.getValue();
    // A null chunk handle without an error marks the end of the rowset. The rowset is released
    // right away rather than waiting for close().
    if (chunkHandle != null) {
      return new Chunk(chunkHandle);
    }
    closeRowset();
    return null;
  }

  private void closeRowset() {
    if (rowsetHandle != null) {
      HyperAPI.hyper_close_rowset(rowsetHandle);
      rowsetHandle = null;
      // The schema is dropped together with the handle, so getSchema() returns null once the
      // result is closed or exhausted.
      schema = null;
    }
  }

  private void closeCurrentChunk() {
    if (currentChunk != null) {
      currentChunk.close();
      currentChunk = null;
    }
  }

  private void throwIfInvalidBinary(int positionIdx, int size, int readSize) {
    // A null value does not have the expected fixed size. Checking for null first gives the caller
    // the "call isNull() first" message instead of a misleading wrong-size error.
    if (readSize != size) {
      throwIfNull(positionIdx);
      throw new HyperException("Invalid binary data for column " + schema.getColumn(positionIdx).getName() + ": " +
        "Binary data has the wrong size.", "", null, new HyperException.ContextId(1605147143));
    }
  }

  private void throwIfNull(int positionIdx) {
    if (isNull(positionIdx)) {
      throw new java.lang.IllegalStateException("Value is null for column \"" +
        (schema.getColumn(positionIdx).getName().getUnescaped()) + "\": Cannot call getXXXX for a column value " +
        "that is null: Call isNull() first.");
    }
  }

  // Private Inner Classes
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private class SizeByRef {
    public int size;
  }

  /**
   * Small helper class to map the chunk. This only maps the chunk, but doesn't provide any methods to get at the
   * values of the chunk. This is done in the outer result class.
   *
   * It can be asked to go to the "next row", and then the result can fetch the value at some position.
   *
   */
  private class Chunk {
    private Pointer handle;
    private int rowCount = 0;
    private int columnCount = 0;
    private int rowOffset = -1;

    private Pointer[] values = null;
    private long[] valueSizes = null;

    Chunk(final Pointer rowsetHandle) {
      handle = rowsetHandle;
      LongByReference rowsetColumnCountRef = new LongByReference();
      LongByReference rowCountRef = new LongByReference();
      PointerByReference rowsetValuesRef = new PointerByReference();
      PointerByReference rowsetValueSizesRef = new PointerByReference();

      HyperAPI.hyper_rowset_chunk_field_values(handle,
        rowsetColumnCountRef, rowCountRef, rowsetValuesRef, rowsetValueSizesRef);
      rowCount = (int) rowCountRef.getValue();
      columnCount = (int) rowsetColumnCountRef.getValue();

      int valsCount = rowCount * columnCount;
      // When the chunk has no rows or no columns, values and valueSizes stay null. That is
      // harmless only because nextRow then returns false before isNull or getValue can index into
      // them.
      if (valsCount > 0) {
        values = rowsetValuesRef.getValue().getPointerArray(0, valsCount);
        valueSizes = rowsetValueSizesRef.getValue().getLongArray(0, valsCount);
      }
    }

    /** Increments the internal rowOffset. Returns true if the new offset is a row of the chunk, false otherwise */
    boolean nextRow() {
      // The pre-increment, together with the initial offset of -1, makes the first call land on
      // row 0.
      return ++rowOffset < rowCount;
    }

    /** Returns whether the value at the specified position of the current row is null */
    boolean isNull(int positionIdx) {
      return values[rowOffset * columnCount + positionIdx] == null;
    }

    /** Returns the value and fills in its size */
    Pointer getValue(int positionIdx, int size, SizeByRef sizeByRef) {
      // Values are laid out row by row. With 3 columns, row 2, column 1 sits at 2 * 3 + 1 = 7.
      int offset = rowOffset * columnCount + positionIdx;
      Pointer value = values[offset];
      int valueSize = (int) valueSizes[offset];
      // An expected size of 0 marks a variable-length type such as text or bytes. Its length is
      // taken from valueSizes without any check.
      if (size != 0) {
        throwIfInvalidBinary(positionIdx, size, valueSize);
      }
      if (sizeByRef != null) {
        sizeByRef.size = valueSize;
      }
      return value;
    }

    void close() {
      HyperAPI.hyper_destroy_rowset_chunk(handle);
    }
  } // end class Chunk
}
