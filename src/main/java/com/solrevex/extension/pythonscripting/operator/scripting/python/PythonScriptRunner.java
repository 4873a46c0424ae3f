/*
 * Extends the platform's Python script runner with a pluggable binary supplier and with pickle
 * passing. A PythonNativeObject input is written as <base>.pkl, and an output whose <base>.pkl
 * exists is read back as a new PythonNativeObject. All other inputs and outputs go through the
 * parent class.
 */
package com.solrevex.extension.pythonscripting.operator.scripting.python;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import com.solrevex.extension.pythonscripting.operator.scripting.ScriptRunner;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

/**
 * Runs a script with the Python binary of a {@link PythonBinarySupplier}; pickled Python objects travel as
 * {@link PythonNativeObject}s.
 */
public class PythonScriptRunner extends com.solrevex.operator.scripting.python.PythonScriptRunner implements ScriptRunner {

	private final PythonBinarySupplier supplier;

	public PythonScriptRunner(String script, Operator operator, PythonBinarySupplier supplier) {
		super(script, operator);
		this.supplier = supplier;
	}

	@Override
	protected Path getPythonBinary() throws UserError {
		// Asks the supplier each time the parent needs the binary, so environment changes are
		// picked up.
		return supplier.getPythonBinary();
	}

	@Override
	public List<Class<? extends IOObject>> getSupportedTypes() {
		List<Class<? extends IOObject>> types = super.getSupportedTypes();
		// Appended to the parent's list so pickled objects are accepted as inputs.
		types.add(PythonNativeObject.class);
		return types;
	}

	@Override
	protected void writeInput(IOObject input, Path folder, String base) throws IOException, OperatorException {
		if (input instanceof PythonNativeObject) {
			try (InputStream stream = ((PythonNativeObject) input).openStream()) {
				// Overwrites any .pkl file already left in the folder under that name.
				Files.copy(stream, folder.resolve(base + ".pkl"), StandardCopyOption.REPLACE_EXISTING);
			}
		} else {
			super.writeInput(input, folder, base);
		}
	}

	@Override
	protected IOObject readOutput(Path folder, String base) throws IOException {
		Path pickle = folder.resolve(base + ".pkl");
		// A pickle takes precedence over the parent's formats for the same base name; its stream
		// is closed once its content has been copied into the object's temporary file.
		if (Files.exists(pickle)) {
			try (InputStream stream = Files.newInputStream(pickle)) {
				return new PythonNativeObject(stream);
			}
		}
		return super.readOutput(folder, base);
	}
}
