// Stand-in for the SolreVex Studio core: the file an operator reads, taken from its file input port when that is connected, else from its file parameter.
package com.solrevex.operator.nio.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.UndefinedParameterError;

public class FileInputPortHandler {

	private final Operator operator;
	private final InputPort fileInputPort;
	private final String fileParameterName;

	public FileInputPortHandler(Operator operator, InputPort fileInputPort, String fileParameterName) {
		this.operator = operator;
		this.fileInputPort = fileInputPort;
		this.fileParameterName = fileParameterName;
	}

	/** Whether the connected port holds a file object, or (unconnected) the file parameter is set. */
	public boolean isFileSpecified() {
		if (fileInputPort.isConnected()) {
			return fileInputPort.getAnyDataOrNull() instanceof FileObject;
		}
		return operator.isParameterSet(fileParameterName);
	}

	/** The file of the connected port's file object, else the file named by the parameter. */
	public File getSelectedFile() throws OperatorException {
		if (fileInputPort.isConnected()) {
			return fileInputPort.getData(FileObject.class).getFile();
		}
		return operator.getParameterAsFile(fileParameterName);
	}

	/** A stream of the connected port's file object, else of the file named by the parameter. */
	public InputStream openSelectedFile() throws OperatorException, IOException {
		if (fileInputPort.isConnected()) {
			return fileInputPort.getData(FileObject.class).openStream();
		}
		File file = operator.getParameterAsFile(fileParameterName);
		if (file == null) {
			throw new UndefinedParameterError(fileParameterName, operator);
		}
		return new FileInputStream(file);
	}

	/** The file parameter; it is optional, since a connected port supplies the file instead. */
	public static ParameterType makeFileParameterType(ParameterHandler parameterHandler, String parameterName,
			String description, String fileExtension, PortProvider portProvider) {
		return new ParameterTypeFile(parameterName, description, fileExtension, true);
	}

	/** The file parameter for files with one of the extensions; optional, as above. */
	public static ParameterType makeFileParameterType(ParameterHandler parameterHandler, String parameterName,
			String description, PortProvider portProvider, String... fileExtensions) {
		return new ParameterTypeFile(parameterName, description, true, fileExtensions);
	}

	/** The file parameter for files with one of the extensions, optional as the flag says. */
	public static ParameterType makeFileParameterType(ParameterHandler parameterHandler, String parameterName,
			String description, PortProvider portProvider, boolean optional, String... fileExtensions) {
		return new ParameterTypeFile(parameterName, description, optional, fileExtensions);
	}
}
