package com.solrevex.extension.timeseries.operator.basetransformation.peaktransformation;

import com.solrevex.extension.timeseries.operator.basetransformation.AbstractBaseTransformationOperator;
import com.solrevex.extension.timeseries.operator.helper.ExampleSetTimeSeriesHelper;
import com.solrevex.extension.timeseries.operator.helper.WrongConfiguredHelperException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.timeseriesanalysis.basetransformation.peaktransformation.AbstractPeakTransformation.PeakExtractionMethod;
import com.solrevex.timeseriesanalysis.basetransformation.peaktransformation.SeriesPeakTransformation;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base transformation {@link AbstractPeakTransformationOperator} implementation for all classes which makes
 * use of the {@link SeriesPeakTransformation}. Creation of the transformation is hereby handled
 * by the {@link #createPeakTransformation(boolean, int, boolean, boolean, PeakExtractionMethod, IRealValuesSeries)}
 * method and creates it based on the given parameters. Internally the series are needed to be
 * {@link IRealValuesSeries} and so also the resulting series are.
 */
public abstract class AbstractPeakTransformationOperator
        extends AbstractBaseTransformationOperator<IRealValuesSeries<Serializable>, IRealValuesSeries<Serializable>> {

    public static final String PARAMETER_ADD_PEAKED_SERIES = "add_peaked_series";
    public static final String PARAMETER_NUMBER_OF_PEAKS = "number_of_peaks";
    public static final String PARAMETER_USE_HEURISTICS = "use_heuristics";
    public static final String PARAMETER_IGNORE_INVALID_VALUES = "ignore_invalid_values";
    public static final String PARAMETER_EXTRACTION_METHOD = "peak_types";

    public AbstractPeakTransformationOperator(OperatorDescription description)
            throws WrongConfiguredHelperException {
        super(description);

        // Output metadata rule. With the input port unconnected, nothing is delivered at all. With
        // metadata that is not an ExampleSetMetaData, an empty ExampleSetMetaData is delivered.
        getTransformer().addRule(() -> {
            if (!exampleSetTimeSeriesHelper.getExampleSetInputPort().isConnected()) {
                return;
            }
            ExampleSetMetaData metaData = new ExampleSetMetaData();
            try {
                MetaData md = exampleSetTimeSeriesHelper.getExampleSetInputPort().getMetaData();
                if (!(md instanceof ExampleSetMetaData)) {
                    transformedExampleSetOutputPort.deliverMD(metaData);
                    return;
                }
                ExampleSetMetaData inputMd = (ExampleSetMetaData) md;
                // The indices attribute is copied first so it leads the output. If no attribute of
                // that name is found, it is left out without an error.
                if (getParameterAsBoolean("has_indices")) {
                    AttributeMetaData amd =
                            inputMd.getAttributeByName(getParameterAsString("indices_attribute"));
                    if (amd != null) {
                        metaData.addAttribute(amd.clone());
                    }
                }
                boolean addPeakSeries = getParameterAsBoolean(PARAMETER_ADD_PEAKED_SERIES);
                // Only attributes picked by the subset selector reach the output metadata. The
                // remaining input attributes are not added here, since the metadata starts empty.
                for (AttributeMetaData amd : exampleSetTimeSeriesHelper.getAttributeSubsetSelector()
                                                                        .getMetaDataSubset(inputMd,
                                                                                           exampleSetTimeSeriesHelper.isIncludeSpecialAttributes())
                                                                        .getAllAttributes()) {
                    if (amd != null) {
                        metaData.addAttribute(amd.clone());
                        // Each selected attribute keeps its own metadata and is followed by an
                        // attribute named with the "_indicator" suffix, using the same value type.
                        metaData.addAttribute(new AttributeMetaData(amd.getName() + "_indicator",
                                                                    amd.getValueType()));
                        if (addPeakSeries) {
                            metaData.addAttribute(new AttributeMetaData(amd.getName() + "_peaked",
                                                                        amd.getValueType()));
                        }
                    }
                }
                // The output metadata reports the same number of examples as the input.
                metaData.setNumberOfExamples(inputMd.getNumberOfExamples().copy());

            } catch (UndefinedParameterError e) {
                // An undefined parameter does not abort the rule. A warning is logged if a logger
                // exists, and the attributes gathered so far are still delivered below.
                if (getLogger() != null) {
                    getLogger().warning(e.getMessage());
                }
            }

            transformedExampleSetOutputPort.deliverMD(metaData);
        });
    }

    /**
     * Abstract method which needs to be implemented by all the transformations extending this class.
     *
     * @param addPeakedSeries         if true the created {@link SeriesPeakTransformation} must add a series
     *                                containing the series values during the peaks
     * @param numberOfPeaks           amount of peaks to find inside the series
     * @param useHeuristics           if true the transformation should try to detect the parameters on its own
     * @param skipInvalidValues       if true invalid values inside the series should be skipped
     * @param extractedPeaksIndicator the type of peaks which should be detected
     * @param inputSeries             the series which should be transformed, not to be changed
     * @return               a new SeriesPeakTransformation which can find peaks in a series
     * @throws UserError
     */
    protected abstract SeriesPeakTransformation<Serializable> createPeakTransformation(boolean addPeakedSeries,
                                                                                       int numberOfPeaks,
                                                                                       boolean useHeuristics,
                                                                                       boolean skipInvalidValues,
                                                                                       PeakExtractionMethod extractedPeaksIndicator,
                                                                                       IRealValuesSeries<Serializable> inputSeries)
            throws UserError;

    /**
     * Extending classes should return here all the parameters which should be added before the
     * @link {@link #PARAMETER_ADD_PEAKED_SERIES} parameter.
     *
     * @return a list of all the specific parameter which should be added before the
     * {@link #PARAMETER_ADD_PEAKED_SERIES} parameter.
     */
    protected abstract List<ParameterType> parameterTypesBeforeAddPeakedSeries();

    /**
     * Extending classes should return here all the parameters which should be added after the
     * @link {@link #PARAMETER_ADD_PEAKED_SERIES} parameter.
     *
     * @return a list of all the specific parameter which should be added after the
     * {@link #PARAMETER_ADD_PEAKED_SERIES} parameter.
     */
    protected abstract List<ParameterType> parameterTypesAfterAddPeakedSeries();

    /**
     * The order here is the order shown to the user. It runs peaks, peak types and heuristics,
     * then the subclass parameters, then add_peaked_series, then the expert option
     * ignore_invalid_values, and finally the trailing subclass parameters.
     */
    @Override
    public List<ParameterType> getAdditionalParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_PEAKS,
                "Number of peaks extracted.", 0, Integer.MAX_VALUE, 5, false));

        // The choices are the PeakExtractionMethod constants in declaration order, via toString.
        // The default index 3 is the fourth constant, so reordering the enum changes the default.
        types.add(new ParameterTypeCategory(PARAMETER_EXTRACTION_METHOD,
                "Types of peaks to be detected",
                Arrays.stream(PeakExtractionMethod.values())
                      .map(Enum::toString)
                      .toArray(String[]::new),
                3, false));

        types.add(new ParameterTypeBoolean(PARAMETER_USE_HEURISTICS,
                "If selected a heuristic is used for the parameters of the peak detection algorithm.",
                false, false));

        types.addAll(parameterTypesBeforeAddPeakedSeries());

        types.add(new ParameterTypeBoolean(PARAMETER_ADD_PEAKED_SERIES,
                "If selected the peaked series will be added, which contains the actual values for the found peaks and missing values for non-peak areas.",
                true, false));

        types.add(new ParameterTypeBoolean(PARAMETER_IGNORE_INVALID_VALUES,
                "If selected invalid values (missing, positive and negative infinity) will be skipped " + "in the detection of the peaks.",
                false, true));

        types.addAll(parameterTypesAfterAddPeakedSeries());

        return types;
    }

    /**
     * Reads the shared parameters on each call and hands them to the subclass hook. The hook takes
     * skipInvalidValues before the extraction method, unlike the order in which they are read
     * here.
     */
    @Override
    public SeriesPeakTransformation<Serializable> createBaseTransformation(IRealValuesSeries<Serializable> inputSeries)
            throws UserError {
        boolean addPeakedSeries = getParameterAsBoolean(PARAMETER_ADD_PEAKED_SERIES);
        int numberOfPeaks = getParameterAsInt(PARAMETER_NUMBER_OF_PEAKS);
        boolean useHeuristics = getParameterAsBoolean(PARAMETER_USE_HEURISTICS);
        // The stored category string is mapped back to the enum, so getMethod has to accept the
        // same toString values offered as choices.
        PeakExtractionMethod peakExtractionMethod =
                PeakExtractionMethod.getMethod(getParameterAsString(PARAMETER_EXTRACTION_METHOD));
        boolean skipInvalidValues = getParameterAsBoolean(PARAMETER_IGNORE_INVALID_VALUES);

        return createPeakTransformation(addPeakedSeries,
                                        numberOfPeaks,
                                        useHeuristics,
                                        skipInvalidValues,
                                        peakExtractionMethod,
                                        inputSeries);
    }

    @Override
    protected String getTransformedOutputPortName() {
        return "peak transformed example set";
    }

    /**
     * Adding the peaked series costs one more block of progressCallsInGetMethod: four blocks
     * instead of three.
     */
    @Override
    protected int getNumberOfProgressCalls() throws UserError {
        if (getParameterAsBoolean(PARAMETER_ADD_PEAKED_SERIES)) {
            return 4 * progressCallsInGetMethod;
        } else {
            return 3 * progressCallsInGetMethod;
        }
    }

    /**
     * Indices are optional, which matches the has_indices check in the metadata rule above.
     */
    @Override
    protected ExampleSetTimeSeriesHelper.IndiceHandling getIndicesHandling() {
        return ExampleSetTimeSeriesHelper.IndiceHandling.OPTIONAL_INDICES;
    }

}
