/*
 * Reads a Parquet file, given through the file port or the file parameter, into an example set.
 * getSrcFile resolves the file through the port handler. getGeneratedMetaData opens the file at
 * design time only to derive attribute names, value types and the row count, and logs instead of
 * failing. createExampleSet collects every record through a reader from the shared factory,
 * reporting progress and checking for stop, then passes the records and the schema field types to
 * the data adapter.
 */
package com.solrevex.extension.parquet.operator;

import com.google.common.collect.Lists;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.extension.parquet.DependencyManager;
import com.solrevex.extension.parquet.util.ParquetDataAdapter;
import com.solrevex.extension.parquet.util.ParquetIOFactory;
import com.solrevex.extension.parquet.util.ParquetReader;
import com.solrevex.extension.parquet.util.ParquetRecord;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.nio.file.FileInputPortHandler;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.parquet.schema.Type;

/**
 * Operator to read Parquet files into Example Sets.
 */
public class ParquetReaderOperator extends AbstractExampleSource {

    protected static final String PARAMETER_DATA_FILE = "parquet_file";
    protected static final String PARQUET_FILE_EXTENSION = "parquet";

    /**
     * Read once per operator instance when it is constructed, so a factory set later through
     * DependencyManager only affects operators created afterwards.
     */
    private final ParquetIOFactory parquetIOFactory = DependencyManager.getParquetIoFactory();

    private final InputPort fileInputPort = getInputPorts().createPort("file");
    /**
     * Binds the port to the file parameter; getSrcFile asks this handler whether a file is
     * specified and which one is selected.
     */
    private final FileInputPortHandler filePortHandler = new FileInputPortHandler(this, fileInputPort, PARAMETER_DATA_FILE);

    public ParquetReaderOperator(final OperatorDescription description) {
        super(description);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        final List<ParameterType> parameterTypes = Lists.newLinkedList();
        // The file parameter is built with the port supplier, marked primary and put ahead of the
        // inherited parameters.
        ParameterType type = FileInputPortHandler.makeFileParameterType(this,
                PARAMETER_DATA_FILE, "Name of the Parquet file to read the data from.",
                PARQUET_FILE_EXTENSION, () -> fileInputPort);
        type.setPrimary(true);
        parameterTypes.add(type);
        parameterTypes.addAll(super.getParameterTypes());
        return parameterTypes;
    }

    @Override
    public MetaData getGeneratedMetaData() throws OperatorException {
        final ExampleSetMetaData metaData = new ExampleSetMetaData();
        final ParquetDataAdapter parquetAdapter = parquetIOFactory.createDataAdapter();
        // Passing false makes a missing or non-file input return null here instead of throwing a
        // UserError.
        final File input = getSrcFile(false);
        // Only build if readable; no exception thrown if not found or not readable.
        if (input != null) {
            try (ParquetReader parquetReader = parquetIOFactory.createReader()) {
                parquetReader.init(input.toURI());
                final Attribute[] attributes = parquetAdapter.buildAttributes(parquetReader.getFieldTypes());
                List<AttributeMetaData> attributeMetaData = Arrays.stream(attributes)
                        .map(attr -> new AttributeMetaData(attr.getName(), attr.getValueType()))
                        .collect(Collectors.toList());
                metaData.setAttributes(attributeMetaData);
                metaData.setNumberOfExamples((int) parquetReader.getMaxRows());
            } catch (final Exception e) {
                // Any failure, including an unreadable schema, leaves metaData empty or partly
                // filled and only logs a warning, and only if a logger exists.
                Optional.ofNullable(getLogger())
                        .ifPresent(logger -> logger.warning("Could not create MetaData: " + e.getMessage()));
            }
        }
        return metaData;
    }

    @Override
    public ExampleSet createExampleSet() throws OperatorException {
        final ParquetDataAdapter parquetAdapter = parquetIOFactory.createDataAdapter();
        final DataRowFactory rowFactory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
        // All records are held in memory until the last one is read; only then is the example set
        // built.
        final List<ParquetRecord> records = Lists.newArrayList();
        try (final ParquetReader parquetReader = parquetIOFactory.createReader()) {
            // Here the file is required, so a missing or unusable file raises a UserError, which
            // the first catch rethrows unchanged.
            parquetReader.init(getSrcFile(true).toURI());
            final Type[] fieldTypes = parquetReader.getFieldTypes();
            long currentRow = 0;
            final long maxRows = parquetReader.getMaxRows();
            getProgress().setTotal(100);
            while (parquetReader.hasNext()) {
                // Checking for a stop request only every 100 rows keeps the per-row cost low; row
                // 0 is checked too.
                if (currentRow % 100 == 0) {
                    checkForStop();
                }
                records.add(parquetReader.readNext());
                stepProgress(currentRow, maxRows);
                currentRow++;
            }
            return parquetAdapter.buildExampleSet(records, fieldTypes, rowFactory);
        } catch (final OperatorException e) {
            // Operator errors such as the UserError from getSrcFile pass through unchanged; any
            // other exception is wrapped below.
            throw e;
        } catch (final Exception e) {
            throw new OperatorException("Something went wrong while reading input.", e);
        }
    }

    /**
     * With required false, no file or a non-file selection gives null; with required true they
     * throw no_file_defined and error_loading_file respectively.
     */
    protected File getSrcFile(final boolean required) throws OperatorException {
        final boolean isSpecified = filePortHandler.isFileSpecified();
        final File srcFile = isSpecified ? filePortHandler.getSelectedFile() : null;
        final boolean isFile = isSpecified && srcFile.isFile();
        if (!isSpecified || !isFile) {
            if (!required) {
                return null;
            } else if (isSpecified) {
                throw new UserError(this, "file_consumer.error_loading_file");
            } else {
                throw new UserError(this, "file_consumer.no_file_defined");
            }
        }
        return srcFile;
    }

    protected void stepProgress(final long currentRow, final long maxRows) {
        // Example: 250 rows gives a multiplier of 2, so row 100 reports 40 percent. Under 100 rows
        // the multiplier is 0 and progress is never updated.
        final long multiplier = maxRows / 100;
        // The multiplier != 0 check keeps the modulo from dividing by zero for files under 100
        // rows.
        if (multiplier != 0 && currentRow % (multiplier) == 0) {
            try {
                getProgress().setCompleted((int) (currentRow * 100 / maxRows));
            } catch (final ProcessStoppedException e) {
                // ignored, only the progress display is affected
            }
        }
    }
}
