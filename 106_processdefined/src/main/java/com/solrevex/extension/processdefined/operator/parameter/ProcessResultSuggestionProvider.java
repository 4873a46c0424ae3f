/*
 * Fills the suggestion list of an operator parameter by running a separate process loaded from an
 * extension's hidden repository and reading the first string column of its first result. getAction
 * returns a refresh action whose background thread loads that process, clears its breakpoints,
 * forces sequential execution, passes the operator's parameters as macros, optionally feeds in the
 * operator's current port data, runs it and stores the strings. getSuggestions only copies
 * whatever the last run stored, so it returns an empty list until the action has completed once.
 * Progress is reported on a scale of 120, advanced per finished operator by a listener.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.Process;
import com.solrevex.ProcessListener;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.processdefined.util.MacroUtils;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ConnectionInformationMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.FunctionWithThrowable;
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
import java.util.ListIterator;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * Runs given suggestion process and stores its results internally. Returns stored results at a call
 * of {@link #getSuggestions(Operator, ProgressListener)}.
 *
 */
class ProcessResultSuggestionProvider implements SuggestionProvider<String> {

	/**
	 * Shared by every instance; preprocessProcess attaches it as user data on the root operator to
	 * replace the suggestion process's concurrency context with a sequential one.
	 */
	private static final Resources.OverridingContextUserData SEQUENTIAL_CONTEXT =
			new Resources.OverridingContextUserData(new SequentialConcurrencyContext());
	/**
	 * Either of the first two fields may be null, in which case loadProcess falls back to the
	 * operator's "extension_name" and "suggestion_process" parameters, and getInput reads
	 * "use_available_input".
	 */
	private final String extensionName;
	private final String processLocation;
	private final Operator operator;
	private final boolean useAvailableInput;

	/**
	 * Written by the progress thread and read by getSuggestions from other threads, so the list is
	 * swapped as a whole and never changed after being set.
	 */
	private final AtomicReference<List<String>> results = new AtomicReference<>(Collections.emptyList());


	/**
	 * Creates a new suggestion provider for repository entries that will run the given suggestion
	 * process and store its results internally.
	 *
	 * @param extensionName
	 * 		name of the extension containing the suggestion process
	 * @param processLocation
	 * 		repository path of the suggestion process
	 * @param operator
	 * 		operator whose parameter this suggestion provider will be used with
	 */
	ProcessResultSuggestionProvider(String extensionName, String processLocation, Operator operator,
									boolean useAvailableInput) {
		this.extensionName = extensionName;
		this.processLocation = processLocation;
		// Required because every parameter fallback, the input ports and the calling process's
		// location are read from this operator.
		this.operator = ValidationUtilV2.requireNonNull(operator, "operator");
		this.useAvailableInput = useAvailableInput;
	}

		@Override
	public List<String> getSuggestions(Operator op, ProgressListener pl) {
		// Returns a copy so callers can change the list without touching the stored results.
		return new ArrayList<>(results.get());
	}

