// Stand-in for the SolreVex Studio core: loops over files: runs its subprocess once per file (the file at its "file
// object" source, name, path and parent path as macros), collecting what reaches its "output" sink at "output".
package com.solrevex.operator.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRegexp;

public abstract class AbstractFileIterator extends OperatorChain {

	public static final String PARAMETER_FILTER = "filter";
	public static final String PARAMETER_RECURSIVE = "recursive";
	public static final String PARAMETER_ITERATE_OVER_SUBDIRS = "iterate_over_subdirs";
	public static final String PARAMETER_ITERATE_OVER_FILES = "iterate_over_files";

	public static final String MACRO_FILE_NAME = "file_name";
	public static final String MACRO_FILE_PATH = "file_path";
	public static final String MACRO_PARENT_PATH = "parent_path";

	private final OutputPort fileSource = getSubprocess(0).getInnerSources().createPort("file object");
	private final InputPort innerSink = getSubprocess(0).getInnerSinks().createPort("output");
	private final OutputPort output = getOutputPorts().createPort("output");
	private List<IOObject> collected;

	public AbstractFileIterator(OperatorDescription description) {
		super(description, "Nested Process");
	}

	@Override
	public void doWork() throws OperatorException {
		String filter = isParameterSet(PARAMETER_FILTER) ? getParameterAsString(PARAMETER_FILTER) : null;
		collected = new ArrayList<>();
		iterate(null, filter == null || filter.isEmpty() ? null : Pattern.compile(filter),
				getParameterAsBoolean(PARAMETER_ITERATE_OVER_SUBDIRS), getParameterAsBoolean(PARAMETER_ITERATE_OVER_FILES),
				getParameterAsBoolean(PARAMETER_RECURSIVE));
		output.deliver(new IOObjectCollection<>(collected));
	}

	/** Walks the entries below currentParent (null: the start folder), calling the iteration step for each file. */
	protected abstract void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles,
			boolean recursive) throws OperatorException;

	/** Whether the file name matches the filter (no filter: every file). */
	protected boolean matchesFilter(Pattern filter, String fileName, String fullPath, String parentPath) {
		return filter == null || filter.matcher(fileName).matches();
	}

	/** Runs the subprocess once for the file. */
	protected void doWorkForSingleIterationStep(String fileName, String fullPath, String parentPath, FileObject fileObject)
			throws OperatorException {
		getProcess().getMacroHandler().addMacro(MACRO_FILE_NAME, fileName);
		getProcess().getMacroHandler().addMacro(MACRO_FILE_PATH, fullPath);
		getProcess().getMacroHandler().addMacro(MACRO_PARENT_PATH, parentPath);
		innerSink.clear(Port.CLEAR_DATA);
		fileSource.deliver(fileObject);
		getSubprocess(0).execute();
		IOObject result = innerSink.getAnyDataOrNull();
		if (result != null) {
			collected.add(result);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRegexp(PARAMETER_FILTER, "Only files whose name matches this expression.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_ITERATE_OVER_FILES, "Iterate over files.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_ITERATE_OVER_SUBDIRS, "Iterate over folders.", false));
		types.add(new ParameterTypeBoolean(PARAMETER_RECURSIVE, "Also the files of the folders below.", false));
		return types;
	}
}
