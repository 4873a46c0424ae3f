// Stand-in for the SolreVex Studio core: a loop over the files of a store: each file whose name matches the filter goes, with the macros file_name, file_path and parent_path, to the inner process.
package com.solrevex.operator.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRegexp;

public abstract class AbstractFileIterator extends OperatorChain {

	public static final String PARAMETER_FILTER = "filter";
	public static final String PARAMETER_RECURSIVE = "recursive";
	public static final String PARAMETER_ITERATE_OVER_FILES = "iterate_over_files";
	public static final String PARAMETER_ITERATE_OVER_SUBDIRS = "iterate_over_subdirs";

	private final OutputPort fileInnerSource = getSubprocess(0).getInnerSources().createPort("file object");

	/** The files given to the inner process, in order (their full paths). */
	private final List<String> visited = new ArrayList<>();

	public AbstractFileIterator(OperatorDescription description) {
		super(description, "Nested Process");
	}

	@Override
	public void doWork() throws OperatorException {
		visited.clear();
		String filter = getParameterAsString(PARAMETER_FILTER);
		iterate(null, filter == null || filter.isEmpty() ? null : Pattern.compile(filter),
				getParameterAsBoolean(PARAMETER_ITERATE_OVER_SUBDIRS), getParameterAsBoolean(PARAMETER_ITERATE_OVER_FILES),
				getParameterAsBoolean(PARAMETER_RECURSIVE));
	}

	/** Visits the folder (the start for null) and, if recursive, the folders below it. */
	protected abstract void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles,
			boolean recursive) throws OperatorException;

	/** Whether the file's name matches the filter (any name without one). */
	protected boolean matchesFilter(Pattern filter, String fileName, String fullPath, String parentPath) {
		return filter == null || filter.matcher(fileName).matches();
	}

	/** Runs the inner process on one file. */
	protected void doWorkForSingleIterationStep(String fileName, String fullPath, String parentPath, FileObject file)
			throws OperatorException {
		if (getProcess() != null) {
			getProcess().getMacroHandler().addMacro("file_name", fileName);
			getProcess().getMacroHandler().addMacro("file_path", fullPath);
			getProcess().getMacroHandler().addMacro("parent_path", parentPath);
		}
		visited.add(fullPath);
		fileInnerSource.deliver(file);
		getSubprocess(0).execute();
	}

	/** The full paths of the files given to the inner process in the last run. */
	public List<String> getVisitedFiles() {
		return new ArrayList<>(visited);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRegexp(PARAMETER_FILTER, "A regular expression that the file names must match.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_RECURSIVE, "Whether the files of subfolders are visited too.", false));
		types.add(new ParameterTypeBoolean(PARAMETER_ITERATE_OVER_FILES, "Whether files are visited.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_ITERATE_OVER_SUBDIRS, "Whether folders are visited.", false));
		return types;
	}
}
