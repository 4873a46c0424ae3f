/*
 * Holds the shared state and result handling for local explanation algorithms, which attach
 * per-attribute importances to each row of a testing table. Construction calls init, which stores
 * the testing table, aligns its regular columns to the training table's order, checks both tables
 * against the model and creates one empty importance list per testing row. A subclass's calculate
 * fills those lists in localWeights. getGlobalWeights, getInterpretationDetails, getExplainedTable
 * and getExplainPredictionsIOObject then read the lists, so they give empty results if called
 * before calculate.
 */
package com.solrevex.extension.interpretation.algorithm;

import com.solrevex.adaption.belt.ContextAdapter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.ColumnSelector;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableViewCreator;
import com.solrevex.belt.table.Tables;
import com.solrevex.belt.table.Writers;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.extension.interpretation.utility.BeltUtilities;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObject;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.belt.BeltTools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public abstract class LocalInterpretationAlgorithm {

    protected ConcurrencyContext concurrencyContext;
    protected Context beltContext;
    protected OperatorProgress progress;
    /**
     * One list per testing row, indexed by row position, each holding attribute-name and
     * importance pairs; init creates the lists empty and subclasses append to them.
     */
    protected List<List<KeyAndValue>> localWeights;
    protected boolean initialized;

    protected AbstractModel model;
    protected Table storedTestingTable;

    protected List<Column.TypeId> types;
    protected List<String> names;
    protected List<Column> testingColumns;
    /**
     * Regular training columns in training order; names and types come from the same selection, so
     * index i in all three refers to the same attribute.
     */
    protected List<Column> trainingColums;
    protected Column predictionColumn;
    /**
     * Label of the column whose values are explained; while it stays null, getGlobalWeights adds
     * no annotation.
     */
    protected String predictionName = null;
    protected int trainingExamples;
    protected int testingExamples;

    /**
     * Number of local samples a subclass draws or generates for each explained row.
     */
    protected int localSampleSize = 100;
    /**
     * How many leading entries of each row's sorted list getExplainedTable writes into the text
     * column.
     */
    protected int numberOfExplainingAttributes = 3;

    protected Operator executingOperator;
    protected RandomGenerator randomGenerator;
    public static String INTERPRETATION_COLUMN_NAME = "interpretation";

    /**
     * Only sets up the contexts, progress and operator; the model and tables stay unset and init
     * is not called.
     */
    protected LocalInterpretationAlgorithm(ConcurrencyContext concurrencyContext, Operator operator) {
        this.concurrencyContext = concurrencyContext;
        this.beltContext = ContextAdapter.adapt(concurrencyContext);
        progress = operator.getProgress();
        executingOperator = operator;
        initialized = false;
    }

    /**
     * The model is stored before init because init checks the training table against this model's
     * header.
     */
    public LocalInterpretationAlgorithm(ConcurrencyContext concurrencyContext, Operator operator, Table trainingTable, Table storedTestingTable, AbstractModel model) throws OperatorException {
        this(concurrencyContext, operator);
        this.model = model;
        init(trainingTable, storedTestingTable);
    }

    public abstract void calculate(Table trainingTable, Table testTable) throws OperatorException;

    public ExplainPredictionsIOObject getExplainPredictionsIOObject() {
        return new ExplainPredictionsIOObject(TableViewCreator.INSTANCE.convertOnWriteView(new IOTable(storedTestingTable), false), localWeights);
    }

    /**
     * Averages each attribute's local importances over all testing rows, dividing by the number of
     * rows rather than by how many rows list the attribute: weights 0.4 and 0.2 over two rows give
     * 0.3, while 0.4 present in only one of two rows gives 0.2.
     */
    public AttributeWeights getGlobalWeights() {
        HashMap<String, Double> globalWeights = new HashMap<>();

        for (int exampleIndex = 0; exampleIndex < localWeights.size(); exampleIndex++) {
            for (KeyAndValue kv : localWeights.get(exampleIndex)) {
                String name = kv.getKey();
                double sum;
                if (globalWeights.containsKey(name)) {
                    sum = globalWeights.get(name);
                } else {
                    sum = 0d;
                }
                sum += kv.getValue();
                globalWeights.put(kv.getKey(), sum);
            }
        }

        AttributeWeights weights = new AttributeWeights();
        for (String key : globalWeights.keySet()) {
            weights.setWeight(key, globalWeights.get(key) / localWeights.size());
        }
        // Store predictionname
        if (predictionName != null) {
            weights.getAnnotations().put("Prediction Column: ", predictionName);
        }


        return weights;
    }

    /**
     * Produces a long table with one row per example and attribute, holding the local importance of that attribute.
     *
     * @return the table with the columns "Row No", "Name" and "Importance"
     */
    public IOTable getInterpretationDetails() {
        List<String> names = Arrays.asList("Row No", "Name", "Importance");
        List<Column.TypeId> types = Arrays.asList(Column.TypeId.INTEGER_53_BIT, Column.TypeId.NOMINAL, Column.TypeId.REAL);

        MixedRowWriter mrw = Writers.mixedRowWriter(names, types, false);

        // rowId is the position in localWeights, starting at 0; each pair becomes one row, so 2
        // testing rows with 3 attributes each give 6 rows.
        for (int rowId = 0; rowId < localWeights.size(); rowId++) {
            for (int attributeId = 0; attributeId < localWeights.get(rowId).size(); attributeId++) {
                mrw.move();
                KeyAndValue keyAndValue = localWeights.get(rowId).get(attributeId);
                mrw.set(0, rowId);
                mrw.set(1, keyAndValue.getKey());
                mrw.set(2, localWeights.get(rowId).get(attributeId).getValue());
            }
        }

        return new IOTable(mrw.create());
    }

    /**
     * Copies the stored testing table and adds two metadata columns: a text column with each row's
     * leading importances and a column repeating predictionName in every row.
     */
    public IOTable getExplainedTable() {

        // create explanation column

        NominalBuffer interpretationBuffer = Buffers.nominalBuffer(localWeights.size());
        for (int rowId = 0; rowId < localWeights.size(); rowId++) {
            StringBuilder interpretationString = new StringBuilder();
            List<KeyAndValue> importancesList = localWeights.get(rowId);
            // Sorts the row's list in place by KeyAndValue's own ordering, so localWeights stays
            // reordered for later calls and the entries taken below depend on that ordering.
            Collections.sort(importancesList);
            // '#.###' keeps at most three decimals and drops trailing zeros, so 0.12345 becomes
            // 0.123 and 2.0 becomes 2.
            DecimalFormat df = new DecimalFormat("#.###");
            // Min guards rows with fewer entries than requested; with a limit of 3 and entries a,
            // b, c, d the text reads 'a: x; b: y; c: z; ' including a trailing separator.
            for (int i = 0; i < Math.min(numberOfExplainingAttributes, importancesList.size()); i++) {
                KeyAndValue kv = importancesList.get(i);
                interpretationString.append(kv.getKey() + ": " + df.format(kv.getValue()) + "; ");
            }
            interpretationBuffer.set(rowId, interpretationString.toString());
        }

        // The buffer has one entry per list in localWeights, which init sizes to the testing
        // table's height, so it matches the stored table's rows.
        return new IOTable(Builders.newTableBuilder(storedTestingTable)
                .add(INTERPRETATION_COLUMN_NAME, interpretationBuffer.toColumn()).addMetaData(INTERPRETATION_COLUMN_NAME, ColumnRole.METADATA)
                .addNominal("Interpreted Column", row -> predictionName).addMetaData("Interpreted Column", ColumnRole.METADATA).build(beltContext));
    }

    public void init(Table trainingTable, Table testingTable) throws OperatorException {
        // Stored before any reordering, so output tables keep the caller's column order while
        // testingColumns below follow the training order.
        storedTestingTable = testingTable;

        ColumnSelector regularTrainingColumns = BeltTools.selectRegularColumns(trainingTable);
        ColumnSelector regularTestingColumns = BeltTools.selectRegularColumns(testingTable);

        trainingColums = regularTrainingColumns.columns();
        names = regularTrainingColumns.labels();

        // The testing table is adapted only when its regular column labels differ in name or
        // order; REORDER arranges its columns like the training table with dictionaries unchanged,
        // and the selection is then redone.
        if (!names.equals(regularTestingColumns.labels())){
            testingTable = Tables.adapt(testingTable, trainingTable, Tables.ColumnHandling.REORDER, Tables.DictionaryHandling.UNCHANGED);
            regularTestingColumns = BeltTools.selectRegularColumns(testingTable);
        }
        testingColumns = regularTestingColumns.columns();

        // The first check requires the training table's columns to equal the model's header,
        // allowing types with a shared parent; the second allows the testing table to be a
        // superset with supertypes.
        BeltUtilities.compareTableToHeader(trainingTable, model, ExampleSetUtilities.SetsCompareOption.EQUAL, ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS, executingOperator);
        BeltUtilities.compareTables(trainingTable, testingTable, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET, ExampleSetUtilities.TypesCompareOption.ALLOW_SUPERTYPES, executingOperator);

        types = trainingColums.stream().map(c -> c.type().id()).collect(Collectors.toList());

        // One empty list per testing row, each with capacity for one entry per attribute.
        localWeights = new ArrayList<>(trainingTable.height());
        for (int k = 0; k < testingTable.height(); k++) {
            localWeights.add(new ArrayList<>(names.size()));
        }

    }

    /**
     * The base offers no parameters; subclasses hide this static method with their own list.
     */
    public static List<ParameterType> getListOfParameters() {
        return new ArrayList<ParameterType>();
    }

    protected boolean isInitialized() {
        return initialized;
    }

    public abstract void checkCapability(Operator callingOperator, AbstractModel model, Table table) throws UserError;

    public abstract String getName();

    public int getLocalSampleSize() {
        return localSampleSize;
    }

    public void setLocalSampleSize(int localSampleSize) {
        this.localSampleSize = localSampleSize;
    }

    public int getNumberOfExplainingAttributes() {
        return numberOfExplainingAttributes;
    }

    public void setNumberOfExplainingAttributes(int numberOfExplainingAttributes) {
        this.numberOfExplainingAttributes = numberOfExplainingAttributes;
    }

    public RandomGenerator getRandomGenerator() {
        return randomGenerator;
    }

    public void setRandomGenerator(RandomGenerator randomGenerator) {
        this.randomGenerator = randomGenerator;
    }
}
