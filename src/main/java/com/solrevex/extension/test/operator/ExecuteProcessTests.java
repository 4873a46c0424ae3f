/*
 * Collects the process tests at or below a repository location, runs each one and returns one
 * example per test. Each example holds the test's path, a success or failure outcome, the error
 * message and, optionally, the runtime in milliseconds. createExampleSet first gathers the entries
 * through a proxied collector that checks for a stop request before each collector call.
 * testProcesses then runs the entries in order while stepping the progress, and the results are
 * written into an example set. The meta data mirrors these columns and adds the duration column
 * only when measure_runtime is set.
 */
package com.solrevex.extension.test.operator;

import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.test.tools.testing.ProcessTestCollector;
import com.solrevex.extension.test.tools.testing.ProcessTestCollectorImpl;
import com.solrevex.extension.test.tools.testing.ProcessTestExecutor;
import com.solrevex.extension.test.tools.testing.TestResult;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Executes the process tests found at a repository location and returns their results as an example set.
 */

public class ExecuteProcessTests extends AbstractExampleSource {


	public static final String PARAMETER_REPOSITORY_LOCATION = "repository_location";
	public static final String PARAMETER_ADD_DURATION = "measure_runtime";
	/**
	 * These column indices are shared by the attribute array and each row's value array; the
	 * duration column at index 3 exists only when runtime is measured.
	 */
	private static final int LOCATION_POS = 0;
	private static final int OUTCOME_POS = 1;
	private static final int ERROR_POS = 2;
	private static final int DURATION_POS = 3;
	private static final String LOCATION_ATTRIBUTE_NAME = I18N.getGUILabel("operator.execute_tests.location");
	private static final String OUTCOME_ATTRIBUTE_NAME = I18N.getGUILabel("operator.execute_tests.outcome");
	private static final String ERROR_ATTRIBUTE_NAME = I18N.getGUILabel("operator.execute_tests.error");
	private static final String DURATION_ATTRIBUTE_NAME = I18N.getGUILabel("operator.execute_tests.duration");
	private static final String OUTCOME_SUCCESS_NAME = I18N.getGUILabel("operator.execute_tests.outcome_success");
	private static final String OUTCOME_FAILURE_NAME = I18N.getGUILabel("operator.execute_tests.outcome_failure");
	/**
	 * Built once from the labels above; getDefaultMetaData hands out clones of it rather than this
	 * shared instance.
	 */
	private static final ExampleSetMetaData DEFAULT_META_DATA = defaultMetaData();

	private static ExampleSetMetaData defaultMetaData() {
		ExampleSetMetaData emd = new ExampleSetMetaData();
		AttributeMetaData amdLoc = new AttributeMetaData(LOCATION_ATTRIBUTE_NAME, Ontology.NOMINAL);
		emd.addAttribute(amdLoc);
		AttributeMetaData amdOut = new AttributeMetaData(OUTCOME_ATTRIBUTE_NAME, Ontology.BINOMINAL);
		// The outcome value set is exactly the success and failure labels, the same two strings
		// createExampleSet writes.
		amdOut.setValueSet(Stream.of(OUTCOME_SUCCESS_NAME, OUTCOME_FAILURE_NAME).collect(Collectors.toSet()),
				SetRelation.EQUAL);
		emd.addAttribute(amdOut);
		AttributeMetaData amdErr = new AttributeMetaData(ERROR_ATTRIBUTE_NAME, Ontology.NOMINAL);
		emd.addAttribute(amdErr);
		return emd;
	}

	public ExecuteProcessTests(OperatorDescription description) {
		super(description);
	}

	@Override
	public MetaData getGeneratedMetaData() {
		ExampleSetMetaData emd = getDefaultMetaData();
		// Adds the REAL duration attribute to the clone, keeping the meta data in line with the
		// four-column rows that createExampleSet builds when runtime is measured.
		if (getParameterAsBoolean(PARAMETER_ADD_DURATION)) {
			AttributeMetaData amdDur = new AttributeMetaData(DURATION_ATTRIBUTE_NAME, Ontology.REAL);
			emd.addAttribute(amdDur);
		}
		return emd;
	}

	@Override
	protected ExampleSetMetaData getDefaultMetaData() {
		return DEFAULT_META_DATA.clone();
	}

