/*
 * Reads a local Parquet file record by record for the ParquetReader interface. init opens the
 * file, takes the schema and total record count from the footer and loads the first row group;
 * readNext then pulls records from a record reader over the current group and moves to the next
 * group when it runs dry. init must be called before readNext, hasNext compares a row counter with
 * the total, and close releases the underlying file reader.
 */
package com.solrevex.extension.parquet.util.impl;

import com.solrevex.extension.parquet.util.ParquetReader;
import com.solrevex.extension.parquet.util.ParquetRecord;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

public class HadoopParquetReader implements ParquetReader {

	private static final String LOCAL_FILESYSTEM_CLASS = LocalFileSystem.class.getName();
	private static final String LOCAL_FILESYSTEM_CLASS_KEY = "fs.file.impl";
	/**
	 * One Hadoop configuration is shared by all instances and built once when the class loads.
	 */
	private static final Configuration CONFIG = createHadoopConfig();
	private boolean initialized = false;
	private ParquetFileReader fileReader;
	private MessageType schema;
	private Type[] fieldTypes;
	private PageReadStore currentRowGroup;
	private RecordReader<Group> recordReader;
	private long currentRow;
	private long maxRows;

	@Override
	public void init(URI src) throws IOException {
		// A second call is a no-op, so the reader stays bound to the first file.
		if (initialized) {
			return;
		}
		fileReader = getFileReader(src);
		schema = fileReader.getFooter().getFileMetaData().getSchema();
		maxRows = fileReader.getRecordCount();
		fieldTypes = schema.getFields().toArray(new Type[0]);
		// For an empty file no row group is loaded and recordReader stays null, so readNext then
		// throws.
		if (maxRows > 0) {
			stepGroupReader();
		}
		currentRow = 0;
		initialized = true;
	}

	@Override
	public boolean hasNext() {
		// This relies on the footer's record count rather than peeking into the data.
		return currentRow != maxRows;
	}

	@Override
	public ParquetRecord readNext() throws IOException {
		if (!initialized) {
			throw new IOException("Uninitialized reader!");
		}
		if (hasNext() && recordReader != null) {
			SimpleGroup recordData = (SimpleGroup) recordReader.read();
			// A null read means the current row group is used up, so the next group is loaded and
			// read from.
			if (recordData == null) {
				stepGroupReader();
				// If there is no further row group, recordReader is null and the short-circuit
				// skips the read before the error below.
				if (currentRowGroup != null && (recordData = (SimpleGroup) recordReader.read()) != null) {
				} else {
					throw new IOException("Last record was already read!");
				}
			}
			currentRow++;
			return new ParquetRecord(recordData);
		} else {
			throw new IOException("No more records available!");
		}
	}

	@Override
	public Type[] getFieldTypes() {
		return fieldTypes;
	}

	@Override
	public long getMaxRows() {
		return maxRows;
	}

	@Override
	public void close() throws Exception {
		if (fileReader != null) {
			fileReader.close();
		}
	}


	protected ParquetFileReader getFileReader(URI src) throws IOException {
		Path srcPath = new Path(src);
		return ParquetFileReader.open(HadoopInputFile.fromPath(srcPath, CONFIG));
	}

	protected ColumnIOFactory getColumnIOFactory() {
		return new ColumnIOFactory();
	}

	/**
	 * Builds a new record reader over the full schema for each row group, or clears it once all
	 * groups are read.
	 */
	private void stepGroupReader() throws IOException {
		currentRowGroup = fileReader.readNextRowGroup();
		if (currentRowGroup != null) {
			recordReader = getColumnIOFactory()
					.getColumnIO(schema)
					.getRecordReader(currentRowGroup, new GroupRecordConverter(schema));
		} else {
			recordReader = null;
		}
	}

	private static Configuration createHadoopConfig() {
		// Names of LocalFileSystem resolve straight to its class here; all other names use the
		// normal lookup.
		Configuration conf = new Configuration() {
			@Override
			public Class<?> getClassByName(String name) throws ClassNotFoundException {
				if (LOCAL_FILESYSTEM_CLASS.equals(name)) {
					return LocalFileSystem.class;
				} else {
					return super.getClassByName(name);
				}
			}
		};
		// Maps the file scheme to LocalFileSystem so local paths are read through it.
		conf.set(LOCAL_FILESYSTEM_CLASS_KEY, LocalFileSystem.class.getName());
		return conf;
	}
}