		@Override
	public ResourceAction getAction() {
		return new ResourceAction("custom_operator.refresh_suggestions") {

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				ProgressThread t = new ProgressThread("custom_operator.refresh_suggestions") {

					@Override
					public void run() {
						Process process = null;
						ProcessListener listener = null;
						try {
							// Scale of 120: 5 after loading, 10 after setup, the listener adds
							// per-operator steps, 110 after the run and complete in the finally
							// block.
							getProgressListener().setTotal(120);
							process = loadProcess();
							getProgressListener().setCompleted(5);
							preprocessProcess(process);
							// Gives the suggestion process the calling process's location for the
							// run only; the finally block sets it back to null.
							process.setProcessLocation(operator.getProcess().getProcessLocation());
							listener = createListener(process, getProgressListener());
							process.getRootOperator().addProcessListener(listener);
							getProgressListener().setCompleted(10);
							// Input comes from getInput and macros from MacroUtils, which combines
							// macros of the calling process with those of the suggestion process.
							IOContainer run = process.run(getInput(), -1, MacroUtils.getOtherMacros(operator.getProcess(), process));
							getProgressListener().setCompleted(110);
							// Only the first result object is used; if it cannot be converted to a
							// table the exception is caught below and the previous suggestions
							// stay in place.
							IOTable ioTable = BeltConversionTools.asIOTableOrNull(run.get(IOObject.class, 0), null);
							if (ioTable == null) {
								throw new OperatorException("Result is not a data table");
							}
							// A table without columns clears the suggestions instead of keeping
							// the old ones.
							if (ioTable.getTable().width() < 1) {
								LogService.getRoot().log(Level.WARNING, "Suggestion process result contains no column.");
								results.set(new ArrayList<>());
								return;
							}
							Column firstColumn = ioTable.getTable().column(0);
							// Only the first column is read, and its element type must be String;
							// any other columns are ignored.
							if (!firstColumn.type().elementType().equals(String.class)) {
								throw new OperatorException("First column does not contain strings");
							}
							ObjectReader<String> reader = Readers.objectReader(firstColumn, String.class);
							List<String> result = new ArrayList<>(ioTable.getTable().height());
							while (reader.hasRemaining()) {
								result.add(reader.read());
							}
							results.set(result);
						} catch (OperatorException | IOException | XMLException | RepositoryException ex) {
							LogService.getRoot().log(Level.WARNING, "Failed to run suggestion process: " + ex.getMessage(), ex);
						} finally {
							// Runs on every exit, including the early return, so the listener is
							// detached and the borrowed location cleared even after a failure.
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
				// The refresh is asynchronous; getSuggestions sees new values only once this
				// thread has called results.set.
				t.start();
			}
		};
	}

	private void preprocessProcess(Process process) {
		// unset all breakpoints
		process.getAllOperators().stream().filter(Operator::hasBreakpoint).forEach(op -> {
			// Clears breakpoints 0 and 1 of every operator that has any, so the background run is
			// not paused.
			op.setBreakpoint(0, false);
			op.setBreakpoint(1, false);
		});


		// Disabling parallel execution in the suggestion process

		try {
			// If the privileged call is refused, the warning is logged and the process runs with
			// its own concurrency settings.
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
				process.getRootOperator().setUserData("com.solrevex.core.concurrency.OverridingConcurrencyContext", SEQUENTIAL_CONTEXT);
				return null;
			});
		} catch (PrivilegedActionException e) {
			LogService.getRoot().log(Level.WARNING, "Not allowed to set context for suggestion process", e);
		}

		// Each parameter of the operator with a non-null value becomes a macro named "parameter_"
		// plus its key; for example key "limit" with value "10" yields macro parameter_limit = 10.
		// Undefined parameters are skipped.
		operator.getParameters().getParameterTypes().forEach(p -> {
			try {
				String value = operator.getParameter(p.getKey());
				if (value != null) {
					process.getContext().addMacro(new Pair<>("parameter_" + p.getKey(), value));
				}
			} catch (UndefinedParameterError ignored) {
			}
		});


	}

	private IOContainer getInput() {
		IOContainer input = new IOContainer();
		boolean useInput = useAvailableInput;
		// if in configure mode use parameter
		if (!useAvailableInput && extensionName == null) {
			useInput = operator.getParameterAsBoolean("use_available_input");
		}
		if (useInput) {
			// Starting the iterator at the port count makes hasPrevious walk the ports from the
			// last one to the first.
			ListIterator<InputPort> inputs = operator.getInputPorts().getAllPorts()
					.listIterator(operator.getInputPorts().getNumberOfPorts());
			while (inputs.hasPrevious()) {
				InputPort previous = inputs.previous();
				var append = (IOObject) null;
				try {
					// A UserError from the port is treated like a port without data.
					append = previous.getDataOrNull(IOObject.class);
				} catch (UserError ignored) {
				}
				if (append == null) {
					MetaData rawMetaData = previous.getRawMetaData();
					// When a port has no data but its metadata describes a connection, the
					// connection is loaded from the repository entry named in that metadata.
					if (rawMetaData instanceof ConnectionInformationMetaData) {
						append = extractFromConnectionMD(previous, append);
					}
				}
				input = input.append(append);
			}
		}

		return input;
	}

	/**
	 * Returns the given object unchanged (null when called from getInput) unless a connection can
	 * be loaded from the metadata's source location; a warning is logged when the result is null.
	 */
	private IOObject extractFromConnectionMD(InputPort previous, IOObject append) {
		Object o = append;
		RepositoryLocation location = getRepoLocationFromInputMD(previous);
		if (location != null) {
			try {
				o = extractConnectionFromLocation(location);
			} catch (UserError e) {
				LogService.getRoot().log(Level.WARNING, "Cannot pass connection information to suggestion process", e);
			}
		}
		if (o == null) {
			LogService.getRoot().log(Level.WARNING,
					"Could not extract connection information from metadata. Please set a \"Breakpoint Before\" for this operator, run and try again.");
		}
		return (IOObject) o;
	}

