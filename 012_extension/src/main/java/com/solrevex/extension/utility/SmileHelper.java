package com.solrevex.extension.utility;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.error.AttributeWrongTypeError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.Ontology;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.util.Pair;

import smile.data.AttributeDataset;
import smile.data.DateAttribute;
import smile.data.NominalAttribute;
import smile.data.NumericAttribute;
import smile.data.StringAttribute;

/**
 * Converts ExampleSets into the arrays and data sets needed by the Smile library.
 *
 * Furthermore, this class provides methods for the determination of the number of threads
 * that Smile shall use.
 */
public class SmileHelper {

    /** name of the descriptor to set the number of threads smile uses */
    public static final String SMILE_THREAD_DESCRIPTOR = "smile.threads";

    /** name of the parameter determining if execution should be made reproducible */
    public static final String PARAMETER_REPRODUCIBLE = "reproducible";

    /**
     * Only static helpers are offered, so instances are never created.
     */
    private SmileHelper() {
        // nothing needs to be done here
    }

    /**
     * Converts the example set into a data matrix and a label array. If labelAttribute is null,
     * the label array will be null.
     *
     * @param exaSet            ExampleSet to be converted to array
     * @param attributeList     List of attributes to be used during conversion
     * @param labelAttribute    Parameter can be null! The attribute whose values form the label array
     * @return                  Pair<DoubleArray, DoubleArray>. First contains double[][], where each row contains the
     *                          data for one example. Second contains double[], where each entry contains the
     *                          label for one example.
     */
    private static Pair<double[][], double[]> convertExampleSetToDoubleArrays(ExampleSet exaSet,
                                                                              List<Attribute> attributeList,
                                                                              Attribute labelAttribute) {
        // Rows follow the example set's iteration order and columns follow attributeList. For
        // example, 3 examples and 2 attributes give a 3x2 matrix and, with a label, a label array
        // of length 3.
        double[][] valueMatrix = new double[exaSet.size()][attributeList.size()];
        double[] labelData = null;
        // With no label attribute the label array stays null, so callers reading getSecond() must
        // handle null.
        if (labelAttribute != null) {
            labelData = new double[exaSet.size()];
        }
        int exaCounter = 0;
        for (Example e : exaSet) {

            if (labelAttribute != null) {
                labelData[exaCounter] = e.getValue(labelAttribute);
            }

            int attCounter = 0;
            for (Attribute a : attributeList) {
                // Values come from getValue, so nominal attributes yield their mapping index
                // rather than the text.
                valueMatrix[exaCounter][attCounter] = e.getValue(a);
                attCounter++;
            }
            exaCounter++;
        }
        return new Pair<>(valueMatrix, labelData);
    }

    /**
     *
     * @param exaSet                    ExampleSet to be converted into Double Array
     * @param atts                      Attributes of the exampleSet, that shall be considered. atts.size() will be the second dimension of the Double Array
     * @return                          The double array, where rows are examples and columns are the Double Array Value.
     */
    public static double[][] exampleSetToDoubleArray(ExampleSet exaSet, List<Attribute> atts){
        return convertExampleSetToDoubleArrays(exaSet, atts, null).getFirst();
    }

    /**
     *
     * @param exaSet                    ExampleSet to be converted into Double Array
     * @param atts                      Attributes of the exampleSet, that shall be considered. atts.size() will be the second dimension of the Double Array
     * @return                          The double array, where rows are examples and columns are the Double Array Value.
     */
    public static double[][] exampleSetToDoubleArray(ExampleSet exaSet, Set<Attribute> atts){
        // Column order follows the set's iteration order, so callers needing a fixed order should
        // pass a List.
        List<Attribute> convertedAtts = new LinkedList<>();
        convertedAtts.addAll(atts);
        return convertExampleSetToDoubleArrays(exaSet, convertedAtts, null).getFirst();
    }

    /**
     *
     * @param exaSet                    ExampleSet to be converted into Double Array
     * @param atts                      Attributes of the exampleSet, that shall be considered. atts.size() will be the second dimension of the Double Array
     * @return                          The double array, where rows are examples and columns are the Double Array Value.
     */
    public static double[][] exampleSetToDoubleArray(ExampleSet exaSet, Attributes atts){
        List<Attribute> convertedAtts = new LinkedList<>();
        for (Attribute a : atts){
            convertedAtts.add(a);
        }
        return convertExampleSetToDoubleArrays(exaSet, convertedAtts, null).getFirst();
    }

    /**
     *
     * @return Pair<double[][], double[]>
     */
    public static Pair<double[][], double[]> exampleSetToDataAndLabelArray(ExampleSet exaSet, List<Attribute> dataAttributeList, Attribute labelAttribute) {
        return convertExampleSetToDoubleArrays(exaSet, dataAttributeList, labelAttribute);
    }

    /**
     *
     * @return Pair<double[][], double[]>
     */
    public static Pair<double[][], double[]> exampleSetToDataAndLabelArray(ExampleSet exaSet, Attributes dataAttributes, Attribute labelAttribute) {
        List<Attribute> convertedAtts = new LinkedList<>();
        for (Attribute a : dataAttributes){
            convertedAtts.add(a);
        }
        return convertExampleSetToDoubleArrays(exaSet, convertedAtts, labelAttribute);
    }

    /**
     * Takes an example and return an array with doubles in it.
     *
     * @param example           Example to be converted to Double[]
     * @param attributeList     Attributes of the example, that shall be considered. atts.size() will be the array size, since this method returns a single-dimensional array.
     * @return                  The array, where entries are Double Array Value for the respective attribute.
     */
    public static double[] exampleToData(Example example, List<Attribute> attributeList) {
        double[] data = new double[attributeList.size()];
        int attributeCounter = 0;
        for (Attribute attribute : attributeList) {
            data[attributeCounter] = example.getValue(attribute);
            attributeCounter++;
        }
        return data;
    }


