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
 * Read operator for Parquet files.
 *
 */
public class ParquetReaderOperator extends AbstractReader<IOTable> {

	protected static final String PARAMETER_DATA_FILE = "parquet_file";

	protected static final String PARQUET_FILE_EXTENSION = "parquet";

	private final InputPort fileInputPort = getInputPorts().createPort("file");
	private final FileInputPortHandler filePortHandler = new FileInputPortHandler(this, fileInputPort,
			PARAMETER_DATA_FILE);
	/**
	 * Fetched once per operator instance; a factory swapped later does not replace it, unlike
	 * readers, which are fetched per call.
	 */
	private final ParquetDataAdapter parquetAdapter = DependencyManager.getFactory().createDataAdapter();

	/**
	 * Basic constructor.
	 * 
	 * @param description
	 */
	public ParquetReaderOperator(OperatorDescription description) {
		super(description, IOTable.class);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = Lists.newLinkedList();
		ParameterType type = FileInputPortHandler.makeFileParameterType(this, PARAMETER_DATA_FILE,
				"Name of the Parquet file to read the data from.", PARQUET_FILE_EXTENSION, () -> fileInputPort);
		type.setPrimary(true);
		parameterTypes.add(type);
		parameterTypes.addAll(super.getParameterTypes());
		return parameterTypes;
	}

	@Override
	public MetaData getGeneratedMetaData() throws OperatorException {
		// Not required here: with no usable file, the generic table metadata below is returned.
		File input = getSrcFile(false);
		if (input != null) {
			try {
				try (ParquetReader parquetReader = DependencyManager.getFactory().createReader()) {
					parquetReader.init(input.toURI());
					return parquetAdapter.buildTableMetaData(parquetReader.getFieldTypes(), parquetReader.getMaxRows());
				}
			} catch (Exception e) {
				// Metadata is best effort: any failure only logs and falls back to generic
				// metadata.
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
			long currentRow = 0L;
			// Progress is counted in hundredths: with 1,000 rows step is 10, so row 500 reports
			// 50. Under 100 rows step is 0, and progress is only completed at the end.
			long step = reader.getMaxRows() / 100L;
			while (reader.hasNext()) {
				records.add(reader.readNext());
				stepProgress(currentRow, step, reader.getMaxRows());
				checkForStop();
				currentRow++;
			}
			return new IOTable(parquetAdapter.buildTable(BeltTools.getContext(this), records, fieldTypes));
		} catch (OperatorException e) {
			// User errors such as a missing file pass through unchanged; anything else is wrapped
			// below.
			throw e;
		} catch (Exception e) {
			throw new OperatorException("Something went wrong while reading input.", e);
		} finally {
			// Runs on success and failure, so the progress bar always finishes.
			getProgress().complete();
		}
	}

	/**
	 * Returns the source file specified at the parameter
	 *
	 * @param required
	 *            if {@code true} an {@link OperatorException} is thrown when the file was not
	 *            specified.
	 * @return {@code null} if no file was specified and {@code required} was false; the selected
	 *         file otherwise
	 * @throws OperatorException
	 */
	protected File getSrcFile(boolean required) throws OperatorException {
		boolean isSpecified = filePortHandler.isFileSpecified(), isFile;

		File srcFile = isSpecified ? filePortHandler.getSelectedFile() : null;
		// Short-circuit keeps isFile() from being called on the null file when nothing is
		// specified.
		isFile = isSpecified && srcFile.isFile();

		if (isSpecified && isFile) {
			return srcFile;
		} else if (!required) {
			return null;
		} else {
			if (isSpecified) {
				throw new UserError(this, "file_consumer.error_loading_file");
			} else {
				throw new UserError(this, "file_consumer.no_file_defined");
			}
		}
	}

	/**
	 * Calculate and update progress.
	 * 
	 * @param currentRow
	 *            current row which is being read
	 * @param step
	 *            every how many rows the progress gets updated
	 * @param maxRows
	 *            number of rows of the file
	 */
	protected void stepProgress(long currentRow, long step, long maxRows) {
		// A step of 0 is skipped, since the modulo would throw ArithmeticException.
		if (step != 0 && currentRow % step == 0) {
			try {
				getProgress().setCompleted((int) (currentRow * 100 / maxRows));
			} catch (ProcessStoppedException ignored) {
			}
		}
	}
}
