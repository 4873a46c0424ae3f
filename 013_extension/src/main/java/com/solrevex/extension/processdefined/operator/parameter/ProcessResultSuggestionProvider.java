/*
 * Offers string suggestions taken from the first column of the first result of a repository
 * process, which runs on demand on a background progress thread. The refresh action loads the
 * process from an extension's hidden repository. It strips breakpoints, forces sequential
 * execution and passes the creating operator's parameters in as macros. It then runs the process
 * while reporting progress and caches the strings in an atomic reference. getSuggestions only
 * copies that cache, so suggestions appear only after a refresh has succeeded.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.Process;
import com.solrevex.ProcessListener;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserData;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.belt.BeltConversionTools;
import com.solrevex.tools.container.Pair;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * Suggestion provider that runs a process when requested. Uses a progress thread to do this operation.
 */
class ProcessResultSuggestionProvider implements SuggestionProvider<String> {

	private static final Resources.OverridingContextUserData SEQUENTIAL_CONTEXT = new Resources.OverridingContextUserData(new SequentialConcurrencyContext());
	private final String extensionName;
	private final String processLocation;
	private final Operator operator;

	/**
	 * Written by the progress thread and read by getSuggestions, possibly from another thread. It
	 * starts empty and is replaced only when a run succeeds, so a failed refresh keeps the
	 * previous list.
	 */
	private final AtomicReference<List<String>> results = new AtomicReference<>(Collections.emptyList());

	/**
	 * A null extension name or process location means both are read from the operator's parameters
	 * each time the process is loaded.
	 */
	ProcessResultSuggestionProvider(final String extensionName, final String processLocation, final Operator operator) {
		this.extensionName = extensionName;
		this.processLocation = processLocation;
		this.operator = ValidationUtilV2.requireNonNull(operator, "operator");
	}


	/**
	 * Both arguments are ignored. The copy keeps callers from altering the cached list.
	 */
	@Override
	public List<String> getSuggestions(final Operator op, final ProgressListener pl) {

		// return a copy
		return new ArrayList<>(results.get());
	}

	@Override
	public ResourceAction getAction() {
		return new ResourceAction("custom_operator.refresh_suggestions") {
			@Override
			protected void loggedActionPerformed(final ActionEvent e) {
				ProgressThread t = new ProgressThread("custom_operator.refresh_suggestions") {
					@Override
					public void run() {

						Process process = null;
						ProcessListener listener = null;
						try {
							// Progress runs from 5 after loading and 10 before the run, through
							// per-operator steps of up to 100, to 110 after the run, on a scale of
							// 120.
							getProgressListener().setTotal(120);
							process = loadProcess();
							getProgressListener().setCompleted(5);
							preprocessProcess(process);
							// The loaded process borrows the location of the operator's own
							// process for the run. The finally block resets it to null.
							process.setProcessLocation(operator.getProcess().getProcessLocation());
							listener = createListener(process, getProgressListener());
							process.getRootOperator().addProcessListener(listener);
							getProgressListener().setCompleted(10);
							IOContainer run = process.run();
							getProgressListener().setCompleted(110);
							// get the first IO object as table
							IOTable ioTable = BeltConversionTools.asIOTableOrNull(run.get(IOObject.class, 0), null);
							// Fails when the first result cannot be converted to a table.
							if (ioTable == null) {
								throw new OperatorException("First result is not a table");
							}
							// then get the values from the first column as String
							Column firstColumn = ioTable.getTable().column(0);
							// only proceed with the results if the column contains strings
							if (firstColumn.type().elementType().equals(String.class)) {
								// use an object reader to get access to the strings
								ObjectReader<String> reader = Readers.objectReader(firstColumn, String.class);
								// store the results in our cached list
								List<String> result = new ArrayList<>(ioTable.getTable().height());
								while (reader.hasRemaining()) {
									result.add(reader.read());
								}
								// The cache is replaced in one step, so readers see either the old
								// list or the complete new one.
								results.set(result);
							} else {
								throw new OperatorException("First column does not contain strings");
							}
						} catch (OperatorException | IOException | XMLException | RepositoryException ex) {
							// These failures are only logged, and the cached suggestions stay
							// unchanged.
							LogService.getRoot().log(Level.WARNING, "Failed to run suggestion process: " + ex.getMessage(), ex);
						} finally {

							// This runs on success and failure alike. It ends the progress display
							// and detaches the location and listener from the loaded process.
							getProgressListener().complete();
							if (process != null) {
								process.setProcessLocation(null);
								if (listener != null) {
									process.getRootOperator().removeProcessListener(listener);
								}
							}
						}
					}
				};
				t.start();
			}
		};
	}

