package com.solrevex.extension.parquet.operator;

import com.google.common.collect.Lists;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.extension.parquet.DependencyManager;
import com.solrevex.extension.parquet.util.ParquetDataAdapter;
import com.solrevex.extension.parquet.util.ParquetReader;
import com.solrevex.extension.parquet.util.ParquetRecord;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractReader;
import com.solrevex.operator.nio.file.FileInputPortHandler;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.belt.BeltTools;

import java.io.File;
import java.util.List;

import org.apache.parquet.schema.Type;

/**
 * Operator that can read a parquet file.
 *
 */
public class ParquetReaderOperator extends AbstractReader<IOTable> {

	/** Parameter key. */
	protected static final String PARAMETER_DATA_FILE = "parquet_file";

	/** File extension of parquet files. */
	protected static final String PARQUET_FILE_EXTENSION = "parquet";

	/** The input port for files. */
	private final InputPort fileInputPort = getInputPorts().createPort("file");

	/** The handler for input ports */
	private final FileInputPortHandler filePortHandler = new FileInputPortHandler(this, fileInputPort, PARAMETER_DATA_FILE);

	/** Parquet adapter */
	private final ParquetDataAdapter parquetAdapter;

	/**
	 * Parquet reader operator.
	 *
	 * @param description
	 * 		operator description
	 */
	public ParquetReaderOperator(OperatorDescription description) {
		super(description, IOTable.class);
		// Created once per operator and shared by metadata generation and reading.
		parquetAdapter = DependencyManager.getFactory().createDataAdapter();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = Lists.newLinkedList();
		ParameterType type = FileInputPortHandler.makeFileParameterType(this, PARAMETER_DATA_FILE,
				"Name of the Parquet file to read the data from.", PARQUET_FILE_EXTENSION, () -> fileInputPort);
		type.setPrimary(true);
		parameterTypes.add(type);
		// The file parameter comes before the inherited parameters.
		parameterTypes.addAll(super.getParameterTypes());
		return parameterTypes;
	}

	@Override
	public MetaData getGeneratedMetaData() throws OperatorException {
		// Passing false returns null instead of raising when no usable file is set, so metadata
		// generation falls back to empty metadata.
		File input = getSrcFile(false);
		if (input != null) {
			try (ParquetReader parquetReader = DependencyManager.getFactory().createReader()) {
				parquetReader.init(input.toURI());
				return parquetAdapter.buildTableMetaData(parquetReader.getFieldTypes(), parquetReader.getMaxRows());
			} catch (Exception e) {
				// Any failure here only warns and falls back to empty metadata.
				getLogger().warning("Could not create MetaData: " + e.getMessage());
			}
		}
		return new MetaData(IOTable.class);
	}

	@Override
	public IOTable read() throws OperatorException {
		getProgress().setTotal(100);
		// All records are held in memory before the table is built.
		List<ParquetRecord> records = Lists.newArrayList();
		try (ParquetReader reader = DependencyManager.getFactory().createReader()) {
			reader.init(getSrcFile(true).toURI());
			Type[] fieldTypes = reader.getFieldTypes();
			long currentRow = 0;
			// Gives about 100 progress steps, e.g. 1000 rows give step 10, reported at rows 0, 10,
			// …, 990 as 0 to 99. Fewer than 100 rows give step 0, so there are no intermediate
			// updates.
			long step = reader.getMaxRows() / 100;
			while (reader.hasNext()) {
				records.add(reader.readNext());
				// Called before the increment, so the first row reports progress 0.
				stepProgress(currentRow, step, reader.getMaxRows());
				checkForStop();
				currentRow++;
			}
			return new IOTable(parquetAdapter.buildTable(BeltTools.getContext(this), records, fieldTypes));
		} catch (OperatorException e) {
			// UserErrors from getSrcFile and other operator errors pass through unchanged. Only
			// other exceptions are wrapped.
			throw e;
		} catch (Exception e) {
			throw new OperatorException("Something went wrong while reading input.", e);
		} finally {
			// Marks progress complete on success and on failure.
			getProgress().complete();
		}
	}

	/**
	 * Get source file, either from port or raise error.
	 *
	 * @param error
	 * 		whether to raise errors
	 * @return the file specified, or {@code null} if none found and {@code error} is {@code false}
	 * @throws OperatorException
	 * 		if no file can be found
	 */
	protected File getSrcFile(boolean error) throws OperatorException {
		//which file to import
		boolean isSpecified = filePortHandler.isFileSpecified();
		File srcFile =  isSpecified ? filePortHandler.getSelectedFile() : null;
		// srcFile is non-null only when a file is specified, and the short-circuit keeps isFile()
		// from being called otherwise.
		boolean isFile = isSpecified && srcFile.isFile();
		if (isSpecified && isFile) {
			return srcFile;
		} else if (!error) {
			return null;
		} else if (isSpecified) {
			// A file was specified but is not an existing regular file.
			throw new UserError(this, "file_consumer.error_loading_file");
		} else {
			throw new UserError(this, "file_consumer.no_file_defined");
		}
	}

	/**
	 * Step progress
	 *
	 * @param currentRow
	 * 		the current row processed
	 * @param step
	 * 		the row steps to take before indicating progress
	 * @param maxRows
	 * 		the number of rows of the file
	 */
	protected void stepProgress(long currentRow, long step, long maxRows) {
		// The step check guards the modulo against step 0, which means fewer than 100 rows.
		if (step != 0 && currentRow % step == 0) {
			try {
				// move progress
				getProgress().setCompleted((int) (currentRow * 100 / maxRows));
			} catch (ProcessStoppedException e) {
				// don't raise
			}
		}
	}
}