	/**
	 * Loads the process found at the configured location in the configured extension.
	 *
	 * @return the parsed process
	 */
	private Process loadProcess()
			throws RepositoryException, UserError, IOException, XMLException {
		// Constructor arguments take precedence; the operator parameters are used only when they
		// are null.
		String location = processLocation;
		if (location == null) {
			location = operator.getParameter("suggestion_process");
		}
		String extension = extensionName;
		if(extension==null){
			extension =operator.getParameter("extension_name");
		}
		// Both values are needed to find the process, so a missing one aborts the refresh with a
		// logged RepositoryException.
		if (extension == null || location == null) {
			throw new RepositoryException("extension name and suggestion process must be defined");
		}
		Repository repository = RepositoryUtils.hiddenRepoForExtension(extension);
		ProcessEntry entry = (ProcessEntry) repository.locateData(location, ProcessEntry.class, false);
		// A missing entry is reported with its path, and the refresh thread logs it.
		if (entry == null) {
			throw new RepositoryException("Entry " + location + " not found");
		}
		return new RepositoryProcessLocation(entry.getLocation()).load(null);
	}

	/**
	 * Splits 100 progress steps evenly over all operators; with 4 operators advance is 25 and
	 * progress goes 10, 35, 60, 85, 110, while with 3 it is 33 and ends at 109 before the run sets
	 * 110.
	 */
	private ProcessListener createListener(Process process, ProgressListener progressListener) {
		int numberOfOperators = process.getAllOperators().size();
		int advance = 100 / numberOfOperators;
		return new ProcessListener() {

			// Starts at 10 to match the progress already set before the run begins.
			int completed = 10;

			@Override
			public void processStarts(Process process) {
				// no need to react
			}

			@Override
			public void processStartedOperator(Process process, Operator op) {
				// no need to react
			}

			@Override
			public void processFinishedOperator(Process process, Operator op) {
				completed += advance;
				progressListener.setCompleted(completed);
			}

			@Override
			public void processEnded(Process process) {
				// no need to react
			}
		};
	}

	/**
	 * Gets the location information of a repository entry this port was delivered by.
	 *
	 * @return the repository entry's location if present in the meta data, or {@code null}
	 */
	private RepositoryLocation getRepoLocationFromInputMD(InputPort input) {
		// Optional.map turns a null metadata or null annotations into an empty optional, which
		// ends as null below.
		return getRepositoryLocationFromAnnotation(
				Optional.of(input).map(FunctionWithThrowable.suppress(p -> p.getMetaData(ConnectionInformationMetaData.class)))
						.map(MetaData::getAnnotations));
	}

	/**
	 * Extracts the repository location from an annotation, identified by an opaque optional instance
	 * of a {@link Annotations}. Might be empty.
	 *
	 * @param annotations
	 * 		the annotations that should contain repository information
	 * @return extracted repository location, or {@code null}
	 */
	private RepositoryLocation getRepositoryLocationFromAnnotation(Optional<Annotations> annotations) {
		// Reads the source annotation and builds a location expected to be a connection entry; an
		// absent annotation gives null.
		return annotations.map(anno -> anno.getAnnotation(Annotations.KEY_SOURCE))
				.map(FunctionWithThrowable.suppress(source -> new RepositoryLocationBuilder().withExpectedDataEntryType(ConnectionEntry.class)
						.buildFromAbsoluteLocation(source)))
				.orElse(null);
	}

	/**
	 * Retrieves a connection information container from a provided repository location. The
	 * location must denote an instance of a {@link ConnectionEntry}, and this connection entry must
	 * contain a {@link ConnectionInformationContainerIOObject}.
	 *
	 * @param location
	 * 		the location of the connection information.
	 * @return the retrieved {@link ConnectionInformationContainerIOObject}
	 * @throws UserError
	 * 		if the connection could not be retrieved
	 */
	private ConnectionInformationContainerIOObject extractConnectionFromLocation(RepositoryLocation location)
			throws UserError {
		try {
			DataEntry entry = location.locateData();
			// Rejects entries at the location that are not connection entries.
			if (!(entry instanceof ConnectionEntry)) {
				throw new UserError(null, "connection.wrong_entry_type");
			}
			IOObject data = ((ConnectionEntry) entry).retrieveData(null);
			// The stored data must be a connection container, otherwise a UserError is thrown.
			if (!(data instanceof ConnectionInformationContainerIOObject)) {
				throw new UserError(null, "connection.wrong_entry_data");
			}
			// Records the entry's location as the source annotation so the returned object carries
			// where it came from.
			data.getAnnotations().setAnnotation(Annotations.KEY_SOURCE, entry.getLocation().toString());
			return (ConnectionInformationContainerIOObject) data;
		} catch (RepositoryException e) {
			// Repository failures are rethrown as UserError naming the location, which
			// extractFromConnectionMD logs.
			throw new UserError(null, e, "connection.repository_error", location.getName());
		}
	}

}
