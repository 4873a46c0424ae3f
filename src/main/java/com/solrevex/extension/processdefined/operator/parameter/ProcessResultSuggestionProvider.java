package com.solrevex.extension.processdefined.operator.parameter;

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
 * The parameter provider based on a result of a process that can be run from the repository.
 *
 */
public class ProcessResultSuggestionProvider implements SuggestionProvider<String> {

	/**
	 * Shared override that makes a suggestion process run its operators one after another.
	 * cleanProcess attaches it to each process under a fixed user-data key.
	 */
	private static final Resources.OverridingContextUserData SEQUENTIAL_CONTEXT =
			new Resources.OverridingContextUserData(new SequentialConcurrencyContext());

	private final String extensionName;
	private final String processLocation;
	private final Operator operator;
	private final boolean useAvailableInput;
	/**
	 * Last suggestions, replaced as a whole list by the refresh thread and read by getSuggestions.
	 * Empty until a refresh has finished.
	 */
	private final AtomicReference<List<String>> results = new AtomicReference<>(Collections.emptyList());

	/**
	 * extensionName and processLocation may be null; loadProcess then reads them from the
	 * operator's parameters. The operator must not be null.
	 */
	ProcessResultSuggestionProvider(final String extensionName, final String processLocation,
									final Operator operator, final boolean useAvailableInput) {
		this.extensionName = extensionName;
		this.processLocation = processLocation;
		this.operator = ValidationUtilV2.requireNonNull(operator, "operator");
		this.useAvailableInput = useAvailableInput;
	}

	/**
	 * Whether raw input should be processed by the suggestion process
	 * @return {@code true} if input should be passed to the suggestion process; {@code false} otherwise
	 */
	public boolean isUseAvailableInput() {
		return useAvailableInput;
	}

	@Override
	public List<String> getSuggestions(final Operator op, final ProgressListener progressListener) {
		// Returns a copy so callers cannot change the stored list.
		return new ArrayList<>(results.get());
	}

