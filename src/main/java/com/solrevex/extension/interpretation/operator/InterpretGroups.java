/*
 * Summarizes the numeric columns of a table per category of a chosen nominal column. The output is
 * a long table with one row per pair of numeric column and category, holding the group average,
 * optionally followed by a text rendering. The metadata rule predicts the same columns and
 * dictionaries from the input metadata, adding a "Missing Values" category when the group column
 * is known to contain missings. doWork first lays out the category and column-name buffers and
 * then fills the values from GroupByMean.calculateValues by position, so both must use the same
 * row order. Only averaging exists, and it is reached through the default branch of the switch.
 */
package com.solrevex.extension.interpretation.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interpretation.algorithm.univariate_grouping.GroupByMean;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.table.ColumnInfo;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.operator.tools.TableSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Operator with one input table, a result port and a pass-through "ori" port carrying the input
 * unchanged.
 */
public class InterpretGroups extends Operator {

    private static final String PARAMETER_GROUP_COLUMN = "group_column";

    private static final String PARAMETER_GROUPING_ALGORITHM = "grouping_algorithm";
    /**
     * The switch in doWork has only a default branch, so any value of this parameter runs the
     * averaging.
     */
    private static final String[] SUPPORTED_ALGORITHMS = {"average"};

    private static final String PARAMETER_TEXT_OUTPUT = "text_explanation";

    /**
     * When true, numeric special columns such as id or label are averaged along with the regular
     * ones.
     */
    private static final String PARAMETER_INCLUDE_SPECIAL = "include_special";



    /**
     * The group column parameter only offers nominal types, which the cast to CategoricalColumn in
     * doWork relies on.
     */
    private static final int[] ALLOWED_ATTRIBUTE_TYPES_FOR_GROUPS = new int[]{Ontology.NOMINAL, Ontology.BINOMINAL,
            Ontology.POLYNOMINAL};

    /**
     * These names are shared by the metadata rule and doWork, so the predicted and the actual
     * output columns carry identical labels.
     */
    public static final String LABEL_CATEGORIES = "Categories";
    public static final String LABEL_COLUMN_NAMES = "Column Names";
    public static final String LABEL_VALUES = "Values";
    public static final String LABEL_VALUES_TEXT = "Values Text";
    /**
     * Category name given to the rows that average the examples whose group value is missing.
     */
    public static final String MISSING_VALUES_GROUP_NAME = "Missing Values";

    InputPort tableInput = this.getInputPorts().createPort("exa", IOTable.class);
    OutputPort resultOutput = this.getOutputPorts().createPort("exa");

    OutputPort originalOutput = this.getOutputPorts().createPort("ori");

