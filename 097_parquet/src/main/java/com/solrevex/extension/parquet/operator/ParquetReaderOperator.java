/*
 * Reads a Parquet file chosen through the file input port or the parquet_file parameter and turns
 * it into an example set. Two paths use the same factory-made reader and data adapter:
 * getGeneratedMetaData opens the file only to report attribute names, value types and the row
 * count, while createExampleSet reads every record into memory and hands the whole list to the
 * adapter. getSrcFile decides whether a missing or invalid file yields null or a user error, and
 * stepProgress turns the row index into a percentage for the progress bar.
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

public class ParquetReaderOperator extends AbstractExampleSource {

	protected static final String PARAMETER_DATA_FILE = "parquet_file";
	protected static final String PARQUET_FILE_EXTENSION = "parquet";

	/**
	 * Every call below gets a fresh reader or adapter from this factory, so no reader state is
	 * shared between metadata and execution.
	 */
	private final ParquetIOFactory parquetIOFactory = DependencyManager.getParquetIoFactory();
	private final InputPort fileInputPort = getInputPorts().createPort("file");
	private final FileInputPortHandler filePortHandler = new FileInputPortHandler(this, fileInputPort,
			PARAMETER_DATA_FILE);

	public ParquetReaderOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = Lists.newLinkedList();
		ParameterType type = FileInputPortHandler.makeFileParameterType(
				this,
				PARAMETER_DATA_FILE,
				"Name of the Parquet file to read the data from.",
				PARQUET_FILE_EXTENSION,
				() -> fileInputPort
		);
		// Marking the file parameter as primary puts it first, ahead of the parameters inherited
		// from the superclass.
		type.setPrimary(true);
		parameterTypes.add(type);
		parameterTypes.addAll(super.getParameterTypes());
		return parameterTypes;
	}

	@Override
	public MetaData getGeneratedMetaData() throws OperatorException {
		ExampleSetMetaData metaData = new ExampleSetMetaData();
		ParquetDataAdapter parquetAdapter = parquetIOFactory.createDataAdapter();
		// With false, a missing or non-existent file gives null instead of an error, so metadata
		// is simply left empty.
		File input = getSrcFile(false);
		if (input != null) {
			try (ParquetReader parquetReader = parquetIOFactory.createReader()) {
				parquetReader.init(input.toURI());
				Attribute[] attributes = parquetAdapter.buildAttributes(parquetReader.getFieldTypes());
				List<AttributeMetaData> attributeMetaData = Arrays.stream(attributes)
						.map(attr -> new AttributeMetaData(attr.getName(), attr.getValueType()))
						.collect(Collectors.toList());
				metaData.setAttributes(attributeMetaData);
				// The record count comes from the file metadata, so no data is read here.
				metaData.setNumberOfExamples((int) parquetReader.getMaxRows());
			} catch (Exception e) {
				// Any failure while building metadata is only logged, if a logger exists, and the
				// empty or partial metadata is still returned.
				Optional.ofNullable(getLogger())
						.ifPresent((logger) -> logger.warning("Could not create MetaData: " + e.getMessage()));
			}
		}
		return metaData;
	}

	@Override
	public ExampleSet createExampleSet() throws OperatorException {
		ParquetDataAdapter parquetAdapter = parquetIOFactory.createDataAdapter();
		DataRowFactory rowFactory = new DataRowFactory(0, '.');
		// All records are kept in this list until the loop ends, so memory grows with the file
		// size.
		List<ParquetRecord> records = Lists.newArrayList();
		try (ParquetReader parquetReader = parquetIOFactory.createReader()) {
			parquetReader.init(getSrcFile(true).toURI());
			Type[] fieldTypes = parquetReader.getFieldTypes();
			long currentRow = 0;
			long maxRows = parquetReader.getMaxRows();
			// The total is fixed at 100 so that stepProgress can report percentages instead of row
			// counts.
			getProgress().setTotal(100);
			while (parquetReader.hasNext()) {
				// Stops are checked here each row, which is why stepProgress can ignore
				// ProcessStoppedException.
				checkForStop();
				records.add(parquetReader.readNext());
				stepProgress(currentRow, maxRows);
				currentRow++;
			}
			return parquetAdapter.buildExampleSet(records, fieldTypes, rowFactory);
		} catch (OperatorException e) {
			throw e;
		} catch (Exception e) {
			throw new OperatorException("Something went wrong while reading input.", e);
		}
	}


	/**
	 * Returns the current source file. If the source file is not specified or not a valid file, throws an exception
	 * when valueRequired is {@code true} and returns null otherwise.
	 *
	 * @param valueRequired
	 * 		if {@code true}, will throw an exception if the source file is missing or invalid. If {@code false}, will
	 * 		simply return null in these cases.
	 */
	protected File getSrcFile(boolean valueRequired) throws OperatorException {
		boolean isSpecified = filePortHandler.isFileSpecified();
		File srcFile = isSpecified ? filePortHandler.getSelectedFile() : null;
		// The short-circuit keeps isFile() from being called on a null file when nothing is
		// specified.
		boolean isFile = isSpecified && srcFile.isFile();
		if (!isSpecified || !isFile) {
			if (valueRequired) {
				if (isSpecified) {
					throw new UserError(this, "file_consumer.error_loading_file");
				} else {
					throw new UserError(this, "file_consumer.no_file_defined");
				}
			} else {
				return null;
			}
		}
		return srcFile;
	}

	protected void stepProgress(long currentRow, long maxRows) {
		// Progress is updated about every hundredth of the rows: with 250 rows the multiplier is
		// 2, so every second row reports, and row 100 gives 100 * 100 / 250 = 40 percent. Below
		// 100 rows the multiplier is 0 and no progress is reported at all.
		long multiplier = maxRows / 100;
		if (multiplier != 0 && (currentRow % multiplier) == 0) {
			try {
				getProgress().setCompleted((int) (currentRow * 100 / maxRows));
			} catch (ProcessStoppedException e) {
				// ignore, checked in the outer loop
			}
		}
	}
}
