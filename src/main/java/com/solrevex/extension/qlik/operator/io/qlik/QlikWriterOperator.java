/*
 * Exposes the Qlik writer as a stream-writing operator: writeStream hands the example set, the
 * output stream and the table_name parameter to a new QlikWriter, and wraps its XML and I/O
 * failures in OperatorException. Loading the class first runs the installation check.
 */
package com.solrevex.extension.qlik.operator.io.qlik;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.qlik.PluginInitQlik;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.io.AbstractStreamWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class QlikWriterOperator extends AbstractStreamWriter {

	static {
		PluginInitQlik.verifyInstallation();
	}

	private static final String PARAMETER_TABLE_NAME = "table_name";

	public QlikWriterOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected void writeStream(ExampleSet exampleSet, OutputStream outputStream) throws OperatorException {
		try {
			// A fresh writer per call, so no state carries between runs.
			new QlikWriter().write(outputStream, exampleSet, getParameterAsString(PARAMETER_TABLE_NAME));
		} catch (XMLException e) {
			throw new OperatorException("Error creating XML: " + e, e);
		} catch (IOException e) {
			throw new OperatorException("Error writing QVD file: " + e, e);
		}
	}

	@Override
	public String getFileParameterName() {
		return "file";
	}

	@Override
	public String[] getFileExtensions() {
		return new String[] {"qvx"};
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Extends the inherited parameter list with the file parameter and table_name, whose
		// default is "table".
		List<ParameterType> types = super.getParameterTypes();
		types.add(makeFileParameterType());
		types.add(new ParameterTypeString("table_name", "Name to assign to the Qlik table in the written file.", "table"));
		return types;
	}
  
}