	@Override
	public ResourceAction getAction() {
		return new ResourceAction("custom_operator.refresh_suggestions") {

			@Override
			protected void loggedActionPerformed(final ActionEvent e) {
				// Runs the suggestion process in a background progress thread. Suggestions only
				// change when the run gets as far as reading the result; a failure keeps the
				// previous list.
				ProgressThread t = new ProgressThread("custom_operator.refresh_suggestions") {
					@Override
					public void run() {
						com.solrevex.Process process = null;
						ProcessListener listener = null;
						try {
							// Progress budget of 120: 5 for loading, 5 more before the run, 100
							// spread over the operators by the listener, and 10 for reading the
							// result.
							getProgressListener().setTotal(120);
							process = loadProcess();
							getProgressListener().setCompleted(5);
							preprocessProcess(process);
							// The loaded process runs under the location of the operator's own
							// process. The finally block resets it to null.
							process.setProcessLocation(operator.getProcess().getProcessLocation());
							// process shows progress
							listener = createListener(process, getProgressListener());
							process.getRootOperator().addProcessListener(listener);
							getProgressListener().setCompleted(10);
							// Input comes from getInput and may be an empty container.
							IOContainer container = process.run(getInput(), -1, MacroUtils.getOtherMacros(operator.getProcess(), process));
							getProgressListener().setCompleted(110);
							// Only the first result object is used, and it must convert to a
							// table. Anything else becomes an OperatorException, which is logged
							// below.
							IOTable ioTable = BeltConversionTools.asIOTableOrNull(container.get(IOObject.class, 0), null);
							if (ioTable == null) {
								throw new OperatorException("Result is not a data table");
							} else if (ioTable.getTable().width() < 1) {
								LogService.getRoot().log(Level.WARNING, "Suggestion process result contains no column.");
								results.set(new ArrayList<>());
								return;
							}
							Column firstColumn = ioTable.getTable().column(0);
							// Only a string-typed first column is accepted. Its values become the
							// suggestions in row order, duplicates included; other columns are
							// ignored.
							if (!firstColumn.type().elementType().equals(String.class)) {
								throw new OperatorException("First column does not contain strings");
							} else {
								ObjectReader<String> reader = Readers.objectReader(firstColumn, String.class);
								List<String> result = new ArrayList<>(ioTable.getTable().height());
								while (reader.hasRemaining()) {
									result.add(reader.read());
								}
								results.set(result);
							}
						} catch (OperatorException | IOException | XMLException | RepositoryException ex) {
							LogService.getRoot().log(Level.WARNING,
									"Failed to run suggestion process: " + ex.getMessage(), ex);
						} finally {
							// Runs after failures too: progress is closed, and the borrowed
							// location and listener are detached from the loaded process.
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
	 * Puts current parameters into {@code parameter_[KEY]} macros
	 *
	 * @param process
	 * 		the process to receive the macros
	 */
	private void preprocessProcess(final com.solrevex.Process process) {
		// Breakpoints and the concurrency context are handled before the parameter macros are
		// added.
		cleanProcess(process);
		// add current parameters as macros
		operator.getParameters().getParameterTypes().forEach(p -> {
			try {
				String value = operator.getParameter(p.getKey());
				if (value != null) {
					process.getContext().addMacro(new Pair<>("parameter_" + p.getKey(), value));
				}
			} catch (UndefinedParameterError ignored) {
				// skip
			}
		});
	}

	/**
	 * Cleans the process of breakpoints and sets sequential execution
	 *
	 * @param process
	 * 		the process to clean
	 */
	public static void cleanProcess(final com.solrevex.Process process) {
		// remove breakpoints
		process.getAllOperators().stream().filter(Operator::hasBreakpoint).forEach(op -> {
			// Both breakpoint slots are cleared so the background run does not stop at any
			// operator.
			op.setBreakpoint(0, false);
			op.setBreakpoint(1, false);
		});

		// set sequential execution
		try {
			// If the privileged call is refused, the warning is logged and the process still runs,
			// without the sequential override.
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
				process.getRootOperator().setUserData("com.solrevex.core.concurrency.OverridingConcurrencyContext",
						SEQUENTIAL_CONTEXT);
				return null;
			});
		} catch (PrivilegedActionException e) {
			LogService.getRoot().log(Level.WARNING, "Not allowed to set context for suggestion process", e);
		}
	}

	/**
	 * Extracts the inputs for this operator and puts them into an input container.
	 *
	 * @return the input container with the input for this operator. Can be empty but not {@code null}
	 */
	private IOContainer getInput() {
		IOContainer input = new IOContainer();
		// A constructor value of true always wins. False defers to the operator's
		// use_available_input parameter only when no extension name was given.
		boolean useInput = useAvailableInput;
		if(!useAvailableInput && extensionName == null){
			useInput = operator.getParameterAsBoolean("use_available_input");
		}
		if (useInput) {
			input = fillIOContainer(input, operator);
		}
		return input;
	}

	/**
	 * Fills the given IOContainer with the inputs of the given operator so the input can be passed
	 * to a suggestion process.
	 *
	 * This method is public to allow reuse in {@link com.solrevex.extension.processdefined.operator.access.OperatorWrappingOperator}
	 *
	 * @param input
	 * 		the container to append to
	 * @param operator
	 * 		the operator which provides the inputs
	 * @return a new container with the old inputs appended by the ones from the given operator (skipping non-existing
	 * 		inputs)
	 */
	public static IOContainer fillIOContainer(IOContainer input, final Operator operator) {
		// Walks the input ports from last to first, so the container receives them in reverse port
		// order. append is called for every port, even when nothing was found.
		ListIterator<InputPort> inputs = operator.getInputPorts()
				.getAllPorts()
				.listIterator(operator.getInputPorts().getNumberOfPorts());
		while (inputs.hasPrevious()) {
			final InputPort previous = inputs.previous();
			IOObject append = null;
			try {
				// A data error leaves the port treated as empty.
				append = previous.getDataOrNull(IOObject.class);
			} catch (UserError ignore) {
				// every input is an IOObject
			}
			if (append == null) {
				// A port without data whose metadata describes a connection gets the connection
				// loaded from the location in the metadata's "Source" annotation.
				if (previous.getRawMetaData() instanceof ConnectionInformationMetaData) {
					append = extractFromConnectionMD(previous, append);
				}
			}
			input = input.append(append);
		}
		return input;
	}

	/**
	 * Extracts the connection information from the raw metadata
	 *
	 * @param previous
	 * 		the port to extract from
	 * @param append
	 * 		the IO object to override
	 * @return either {@code null} or an ioobject container object containing the connection information
	 */
	private static IOObject extractFromConnectionMD(final InputPort previous, IOObject append) {
		// fillIOContainer passes null here, so the result stays null unless a location is found
		// and its connection loads.
		Object o = append;
		// try to extract the connection information metadata and use the first repository location
		RepositoryLocation location = getRepoLocationFromInputMD(previous);
		if (location != null) {
			try {
				// extract the connection information and pass it to the process
				o = extractConnectionFromLocation(location);
			} catch (UserError user) {
				LogService.getRoot().log(Level.WARNING,
						"Cannot pass connection information to suggestion process", user);
			}
		}
		if (o == null) {
			LogService.getRoot().log(Level.WARNING,
					"Could not extract connection information from metadata. Please set a \"Breakpoint Before\" "
							+ "for this operator, run and try again.");
		}
		// Either null or a ConnectionInformationContainerIOObject.
		return (IOObject) o;
	}

	/**
	 * Loads the process from the repository.
	 *
	 * @return the process instance to run
	 * @throws RepositoryException
	 * 		if the process could not be found in the repository
	 * @throws UserError
	 * 		if the process could not be loaded
	 * @throws IOException
	 * 		if the process could not be loaded
	 * @throws XMLException
	 * 		if the process could not be loaded
	 */
	public com.solrevex.Process loadProcess()
			throws RepositoryException, UserError, IOException, XMLException {
		// Constructor values take precedence. Otherwise the operator's parameters are read, and an
		// unset one throws UndefinedParameterError.
		String location = this.processLocation;
		if (location == null) {
			location = operator.getParameter(ProcessSuggestionParameterHelper.PARAMETER_SUGGESTION_PROCESS_PATH);
		}
		String extension = this.extensionName;
		if (extension == null) {
			extension = operator.getParameter(ProcessSuggestionParameterHelper.PARAMETER_EXTENSION_NAME);
		}
		return getProcess(extension, location);
	}

	/**
	 * Retrieves the process at the given location from the hidden repository of the given extension.
	 *
	 * @return the created process
	 * @throws RepositoryException if the process could not be found
	 */
	public static com.solrevex.Process getProcess(final String extension, final String location)
			throws RepositoryException, UserError, IOException, XMLException {
		Repository repository;
		// Both values are required; a missing one raises a RepositoryException rather than using a
		// fallback. The process is looked up in the extension's hidden repository.
		if (extension != null && location != null) {
			repository = RepositoryUtils.hiddenRepoForExtension(extension);
			ProcessEntry entry = repository.locateData(location, ProcessEntry.class, false);
			if (entry == null) {
				throw new RepositoryException("Entry " + location + " not found");
			}
			RepositoryProcessLocation processLocation = new RepositoryProcessLocation(entry.getLocation());
			return processLocation.load(null);
		} else {
			throw new RepositoryException("extension name and suggestion process must be defined");
		}
	}

	/**
	 * Creates the process listener used to distribute progress
	 *
	 * @param process
	 * 		the process to be run
	 * @param progressListener
	 * 		the listener to report to
	 * @return the new process listener
	 */
	private ProcessListener createListener(final com.solrevex.Process process, final ProgressListener progressListener) {
		int numberOfOperators = process.getAllOperators().size();
		// Integer share per operator. With 3 operators each adds 33, so progress reaches 109
		// before the run sets it to 110.
		final int advance = 100 / numberOfOperators;
		return new ProcessListener() {
			// Starts at 10 to continue from the value set just before the run.
			int completed = 10;

			@Override
			public void processStarts(final com.solrevex.Process process) {

			}

			@Override
			public void processStartedOperator(final com.solrevex.Process process, final Operator op) {
				// currently unused
			}

			@Override
			public void processFinishedOperator(final com.solrevex.Process process, final Operator op) {
				completed += advance;
				progressListener.setCompleted(completed);
			}

			@Override
			public void processEnded(final com.solrevex.Process process) {

			}
		};
	}

	/**
	 * Extracts the repository location of the connection information from the given input port.
	 *
	 * @param input
	 * 		the port containing the connection information meta data
	 * @return the connection information repository location, or {@code null} if it could not be retrieved
	 */
	private static RepositoryLocation getRepoLocationFromInputMD(final InputPort input) {
		// A failure to read the metadata, a missing annotation or an unparsable location all end
		// in null instead of an exception.
		return getRepositoryLocationFromAnnotation(Optional.of(input)
				.map(FunctionWithThrowable.suppress(p -> p.getMetaData(ConnectionInformationMetaData.class)))
				.map(MetaData::getAnnotations));
	}

	/**
	 * Tries to find the source annotation and parse it as a repository location.
	 *
	 * @param annotations
	 * 		the annotations to check
	 * @return the repository location, or {@code null} if it could not be retrieved
	 */
	private static RepositoryLocation getRepositoryLocationFromAnnotation(final Optional<Annotations> annotations) {
		// Only the "Source" annotation is used. It is parsed as an absolute location that is
		// expected to point at a connection entry.
		return annotations.map(anno -> anno.getAnnotation("Source"))
				.map(FunctionWithThrowable.suppress(source -> new RepositoryLocationBuilder()
						.withExpectedDataEntryType(ConnectionEntry.class).buildFromAbsoluteLocation(source)))
				.orElse(null);
	}

	/**
	 * Fetches the {@link ConnectionInformationContainerIOObject} from the given repository location.
	 *
	 * @param location
	 * 		the location of the connection
	 * @return the connection information, not {@code null}
	 * @throws UserError
	 * 		if the location is not a connection or no connection information could be extracted
	 */
	private static ConnectionInformationContainerIOObject extractConnectionFromLocation(
			final RepositoryLocation location) throws UserError {
		try {
			DataEntry entry = location.locateData();
			if (entry instanceof ConnectionEntry) {
				IOObject data = ((ConnectionEntry) entry).retrieveData(null);
				if (data instanceof ConnectionInformationContainerIOObject) {
					// Stamps the loaded object with its own location as "Source", the same
					// annotation that getRepositoryLocationFromAnnotation reads.
					data.getAnnotations().setAnnotation("Source", entry.getLocation().toString());
					return (ConnectionInformationContainerIOObject) data;
				} else {
					throw new UserError(null, "connection.wrong_entry_data");
				}
			} else {
				throw new UserError(null, "connection.wrong_entry_type");
			}
		} catch (RepositoryException e) {
			// Repository failures are rethrown as a UserError that carries the entry name.
			throw new UserError(null, e, "connection.repository_error",
					new Object[]{location.getName()});
		}
	}

}
