package com.solrevex.extension.datasearch.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datasearch.collection.TranslateOperatorCollection;
import com.solrevex.extension.datasearch.exampleset.TranslateExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.preprocessing.GuessValueTypes;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Advanced Fusion Operator performs duplicated row merging/fusion. It receives
 * a collection that contains translated tables. The goal of this operator is to
 * compute a utility score for each instance in the set of duplicate instances in the translated
 * table collection. The table with the instance with the highest utility score will win, and
 * the instance will be placed in the fused table for this subject.
 */
public class AdvancedFusionOperator extends Operator {
    public static final String PARAMETER_TABLE_WEIGHT_COVERAGE = "coverage weight";
    public static final String PARAMETER_TABLE_WEIGHT_RATIO = "ratio weight";
    public static final String PARAMETER_TABLE_WEIGHT_NON_MISSING_VALUES = "non missing values weight";

    public static final String PARAMETER_INSTANCE_WEIGHT_LEVENSHTEIN_DISSIMILARITY = "levenshtein dissimilarity weight" ;
    public static final String PARAMETER_INSTANCE_WEIGHT_JAROWINKLER_SIMILARITY = "jaro winkler similarity weight" ;
    public static final String PARAMETER_INSTANCE_WEIGHT_FUZZY_SIMILARITY = "fuzzy similarity weight" ;
    public static final String PARAMETER_DECIMAL_POINT_DELIMITER = "decimal point character for type guess";
    public static final String PARAMETER_SHOW_PROVENANCE = "show provenance";

    private InputPort translatedExampleSetInputPort = getInputPorts().createPort("collection of translated example sets", TranslateOperatorCollection.class);
    private OutputPort fusedTableOutputPort = getOutputPorts().createPort("fused example set");

    private static final Logger LOGGER = LogService.getRoot();
    public static final String LEVENSHTEIN_CROSS_DISTANCE_MEAN = "levenshteinCrossDistanceMean";
    public static final String JARO_WINKLER_CROSS_DISTANCE_MEAN = "jaroWinklerCrossDistanceMean";
    public static final String FUZZY_CROSS_DISTANCE_MEAN = "fuzzyCrossDistanceMean";

    public static final String PROVENANCE_ATTRIBUTE_NAME = "provenance";

    public AdvancedFusionOperator(OperatorDescription description){
        super(description);
        // Output meta-data is derived from the input's as a subset relation.
        getTransformer()
                .addRule(
                        new ExampleSetPassThroughRule(
                        translatedExampleSetInputPort,
                        fusedTableOutputPort,
                        SetRelation.SUBSET));
    }

    /**
     * This is the core method of the Advanced Table Fuse Operator. The power of this operator
     * lies in computing a utility score for each translated table corresponding to the original table
     * from the duplication candidate list. This is done with instance-level and table-level statistics.
     * @throws OperatorException when input is not valid.
     */

    public void doWork() throws OperatorException {
        // Weights are checked before the input is read, so an invalid sum fails even when the
        // collection is valid.
        validateInput();
        TranslateOperatorCollection translatedCollection =
                translatedExampleSetInputPort.getDataOrNull(TranslateOperatorCollection.class);
        ExampleSet fusedTable = null;

        // A missing or empty collection stops the process with a user error, since the first table
        // is needed as the base.
        if(translatedCollection != null && translatedCollection.size() > 0) {
            fusedTable = createFusedTable(translatedCollection);
            // The metric columns are carried over from the first table and are dropped here, after
            // fusion and before delivery.
            fusedTable = removeTemporaryMetricsAttributes(fusedTable);

            fusedTableOutputPort.deliver(fusedTable);
        } else {
            throw new UserError(this, "advanced_fusion.2002" );
        }
    }

    /**
     * The method checks that the sum of the weight parameters is not larger than 1.
     * @throws UserError if the sum of weigths is larger than 1.
     */

