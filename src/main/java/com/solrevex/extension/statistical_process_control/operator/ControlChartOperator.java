/*
 * Builds a control chart table from two tables: a chart generator is trained on the reference
 * table and then applied to the input table. The chart type parameter picks one of nine
 * generators. Whether the numerical or the nominal attribute parameter is shown depends on which
 * of the two chart arrays holds that type. Both input tables are passed on unchanged. The metadata
 * rule predicts the result by appending a target line, two limits, a control indicator and one
 * chart-specific column to the input metadata. The chart type switch appears both in the metadata
 * rule and in doWork, so a new type must be added to both switches and to one of the two arrays.
 */
package com.solrevex.extension.statistical_process_control.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.statistical_process_control.chart_generator.AbstractControlChartGenerator;
import com.solrevex.extension.statistical_process_control.chart_generator.attribute_control_charts.CChartGenerator;
import com.solrevex.extension.statistical_process_control.chart_generator.attribute_control_charts.NPChartGenerator;
import com.solrevex.extension.statistical_process_control.chart_generator.attribute_control_charts.PChartGenerator;
import com.solrevex.extension.statistical_process_control.chart_generator.attribute_control_charts.UChartGenerator;
import com.solrevex.extension.statistical_process_control.chart_generator.variable_control_charts.IChartGenerator;
import com.solrevex.extension.statistical_process_control.chart_generator.variable_control_charts.MRChartGenerator;
import com.solrevex.extension.statistical_process_control.chart_generator.variable_control_charts.RChartGenerator;
import com.solrevex.extension.statistical_process_control.chart_generator.variable_control_charts.SigmaChartGenerator;
import com.solrevex.extension.statistical_process_control.chart_generator.variable_control_charts.XBarChartGenerator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This operator can be used to generate control charts for either numerical or nominal attributes. Please refer to the
 * documentation for further information about control charts and when to use which chart.
 */
public class ControlChartOperator extends Operator {

    /**
     * Parameter key for the numeric column; it is read by every generator whose type is listed in
     * NUMERICAL_CHARTS, the c and u charts included.
     */
    public static final String PARAMETER_ATTRIBUTE_NAME = "numerical_attribute_name";
    public static final String PARAMETER_NOMINAL_ATTRIBUTE_NAME = "nominal_attribute_name";
    public static final String PARAMETER_WINDOW_LENGTH = "window_length";
    public static final String PARAMETER_VARIABLE_CHART_TYPE = "chart";
    /**
     * Key for the class value handed to the p and np generators; the parameter is optional and
     * only shown for nominal chart types.
     */
    public static final String PARAMTER_NEGATIVE_CLASS_NAME = "negative_class_name";

    /**
     * The "exa" port receives the table to be charted, and the "ref" port receives the table the
     * generator is trained on.
     */
    public InputPort exaInput = getInputPorts().createPort("exa", IOTable.class);
    public InputPort refInput = getInputPorts().createPort("ref", IOTable.class);
    /**
     * chart_data carries the generator's result, while ori and ref hand the two inputs on as they
     * came in.
     */
    public OutputPort exaOutput = getOutputPorts().createPort("chart_data");
    public OutputPort oriOutput = getOutputPorts().createPort("ori");
    public OutputPort refOutput = getOutputPorts().createPort("ref");

    /**
     * These strings serve both as the category values offered in the chart parameter and as the
     * case labels of the two switches, so each must stay identical in all three places.
     */
    private static final String XBAR_CHART = "XBar-Chart";
    private static final String R_CHART = "R-Chart";
    private static final String SIGMA_CHART = "Sigma-Chart";
    private static final String INDIVIDUAL_CHART = "Individual-Chart";
    private static final String MR_CHART = "MR-Chart";
    private static final String P_Chart = "p-Chart";
    private static final String NP_CHART = "np-Chart";
    private static final String C_CHART = "c-Chart";
    private static final String U_CHART = "u-Chart";