    /**
     * Returns a AttributeDataSet which corresponds to the given example set
     *
     * @param operator the used {@link Operator}
     * @param exa the example set
     * @return the {@link AttributeDataset} generated from the data table
     * @throws ParseException
     * @throws AttributeWrongTypeError
     */
    public static AttributeDataset getDataSet(final Operator operator, final ExampleSet exa) throws ParseException, AttributeWrongTypeError {
        // get Smile attributes
        final List<smile.data.Attribute> smileAtts = new ArrayList<>();
        // Nominal attributes become StringAttribute rather than NominalAttribute. Attributes that
        // are neither numerical, nominal nor date-time get no Smile attribute.
        for (final Attribute a : exa.getAttributes()) {
            if (a.isNumerical()) {
                smileAtts.add(new NumericAttribute(a.getName()));
            } else if (a.isNominal()) {
                smileAtts.add(new StringAttribute(a.getName()));
            }
            // datetime handling
            else if (a.isDateTime()) {
                smileAtts.add(new DateAttribute(a.getName()));
            }
        }

        // get smile label attribute
        final Attribute label = exa.getAttributes().getLabel();
        smile.data.Attribute response = null;
        // The example set must have a label. Labels that are neither numerical nor nominal are
        // rejected with AttributeWrongTypeError.
        if (label.isNumerical()) {
            response = new NumericAttribute(exa.getAttributes().getLabel().getName());
        } else if (label.isNominal()) {
            response = new NominalAttribute(exa.getAttributes().getLabel().getName());
        } else {
            // invalid label
            throw new AttributeWrongTypeError(operator, exa.getAttributes().getLabel(), new int[] { Ontology.NUMERICAL, Ontology.NOMINAL });
        }

        // create smile attributeDataset
        final smile.data.Attribute[] attr = new smile.data.Attribute[smileAtts.size()];
        smileAtts.toArray(attr);
        final AttributeDataset ds = new AttributeDataset("name", attr, response);

        // add data to smile dataset
        for (final Example e : exa) {
            // One row per example, sized to the Smile attribute count, not to the example's
            // attribute count.
            final double[] x = new double[attr.length];

            // values
            int i = 0;
            for (final Attribute a : e.getAttributes()) {
                // Column i is parsed by attr[i]. Both loops walk the regular attributes in the
                // same order, so positions line up only while every regular attribute received a
                // Smile attribute above.
                x[i] = attr[i].valueOf(e.getValueAsString(a));
                ++i;
            }

            // label element
            if (label.isNominal()) {
                // The class index comes from the ExampleSet's own nominal mapping, so Smile class
                // numbers match SolreVex's indices rather than any mapping held by the response
                // attribute.
                final int y = label.getMapping().mapString(e.getNominalValue(label));
                ds.add(x, y);
            } else {
                // A numerical label is written out as a string and parsed back by the
                // NumericAttribute.
                final double y = response.valueOf(e.getValueAsString(e.getAttributes().getLabel()));
                ds.add(x, y);
            }
        }
        return ds;
    }


    /**
     * This method handles the setting of the global variables influencing the thread number and returns the reproducible
     * parameter if needed to pass it to fit methods.
     *
     * @param operator  the operator calling
     * @return          true iff reproducible mode is selected
     */
    public static boolean handleReproducible(Operator operator) {
        // The property is set before the value is returned, so it is already in place when the
        // caller starts fitting.
        handleSmileThreads(operator, operator.getParameterAsBoolean(PARAMETER_REPRODUCIBLE));
        return operator.getParameterAsBoolean(PARAMETER_REPRODUCIBLE);
    }

    /**
     * This method sets the system property smile.threads. If reproducibility is forced, a single thread is used.
     * Otherwise the parallelism of the operator's concurrency context is used.
     *
     * @param operator              the operator whose concurrency context determines the parallelism
     * @param forceReproducibility  boolean forcing the usage of the one thread in favor of reproducibility
     */
    public static void handleSmileThreads(Operator operator, boolean forceReproducibility) {
        if (forceReproducibility) {
            // A system property is JVM-wide, so this also changes the thread count for any other
            // Smile use in the same process until it is cleared.
            System.setProperty(SMILE_THREAD_DESCRIPTOR, "1");
        } else {
            // Without reproducibility, the thread count equals the parallelism of the operator's
            // concurrency context.
            System.setProperty(SMILE_THREAD_DESCRIPTOR, Integer.toString(Resources.getConcurrencyContext(operator).getParallelism()));
        }
    }

    /** Clears the smile.threads property.
     */
    public static void clearSmileThreads(){
        // Removing the property keeps a later run from inheriting this operator's thread count.
        System.clearProperty(SMILE_THREAD_DESCRIPTOR);
    }

    /**
     * Returns a list of parameters in order to make the determinism of the model trainings optional.
     *
     * @return the list of parameters
     */
    public static List<ParameterType> getReproducibleParameter() {
        List<ParameterType> types = new ArrayList<>();
        // The default is false, so multithreaded execution is used unless the user selects
        // reproducibility.
        types.add(new ParameterTypeBoolean(PARAMETER_REPRODUCIBLE, "If this parameter is selected the smile library only uses one thread to ensure reproducibility. Otherwise the number of threads is given by the used license.", false, true));
        return types;
    }



}