    private void validateInput() throws UserError {
        // Getting user parameter from operator's UI panel.
        double levensteinWeight = this.getParameterAsDouble(PARAMETER_INSTANCE_WEIGHT_LEVENSHTEIN_DISSIMILARITY);
        double jaroWinklerWeight = this.getParameterAsDouble(PARAMETER_INSTANCE_WEIGHT_JAROWINKLER_SIMILARITY);
        double fuzzyWeight = this.getParameterAsDouble(PARAMETER_INSTANCE_WEIGHT_FUZZY_SIMILARITY);
        double coverageWeight = this.getParameterAsDouble(PARAMETER_TABLE_WEIGHT_COVERAGE);
        double ratioWeight = this.getParameterAsDouble(PARAMETER_TABLE_WEIGHT_RATIO);
        double nonMissingValuesWeight = this.getParameterAsDouble(PARAMETER_TABLE_WEIGHT_NON_MISSING_VALUES);

        // If the summary weight is greater to 1.0, we notify the user about this.
        if(levensteinWeight + jaroWinklerWeight + fuzzyWeight + coverageWeight + ratioWeight + nonMissingValuesWeight > 1.0) {
            throw new UserError(this, "advanced_fusion.2001" );
        }
    }

    /**
     * Creates the fused table from the collection of translated tables.
     * The method goes through each translated table, computes the utility score for duplicate instances,
     * and then puts the value of the best scored instance into the fused table.
     * @param translatedCollection collection of translated example sets
     * @return the fused example set
     * @throws UndefinedParameterError if a weight parameter is not defined
     */
    protected ExampleSet createFusedTable(TranslateOperatorCollection translatedCollection)
            throws UndefinedParameterError {

        // The first table is the base of the fused table. Its rows fix the subjects and their
        // order, and its values stay wherever no candidate supplies one.
        ExampleSet firstOne = (ExampleSet) translatedCollection.getObjects().get(0);
        ExampleSet fusedTable = null;

        // Converting the first element to an InmemoryExampleSet (which is editable)
        fusedTable = MaterializeDataInMemory.materializeExampleSet(firstOne, 0);

        // Getting some meta-data from the translated set
        List<String> extensionAttributeNames = (List<String>) translatedCollection
                .getTargetSchema()
                .getUserData("extension-attributes");

        int totalIterationCount = 0;

        Attributes attributes = fusedTable.getAttributes();
        // The subject id is read only for log messages.
        AttributeRole subjectIdSpecialAttributeRole = attributes.findRoleBySpecialName("Subject_Attribute");
        Attribute subjectIdSpecialAttribute = subjectIdSpecialAttributeRole.getAttribute();

        // Getting user parameter from operator's UI panel.
        double levensteinWeight = this.getParameterAsDouble(PARAMETER_INSTANCE_WEIGHT_LEVENSHTEIN_DISSIMILARITY);
        double jaroWinklerWeight = this.getParameterAsDouble(PARAMETER_INSTANCE_WEIGHT_JAROWINKLER_SIMILARITY);
        double fuzzyWeight = this.getParameterAsDouble(PARAMETER_INSTANCE_WEIGHT_FUZZY_SIMILARITY);
        double coverageWeight = this.getParameterAsDouble(PARAMETER_TABLE_WEIGHT_COVERAGE);
        double ratioWeight = this.getParameterAsDouble(PARAMETER_TABLE_WEIGHT_RATIO);
        double nonMissingValuesWeight = this.getParameterAsDouble(PARAMETER_TABLE_WEIGHT_NON_MISSING_VALUES);

        // Fusing the values of each extension attribute.
        for(String extensionAttributeName : extensionAttributeNames) {
            Attribute extendedAttribute = fusedTable.getAttributes().get(extensionAttributeName);
            // The same provenance column is written for every extension attribute, so the last
            // attribute in the list decides its final value for each row.
            Attribute provenanceAttributeOfFusedTable = fusedTable.getAttributes().get(PROVENANCE_ATTRIBUTE_NAME);
            int indexOfFusedTableExample = 0;
            for(Example fusedTableExample : fusedTable) {
                // We collect the best utility score across all tables and best value based on this utility score
                double bestUtilityScore = 0.0;
                String bestInstanceValueBasedOnUtilityScore = "";
                String bestInstanceProvenanceValue = "";
                // Every table in the collection is a candidate, including the first table the
                // fused table was copied from.
                for(Object translatedExampleSetObject : translatedCollection.getObjects()) {
                    boolean foundNaN = false;

                    TranslateExampleSet candidateExampleSet = (TranslateExampleSet) translatedExampleSetObject;

                    // This is the utility score for an example computed from the table-level and instance-level statistics
                    double utilityScoreForExample = 0.0;

                    // Extracting meta-data stats from the translated table
                    double tableCoverage = candidateExampleSet.getMetaData().getCoverage();
                    double tableRatio = candidateExampleSet.getMetaData().getRatio();
                    // Empty values are taken as a share of the table, so 0.1 empty gives 0.9
                    // non-missing.
                    double tableNonMissing = 1.0 - candidateExampleSet.getMetaData().getEmptyValues();

                    // Extracting instance metrics from the translated example set.
                    Example candidateTranslateTableExample = candidateExampleSet.getExample(indexOfFusedTableExample);
                    Attribute levensteinAttribute = candidateTranslateTableExample.getAttributes().get(LEVENSHTEIN_CROSS_DISTANCE_MEAN);
                    Attribute jaroWinklerAttribute = candidateTranslateTableExample.getAttributes().get(JARO_WINKLER_CROSS_DISTANCE_MEAN);
                    Attribute fuzzyAttribute = candidateTranslateTableExample.getAttributes().get(FUZZY_CROSS_DISTANCE_MEAN);
                    Attribute provenanceAttributeOfTranslatedTable =
                            candidateTranslateTableExample.getAttributes().get(PROVENANCE_ATTRIBUTE_NAME);


                    // extracting current value of the candidate
                    String instanceLenvenshtein = candidateTranslateTableExample.getValueAsString(levensteinAttribute);
                    String instanceJaroWinkler = candidateTranslateTableExample.getValueAsString(jaroWinklerAttribute);
                    String instanceFuzzy = candidateTranslateTableExample.getValueAsString(fuzzyAttribute);


                    // If the values of the instance metrics are not missing
                    if (instanceLenvenshtein != null && instanceLenvenshtein.length() > 0 && !instanceLenvenshtein.equals("?") && !Double.isNaN(Double.parseDouble(instanceLenvenshtein))) {
                        // Calculating the utility score. To this end:
                        // Adding the values of the metrics
                        utilityScoreForExample = coverageWeight * tableCoverage + ratioWeight * tableRatio + nonMissingValuesWeight * tableNonMissing;
                        double instanceLenvesteinAsDouble = Double.parseDouble(instanceLenvenshtein);
                        double instanceJaroWinklerAsDouble = Double.parseDouble(instanceJaroWinkler);
                        double instanceFuzzyAsDouble = Double.parseDouble(instanceFuzzy);
                        utilityScoreForExample += levensteinWeight * instanceLenvesteinAsDouble
                                + jaroWinklerWeight * instanceJaroWinklerAsDouble
                                + fuzzyWeight * instanceFuzzyAsDouble;

                        // This step determines if the value is indeed the best one.
                        if (utilityScoreForExample > bestUtilityScore) {
                            // extract the value from the instance in the attribute inside the fused table
                            Example chosenExample = candidateExampleSet.getExample(indexOfFusedTableExample);
                            Attribute chosenTableExtendedAttribute = candidateExampleSet.getAttributes().get(extensionAttributeName);
                            String tempValueHolder = chosenExample.getValueAsString(chosenTableExtendedAttribute);
                            // The score is adopted only when the candidate has a value, so a
                            // higher-scored table without a value cannot block a lower-scored
                            // table that has one.
                            if(tempValueHolder != null && tempValueHolder.length() > 0 && !tempValueHolder.equals("?")){
                                bestUtilityScore = utilityScoreForExample;
                                bestInstanceValueBasedOnUtilityScore = tempValueHolder;
                                bestInstanceProvenanceValue = candidateTranslateTableExample.getValueAsString(provenanceAttributeOfTranslatedTable);
                                LOGGER.log(Level.INFO, "Best Utility Score Updated to: " + bestUtilityScore + " - Best Value Updated to: " + bestInstanceValueBasedOnUtilityScore + " for subject id = " + fusedTableExample.getValueAsString(subjectIdSpecialAttribute));
                            }
                        }
                        // If the values of the instance metrics are missing.
                    } else if (instanceLenvenshtein != null && instanceLenvenshtein.length() > 0 && !instanceLenvenshtein.equals("?") && Double.isNaN(Double.parseDouble(instanceLenvenshtein))) {
                        Example chosenExample = candidateExampleSet.getExample(indexOfFusedTableExample);
                        Attribute chosenTableExtendedAttribute = candidateExampleSet.getAttributes().get(extensionAttributeName);
                        String tempValueHolder = chosenExample.getValueAsString(chosenTableExtendedAttribute);
                        if(tempValueHolder != null && tempValueHolder.length() > 0 && !tempValueHolder.equals("?")){
                            bestUtilityScore = utilityScoreForExample;
                            bestInstanceValueBasedOnUtilityScore = tempValueHolder;
                            bestInstanceProvenanceValue  = candidateTranslateTableExample.getValueAsString(provenanceAttributeOfTranslatedTable);
                            LOGGER.log(Level.INFO, "Complementary value (selected without competition): " + bestInstanceValueBasedOnUtilityScore + " for subject id = " + fusedTableExample.getValueAsString(subjectIdSpecialAttribute));
                        }
                        // This is set even when the candidate's value is missing, so the search
                        // over tables ends here either way.
                        foundNaN = true;
                    }
                    // This counts every table examined for every row and attribute, including
                    // those skipped for missing metrics. It feeds only the log line below.
                    totalIterationCount++;

                    // found NaN, choose this value for complementation.
                    if(foundNaN) {
                        break;
                    }
                }
                // If no candidate supplied a value, the extension attribute keeps the value copied
                // from the first table, and only the provenance is cleared.
                if(bestInstanceValueBasedOnUtilityScore != null && bestInstanceValueBasedOnUtilityScore.length() > 0) {
                    fusedTableExample.setValue(extendedAttribute, bestInstanceValueBasedOnUtilityScore);
                    // setting the provenance value.
                    fusedTableExample.setValue(provenanceAttributeOfFusedTable, bestInstanceProvenanceValue);
                } else {
                    fusedTableExample.setValue(provenanceAttributeOfFusedTable, null);
                }
                indexOfFusedTableExample++;
            }
        }
        LOGGER.log(Level.INFO, "Total matches performed in all iterations = " + totalIterationCount);

        // Values are written as strings, so types are guessed afterwards using the configured
        // decimal character. If guessing fails, a warning is logged and the table is returned with
        // its current types.
        GuessValueTypes valueGuesser = new GuessValueTypes(this.getOperatorDescription());
        try {
            valueGuesser.setParameter("decimal_point_character", this.getParameterAsString(PARAMETER_DECIMAL_POINT_DELIMITER));
            fusedTable = valueGuesser.apply(fusedTable);
        } catch (OperatorException e) {
            LOGGER.log(Level.WARNING, "Error in GuessValueTypes: " + e.getMessage());
            e.printStackTrace();
        }

        return fusedTable;

    }


