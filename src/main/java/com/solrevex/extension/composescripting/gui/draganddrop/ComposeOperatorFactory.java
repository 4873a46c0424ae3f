/*
 * Builds the operators that are inserted when an oml script is dropped or opened. A file path
 * yields one ComposeScriptingOperator pointed at that file. A repository binary entry yields a
 * LoadFileOperator for the entry wired into a ComposeScriptingOperator. Before either is built,
 * the script text is scanned line by line for a definition of rm_main; if none is found, an error
 * dialog is queued, but the operators are still created. getInstance hands out one shared
 * instance.
 */
package com.solrevex.extension.composescripting.gui.draganddrop;

import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeScriptingOperator;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.LoadFileOperator;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.swing.SwingUtilities;

public class ComposeOperatorFactory {

	/**
	 * A fresh instance is made for each text checked, so the matched flag never carries over from
	 * one file to another.
	 */
	private static class ComposeParserState {
		/**
		 * Checks for functions or variables named "rm_main" followed by either "=" or "<-", or for an OML function
		 * definition of rm_main ("function outputs = rm_main (varargin)").
		 * Examples (all but 5 match the regex):
		 * <ul>
		 * <li>rm_main = &lt;anything&gt;</li>
		 * <li>" rm_main = &lt;anything&gt;"</li>
		 * <li>	rm_main = &lt;anything&gt;</li>
		 * <li>rm_main <- &lt;anything&gt;</li>
		 * <li>rm_main2 = &lt;anything&gt;</li>
		 * <li>rm_main<- &lt;anything&gt;</li>
		 * <li>rm_main<-&lt;anything&gt;</li>
		 * <li>rm_main <-&lt;anything&gt;</li>
		 * </ul>
		 * Leading whitespace before "rm_main" is allowed.
		 */
		private static Pattern varOrFuncDef = Pattern.compile("^[ \\t\\x0B\\f\\r]*rm_main[ \\t\\x0B\\f\\r]*(=|<-).*"
				+ "|^[ \\t\\x0B\\f\\r]*function\\b[^=(]*(=[ \\t\\x0B\\f\\r]*)?rm_main[ \\t\\x0B\\f\\r]*(\\(.*)?");

		/**
		 * Set to true on the first matching line and never reset.
		 */
		private boolean rmMainMatched = false;

		/**
		 * matches() must cover the whole line, and the whitespace class includes \r, so CRLF files
		 * still match. Example: "function out = rm_main(varargin)" passes the second branch, with
		 * " out " consumed before "= ". "x = rm_main" fails both branches because it starts with
		 * neither rm_main nor function.
		 */
		private void updateState(String line) {
			// check if the line defines rm_main
			if (varOrFuncDef.matcher(line).matches()) {
				rmMainMatched = true;
			}
		}
	}

	/**
	 * Stops at the first line that defines rm_main. Empty input splits into a single empty line
	 * and returns false.
	 */
	static boolean isEntrypointDefined(@Nonnull String fileContent) {
		ComposeParserState composeParserState = new ComposeParserState();
		for (String line : fileContent.split("\n")) {
			composeParserState.updateState(line);
			if (composeParserState.rmMainMatched) {
				return true;
			}
		}
		return false;
	}


	private static final ComposeOperatorFactory INSTANCE = new ComposeOperatorFactory();

	public static ComposeOperatorFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * The entry-point check only warns and never stops creation. A failure in
	 * setScriptFileParameter is wrapped as OperatorCreationException.
	 */
	public List<Operator> create(Path filePath) throws OperatorCreationException {
		checkEntryPoint(filePath);
		ComposeScriptingOperator composeOp = OperatorService.createOperator(ComposeScriptingOperator.class);
		try {
			composeOp.setScriptFileParameter(filePath);
		} catch (OperatorException e) {
			throw new OperatorCreationException(0, composeOp.getOperatorClassName(), e);
		}
		return Collections.singletonList(composeOp);
	}

	public List<Operator> create(BinaryEntry binaryEntry, com.solrevex.Process process) throws OperatorCreationException {
		try {
			checkEntryPoint(binaryEntry.toPath());
		} catch (IOException e) {
			LogService.getRoot().warning("IOError while checking script file.");
		}
		List<Operator> operators = new ArrayList<>();
		LoadFileOperator loadScriptFileOp;
		RepositoryLocation location = binaryEntry.getLocation();
		// If the process is saved, the entry is stored relative to the folder that holds the
		// process. An unsaved process has no location, so the absolute location is used.
		String repositoryEntry = (process.getRepositoryLocation() != null) ? location.makeRelative(process.getRepositoryLocation().parent()) : location.getAbsoluteLocation();
		loadScriptFileOp = OperatorService.createOperator(LoadFileOperator.class);
		loadScriptFileOp.setParameter("repository_entry", repositoryEntry);
		loadScriptFileOp.setParameter("resource_type", String.valueOf(2));
		operators.add(loadScriptFileOp);

		ComposeScriptingOperator scriptingOp = OperatorService.createOperator(ComposeScriptingOperator.class);
		operators.add(scriptingOp);
		// Connects the loader's first output to the scripting operator's first input; the returned
		// list keeps the loader first.
		loadScriptFileOp.getOutputPorts().getPortByIndex(0).connectTo(scriptingOp.getInputPorts().getPortByIndex(0));
		return operators;
	}

	private void showInsertingCodeWithoutEntrypointDialog(String filePath) {
		// invokeLater places the dialog on the Swing event thread, and create returns without
		// waiting for it to close.
		SwingUtilities.invokeLater(() -> SwingTools.showVerySimpleErrorMessage("compose_scripting.add_without_rm_main", filePath));
	}

	private void checkEntryPoint(Path filePath) {
		try {
			// Lines are joined with \n and split again by isEntrypointDefined. An empty file
			// reduces to "" and counts as lacking rm_main. A read failure is only logged, so
			// operator creation continues.
			boolean hasRmMain = isEntrypointDefined(Files.readAllLines(filePath).stream().reduce((s1, s2) -> s1 + "\n" + s2).orElse(""));
			if (!hasRmMain) {
				showInsertingCodeWithoutEntrypointDialog(filePath.toAbsolutePath().toString());
			}
		} catch (IOException e) {
			LogService.getRoot().warning("IOError while checking file at " + filePath.toAbsolutePath().toString() + ".");
		}
	}
}