	@Override
	public ExampleSet createExampleSet() throws OperatorException {
		RepositoryLocation location = getParameterAsRepositoryLocation(PARAMETER_REPOSITORY_LOCATION);
		boolean addDuration = getParameterAsBoolean(PARAMETER_ADD_DURATION);
		// Three columns by default and four with the duration, so the arrays below have a slot for
		// DURATION_POS only when it is used.
		int attributeSize = addDuration ? 4 : 3;

		List<ProcessEntry> entries;
		try {
			entries = retrieveEntries(location);
		} catch (UndeclaredThrowableException e) {
			// The stop check inside the collector proxy throws ProcessStoppedException, a checked
			// exception. When the proxied interface method does not declare it, Java wraps it in
			// UndeclaredThrowableException, so a stop is unwrapped here and any other cause is
			// rethrown unchanged.
			if (e.getCause() instanceof ProcessStoppedException) {
				throw (ProcessStoppedException) e.getCause();
			}
			throw e;
		}
		List<TestResult> results = testProcesses(entries);

		Attribute[] attributes = new Attribute[attributeSize];
		attributes[LOCATION_POS] = AttributeFactory.createAttribute(LOCATION_ATTRIBUTE_NAME, Ontology.NOMINAL);
		attributes[OUTCOME_POS] = AttributeFactory.createAttribute(OUTCOME_ATTRIBUTE_NAME, Ontology.BINOMINAL);
		attributes[ERROR_POS] = AttributeFactory.createAttribute(ERROR_ATTRIBUTE_NAME, Ontology.NOMINAL);
		if (addDuration) {
			attributes[DURATION_POS] = AttributeFactory.createAttribute(DURATION_ATTRIBUTE_NAME, Ontology.REAL);
		}

		ExampleSetBuilder builder = ExampleSets.from(attributes).withExpectedSize(results.size());
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		for (TestResult result : results) {
			String[] values = new String[attributeSize];
			values[LOCATION_POS] = result.getTest().getLocation().getPath();
			values[OUTCOME_POS] = result.isSuccessful() ? OUTCOME_SUCCESS_NAME : OUTCOME_FAILURE_NAME;
			values[ERROR_POS] = result.getErrorMessage();
			if (addDuration) {
				// Every row value is passed as a string, so the long millisecond duration is
				// stored as its decimal text; for example, 152 becomes "152".
				values[DURATION_POS] = "" + result.getDuration();
			}
			builder.addDataRow(factory.create(values, attributes));
		}
		// Performs the extra progress step, beyond the one per entry, that testProcesses included
		// in the total.
		getProgress().complete();
		return builder.build();
	}

	/**
	 * Adds the primary repository location parameter and the runtime measurement parameter.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeRepositoryLocation(PARAMETER_REPOSITORY_LOCATION,
				"Repository location of a process test or a folder containing process tests.",
				true, true, false, false, false, false);
		type.setExpert(false);
		type.setPrimary(true);
		types.add(type);
		types.add(
				new ParameterTypeBoolean(PARAMETER_ADD_DURATION, "Adds the runtime in milliseconds to the result set.", false, true));
		return types;
	}

	/**
	 * For a given {@link RepositoryLocation} retrieves all entries starting from this one below.
	 *
	 * @param location a repository location, can be a {@link ProcessEntry} or a folder
	 * @return a list containing all process entries found at the startLocation or below
	 */
	private List<ProcessEntry> retrieveEntries(RepositoryLocation location) throws UserError {
		try {
			Entry entry = location.locateEntry();
			// A location that resolves to nothing is turned into a RepositoryException, so it ends
			// in the same user error as other lookup failures.
			if (entry == null) {
				throw new RepositoryException("Entry '" + location + "' does not exist.");
			}
			ProcessTestCollector collector = new ProcessTestCollectorImpl();
			// proxy checks for a stop request before each call to the collector
			ProcessTestCollector checkForStopCollector = (ProcessTestCollector) java.lang.reflect.Proxy
					.newProxyInstance(getClass().getClassLoader(), new Class[]{ProcessTestCollector.class},
							(proxy, method, args) -> {
								// Throws when the running process has been asked to stop, so a
								// long folder walk can be aborted between collector calls.
								checkForStop();
								try {
									return method.invoke(collector, args);
								} catch (InvocationTargetException e) {
									// Rethrows what the collector itself threw instead of the
									// reflection wrapper.
									throw e.getCause();
								}
							});
			// The start entry, either a single process or a folder, goes through the proxy, so the
			// stop check runs before both addEntry and toList.
			return checkForStopCollector.addEntry(entry).toList();
		} catch (RepositoryException e) {
			getLogger().log(Level.WARNING, "Could not locate entry " + location, e);
			// The cause is only logged; the user sees the numbered user error naming the location.
			throw new UserError(this, 317, new Object[]{location});
		}
	}

	/**
	 * Tests a list of processes.
	 *
	 * @param processEntryList the process entries
	 * @return test results
	 */
	private List<TestResult> testProcesses(List<ProcessEntry> processEntryList) throws ProcessStoppedException {
		// One step per entry plus one step completed in createExampleSet; three entries give a
		// total of 4.
		getProgress().setTotal(processEntryList.size() + 1);
		List<TestResult> results = new ArrayList<>();
		for (ProcessEntry entry : processEntryList) {
			// Timing starts before the XML is parsed, so the duration covers loading as well as
			// execution.
			long start = System.currentTimeMillis();
			Exception exception;
			// Any exception from loading, locating or executing the process is recorded for that
			// test instead of ending the loop, so later tests still run.
			try {
				Process process = new Process(entry.retrieveXML());
				process.setProcessLocation(new RepositoryProcessLocation(entry.getLocation()));
				ProcessTestExecutor.INSTANCE.executeProcessTest(process);
				exception = null;
			} catch (Exception e) {
				exception = e;
			}
			getProgress().step();
			// exception stays null only when all three steps succeed; for example, a test failing
			// 40 ms after start yields a result with duration 40 and its exception.
			results.add(new TestResult(entry, System.currentTimeMillis() - start, exception));
		}
		return results;
	}
}