    /**
     * Logs the table-level metadata of one candidate in a single line.
     */
    protected void printTableStats(TranslateExampleSet candidateExampleSet) {
        LOGGER.log(Level.INFO, "" +
                "Table Name = " + candidateExampleSet.getUserData("table-name").toString() +
                "Table Coverage = " + candidateExampleSet.getMetaData().getCoverage() +
                "Table Ratio = " + candidateExampleSet.getMetaData().getRatio() +
                "Table Trust = " + candidateExampleSet.getMetaData().getTrust() +
                " Table Missing Values = " + candidateExampleSet.getMetaData().getEmptyValues() +
                "Table Score = " + candidateExampleSet.getMetaData().getTableScore() +
                " Table Levenstein = " + candidateExampleSet.getMetaData().getLevensteinCrossDistanceDissimilarityMistrust()  +
                "Table Jaro Winkler = " + candidateExampleSet.getMetaData().getJaroWinklerCrossDistanceSimilarityTrust() +
                "Table Fuzzy = " + candidateExampleSet.getMetaData().getFuzzyCrossDistanceSimilarityTrust()
        );
    }


    /**
     * Since (possibly) some of the attributes are used for internal computation.
     * This method removes them prior to delivering the fused example set.
     * @param fusedTable the fused example set
     * @return the fused example set without the temporary attributes
     */
    private ExampleSet removeTemporaryMetricsAttributes(ExampleSet fusedTable) {
        Attribute levensteinCrossDistanceAttribute = fusedTable.getAttributes().get(LEVENSHTEIN_CROSS_DISTANCE_MEAN);
        Attribute jaroWinklerCrossDistanceAttribute = fusedTable.getAttributes().get(JARO_WINKLER_CROSS_DISTANCE_MEAN);
        Attribute fuzzyCrossDistanceAttribute = fusedTable.getAttributes().get(FUZZY_CROSS_DISTANCE_MEAN);
        fusedTable.getAttributes().remove(levensteinCrossDistanceAttribute);
        fusedTable.getAttributes().remove(jaroWinklerCrossDistanceAttribute);
        fusedTable.getAttributes().remove(fuzzyCrossDistanceAttribute);

        // The provenance column filled during fusion is kept only when show provenance is enabled.
        if(!this.getParameterAsBoolean(PARAMETER_SHOW_PROVENANCE)) {
            Attribute provenanceAttribute = fusedTable.getAttributes().get(PROVENANCE_ATTRIBUTE_NAME);
            fusedTable.getAttributes().remove(provenanceAttribute);
        }

        return fusedTable;
    }

