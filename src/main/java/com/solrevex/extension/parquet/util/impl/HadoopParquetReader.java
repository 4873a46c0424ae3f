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

/**
 * A {@link ParquetReader} implementation around Apache's Java implementation of the Parquet file
 * format. WARNING: The constructed Hadoop configuration ignores the default filesystems configured
 * for the machine. It <i>always</i> opens files as LocalFileSystems.
 */
public class HadoopParquetReader implements ParquetReader {

    private static final String LOCAL_FILESYSTEM_CLASS = LocalFileSystem.class.getName();
    private static final String LOCAL_FILESYSTEM_CLASS_KEY = "fs.file.impl";
    /**
     * Built once and shared by every reader instance.
     */
    private static final Configuration CONFIG = createHadoopConfig();
    private boolean initialized = false;
    private ParquetFileReader fileReader;
    private MessageType schema;
    private Type[] fieldTypes;
    private PageReadStore currentGroup;
    private RecordReader<Group> recordReader;
    private long currentGroupRow, currentGroupRowMax, currentRow, maxRows;

    @Override
    public void init(URI src) throws IOException {
        // Repeated calls do nothing, so the first source stays in use.
        if (initialized) {
            return;
        }
        this.fileReader = getFileReader(src);
        this.schema = fileReader.getFooter().getFileMetaData().getSchema();
        this.maxRows = fileReader.getRecordCount();
        this.fieldTypes = schema.getFields().toArray(new Type[0]);
        // For an empty file no row group is loaded and recordReader stays null. hasNext() is then
        // false because both counters are 0.
        if (maxRows > 0) {
            stepGroupReader();
        }
        currentRow = 0;
        initialized = true;
    }

    @Override
    public boolean hasNext() {
        // Compares counters only. Before init both are 0, so this returns false.
        return currentRow != maxRows;
    }

    @Override
    public ParquetRecord readNext() throws IOException {
        if (!initialized) {
            throw new IOException("Uninitialized reader!");
        }
        // recordReader is null when a row group had no rows.
        if (!hasNext() || recordReader == null) {
            throw new IOException("No more records available!");
        }
        // At a row-group boundary the next group is loaded before reading. With groups of 3 and 2
        // rows, the fourth call switches to the second group and resets the group counter to 0.
        if (currentGroupRow == currentGroupRowMax) {
            stepGroupReader();
            if (recordReader == null) {
                throw new IOException("Last record was already read!");
            }
        }
        SimpleGroup recordData = (SimpleGroup) recordReader.read();
        ++currentGroupRow;
        ++currentRow;
        return new ParquetRecord(recordData);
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

    /**
     * Constructs a new file reader object to be used in fetching rows from the file.
     *
     * @param src
     *            the source file
     * @return the configured reader
     */
    protected ParquetFileReader getFileReader(URI src) throws IOException {
        Path srcPath = new Path(src);
        return ParquetFileReader.open(HadoopInputFile.fromPath(srcPath, CONFIG));
    }

    /**
     * Returns a new factory used to construct the record reader for each row group.
     *
     * @return the factory object
     */
    protected ColumnIOFactory getColumnIOFactory() {
        // Called once per row group, so each group gets a fresh factory.
        return new ColumnIOFactory();
    }

    /**
     * Resets the per-group row counter for each newly loaded group. An empty group, or none past
     * the last, leaves no record reader.
     */
    private void stepGroupReader() throws IOException {
        currentGroup = fileReader.readNextRowGroup();
        currentGroupRow = 0;
        currentGroupRowMax = currentGroup == null ? 0 : currentGroup.getRowCount();
        if (currentGroup == null || currentGroupRowMax == 0) {
            recordReader = null;
            return;
        }
        recordReader = getColumnIOFactory().getColumnIO(schema).getRecordReader(currentGroup,
                new GroupRecordConverter(schema));
    }

    private static Configuration createHadoopConfig() {
        Configuration conf = new Configuration() {

            @Override
            public Class<?> getClassByName(String name) throws ClassNotFoundException {
                // Returns LocalFileSystem directly for its own name instead of loading it through
                // the configuration's class loader.
                if (LOCAL_FILESYSTEM_CLASS.equals(name)) {
                    return LocalFileSystem.class;
                }
                return super.getClassByName(name);
            }
        };
        // Binds the "file" scheme to LocalFileSystem, so local paths never resolve to the
        // machine's configured filesystem.
        conf.set(LOCAL_FILESYSTEM_CLASS_KEY, LocalFileSystem.class.getName());
        return conf;
    }
}
