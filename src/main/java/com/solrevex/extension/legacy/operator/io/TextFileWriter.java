/*
 * Base of the legacy text writers. A subclass names its file parameter and extension and supplies
 * the text through toText. This class adds that file parameter and writes the text as UTF-8 when
 * the operator runs. The input object is returned unchanged, so it flows on to the next operator.
 */
package com.solrevex.extension.legacy.operator.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;

/**
 * A legacy writer: writes the text of its input object to the file its file parameter names and passes the object on.
 */
abstract class TextFileWriter<T extends IOObject> extends AbstractWriter<T> {

	private final String fileParameter;
	private final String extension;

	TextFileWriter(OperatorDescription description, Class<T> savedClass, String fileParameter, String extension) {
		super(description, savedClass);
		this.fileParameter = fileParameter;
		this.extension = extension;
	}

	/** The file's text for the object. */
	abstract String toText(T object) throws OperatorException;

	@Override
	public T write(T object) throws OperatorException {
		// The file is resolved before toText runs, so a failing file parameter stops the write
		// before any text is built.
		File file = getParameterAsFile(fileParameter, true);
		try {
			// An existing file's content is replaced, and an IOException becomes user error 303
			// with the file and its message.
			Files.writeString(file.toPath(), toText(object), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UserError(this, e, 303, file, e.getMessage());
		}
		return object;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The file parameter goes after the base's parameters, and GNUPlotOperator appends its
		// title after it.
		types.add(new ParameterTypeFile(fileParameter, "The file to write to.", extension, false));
		return types;
	}
}