    public InterpretGroups(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(tableInput, originalOutput);
        getTransformer().addRule(() -> {
            try {
                TableMetaData tmd = tableInput.getMetaData(TableMetaData.class);
                // With no input metadata, or when the chosen group column is not found, an empty
                // TableMetaData is delivered.
                ColumnInfo differentiator = tmd == null ? null : tmd.column(getParameterAsString(PARAMETER_GROUP_COLUMN));
                if (differentiator == null) {
                    resultOutput.deliverMD(new TableMetaData());
                    return;
                }
                boolean addText = getParameterAsBoolean(PARAMETER_TEXT_OUTPUT);

                // The missing group counts as an extra category; for example, three dictionary
                // values plus missings give four categories.
                boolean hasMissingCategories = differentiator.hasMissingValues().equals(MetaDataInfo.YES);
                int numberCategories = differentiator.getDictionary().getValueSet().size();
                if (hasMissingCategories) {
                    numberCategories++;
                }

                // A separate selector with the same real and integer filter as doWork is used, so
                // the predicted numeric subset matches the one used at run time.
                TableMetaData numericMetaData = new TableSubsetSelector(this, tableInput,
                        new String[]{Ontology.ATTRIBUTE_VALUE_TYPE.mapping(Ontology.REAL), Ontology.ATTRIBUTE_VALUE_TYPE.mapping(Ontology.INTEGER)})
                        .getMetaDataSubset(tmd, getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL));
                // Expected rows equal categories times numeric columns, for example 4 × 2 = 8.
                TableMetaDataBuilder builder = new TableMetaDataBuilder(numberCategories * numericMetaData.labels().size());
                //First column the categories (from the dictionary)

                ColumnInfoBuilder catColumnBuilder = new ColumnInfoBuilder(ColumnType.NOMINAL);
                Set<String> categoriesSet = differentiator.getDictionary().getValueSet();
                if (hasMissingCategories) {
                    categoriesSet.add(MISSING_VALUES_GROUP_NAME);
                }
                // The categories column dictionary holds the group values, plus the missing-group
                // name when missings are present.
                catColumnBuilder.addDictionaryValues(categoriesSet);
                builder.add(LABEL_CATEGORIES, catColumnBuilder.build());
                //Second column the attribute name they belong to: the numeric columns' names
                ColumnInfoBuilder nameColumnBuilder = new ColumnInfoBuilder(ColumnType.NOMINAL);
                nameColumnBuilder.addDictionaryValues(numericMetaData.labels());
                builder.add(LABEL_COLUMN_NAMES, nameColumnBuilder.build());
                //Third column is the value for this group

                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.REAL);
                builder.add(LABEL_VALUES, columnInfoBuilder.build());

                //A fourth column if we add text
                if (addText) {
                    ColumnInfoBuilder textColumnBuilder = new ColumnInfoBuilder(ColumnType.NOMINAL);
                    builder.add(LABEL_VALUES_TEXT, textColumnBuilder.build());
                }

                //build and deliver
                resultOutput.deliverMD(builder.build());
            } catch (IncompatibleMDClassException | UserError e) {
                // A metadata mismatch or a user error leads to an empty TableMetaData on the
                // result port rather than an exception.
                resultOutput.deliverMD(new TableMetaData());
            }

        });
    }

    @Override
    public void doWork() throws OperatorException {
        Table table = tableInput.getData(IOTable.class).getTable();

        Context context = BeltTools.getContext(this);

        // The cast depends on the group column parameter being limited to nominal types.
        CategoricalColumn groups = (CategoricalColumn) table
                .column(getParameterAsString(PARAMETER_GROUP_COLUMN));
        String algorithm = getParameterAsString(PARAMETER_GROUPING_ALGORITHM);
        boolean addText = getParameterAsBoolean(PARAMETER_TEXT_OUTPUT);
        boolean includeSpecial = getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL);

        //precalculating some numbers
        boolean hasMissingCategories = BeltTools.containsMissingValues(groups);
        // numberCategories counts the dictionary entries. The "with missing" count adds one slot
        // for the missing group and is only used when missings were found.
        int numberCategories = groups.getDictionary().size();
        int numberCategoriesWithMissing = numberCategories + 1;
        TableSubsetSelector selector = new TableSubsetSelector(this, tableInput,
                new String[]{Ontology.ATTRIBUTE_VALUE_TYPE.mapping(Ontology.REAL), Ontology.ATTRIBUTE_VALUE_TYPE.mapping(Ontology.INTEGER)});
        Table numericalColumns = selector.getSubset(table, includeSpecial);
        int numberOfColumns = numericalColumns.width();
        TableBuilder builder;
        //initialize the table builder

        if (hasMissingCategories) {
            // The row count is the same product used by every buffer below; each buffer must be
            // sized with it so that positions line up across columns.
            builder = Builders.newTableBuilder(numberCategoriesWithMissing * numberOfColumns);
        } else {
            builder = Builders.newTableBuilder(numberCategories * numberOfColumns);
        }
        List<Column.TypeId> types = new ArrayList<>(numericalColumns.width() + 1);
        types.add(Column.TypeId.NOMINAL);
        types.add(Column.TypeId.NOMINAL);
        types.add(Column.TypeId.REAL);

        // Each row's group name and column name are written at the same index, which is the row
        // that later receives the matching average.
        NominalBuffer groupNameBuffer; //idea is to use the index of the dictionary to create the attributes
        NominalBuffer columnNameBuffer;
        if (hasMissingCategories) {
            groupNameBuffer = Buffers.nominalBuffer(numberCategoriesWithMissing * numberOfColumns);
            columnNameBuffer = Buffers.nominalBuffer(numberCategoriesWithMissing * numberOfColumns);
        } else {
            groupNameBuffer = Buffers.nominalBuffer(numberCategories * numberOfColumns);
            columnNameBuffer = Buffers.nominalBuffer(numberCategories * numberOfColumns);
        }
        int index = 0;
        // Rows are grouped by column, then by category, in the order of GroupByMean's values.
        for (int column = 0; column < numericalColumns.width(); column++) {
            for (int group = 0; group < numberCategories; group++) {
                // The dictionary is read from position 1 through size(). For example, with
                // categories A, B, C, a missing group and numeric columns x, y, the rows are A/x,
                // B/x, C/x, Missing/x, A/y, B/y, C/y, Missing/y.
                groupNameBuffer.set(index, groups.getDictionary().get(group + 1));
                columnNameBuffer.set(index, numericalColumns.label(column));
                index++;
            }
            // The row of the missing group comes last in each column's block.
            if (hasMissingCategories) {
                groupNameBuffer.set(index, MISSING_VALUES_GROUP_NAME);
                columnNameBuffer.set(index, numericalColumns.label(column));
                index++;
            }
        }
        builder.add(LABEL_CATEGORIES, groupNameBuffer.toColumn());
        builder.add(LABEL_COLUMN_NAMES, columnNameBuffer.toColumn());

        String[] valuesText = null;

        switch (algorithm) {

            default: //only the average grouping is supported
                // The averages come back as one flat array that is expected to follow the row
                // order laid out above.
                double[] values = GroupByMean.calculateValues(numericalColumns, groups, context);
                if (addText) {
                    // The text is derived from the averages together with fresh columns built from
                    // the group-name and column-name buffers, so each text entry lines up with its
                    // row.
                    valuesText = GroupByMean.addTextColumn(values, groupNameBuffer.toColumn(), columnNameBuffer.toColumn());
                }
                //write results in buffer
                NumericBuffer valueBuffer;
                if (hasMissingCategories) {
                    valueBuffer = Buffers.realBuffer(numberCategoriesWithMissing * numberOfColumns);
                } else {
                    valueBuffer = Buffers.realBuffer(numberCategories * numberOfColumns);
                }

                // The values are copied by position; the array length is expected to equal the
                // buffer size computed above.
                for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                    valueBuffer.set(valueIndex, values[valueIndex]);
                }
                builder.add(LABEL_VALUES, valueBuffer.toColumn());
                // The averages column is marked with the interpretation role.
                builder.addMetaData(LABEL_VALUES, ColumnRole.INTERPRETATION);
                if (addText) {
                    NominalBuffer nominalBuffer;
                    if (hasMissingCategories) {
                        nominalBuffer = Buffers.nominalBuffer(numberCategoriesWithMissing * numberOfColumns);
                    } else {
                        nominalBuffer = Buffers.nominalBuffer(numberCategories * numberOfColumns);
                    }
                    for (int textIndex = 0; textIndex < valuesText.length; textIndex++) {
                        nominalBuffer.set(textIndex, valuesText[textIndex]);
                    }
                    builder.add(LABEL_VALUES_TEXT, nominalBuffer.toColumn());
                }
                // The table is built with the operator's context, and all added columns must have
                // the same length.
                Table result = builder.build(context);
                resultOutput.deliver(new IOTable(result));
                break;

        }

    }


    @Override
    public List<ParameterType> getParameterTypes() {
        // Starts from the list returned by the superclass and appends this operator's parameters
        // to it.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeAttribute(PARAMETER_GROUP_COLUMN,
                "Attribute to differentiate by",
                tableInput, ALLOWED_ATTRIBUTE_TYPES_FOR_GROUPS));
        ParameterTypeCategory algorithms = new ParameterTypeCategory(PARAMETER_GROUPING_ALGORITHM,
                "Select interpretation algorithm", SUPPORTED_ALGORITHMS, 0, false);
        types.add(algorithms);
        // Text output and inclusion of special columns both default to false.
        types.add(new ParameterTypeBoolean(PARAMETER_TEXT_OUTPUT, "Output differentiators as text", false, false));
        types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_SPECIAL, "also apply to special attributes (id, label..)", false, false));

        return types;
    }

}
