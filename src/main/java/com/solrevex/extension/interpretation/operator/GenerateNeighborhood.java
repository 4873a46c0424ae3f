/*
 * Builds, for a table, a collection of LIME neighborhood tables sampled around its rows, and
 * passes the input table on. The constructor's metadata rule copies the input metadata, adds a
 * real weight attribute named by LIME.WEIGHT_NAME and announces a collection with that shape.
 * doWork checks capabilities and gathers the types and names of the regular columns. It then picks
 * a concurrency context and hands these, together with the three parameters, to
 * LIMENeighborhoodGenerator, whose tables become the collection output.
 */
package com.solrevex.extension.interpretation.operator;

import com.solrevex.adaption.belt.ContextAdapter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.ColumnSelector;
import com.solrevex.belt.table.Table;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.extension.interpretation.algorithm.LIME;
import com.solrevex.extension.interpretation.algorithm.LIMENeighborhoodGenerator;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.TableCapability;
import com.solrevex.operator.TableCapabilityCheck;
import com.solrevex.operator.TableCapabilityProvider;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This operator creates a collection of locally generated example sets around each example in the original example set. This collection
 * of example sets and the original are delivered at the output ports.
 *
 */
public class GenerateNeighborhood extends Operator implements TableCapabilityProvider {


    /**
     * doWork reads the sample size and redraw parameters through the literal strings "sample_size"
     * and "redraw_local_samples", so these constant values and those literals must stay equal.
     */
    public static final String PARAMETER_SAMPLE_SIZE = "sample_size";
    public static final String PARAMETER_REDRRAW = "redraw_local_samples";
    public static final String PARAMETER_LOCALITY = "locality";

    /**
     * The table to sample around; its metadata also serves as the template for each table in the
     * output collection.
     */
    public InputPort exampleSetInput = getInputPorts().createPort("example set", IOTable.class);
    public OutputPort exaOutput = getOutputPorts().createPort("collection of example sets");
    public OutputPort oriOutput = getOutputPorts().createPort("original");


    public GenerateNeighborhood(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(exampleSetInput, oriOutput);
        getTransformer().addRule(() -> {
            // A metadata class mismatch only prints a stack trace; md then stays null and the rule
            // returns without announcing anything on the collection port.
            ExampleSetMetaData md = null;
            try {
                md = exampleSetInput.getMetaData(ExampleSetMetaData.class);
            } catch (IncompatibleMDClassException e) {
                e.printStackTrace();
            }
            if (md == null) {
                return;
            }
            // The added weight column uses the attribute role "weight", matching the weight column
            // that LIME adds to the generated tables.
            md.addAttribute(new AttributeMetaData(LIME.WEIGHT_NAME, Ontology.REAL, "weight")); //Name comes from LIME

            exaOutput.deliverMD(new CollectionMetaData(md));

        });
    }

    @Override
    public void doWork() throws OperatorException {
        //get data
        Table inputTable = exampleSetInput.getData(IOTable.class).getTable();

        //get the metaData of the example set (for the algorithms later on)
        TableCapabilityCheck tableCapabilityCheck = new TableCapabilityCheck(this);
        tableCapabilityCheck.checkCapabilities(inputTable, this);
        // Only regular columns are passed to the generator. The types and names lists are built
        // from the same selector in the same order, so position i in each refers to the same
        // column.
        ColumnSelector regularTrainingColumns = BeltTools.selectRegularColumns(inputTable);
        List<Column> trainingColumns = regularTrainingColumns.columns();
        List<Column.TypeId> types = trainingColumns.stream().map(col -> col.type().id())
                .collect(Collectors.toList());
        List<String> names = regularTrainingColumns.labels();

        //initilize the context
        ConcurrencyContext context;
        // With the local random seed parameter on, a sequential context replaces the one obtained
        // from Resources.
        if (getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED)) {
            context = new SequentialConcurrencyContext();
        } else {
            context = Resources.getConcurrencyContext(this);
        }
        // The generator works on a belt Context, so the studio context is adapted. The generator
        // then receives the column types and names, the table, the redraw flag, the sample size
        // and the locality, and it draws its randomness from the operator's random generator.
        Context beltContext = ContextAdapter.adapt(context);

        //create the algorithm and decide between training the surrogate for each data point separate or
        //use one large data set for all points
        LIMENeighborhoodGenerator generator = new LIMENeighborhoodGenerator(types,names,inputTable,
                getParameterAsBoolean("redraw_local_samples"),getParameterAsInt(
                        "sample_size"),getParameterAsDouble(PARAMETER_LOCALITY));
        //generate a collections of example sets
        List<IOTable> tables =
                generator.generateNeighborhoodTables(inputTable, beltContext, RandomGenerator.getRandomGenerator(this));
        // The generated tables are wrapped, in the order returned, into a single collection.
        IOObjectCollection collection =
                new IOObjectCollection(tables);

        //deliver the created data
        exaOutput.deliver(collection);
        // The original output receives a new IOTable around the same Table that was read from the
        // input.
        oriOutput.deliver(new IOTable(inputTable));

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        // Sample size runs from 1 to Integer.MAX_VALUE with default 100. Redraw defaults to true,
        // and false means one shared set of artificial points is used. Locality runs from 0 upward
        // with default 0.2, and lower values make the surrogate more local.
        types.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "number of rows drawn for each interpretation.", 1, Integer.MAX_VALUE
                , 100));
        types.add(new ParameterTypeBoolean(PARAMETER_REDRRAW, "if set to false we use one big set of artifical data points", true, true));
        types.add(new ParameterTypeDouble(PARAMETER_LOCALITY, "defines how local the surrogate model will be. The lower the more local", 0, Double.MAX_VALUE, 0.2));
        types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
        return types;

    }


    @Override
    public boolean isLearner() {
        // Unlike UnivariateInterpretation, this operator is not reported as a learner.
        return false;
    }

    @Override
    public Set<TableCapability> supported() {
        // Date-time columns are accepted here; missing values are the only capability declared
        // unsupported.
        return EnumSet.of(TableCapability.NOMINAL_COLUMNS,
                TableCapability.TWO_CLASS_COLUMNS,
                TableCapability.NUMERIC_COLUMNS,
                TableCapability.DATE_TIME_COLUMNS);
    }

    @Override
    public Set<TableCapability> unsupported() {
        return EnumSet.of(TableCapability.MISSING_VALUES);
    }
}
