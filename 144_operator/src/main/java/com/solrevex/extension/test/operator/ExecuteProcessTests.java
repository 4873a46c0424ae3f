/*
 * Builds a table of process test results: each row holds the location, a success or failure
 * outcome, an error message and, optionally, the runtime. createExampleSet resolves the repository
 * location, collects the process entries through a proxy that checks for a stop request, runs each
 * process as a test, and then builds one row per result. getGeneratedMetaData describes the same
 * columns without running anything, so the two methods must keep the same names, types and order.
 */
package com.solrevex.extension.test.operator;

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
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs tests on all process passed and returns a table with all the test results as rows.
 */
public class ExecuteProcessTests extends AbstractExampleSource {

    /**
     * Repository entry parameter of the folders or process files to test.
     */
    public static final String PARAMETER_REPOSITORY_LOCATION = "repository_location";
    /**
     * These localized labels name the columns in both the metadata and the built example set, so
     * both methods agree on the column names.
     */
    private final String locationAttribute = I18N.getGUILabel("operator.execute_tests.location");
    private final String outcomeAttribute = I18N.getGUILabel("operator.execute_tests.outcome");
    private final String errorAttribute = I18N.getGUILabel("operator.execute_tests.error");
    private final String durationAttribute = I18N.getGUILabel("operator.execute_tests.duration");
    /**
     * These two labels are the only values the outcome column can take, both as its declared value
     * set and as the values written into each row.
     */
    private final String outcomeSuccess = I18N.getGUILabel("operator.execute_tests.outcome_success");
    private final String outcomeFailure = I18N.getGUILabel("operator.execute_tests.outcome_failure");

    /**
     * Whether the duration of executing the process should be added
     */
    public static final String PARAMETER_ADD_DURATION = "measure_runtime";

    /**
     * These positions index both the attribute array and each row's value array. Duration comes
     * last, so leaving it out only shortens both arrays from 4 to 3.
     */
    private static final int LOCATION_POS = 0;
    private static final int OUTCOME_POS = 1;
    private static final int ERROR_POS = 2;
    private static final int DURATION_POS = 3;

    /**
     * Default constructor
     *
     * @param description
     * 		the operator description
     */
    public ExecuteProcessTests(OperatorDescription description) {
        super(description);
    }

    @Override
    public MetaData getGeneratedMetaData() {
        ExampleSetMetaData emd = new ExampleSetMetaData();
        emd.addAttribute(new AttributeMetaData(locationAttribute, Ontology.NOMINAL));
        AttributeMetaData attr = new AttributeMetaData(outcomeAttribute, Ontology.BINOMINAL);
        // SetRelation.EQUAL declares that the outcome column holds exactly these two values, which
        // matches its binominal type.
        attr.setValueSet(Stream.of(outcomeSuccess, outcomeFailure).collect(Collectors.<String>toSet()), SetRelation.EQUAL);
        emd.addAttribute(attr);
        emd.addAttribute(new AttributeMetaData(errorAttribute, Ontology.NOMINAL));
        // The duration column is added under the same parameter check that createExampleSet uses,
        // so the metadata matches the real output.
        if (getParameterAsBoolean(PARAMETER_ADD_DURATION)) {
            emd.addAttribute(new AttributeMetaData(durationAttribute, Ontology.REAL));
        }
        return emd;
    }

