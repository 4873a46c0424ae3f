/*
 * Reuses the unchanged byte copy of FileObjectSerializer for pkl streams, accepting only Python
 * native objects.
 */
package com.solrevex.extension.pythonscripting.serialization;

import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonNativeObject;
import com.solrevex.operator.IOObject;

/**
 * Writes a pickled Python object as it is (pkl).
 */
public class PythonObjectSerializer extends FileObjectSerializer {

	@Override
	public String[] getExtension() {
		return new String[] {"pkl"};
	}

	@Override
	public boolean canHandle(IOObject resource) {
		return resource instanceof PythonNativeObject;
	}
}
