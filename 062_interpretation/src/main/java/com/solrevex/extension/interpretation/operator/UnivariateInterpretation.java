/*
 * Computes one-dimensional interpretation curves for the numeric columns of an input table against
 * a model, using either ALE or PDP, and passes the table and the model on unchanged. The
 * constructor registers metadata rules: two pass-through rules for the original and model ports,
 * and one rule that predicts the result columns from the method parameter and the numeric column
 * subset. At run time doWork reads both inputs and delivers the pass-throughs. It then checks
 * table capabilities, picks a concurrency context, builds the chosen algorithm object and hands it
 * the table with the selected numeric labels. The subsetSelector field is used by the metadata
 * rule, by doWork and by the parameter list, so all three apply the same column filter.
 */
package com.solrevex.extension.interpretation.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Table;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.Attributes;
import com.solrevex.extension.interpretation.algorithm.univariate_depedency.GenerateUnivariateInterpretation;
import com.solrevex.extension.interpretation.algorithm.univariate_depedency.PartialDependency;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.TableCapability;
import com.solrevex.operator.TableCapabilityCheck;
import com.solrevex.operator.TableCapabilityProvider;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.operator.tools.TableSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * This operator calls the methods to generate explanations of one-dimensional plots.
 *
 *
 */
public class UnivariateInterpretation extends Operator implements TableCapabilityProvider {

    /**
     * Holds the table whose columns get interpreted; the subset selector reads its column choices
     * from this port as well.
     */
    InputPort exaInput = getInputPorts().createPort("exa", IOTable.class);
    InputPort modInput = this.getInputPorts().createPort("model", AbstractModel.class);
    OutputPort resultOutput = getOutputPorts().createPort("exa");
    OutputPort oriOutput = getOutputPorts().createPort("ori");
    OutputPort modOutput = getOutputPorts().createPort("mod");

    /**
     * Restricts the selectable columns to real and integer value types. Its own parameters are
     * merged into getParameterTypes, so the user's column choice is configured through them.
     */
    protected final TableSubsetSelector subsetSelector = new TableSubsetSelector(this,
            this.exaInput, new String[] {Ontology.ATTRIBUTE_VALUE_TYPE.mapping(Ontology.REAL),
            Ontology.ATTRIBUTE_VALUE_TYPE.mapping(Ontology.INTEGER)});



    /** Name of the parameter to select the interpretation method. */
    public static final String PARAMETER_METHOD = "method";

    /**
     * These strings are both the category values of the method parameter and the case labels of
     * the switch in doWork. A value added to PARAMETER_AVAILABLE_METHODS without a matching case
     * ends in the IllegalStateException there.
     */
    public static final String ALE = "ALE";
    public static final String PDP = "PDP";


    /** The available interpretation methods. */
    public static final String[] PARAMETER_AVAILABLE_METHODS = {ALE, PDP};

    /** Name of the parameter for the number of bins. */
    public static final String PARAMETER_NUMBER_OF_BINS = "number_of_bins";

    /**
     * The key reads "equal_size_binning" even though the constant says quartiles. The parameter is
     * only shown when the method is ALE, and only the ALE constructor receives its value.
     */
    public static final String PARAMETER_USE_QUARTILES = "equal_size_binning";