    @Override
    public ExampleSet createExampleSet() throws OperatorException {
        RepositoryLocation location = getParameterAsRepositoryLocation(PARAMETER_REPOSITORY_LOCATION);
        boolean addDuration = getParameterAsBoolean(PARAMETER_ADD_DURATION);
        // The array size is 4 with the runtime column and 3 without it; each slot is filled
        // through the position constants.
        int attributeSize = addDuration ? 4 : 3;
        List<ProcessEntry> entries;
        try {
            entries = retrieveEntries(location);
        } catch (UndeclaredThrowableException e) {
            if (e.getCause() instanceof ProcessStoppedException) {
                throw (ProcessStoppedException) e.getCause();
            }
            throw e;
        }
        List<TestResult> results = testProcesses(entries);

        Attribute[] attributes = new Attribute[attributeSize];
        attributes[LOCATION_POS] = AttributeFactory.createAttribute(locationAttribute, Ontology.NOMINAL);
        attributes[OUTCOME_POS] = AttributeFactory.createAttribute(outcomeAttribute, Ontology.BINOMINAL);
        attributes[ERROR_POS] = AttributeFactory.createAttribute(errorAttribute, Ontology.NOMINAL);
        if (addDuration) {
            attributes[DURATION_POS] = AttributeFactory.createAttribute(durationAttribute, Ontology.REAL);
        }
        // The expected size equals the number of results, because each result becomes exactly one
        // row.
        ExampleSetBuilder builder = ExampleSets.from(attributes).withExpectedSize(results.size());
        // Rows are parsed from strings, and '.' is the decimal separator, so the duration text is
        // read back as a number.
        DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

        for (TestResult result : results) {
            String[] values = new String[attributeSize];
            values[LOCATION_POS] = result.getTest().getLocation().getPath();
            values[OUTCOME_POS] = result.isSuccessful() ? outcomeSuccess : outcomeFailure;
            values[ERROR_POS] = result.getErrorMessage();
            if (addDuration) {
                // The elapsed milliseconds are a long; concatenating with "" turns them into text,
                // and the row factory parses that text back into the real-valued column.
                values[DURATION_POS] = "" + result.getDuration();
            }
            builder.addDataRow(factory.create(values, attributes));
        }
        // This closes the extra progress unit that testProcesses adds to its total, once all rows
        // are built.
        getProgress().complete();
        return builder.build();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The parameter is marked primary and non-expert, so it is shown as the main setting of
        // the operator.
        ParameterType type = new ParameterTypeRepositoryLocation(PARAMETER_REPOSITORY_LOCATION, "Repository location of a process test or a folder containing process tests.", true, true, false, false, false, false);
        type.setExpert(false);
        type.setPrimary(true);
        types.add(type);
        // The runtime column is off by default.
        types.add(new ParameterTypeBoolean(PARAMETER_ADD_DURATION, "Adds the runtime in milliseconds to the result set.", false, true));
        return types;
    }

    /**
     * Retrieves all process entries matching the given repository params.
     *
     * @param location
     * 		the repository location of the process test(s) to collect
     * @return the retrieved entries via {@link ProcessTestCollector#addEntry(Entry)}
     */
    private List<ProcessEntry> retrieveEntries(RepositoryLocation location) throws UserError {
        try {
            // A missing entry is turned into a RepositoryException, so it takes the same path as
            // any other repository failure: it is logged and reported as UserError 317 with the
            // location.
            Entry entry = location.locateEntry();
            if (entry == null) {
                throw new RepositoryException("Entry '" + location + "' does not exist.");
            }
            ProcessTestCollector collector = new ProcessTestCollectorImpl();
            //check for stopped process as the following might be a large amount of recursing
            ProcessTestCollector checkForStopCollector = (ProcessTestCollector) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{ProcessTestCollector.class},
                    (proxy, method, args) -> {
                        // Each call made through the proxy checks for a stop request before it is
                        // passed to the real collector.
                        checkForStop();
                        try {
                            // Reflection wraps anything the collector throws in an
                            // InvocationTargetException; the next catch rethrows the original
                            // cause so callers see the collector's own exception.
                            return method.invoke(collector, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            // The result of collecting from the resolved entry becomes the list of processes to
            // test.
            return checkForStopCollector.addEntry(entry).toList();
        } catch (RepositoryException e) {
            getLogger().log(Level.WARNING, "Could not locate entry " + location, e);
            throw new UserError(this, 317, location);
        }
    }

    /**
     * Runs all process test retrieved.
     *
     * @param processEntryList
     * 		the list of processes to test
     * @return a list of all test results
     * @throws ProcessStoppedException
     * 		if the user stopped the whole process
     */
    private List<TestResult> testProcesses(List<ProcessEntry> processEntryList) throws ProcessStoppedException {
        // The total is one more than the number of entries: for example, 5 entries give a total of
        // 6, with five steps taken here and the last unit completed after the table is built.
        getProgress().setTotal(processEntryList.size() + 1);
        List<TestResult> results = new ArrayList<>();
        for (ProcessEntry entry : processEntryList) {
            // The measured time covers parsing the process XML, setting its location and executing
            // the test.
            long start = System.currentTimeMillis();
            Exception exception;
            try {
                com.solrevex.Process process = new com.solrevex.Process(entry.retrieveXML());
                process.setProcessLocation(new RepositoryProcessLocation(entry.getLocation()));
                ProcessTestExecutor.INSTANCE.executeProcessTest(process);
                exception = null;
            } catch (Exception e) {
                exception = e;
            }
            getProgress().step();
            // Each result keeps the entry, the elapsed milliseconds and the caught exception,
            // which is null when the test passed.
            results.add(new TestResult(entry, System.currentTimeMillis() - start, exception));
        }
        return results;
    }
}
