/*
 * Reads a SAS data file, taken from the file port or the file parameter, into an example set using
 * the parso reader. The metadata pass and the data pass each open the file anew, read its first
 * row and derive each attribute's type from that row through getColumnType, so both passes agree
 * on the types. createExampleSet then turns each row, starting with that same first row, into a
 * double array through addExample until the reader returns null.
 */
package com.solrevex.extension.sasconnector.operator;

import com.epam.parso.Column;
import com.epam.parso.impl.SasFileReaderImpl;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.nio.file.FileInputPortHandler;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.PortProvider;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The SAS reader reads SAS files and delivers an example set for the given data.
 */
public class SASReader extends AbstractExampleSource {

	/**
	 * Must be declared before filePortHandler, because field initializers run in order and the
	 * handler receives this port.
	 */
	private final InputPort fileInputPort = getInputPorts().createPort("file");
	private final FileInputPortHandler filePortHandler = new FileInputPortHandler(this, fileInputPort, PARAMETER_SAS_FILE);

	/** The parameter name for &quot;Path to the SAS-file which should be loaded&quot; */
	public static final String PARAMETER_SAS_FILE = "sas_file";

	public static final String FILE_EXTENSION = "sas7bdat";

	public SASReader(final OperatorDescription description) {
		super(description);
	}

	@Override
	public MetaData getGeneratedMetaData() throws OperatorException {
		ExampleSetMetaData exampleSetMetaData = new ExampleSetMetaData();
		// create AttributeMetaData
		if (filePortHandler.isFileSpecified()) {
			// Try-with-resources closes the stream on every exit, including the early return
			// inside the block.
			try (InputStream fileInputStream = filePortHandler.openSelectedFile()) {
				SasFileReaderImpl readerImpl = new SasFileReaderImpl(fileInputStream);
				// Only the first row is read here, just to tell date columns from real ones.
				Object[] firstLine = readerImpl.readNext();
				int columnIndex = 0;
				for (Column s : readerImpl.getColumns()) {
					AttributeMetaData attributeMetaData = new AttributeMetaData(s.getName(), getColumnType(s, firstLine, columnIndex++));
					exampleSetMetaData.addAttribute(attributeMetaData);
				}
				return exampleSetMetaData;
			} catch (IOException e) {
				throw new UserError(this, e, "sas_connector.file_reading_error");
			} catch (BufferUnderflowException e) {
				throw new UserError(this, e, "sas_connector.unsupported_data_type");
			} catch (RuntimeException e) {
				throw new UserError(this, e, "sas_connector.file_reading_error");
			}
		}
		// With no file chosen no attributes can be derived, so null is returned rather than an
		// empty ExampleSetMetaData.
		return null;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<ParameterType>();
		// The file parameter is placed ahead of the inherited parameters.
		types.add(makeFileParameterType());
		types.addAll(super.getParameterTypes());
		return types;
	}

	@Override
	public ExampleSet createExampleSet() throws OperatorException {
		List<Attribute> attList = new LinkedList<Attribute>();
		ExampleSetBuilder exSetBuilder;
		try (InputStream fileInputStream = filePortHandler.openSelectedFile()) {
			SasFileReaderImpl sasFileReader = new SasFileReaderImpl(fileInputStream);
			// readNext yields null once rows run out; for a file with no rows every numeric column
			// becomes NUMERICAL and the loop below adds no examples.
			Object[] rowData = sasFileReader.readNext();
			List<Column> columns = sasFileReader.getColumns();
			int columnIndex = 0;
			for (Column col : columns) {
				attList.add(AttributeFactory.createAttribute(col.getName(), getColumnType(col, rowData, columnIndex++)));
			}

			exSetBuilder = ExampleSets.from(attList);
			while (rowData != null) {
				addExample(exSetBuilder, attList, rowData);
				// Lets a long read be stopped between rows.
				checkForStop();
				rowData = sasFileReader.readNext();
			}

		} catch (IOException e) {
			throw new UserError(this, e, "sas_connector.file_reading_error");
		} catch (BufferUnderflowException e) {
			throw new UserError(this, e, "sas_connector.unsupported_data_type");
		} catch (RuntimeException e) {
			throw new UserError(this, e, "sas_connector.file_reading_error");
		}

		return exSetBuilder.build();
	}

	/**
	 * Only columns whose parso type is Number are examined further, using the first row's value: a
	 * Date gives DATE_TIME, 3.5 gives REAL, and a null value or missing row gives NUMERICAL.
	 */
	private int getColumnType(final Column col, final Object[] rowData, final int columnIndex) {
		Class<?> type = col.getType();
		int columnType;
		if (type == Number.class) {
			if ((rowData != null) && (rowData[columnIndex] != null)) {
				if (rowData[columnIndex] instanceof Date) {
					columnType = Ontology.DATE_TIME;
				} else {
					columnType = Ontology.REAL;
				}
			} else {
				LogService.getRoot().info("First row value for column " + col.getName() + " is empty. Assuming column to be of type 'numerical'.");
				columnType = Ontology.NUMERICAL;
			}
		} else {

			// all other columns are read as nominal values
			columnType = Ontology.POLYNOMINAL;

		}
		return columnType;
	}

	private ParameterType makeFileParameterType() {
		return FileInputPortHandler.makeFileParameterType(this, PARAMETER_SAS_FILE, "Name of the file to read the data from.", new PortProvider() {

			@Override
			public Port getPort() {
				return fileInputPort;
			}
		}, new String[] { FILE_EXTENSION });
	}

	private void addExample(final ExampleSetBuilder exSetBuilder, final List<Attribute> attList, final Object[] rowData) throws UserError {
		// The array is sized by the attribute list while the loop runs over the row, so column i
		// of the row fills slot i for attribute i.
		double[] doubleArray = new double[attList.size()];

		for (int i = 0; i < rowData.length; i++) {
			Object data = rowData[i];
			if (data == null) {
				doubleArray[i] = Double.NaN;
			} else {
				Attribute att = attList.get(i);
				if (att.isNumerical()) {
					if (data instanceof Number) {
						doubleArray[i] = ((Number) data).doubleValue();
					} else if (data instanceof Date) {
						// A Date in a numerical attribute is stored as its getTime milliseconds,
						// the same value a DATE_TIME attribute receives.
						doubleArray[i] = ((Date) data).getTime();
					} else {
						// The column is reported one-based, so index 0 appears as column 1.
						throw new UserError(this, "sas_connector.wrong_data_type_received", i + 1, Number.class.getSimpleName(), String.valueOf(data), data.getClass()
								.getSimpleName());
					}
				} else if (att.isDateTime()) {
					if (data instanceof Date) {
						doubleArray[i] = ((Date) data).getTime();
					} else {
						throw new UserError(this, "sas_connector.wrong_data_type_received", i + 1, Date.class.getSimpleName(), String.valueOf(data), data.getClass()
								.getSimpleName());
					}
				} else {
					// Nominal values are stored as the number the attribute's mapping returns for
					// the value's string form.
					doubleArray[i] = att.getMapping().mapString(String.valueOf(data));
				}
			}
		}
		exSetBuilder.addRow(doubleArray);
	}

}