    public UnivariateInterpretation(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(exaInput, oriOutput);
        getTransformer().addPassThroughRule(modInput, modOutput);
        getTransformer().addRule(() -> {
            try {
                TableMetaData tmd = exaInput
                        .getMetaData(TableMetaData.class);
                ModelMetaData modelMetaData = modInput.getMetaData(
                        ModelMetaData.class);
                // The capacity passed to the builder is the number of bins, which is the expected
                // row count of the result.
                TableMetaDataBuilder builder = new TableMetaDataBuilder(
                        getParameterAsInt(PARAMETER_NUMBER_OF_BINS));

                // When the label of the model's training metadata is not numerical, a nominal
                // "Positive Class" column is placed first, ahead of the per-column pairs.
                if (!modelMetaData.getTrainingSetMetaData().getAttributeByRole(
                        Attributes.LABEL_NAME).isNumerical()) { //Only for non-numerical labels the extra column is added
                    ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.NOMINAL);
                    builder.add("Positive Class", columnInfoBuilder.build());
                }

                TableMetaData tmdSubset = subsetSelector.getMetaDataSubset(tmd, false);
                // Each selected numeric column yields two real columns: the column itself and the
                // method name wrapped around it. For example, columns age and income with PDP give
                // age, PDP(age), income, PDP(income).
                for (String label : tmdSubset.labels()) {
                    ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.REAL);
                    builder.add(label, columnInfoBuilder.build());
                    ColumnInfoBuilder columnInfoBuilder2 = new ColumnInfoBuilder(ColumnType.REAL);
                    builder.add(getParameterAsString(PARAMETER_METHOD) + "(" + label + ")",
                            columnInfoBuilder2.build());
                }
                resultOutput.deliverMD(builder.build());
            } catch (UndefinedParameterError | IncompatibleMDClassException undefinedParameterError) {
                // When a parameter is undefined or the metadata class does not match, only a stack
                // trace is printed and no metadata is delivered on the result port.
                undefinedParameterError.printStackTrace();
            }
        });

    }

    /**
     * Runs one interpretation: pass-throughs first, then the capability check, then context and
     * algorithm selection, and finally the result table on the exa output.
     */
    @Override
    public void doWork() throws OperatorException {
        //get model + copy the model port and the original port

        AbstractModel model = ((AbstractModel) this.modInput.getData(AbstractModel.class));
        IOTable ioTable = this.exaInput.getData(IOTable.class);
        // The untouched table and model go out before the table is checked against the sets
        // returned by supported() and unsupported().
        oriOutput.deliver(ioTable);
        modOutput.deliver(model);
        Table table = ioTable.getTable();
        TableCapabilityCheck tbc = new TableCapabilityCheck(this);
        tbc.checkCapabilities(table, this);

        //initilize the context
        ConcurrencyContext context;
        // When the local random seed parameter is on, a sequential context is used; otherwise the
        // context is taken from Resources for this operator.
        if (getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED)) {
            context = new SequentialConcurrencyContext();
        } else {
            context = Resources.getConcurrencyContext(this);
        }

        //create algorithm
        GenerateUnivariateInterpretation univariateInterpretation;
        //catch when a new methods has been added to the parameters, but not to this case distinction
        switch (getParameterAsString(PARAMETER_METHOD)) {
            // PDP receives the model, the bin count, this operator and the context. ALE
            // additionally receives the equal-size-binning flag.
            case PDP:
                univariateInterpretation =
                        new PartialDependency(model, getParameterAsInt(PARAMETER_NUMBER_OF_BINS), this, context);
                break;
            case ALE:
                univariateInterpretation =
                        new com.solrevex.extension.interpretation.algorithm.univariate_depedency.ALE(
                                model, getParameterAsInt(
                                PARAMETER_NUMBER_OF_BINS),
                                getParameterAsBoolean(PARAMETER_USE_QUARTILES), this, context);
                break;
            default:
                throw new IllegalStateException(
                        "Unexpected value: " + getParameterAsString(PARAMETER_METHOD));
        }
        //Delegate interpretation to the new class and deliver the results
        List<String> labels = subsetSelector.getSubset(table, false).labels();
        // The labels come from the selector applied to the real table with special columns
        // excluded (false), which matches the metadata rule's subset call.
        IOTable result = univariateInterpretation.generateInterpretations(table, labels);
        resultOutput.deliver(result);

    }


    /**
     * Order of the parameters: the selector's parameters, the method (category index 1, so PDP by
     * default), bins from 1 to Integer.MAX_VALUE defaulting to 10, equal-size binning defaulting
     * to true and visible only for ALE, then the random generator parameters.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        types.addAll(subsetSelector.getParameterTypes());
        types.add(new ParameterTypeCategory(PARAMETER_METHOD, "The method to generate",
                PARAMETER_AVAILABLE_METHODS, 1, false));
        types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_BINS,
                "number of bins for evaluation", 1, Integer.MAX_VALUE, 10));
        ParameterType useQuartiles = new ParameterTypeBoolean(PARAMETER_USE_QUARTILES,
                "If set to true bins are not of equal width, but of equal size (i.e equal number of examples in them", true);
        useQuartiles.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_METHOD, true, ALE));
        types.add(useQuartiles);
        types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
        return types;
    }


    /**
     * Reports this operator as a learner to the framework.
     */
    @Override
    public boolean isLearner() {
        return true;
    }

    /**
     * The label must be numeric or two-class. Nominal, binominal and numeric regular columns are
     * accepted.
     */
    @Override
    public Set<TableCapability> supported() {
        return EnumSet.of(TableCapability.NOMINAL_COLUMNS,
                TableCapability.TWO_CLASS_COLUMNS,
                TableCapability.NUMERIC_COLUMNS,
                TableCapability.NUMERIC_LABEL,
                TableCapability.TWO_CLASS_LABEL);
    }

    @Override
    public Set<TableCapability> unsupported() {
        // Tables with missing values, weights, several labels or no label, date/time or advanced
        // columns, and labels with more than two classes, are listed as unsupported.
        return EnumSet.of(TableCapability.MISSING_VALUES,
                TableCapability.NOMINAL_LABEL,
                TableCapability.ONE_CLASS_LABEL,
                TableCapability.DATE_TIME_COLUMNS,
                TableCapability.TIME_COLUMNS,
                TableCapability.ADVANCED_COLUMNS,
                TableCapability.NO_LABEL,
                TableCapability.MULTIPLE_LABELS,
                TableCapability.MISSINGS_IN_LABEL,
                TableCapability.UPDATABLE,
                TableCapability.WEIGHTED_ROWS);
    }



}
