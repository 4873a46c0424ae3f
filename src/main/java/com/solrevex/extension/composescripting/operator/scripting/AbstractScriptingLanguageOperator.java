/*
 * Serves as a base for operators that pass their input objects to a language-specific ScriptRunner
 * and deliver its results at their outputs. Subclasses supply the runner, the script parameter's
 * name, text type, template and file extension, and the setup check. The constructor starts both
 * port extenders and registers that check as a transformer rule. doWork gathers the inputs, works
 * out how many results are needed and turns the runner's IO and cancellation failures into user
 * errors.
 */
package com.solrevex.extension.composescripting.operator.scripting;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * An operator running a script of a scripting language (its text, or a script file) through the language's runner:
 * the objects at its inputs go in, the runner's results come out at its outputs.
 */
public abstract class AbstractScriptingLanguageOperator extends Operator {

	/** The script file to run instead of the script text. */
	public static final String PARAMETER_SCRIPT_FILE = "script_file";

	private final InputPortExtender inputExtender = new InputPortExtender("input", getInputPorts());
	private final OutputPortExtender outputExtender = new OutputPortExtender("output", getOutputPorts());

	protected AbstractScriptingLanguageOperator(OperatorDescription description) {
		super(description);
		inputExtender.start();
		outputExtender.start();
		getTransformer().addRule(this::showSetupProblems);
	}

	@Override
	public void doWork() throws OperatorException {
		List<IOObject> inputs = inputExtender.getData(IOObject.class, false);
		List<OutputPort> outputs = outputExtender.getManagedPorts();
		// Set to one past the last connected output, so the runner produces results only up to
		// there. With the 1st and 3rd of four outputs connected (indices 0 and 2) it is 3; with
		// none connected it is 0.
		int maxIndex = 0;
		for (int i = 0; i < outputs.size(); i++) {
			if (outputs.get(i).isConnected()) {
				maxIndex = i + 1;
			}
		}
		try {
			outputExtender.deliver(getScriptRunner().run(inputs, maxIndex));
		} catch (IOException e) {
			// Both failures become UserErrors tied to this operator, each carrying its own message
			// key.
			throw new UserError(this, e, "scripting.io_failure", e.getMessage());
		} catch (CancellationException e) {
			throw new UserError(this, e, "scripting.cancelled");
		}
	}

	/** The script text. */
	public String getScript() throws UndefinedParameterError {
		return getParameterAsString(getScriptParameterName());
	}

	/** Runs the script file instead of the script text. */
	public void setScriptFileParameter(Path file) throws OperatorException {
		if (file == null) {
			throw new UserError(this, "scripting.no_script_file");
		}
		// Stored as an absolute path, so the value no longer depends on the working directory.
		setParameter(PARAMETER_SCRIPT_FILE, file.toAbsolutePath().toString());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The script text is the primary parameter and starts with the subclass's template. The
		// script file's last argument makes it optional, and its description is the label and the
		// description joined by ": ".
		ParameterTypeText script = new ParameterTypeText(getScriptParameterName(), getScriptParameterDescription(),
				getScriptParameterTextType(), false);
		script.setDefaultValue(getScriptParameterTemplateScript());
		script.setPrimary(true);
		types.add(script);
		types.add(new ParameterTypeFile(PARAMETER_SCRIPT_FILE,
				GetParameterScriptFileLabel() + ": " + GetParameterScriptFileDescription(), getScriptFileExtension(), true));
		return types;
	}

	protected abstract String GetParameterScriptFileLabel();

	protected abstract String GetParameterScriptFileDescription();

	protected abstract ScriptRunner getScriptRunner() throws UndefinedParameterError;

	protected abstract String getScriptParameterName();

	protected abstract String getScriptParameterDescription();

	protected abstract TextType getScriptParameterTextType();

	protected abstract String getScriptParameterTemplateScript();

	protected abstract String getScriptFileExtension();

	/** Adds the setup errors of the language's installation; run with the meta data check. */
	protected abstract void showSetupProblems();
}