    /**
     * Outlines parameters of the Advanced Fusion Operator.
     * @return list of parameters
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        // All six weights share the range 0 to 1, and their defaults add up to 1.0, so the
        // operator passes validation as configured.
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeDouble(PARAMETER_INSTANCE_WEIGHT_JAROWINKLER_SIMILARITY,
                "The weight value for instance-level Jaro Winkler similarity distance statistic.",
                0,
                1,
                0.3,
                false));

        types.add(new ParameterTypeDouble(PARAMETER_INSTANCE_WEIGHT_FUZZY_SIMILARITY,
                "The weight value for instance-level Fuzzy similarity distance statistic.",
                0,
                1,
                0.3,
                false));

        types.add(new ParameterTypeDouble(PARAMETER_INSTANCE_WEIGHT_LEVENSHTEIN_DISSIMILARITY,
                "The weight value for instance-level Levenshtein dis-similarity distance statistic.",
                0,
                1,
                0.15,
                false));

        types.add(new ParameterTypeDouble(PARAMETER_TABLE_WEIGHT_NON_MISSING_VALUES,
                "The weight value for table-level non-missing values statistic.",
                0,
                1,
                0.15,
                false));

        types.add(new ParameterTypeDouble(PARAMETER_TABLE_WEIGHT_COVERAGE,
                "The weight value for table-level coverage statistic.",
                0,
                1,
                0.05,
                false));

        types.add(new ParameterTypeDouble(PARAMETER_TABLE_WEIGHT_RATIO,
                "The weight value for table-level ratio statistic.",
                0,
                1,
                0.05,
                false));

        ParameterTypeString PARAMETER_DECIMAL_POINT_DELIMITER_PARAMETER = new ParameterTypeString(
                PARAMETER_DECIMAL_POINT_DELIMITER,
                I18N.getGUIMessage("operator.parameter.advancedfuse_decimal_point.description"),
                // default value.
                ".",
                false
        );
        types.add(PARAMETER_DECIMAL_POINT_DELIMITER_PARAMETER);

        ParameterTypeBoolean PARAMETER_SHOW_PROVENANCE_PARAMETER = new ParameterTypeBoolean(
                PARAMETER_SHOW_PROVENANCE,
                I18N.getGUIMessage("operator.parameter.advancedfuse_show_provenance.description"),
                false
        );
        // The provenance switch is shown outside expert mode.
        PARAMETER_SHOW_PROVENANCE_PARAMETER.setExpert(false);
        types.add(PARAMETER_SHOW_PROVENANCE_PARAMETER);

        return types;
    }
}