    /**
     * The c and u charts sit in the numerical list because their generators take the numeric
     * attribute; this array also controls when the numeric attribute parameter is visible.
     */
    public static final String[] NUMERICAL_CHARTS = {INDIVIDUAL_CHART, MR_CHART, R_CHART, SIGMA_CHART, XBAR_CHART, C_CHART, U_CHART};
    public static final String[] NOMINAL_CHARTS = {P_Chart, NP_CHART};
    /**
     * The concatenated order is the category order; because getParameterTypes passes default index
     * 0, Individual-Chart is the initial choice.
     */
    public static final String[] CHARTS = ArrayUtils.addAll(NUMERICAL_CHARTS, NOMINAL_CHARTS);

    /**
     * Constructor of the operator, also sets the meta data transformation rules
     *
     * @param description the description given by SolreVex
     */
    public ControlChartOperator(OperatorDescription description) {
        super(description);

        // Pass-through rules copy the input metadata unchanged to ori and ref, independent of the
        // chart rule below.
        getTransformer().addPassThroughRule(exaInput, oriOutput);
        getTransformer().addPassThroughRule(refInput, refOutput);

        // Predicts the chart_data columns at design time so later operators can see them before
        // the process runs.
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                try {
                    TableMetaData md = exaInput.getMetaData(TableMetaData.class);
                    TableMetaDataBuilder builder = new TableMetaDataBuilder(md);
                    // One REAL builder is reused for every numeric column, so each added column
                    // gets the same real-typed info.
                    ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(Column.TypeId.REAL);
                    builder.add("Target Line", columnInfoBuilder.build());
                    builder.add("UCL", columnInfoBuilder.build());
                    builder.add("LCL", columnInfoBuilder.build());

                    ColumnInfoBuilder inControlInfo = new ColumnInfoBuilder(Column.TypeId.NOMINAL);
                    // Declares the three possible indicator values up front, so the nominal
                    // column's dictionary is known in the metadata.
                    inControlInfo.addDictionaryValues(Arrays.asList("In Control Limits", "Not in Control Limits", "Unknown Control Status"));
                    builder.add("Control Indicator", inControlInfo.build());

                    // The chart-specific column name here must match what the generator actually
                    // produces, or design-time metadata and the delivered table will disagree.
                    String chartType = getParameterAsString(PARAMETER_VARIABLE_CHART_TYPE);
                    AbstractControlChartGenerator chartGenerator = null;
                    switch (chartType) {
                        case XBAR_CHART:
                            builder.add("X-Bar", columnInfoBuilder.build());
                            break;
                        case SIGMA_CHART:
                            builder.add("Sigma", columnInfoBuilder.build());
                            break;
                        case R_CHART:
                            builder.add("Range", columnInfoBuilder.build());
                            break;
                        case INDIVIDUAL_CHART:
                            builder.add("Individual", columnInfoBuilder.build());
                            break;
                        case MR_CHART:
                            builder.add("Moving Range", columnInfoBuilder.build());
                            break;
                        case P_Chart:
                            builder.add("p", columnInfoBuilder.build());
                            break;
                        case NP_CHART:
                            builder.add("np", columnInfoBuilder.build());
                            break;
                        case C_CHART:
                            builder.add("c", columnInfoBuilder.build());
                            break;
                        case U_CHART:
                            builder.add("u", columnInfoBuilder.build());
                            break;
                        // Reached only if the stored parameter holds a string that is not one of
                        // the nine labels.
                        default:
                            throw new IllegalStateException("Unexpected value for chart type: " + chartType);
                    }
                    // Metadata reaches chart_data only when the input offers table metadata; on
                    // IncompatibleMDClassException nothing is delivered, and the error is ignored.
                    exaOutput.deliverMD(builder.build());
                } catch (IncompatibleMDClassException e) {
                    // does not matter
                } catch (UndefinedParameterError e) {
                    // An unset chart parameter is turned into an unchecked exception, because
                    // transformMD cannot declare checked ones.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        // Both ports are read before any output is delivered, so a missing input fails before
        // anything is passed on.
        IOTable inputIOTable = exaInput.getData(IOTable.class);
        IOTable referenceIOTable = refInput.getData(IOTable.class);

        // The inputs are delivered as they came in, before the chart is built.
        oriOutput.deliver(inputIOTable);
        refOutput.deliver(referenceIOTable);
        String numericalAttributeName = this.getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
        String nominalAttributeName = this.getParameterAsString(PARAMETER_NOMINAL_ATTRIBUTE_NAME);
        String chartType = this.getParameterAsString(PARAMETER_VARIABLE_CHART_TYPE);
        int windowLength = this.getParameterAsInt(PARAMETER_WINDOW_LENGTH);

        AbstractControlChartGenerator chartGenerator = null;
        // Read for every chart type, but only the p and np constructors use it.
        String negativeClassName = this.getParameterAsString(PARAMTER_NEGATIVE_CLASS_NAME);

        switch (chartType) {
            case XBAR_CHART:
                chartGenerator = new XBarChartGenerator(windowLength, numericalAttributeName);
                break;
            case SIGMA_CHART:
                chartGenerator = new SigmaChartGenerator(windowLength, numericalAttributeName);
                break;
            case R_CHART:
                chartGenerator = new RChartGenerator(windowLength, numericalAttributeName);
                break;
            case INDIVIDUAL_CHART:
                chartGenerator = new IChartGenerator(windowLength, numericalAttributeName);
                break;
            case MR_CHART:
                chartGenerator = new MRChartGenerator(windowLength, numericalAttributeName);
                break;
            case P_Chart:
                chartGenerator = new PChartGenerator(windowLength, nominalAttributeName, negativeClassName);
                break;
            case NP_CHART:
                chartGenerator = new NPChartGenerator(windowLength, nominalAttributeName, negativeClassName);
                break;
            case C_CHART:
                chartGenerator = new CChartGenerator(windowLength, numericalAttributeName);
                break;
            case U_CHART:
                chartGenerator = new UChartGenerator(windowLength, numericalAttributeName);
                break;
            default:
                throw new IllegalStateException("Unexpected value for chart type: " + chartType);
        }

        // Training on the reference table must come first: limits learned here are what
        // createChart compares the input against.
        chartGenerator.train(referenceIOTable.getTable());

        // The operator's execution context is passed along so the generator builds its result
        // table within it.
        Table result = chartGenerator.createChart(inputIOTable.getTable(), BeltTools.getContext(this));
        exaOutput.deliver(new IOTable(result));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        // Default index 0 selects the first entry of CHARTS.
        types.add(new ParameterTypeCategory(PARAMETER_VARIABLE_CHART_TYPE, "Type of chart to be generated", CHARTS, 0, false));

        // Only REAL columns are offered for the numeric parameter, and only NOMINAL columns for
        // the nominal one.
        ParameterTypeAttribute numericalAttributes = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_NAME, "attribute to work on", exaInput, new int[]{Ontology.REAL});
        ParameterTypeAttribute nominalAttributes = new ParameterTypeAttribute(PARAMETER_NOMINAL_ATTRIBUTE_NAME, "attribute to work on", exaInput, new int[]{Ontology.NOMINAL});

        // Each attribute parameter is shown only when the chosen chart type is in its matching
        // array, so only one of the two is visible at a time.
        numericalAttributes.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_VARIABLE_CHART_TYPE, true, NUMERICAL_CHARTS));
        nominalAttributes.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_VARIABLE_CHART_TYPE, true, NOMINAL_CHARTS));

        types.add(numericalAttributes);
        types.add(nominalAttributes);
        // Optional, so the p and np generators may receive a null or empty class name.
        ParameterTypeString negativeClass = new ParameterTypeString(PARAMTER_NEGATIVE_CLASS_NAME, "the name of the negative class", true);
        negativeClass.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_VARIABLE_CHART_TYPE, true, NOMINAL_CHARTS));
        types.add(negativeClass);
        // The window length must be at least 1 and defaults to 10; the same value goes to every
        // generator.
        types.add(new ParameterTypeInt(PARAMETER_WINDOW_LENGTH, "length of the analysis window", 1, Integer.MAX_VALUE, 10, false));
        return types;
    }

}
