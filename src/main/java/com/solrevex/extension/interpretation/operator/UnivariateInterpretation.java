/*
 * Computes a per-feature interpretation of a model, using either the ALE or the PDP method (the
 * latter built as PartialDependency), over the numeric columns chosen in a table. The constructor
 * registers metadata rules. The input table and model pass straight through to the ori and mod
 * ports. The exa result port is predicted to hold, for each selected column, the column itself and
 * a method(column) value column, plus a Positive Class column when the training label is not
 * numerical. At run time doWork delivers the pass-through outputs, checks table capabilities,
 * picks a concurrency context and an algorithm from the parameters, and hands the table and the
 * selected column names to that algorithm.
 */
package com.solrevex.extension.interpretation.operator;

import com.solrevex.tools.RandomGenerator;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Table;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.Attributes;
import com.solrevex.extension.interpretation.algorithm.univariate_depedency.ALE;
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

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class UnivariateInterpretation extends Operator implements TableCapabilityProvider {


    /**
     * The table to interpret, and also the source that subsetSelector filters when offering
     * columns to choose.
     */
    InputPort exaInput = getInputPorts().createPort("exa", IOTable.class);
    InputPort modInput = getInputPorts().createPort("model", AbstractModel.class);
    /**
     * Shares the name exa with the input port but belongs to the output ports; it carries the
     * interpretation table, while ori and mod return the inputs unchanged.
     */
    OutputPort resultOutput = getOutputPorts().createPort("exa");
    OutputPort oriOutput = getOutputPorts().createPort("ori");
    OutputPort modOutput = getOutputPorts().createPort("mod");

    /**
     * Supplies column-selection parameters over exaInput, configured with the type names real and
     * integer; the metadata rule and doWork both read this selection, so the predicted and actual
     * result columns follow one choice.
     */
    protected final TableSubsetSelector subsetSelector = new TableSubsetSelector(this, exaInput, "real",  "integer");

    public static final String PARAMETER_METHOD = "method";
    public static final String ALE = "ALE";
    public static final String PDP = "PDP";
    /**
     * Order matters: getParameterTypes uses index 1 as the default, which makes PDP the default
     * method.
     */
    public static final String[] PARAMETER_AVAILABLE_METHODS = {ALE, PDP};
    public static final String PARAMETER_NUMBER_OF_BINS = "number_of_bins";
    /**
     * Only the ALE branch of doWork reads this flag, passing it to ALE as its binning choice.
     */
    public static final String PARAMETER_USE_QUARTILES="equal_size_binning";


    public UnivariateInterpretation(final OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(exaInput, oriOutput);
        getTransformer().addPassThroughRule(modInput, modOutput);
        // Predicts the result metadata without running any algorithm; if the bin parameter is
        // undefined or an input has incompatible metadata, the exception is printed and no
        // metadata is delivered for exa.
        getTransformer().addRule(() -> {
            try {

                TableMetaData tmd = exaInput.getMetaData(TableMetaData.class);
                ModelMetaData modelMetaData = modInput.getMetaData(ModelMetaData.class);

                TableMetaDataBuilder builder = new TableMetaDataBuilder(getParameterAsInt(PARAMETER_NUMBER_OF_BINS));
                // A label that is not numerical means classification, so a nominal Positive Class
                // column is added before the feature columns.
                if (!modelMetaData.getTrainingSetMetaData().getAttributeByRole(Attributes.LABEL_NAME).isNumerical()) {
                    com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder columnInfoBuilder = new com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder(ColumnType.NOMINAL);
                    builder.add("Positive Class", columnInfoBuilder.build());
                }
                TableMetaData tmdSubset = subsetSelector.getMetaDataSubset(tmd, false);
                // Each selected column yields two REAL columns, its own values and the method
                // result; for example, method ALE and column age give age and ALE(age).
                for (String label : tmdSubset.labels()) {

                    //the feature to be investigated
                    com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder columnInfoBuilder = new com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder(ColumnType.REAL);
                    builder.add(label, columnInfoBuilder.build());
                    //interpretation result of the selected method
                    com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder columnInfoBuilder2 = new com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder(ColumnType.REAL);
                    builder.add(getParameterAsString(PARAMETER_METHOD) + "(" + label + ")", columnInfoBuilder2.build());
                }

                resultOutput.deliverMD(builder.build());
            } catch (UndefinedParameterError | IncompatibleMDClassException undefinedParameterError) {
                undefinedParameterError.printStackTrace();
            }

        });

    }

    @Override
    public void doWork() throws OperatorException {

        // Both inputs are delivered unchanged before any check runs, so ori and mod are already
        // set even when the capability check or an algorithm later throws.
        AbstractModel model = modInput.getData(AbstractModel.class);
        IOTable ioTable = exaInput.getData(IOTable.class);
        oriOutput.deliver(ioTable);
        modOutput.deliver(model);

        Table table = ioTable.getTable();
        TableCapabilityCheck tbc = new TableCapabilityCheck(this);
        // Validates the table against supported() and unsupported() before any algorithm is built.
        tbc.checkCapabilities(table, this);

        ConcurrencyContext concurrencyContext;
        // use_local_random_seed comes from the random-generator parameters added in
        // getParameterTypes; when it is set, work runs in a SequentialConcurrencyContext,
        // otherwise in the context Resources provides for this operator.
        if(getParameterAsBoolean("use_local_random_seed")){
            concurrencyContext =  new SequentialConcurrencyContext();
        }else {
            concurrencyContext =  Resources.getConcurrencyContext(this);
        }

        GenerateUnivariateInterpretation univariateInterpretation;

        // Only ALE receives the equal_size_binning flag, while PDP gets just the bin count; the
        // default branch is reached only for a method value outside PARAMETER_AVAILABLE_METHODS.
        switch (getParameterAsString(PARAMETER_METHOD)){
            case PDP :
                univariateInterpretation = new PartialDependency(model,getParameterAsInt(PARAMETER_NUMBER_OF_BINS),this, concurrencyContext);
                break;
            case ALE:
                univariateInterpretation = new ALE(model, getParameterAsInt(PARAMETER_NUMBER_OF_BINS),getParameterAsBoolean(PARAMETER_USE_QUARTILES), this, concurrencyContext);
                break;

            default:
                throw new IllegalStateException("Unexpected value: " + getParameterAsString(PARAMETER_METHOD));
        }
        // Column names come from the same selector the metadata rule uses, now applied to the real
        // table, so the result columns line up with the predicted metadata.
        List<String> labels = subsetSelector.getSubset(table, false).labels();
        IOTable result = univariateInterpretation.generateInterpretations(table, labels);

        resultOutput.deliver(result);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        types.addAll(subsetSelector.getParameterTypes());

        // Default index 1 in PARAMETER_AVAILABLE_METHODS selects PDP.
        types.add(new ParameterTypeCategory(PARAMETER_METHOD,"The method to generate",PARAMETER_AVAILABLE_METHODS,1,false));
        // Bins range from 1 to Integer.MAX_VALUE with a default of 10; the same value feeds the
        // metadata builder and whichever algorithm runs.
        types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_BINS,"number of bins for evaluation",1, Integer.MAX_VALUE,10));
        ParameterType useQuartiles = new ParameterTypeBoolean(PARAMETER_USE_QUARTILES,"If set to true bins are not of equal width, but of equal size (i.e equal number of examples in them",true);
        // Ties the flag to method being ALE, since the PDP branch never reads it.
        useQuartiles.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_METHOD, true, ALE));
        types.add(useQuartiles);
        // doWork reads use_local_random_seed
        types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
        return types;
    }

    @Override
    public Set<TableCapability> supported() {
        return EnumSet.of(TableCapability.NOMINAL_COLUMNS, TableCapability.TWO_CLASS_COLUMNS, TableCapability.NUMERIC_COLUMNS,TableCapability.NUMERIC_LABEL,TableCapability.TWO_CLASS_LABEL);
    }

    @Override
    public Set<TableCapability> unsupported() {
        // Together with TWO_CLASS_LABEL and NUMERIC_LABEL above, these allow only a single numeric
        // or two-class label without missings, and reject weighted rows, missing values and date
        // or time columns.
        return EnumSet.of(TableCapability.MISSING_VALUES, TableCapability.NOMINAL_LABEL, TableCapability.ONE_CLASS_LABEL, TableCapability.DATE_TIME_COLUMNS, TableCapability.TIME_COLUMNS,
                TableCapability.ADVANCED_COLUMNS, TableCapability.NO_LABEL, TableCapability.MULTIPLE_LABELS, TableCapability.MISSINGS_IN_LABEL, TableCapability.UPDATABLE, TableCapability.WEIGHTED_ROWS);
    }
    @Override
    public boolean isLearner() {
        return true;
    }


}