	/**
	 * Each operator with a breakpoint has both breakpoints cleared, so the run does not pause.
	 */
	private void preprocessProcess(Process process) {

		// first eliminate breakpoints (stop at breakpoint)
		process.getAllOperators()
				.stream()
				.filter(Operator::hasBreakpoint)
				.forEach(op -> {
					op.setBreakpoint(Operator.BREAKPOINT_BEFORE, false);
					op.setBreakpoint(Operator.BREAKPOINT_AFTER, false);
				});
		try {
			// Setting the concurrency override needs privileges. If it is refused, the run
			// continues without the sequential context and only a warning is logged.
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
				// force a sequential concurrency context for the suggestion process
				process.getRootOperator().setUserData("com.solrevex.core.concurrency.OverridingConcurrencyContext", (UserData) SEQUENTIAL_CONTEXT);
				return null;
			});
		} catch (PrivilegedActionException e) {
			LogService.getRoot().log(Level.WARNING, "Not allowed to set context for suggestion process", e);
		}
		// transport all parameters of the creator to the process as macros (override any previous)
		operator.getParameters().getParameterTypes().forEach(p -> {
			try {
				String value = operator.getParameter(p.getKey());
				if (value != null) {
					process.getContext().addMacro(new Pair<>("parameter_" + p.getKey(), value));
				}
			} catch (UndefinedParameterError undefinedParameterError) {
				// ignore
			}
		});
	}

	private Process loadProcess() throws RepositoryException, UserError, IOException, XMLException {
		String location = processLocation;
		if (location == null) {
			// the method was not called from a custom operator but the suggestion helper
			location = operator.getParameter(ProcessSuggestionParameterHelper.PARAMETER_SUGGESTION_PROCESS_PATH);
		}
		String extension = extensionName;
		if (extension == null) {
			// the method was not called from a custom operator but the suggestion helper
			extension = operator.getParameter(ProcessSuggestionParameterHelper.PARAMETER_EXTENSION_NAME);
		}
		// Both values must be present, either from the constructor or from the operator's
		// parameters. Otherwise no lookup is attempted.
		if (extension != null && location != null) {
			Repository repository = RepositoryUtils.hiddenRepoForExtension(extension);
			// The location is resolved inside the hidden repository of the named extension, and
			// only a process entry is accepted there.
			ProcessEntry entry = repository.locateData(location, ProcessEntry.class, false);
			if (entry == null) {
				throw new RepositoryException("Entry " + location + " not found");
			}
			return new RepositoryProcessLocation(entry.getLocation()).load(null);
		} else {
			throw new RepositoryException("extension name and suggestion process must be defined");
		}

	}


	private ProcessListener createListener(Process process, ProgressListener progressListener) {
		int numberOfOperators = process.getAllOperators().size();
		// Integer division: with 4 operators each finished operator adds 25, giving 35, 60, 85 and
		// 110. With 3 operators each adds 33, ending at 109.
		int advance = 100 / numberOfOperators;
		return new ProcessListener() {

			// Starts at 10 to continue from the value set just before the run.
			int completed = 10;

			@Override
			public void processStarts(Process process) {

			}

			@Override
			public void processStartedOperator(Process process, Operator operator) {

			}

			@Override
			public void processFinishedOperator(Process process, Operator operator) {
				completed += advance;
				progressListener.setCompleted(completed);
			}

			@Override
			public void processEnded(Process process) {

			}
		};
	}
}
