package com.solrevex.extension.datasearch.collection;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datasearch.exampleset.DataSearchExampleSet;
import com.solrevex.extension.datasearch.operator.CreateCorrespondencesOperator;
import com.solrevex.extension.datasearch.operator.DataSearchOperator;
import com.solrevex.operator.Operator;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DataSearchOperatorCollection extends DataSearchCollection, and holds {@link DataSearchExampleSet} objects.
 * It also holds the schema level and instance level correspondences, and the relevance strength, of those
 * referenced tables.
 *
 */
public class DataSearchOperatorCollection extends DataSearchCollection<DataSearchExampleSet> {

    /**
     * For serialization
     */
    private static final long serialVersionUID = -121906010732625807L;

    /**
     * Stays null until createOrUpdateRelevanceStrength or the setter has been called.
     */
    private ExampleSet relevanceStrengthExampleSet;

    private static Logger LOGGER = LogService.getRoot();

    /**
     * Override of DataSearchCollection object on calculateCollectionStatistics() method. This details the data collection
     * statistics for the data search collection object.<br/>
     *
     * It generates summary collection metrics (min, max and average per metric) and an {@link ExampleSet}
     * holding one row of metrics per table.<br/>
     *
     * Note:<br/>
     *     - Confidence values does not get included in the calculation.
     */
    @Override
    public void calculateCollectionStatistics() {
        // Minimums start at 1 and maximums at 0, so metrics are expected in [0, 1]; with no
        // statistics each minimum stays 1 and each maximum stays 0.
        this.coverageMin = 1;
        this.coverageMax = 0;
        this.coverageAvg = 0;
        double coverageSum = 0;

        this.ratioMin = 1;
        this.ratioMax = 0;
        this.ratioAvg = 0;
        double ratioSum = 0;

        this.trustMin = 1;
        this.trustMax = 0;
        this.trustAvg = 0;
        double trustSum = 0;

        this.emptyValuesMin = 1;
        this.emptyValuesMax = 0;
        this.emptyValuesAvg = 0;
        double emptyValuesSum = 0;

        this.tableScoreMin = 1;
        this.tableScoreMax = 0;
        this.tableScoreAvg = 0;
        double tableScoreSum = 0;

        //Create example set for visualization
        List<Attribute> listOfAttributes = new LinkedList<>();
        Attribute tableAttribute;

        tableAttribute = AttributeFactory.createAttribute("coverage", Ontology.REAL);
        listOfAttributes.add(tableAttribute);
        tableAttribute = AttributeFactory.createAttribute("ratio", Ontology.REAL);
        listOfAttributes.add(tableAttribute);
        tableAttribute = AttributeFactory.createAttribute("trust", Ontology.REAL);
        listOfAttributes.add(tableAttribute);
        tableAttribute = AttributeFactory.createAttribute("missing values", Ontology.REAL);
        listOfAttributes.add(tableAttribute);
        tableAttribute = AttributeFactory.createAttribute("table_score", Ontology.REAL);
        listOfAttributes.add(tableAttribute);

        ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAttributes);

        // Rows follow the iteration order of collectionStatistics and carry no table name, so a
        // row can only be matched back to its table through that order.
        for (DataSearchCollection<DataSearchExampleSet>.Statistics statistic : collectionStatistics.values()) {
            // Array positions must follow the attribute order used to build listOfAttributes
            // above: coverage, ratio, trust, missing values, table_score.
            double[] doubleArray = new double[listOfAttributes.size()];
            doubleArray[0] = statistic.getCoverage();
            doubleArray[1] = statistic.getRatio();
            doubleArray[2] = statistic.getTrust();
            doubleArray[3] = statistic.getEmptyValues();
            doubleArray[4] = statistic.getTableScore();

            DoubleArrayDataRow row = new DoubleArrayDataRow(doubleArray);
            exampleSetBuilder.addDataRow(row);

            coverageSum += statistic.getCoverage();
            if (statistic.getCoverage() < coverageMin) {
                coverageMin = statistic.getCoverage();
            }
            if (statistic.getCoverage() > coverageMax) {
                coverageMax = statistic.getCoverage();
            }

            ratioSum += statistic.getRatio();
            if (statistic.getRatio() < ratioMin) {
                ratioMin = statistic.getRatio();
            }
            if (statistic.getRatio() > ratioMax) {
                ratioMax = statistic.getRatio();
            }

            trustSum += statistic.getTrust();
            if (statistic.getTrust() < trustMin) {
                trustMin = statistic.getTrust();
            }
            if (statistic.getTrust() > trustMax) {
                trustMax = statistic.getTrust();
            }

            emptyValuesSum += statistic.getEmptyValues();
            if (statistic.getEmptyValues() < emptyValuesMin) {
                emptyValuesMin = statistic.getEmptyValues();
            }
            if (statistic.getEmptyValues() > emptyValuesMax) {
                emptyValuesMax = statistic.getEmptyValues();
            }

            tableScoreSum += statistic.getTableScore();
            if (statistic.getTableScore() < tableScoreMin) {
                tableScoreMin = statistic.getTableScore();
            }
            if (statistic.getTableScore() > tableScoreMax) {
                tableScoreMax = statistic.getTableScore();
            }
        }

        // Dividing doubles by a zero count gives NaN rather than throwing, which is why the
        // averages need the NaN check below.
        double count = collectionStatistics.size();

        //An empty collection yields NaN here, which is mapped to 0 below
        this.coverageAvg = coverageSum / count;
        this.ratioAvg = ratioSum / count;
        this.trustAvg = trustSum/ count;
        this.emptyValuesAvg = emptyValuesSum / count;
        this.tableScoreAvg = tableScoreSum / count;

        // Formatting with Locale.ROOT keeps '.' as the decimal separator so Double.parseDouble can
        // read the result back; with HALF_UP, 0.125 becomes "0.13" and 0.5 stays "0.5".
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setRoundingMode(RoundingMode.HALF_UP);
        // Each value is rounded to at most two decimals by a format-and-parse round trip; a NaN is
        // replaced by 0.0 instead of being formatted.
        this.coverageMin = Double.parseDouble(!Double.isNaN(this.coverageMin) ? df.format(this.coverageMin) : "0.00");
        this.coverageMax = Double.parseDouble(!Double.isNaN(this.coverageMax) ? df.format(this.coverageMax) : "0.00");
        this.coverageAvg = Double.parseDouble(!Double.isNaN(this.coverageAvg) ? df.format(this.coverageAvg) : "0.00");

        this.ratioMin = Double.parseDouble(!Double.isNaN(this.ratioMin) ? df.format(this.ratioMin) : "0.00");
        this.ratioMax = Double.parseDouble(!Double.isNaN(this.ratioMax) ? df.format(this.ratioMax) : "0.00");
        this.ratioAvg = Double.parseDouble(!Double.isNaN(this.ratioAvg) ? df.format(this.ratioAvg) : "0.00");

        this.trustMin = Double.parseDouble(!Double.isNaN(this.trustMin) ? df.format(this.trustMin) : "0.00");
        this.trustMax = Double.parseDouble(!Double.isNaN(this.trustMax) ? df.format(this.trustMax) : "0.00");
        this.trustAvg = Double.parseDouble(!Double.isNaN(this.trustAvg) ? df.format(this.trustAvg) : "0.00");

        this.emptyValuesMin = Double.parseDouble(!Double.isNaN(this.emptyValuesMin) ? df.format(this.emptyValuesMin) : "0.00");
        this.emptyValuesMax = Double.parseDouble(!Double.isNaN(this.emptyValuesMax) ? df.format(this.emptyValuesMax) : "0.00");
        this.emptyValuesAvg = Double.parseDouble(!Double.isNaN(this.emptyValuesAvg) ? df.format(this.emptyValuesAvg) : "0.00");

        this.tableScoreMin = Double.parseDouble(!Double.isNaN(this.tableScoreMin) ? df.format(this.tableScoreMin) : "0.00");
        this.tableScoreMax = Double.parseDouble(!Double.isNaN(this.tableScoreMax) ? df.format(this.tableScoreMax) : "0.00");
        this.tableScoreAvg = Double.parseDouble(!Double.isNaN(this.tableScoreAvg) ? df.format(this.tableScoreAvg) : "0.00");

        // Every call replaces the previous metrics example set instead of appending to it.
        super.metricsExampleSet = exampleSetBuilder.build();
    }

    /**
     * This will deliver an instance of this {@link DataSearchOperatorCollection} object to the
     * currently running {@link com.solrevex.Process} by finding the {@link Operator} from the root operator
     * that contains the same reference name as the currently executed {@link Operator} from
     * the running process, and utilizing the {@link DataSearchOperator#deliverProcessedExampleSetCollection}
     * method in order to deliver this object.
     *
     * Note: If the running process is an outside process and name collision happens for another
     * {@link DataSearchOperator}, then this would not know whether to run or not.
     *
     * @param tableCollection {@link DataSearchOperatorCollection}
     */
    public void invokeRedelivery(DataSearchOperatorCollection tableCollection) {
        // Without a process nothing is delivered and only a warning is logged.
        if (super.process != null) {
            // Operators are matched by name alone, so an inner operator with the same name as the
            // current one is treated as its target.
            final String currentOperatorName = process.getCurrentOperator().getName();
            final List<Operator> listOfOperators = process.getRootOperator().getAllInnerOperators();

            for (Operator operator: listOfOperators) {
                //Found a matching operator, cast the instance and apply the matching methods
                if (operator.getName().equals(currentOperatorName)) {
                    if (operator instanceof DataSearchOperator) {
                        DataSearchOperator dataSearchOperatorInstance = (DataSearchOperator) operator;
                        // The collection is delivered first, then the schema-level
                        // correspondences, then the instance-level ones.
                        dataSearchOperatorInstance.deliverProcessedExampleSetCollection(tableCollection);
                        dataSearchOperatorInstance.deliverProcessedSchemaCorrespondences(tableCollection.getCorrespondencesSchemaLevel());
                        dataSearchOperatorInstance.deliverProcessedInstanceCorrespondences(tableCollection.getCorrespondencesInstanceLevel());
                    } else if (operator instanceof CreateCorrespondencesOperator) {
                        CreateCorrespondencesOperator createCorrespondencesOperatorInstance = (CreateCorrespondencesOperator) operator;
                        createCorrespondencesOperatorInstance.deliverProcessedExampleSetCollection(tableCollection);
                        createCorrespondencesOperatorInstance.deliverProcessedSchemaCorrespondences(tableCollection.getCorrespondencesSchemaLevel());
                        createCorrespondencesOperatorInstance.deliverProcessedInstanceCorrespondences(tableCollection.getCorrespondencesInstanceLevel());
                    }
                    // The loop stops at the first name match, even when that operator is neither
                    // of the two handled types and nothing was delivered.
                    break;
                }
                //Found none, just ignore
            }

        } else {
            LOGGER.log(Level.WARNING, "This process was null");
        }
    }

    /**
     * A getter for the {@link ExampleSet} object that holds the generated relevance strength for this collection.
     *
     * @return {@link ExampleSet} The relevance strength example set
     */
    public ExampleSet getRelevanceStrengthExampleSet() {
        return this.relevanceStrengthExampleSet;
    }

    /**
     * A setter for the {@link ExampleSet} object that holds the generated relevance strength for this collection.
     *
     * @param relevanceStrengthExampleSet An ExampleSet object that contains the relevance strength
     */
    public void setRelevanceStrengthExampleSet(ExampleSet relevanceStrengthExampleSet) {
        this.relevanceStrengthExampleSet = relevanceStrengthExampleSet;
    }

    /**
     * A getter for the {@link ExampleSet} object that holds the instance correspondences for this collection.
     *
     * @return {@link ExampleSet} correspondences instance level
     */
    public ExampleSet getCorrespondencesInstanceLevel() {
        return super.correspondencesInstanceLevel;
    }

    /**
     * A setter for the {@link ExampleSet} object that holds the instance correspondences for this collection.
     *
     * @param correspondencesInstanceLevel {@link ExampleSet} correspondences instance level
     */
    public void setCorrespondencesInstanceLevel(ExampleSet correspondencesInstanceLevel) {
        super.correspondencesInstanceLevel = correspondencesInstanceLevel;
    }

    /**
     * A getter for the {@link ExampleSet} object that holds the schema correspondences for this collection.
     *
     * @return {@link ExampleSet} correspondences schema level
     */
    public ExampleSet getCorrespondencesSchemaLevel() {
        return super.correspondencesSchemaLevel;
    }

    /**
     * A setter for the {@link ExampleSet} object that holds the schema correspondences for this collection.
     *
     * @param correspondencesSchemaLevel {@link ExampleSet} correspondences schema level
     */
    public void setCorrespondencesSchemaLevel(ExampleSet correspondencesSchemaLevel) {
        super.correspondencesSchemaLevel = correspondencesSchemaLevel;
    }

    /**
     * Generates or updates the relevance strength for this object based on the generated schema-level
     * and generated instance-level {@link ExampleSet} for this collection.<br/>
     * In order for this to work, it will iterate the table names in the previously
     * set correspondencesSchemaLevel/CorrespondencesInstanceLevel table and create a new ExampleSet
     * in the form:<br/>
     * [ table | # of schema matches | # of instance matches ].<br/>
     *
     * Note:<br/>
     *     - Tables without schema matches but with instance matches would not be included.<br/>
     *     - Tables with schema matches but without instance matches would not be included.<br/>
     */
    public ExampleSet createOrUpdateRelevanceStrength() {

        // The counters are reset so that repeated calls recompute them instead of adding to
        // earlier totals.
        this.numberOfUniqueSchemaMatchedTable = 0;
        this.numberOfUniqueInstanceMatchedTables = 0;
        this.numberOfBothSchemaAndInstanceMatchedTables = 0;

        Map<String, Integer> columnReferenceCountForTables = new HashMap<>();
        Map<String, Integer> rowReferenceCountForTables = new HashMap<>();
        String tableName;

        //Schema-level
        Attributes attributesOfSchemaExampleSet = super.correspondencesSchemaLevel.getAttributes();
        for (Example example: super.correspondencesSchemaLevel) {
            tableName = example.getValueAsString(attributesOfSchemaExampleSet.get("table"));

            if (columnReferenceCountForTables.containsKey(tableName)) {
                int count = columnReferenceCountForTables.get(tableName);
                count++;
                columnReferenceCountForTables.put(tableName, new Integer(count));
            } else {
                columnReferenceCountForTables.put(tableName, new Integer(1));
                // Incremented only when a table name is seen for the first time, so this counts
                // distinct schema-matched tables, not rows.
                numberOfUniqueSchemaMatchedTable++;
            }
        }

        //Instance-level
        Attributes attributesOfInstanceExampleSet = super.correspondencesInstanceLevel.getAttributes();
        for (Example example: super.correspondencesInstanceLevel) {
            tableName = example.getNominalValue(attributesOfInstanceExampleSet.get("table"));

            if (rowReferenceCountForTables.containsKey(tableName)) {
                int count = rowReferenceCountForTables.get(tableName);
                count++;
                rowReferenceCountForTables.put(tableName, new Integer(count));
            } else {
                rowReferenceCountForTables.put(tableName, new Integer(1));
                numberOfUniqueInstanceMatchedTables++;
                // A table is counted as matched at both levels only once, on its first
                // instance-level row, and only if it already appears in the schema-level counts;
                // the schema loop must therefore run first.
                if (columnReferenceCountForTables.containsKey(tableName)) {
                    numberOfBothSchemaAndInstanceMatchedTables++;
                }
            }
        }

        List<Attribute> listOfAttributes = new LinkedList<>();
        Attribute tableAttribute;
        Attribute schemaAttribute;
        Attribute instanceAttribute;

        tableAttribute = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
        schemaAttribute = AttributeFactory.createAttribute("schema-matches", Ontology.INTEGER);
        instanceAttribute = AttributeFactory.createAttribute("instance-matches", Ontology.INTEGER);

        listOfAttributes.add(tableAttribute);
        listOfAttributes.add(schemaAttribute);
        listOfAttributes.add(instanceAttribute);

        ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAttributes);

        String table = "";
        int schemaMatches = 0;
        int instanceMatches = 0;

        if (!columnReferenceCountForTables.isEmpty()) {
            Iterator<Map.Entry<String,Integer>> iterator = columnReferenceCountForTables.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                table = entry.getKey();
                schemaMatches = entry.getValue();

                // Only tables found at both levels get a row; for example, a table with 3 schema
                // rows and 2 instance rows yields [table, 3, 2].
                if (rowReferenceCountForTables.containsKey(table)) {
                    instanceMatches = rowReferenceCountForTables.get(table);
                    double[] doubleArray = new double[listOfAttributes.size()];
                    // The nominal column stores the index that the new attribute's mapping assigns
                    // to the table name, adding the name if it is not yet mapped.
                    doubleArray[0] = tableAttribute.getMapping().mapString(table);
                    doubleArray[1] = schemaMatches;
                    doubleArray[2] = instanceMatches;

                    DoubleArrayDataRow row = new DoubleArrayDataRow(doubleArray);
                    exampleSetBuilder.addDataRow(row);
                }
            }
        }

        // The result is kept on this object as well as returned, so getRelevanceStrengthExampleSet
        // reflects the last call.
        this.relevanceStrengthExampleSet = exampleSetBuilder.build();
        return this.relevanceStrengthExampleSet;
    }

    /**
     * This rebuilds the schema-level correspondences {@link ExampleSet} to filter out
     * all the schema-level correspondences where tables have been filtered out (by the various
     * methods which exists in {@link DataSearchCollection}).<br/>
     */
    public ExampleSet updateSchemaLevelCorrespondences() {
        //1. Obtain current dataSearchExampleSets
        List<DataSearchExampleSet> listOfExampleSets = this.getObjects();

        //2. With current dataSearchExampleSets, update the schema-level mapping
        Map<String, String> mapOfTableNamesInReducedCollection = new HashMap<>();
        // The map serves as a set of table names still in the collection; its values are never
        // read.
        for (DataSearchExampleSet exampleSet: listOfExampleSets) {
            mapOfTableNamesInReducedCollection.put((String) exampleSet.getUserData("table-name"), "");
        }

        //Create example set for visualization
        List<Attribute> listOfAttributes = new LinkedList<>();
        Attribute tableAttribute;
        Attribute attributeAttribute;
        Attribute targetSchemaAttribute;
        Attribute confidencesAttribute;

        tableAttribute = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
        listOfAttributes.add(tableAttribute);
        attributeAttribute = AttributeFactory.createAttribute("attribute", Ontology.NOMINAL);
        listOfAttributes.add(attributeAttribute);
        targetSchemaAttribute = AttributeFactory.createAttribute("targetSchema", Ontology.NOMINAL);
        listOfAttributes.add(targetSchemaAttribute);
        confidencesAttribute = AttributeFactory.createAttribute("confidence", Ontology.REAL);
        listOfAttributes.add(confidencesAttribute);

        ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAttributes);

        // The existing schema-level set must contain the "table", "attribute", "targetSchema" and
        // "confidence" attributes.
        Attribute tableAttributeFromSchemaCorrespondence = super.correspondencesSchemaLevel.getAttributes().get("table");
        Attribute attributeIdFromSchemaCorrespondence = super.correspondencesSchemaLevel.getAttributes().get("attribute");
        Attribute targetSchemaFromSchemaCorrespondence = super.correspondencesSchemaLevel.getAttributes().get("targetSchema");
        Attribute confidenceFromSchemaCorrespondence = super.correspondencesSchemaLevel.getAttributes().get("confidence");
        // Rows keep their original order; a row survives only if its table name is still among the
        // collection's "table-name" values.
        for (Example example: super.correspondencesSchemaLevel) {
            String tableName = example.getValueAsString(tableAttributeFromSchemaCorrespondence);
            if (mapOfTableNamesInReducedCollection.containsKey(tableName)) {
                String attributeId = example.getValueAsString(attributeIdFromSchemaCorrespondence);
                String targetSchema = example.getValueAsString(targetSchemaFromSchemaCorrespondence);
                double confidence = example.getValue(confidenceFromSchemaCorrespondence);

                double[] doubleArray = new double[listOfAttributes.size()];
                // Nominal values are re-mapped into the new attributes' mappings, because the
                // indices of the old set do not carry over to the new one.
                doubleArray[0] = tableAttribute.getMapping().mapString(tableName);
                doubleArray[1] = attributeAttribute.getMapping().mapString(attributeId);
                doubleArray[2] = targetSchemaAttribute.getMapping().mapString(targetSchema);
                doubleArray[3] = confidence;

                DoubleArrayDataRow row = new DoubleArrayDataRow(doubleArray);
                exampleSetBuilder.addDataRow(row);
            }
        }

        // The field is replaced by a set built on new attributes, so earlier references to
        // attributes of the old set do not belong to it.
        super.correspondencesSchemaLevel = exampleSetBuilder.build();
        return super.correspondencesSchemaLevel;
    }

    /**
     * This rebuilds the instance-level correspondences {@link ExampleSet} to filter out
     * all the instance-level correspondences where tables have been filtered out (by the various
     * methods which exists in {@link DataSearchCollection}).<br/>
     */
    public ExampleSet updateInstanceLevelCorrespondences() {
        //1. Obtain current dataSearchExampleSets
        List<DataSearchExampleSet> listOfExampleSets = this.getObjects();

        //2. With current dataSearchExampleSets, update the instance-level mapping
        Map<String, String> mapOfTableNamesInReducedCollection = new HashMap<>();
        for (DataSearchExampleSet exampleSet: listOfExampleSets) {
            mapOfTableNamesInReducedCollection.put((String) exampleSet.getUserData("table-name"), "");
        }

        //Create example set for visualization
        List<Attribute> listOfAttributes = new LinkedList<>();
        Attribute tableAttribute;
        Attribute instanceAttribute;
        Attribute contentAttribute;
        Attribute fromTargetSchemaAttribute;
        Attribute confidencesAttribute;

        tableAttribute = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
        listOfAttributes.add(tableAttribute);
        instanceAttribute = AttributeFactory.createAttribute("instance", Ontology.NOMINAL);
        listOfAttributes.add(instanceAttribute);
        contentAttribute = AttributeFactory.createAttribute("content", Ontology.STRING);
        listOfAttributes.add(contentAttribute);
        fromTargetSchemaAttribute = AttributeFactory.createAttribute("instanceFromTargetSchema", Ontology.NOMINAL);
        listOfAttributes.add(fromTargetSchemaAttribute);
        confidencesAttribute = AttributeFactory.createAttribute("confidence", Ontology.REAL);
        listOfAttributes.add(confidencesAttribute);

        ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAttributes);

        // The existing instance-level set must contain the "table", "instance", "content",
        // "instanceFromTargetSchema" and "confidence" attributes.
        Attribute tableAttributeFromInstanceCorrespondence = super.correspondencesInstanceLevel.getAttributes().get("table");
        Attribute instanceFromInstanceCorrespondence = super.correspondencesInstanceLevel.getAttributes().get("instance");
        Attribute contentFromInstanceCorrespondence = super.correspondencesInstanceLevel.getAttributes().get("content");
        Attribute fromTargetSchemaFromInstanceCorrespondence = super.correspondencesInstanceLevel.getAttributes().get("instanceFromTargetSchema");
        Attribute confidenceFromInstanceCorrespondence = super.correspondencesInstanceLevel.getAttributes().get("confidence");
        // As at schema level, rows are copied in order and dropped only when their table is no
        // longer in the collection.
        for (Example example: super.correspondencesInstanceLevel) {
            String tableName = example.getValueAsString(tableAttributeFromInstanceCorrespondence);
            if (mapOfTableNamesInReducedCollection.containsKey(tableName)) {
                String instance = example.getValueAsString(instanceFromInstanceCorrespondence);
                String content = example.getValueAsString(contentFromInstanceCorrespondence);
                String fromTargetSchema = example.getValueAsString(fromTargetSchemaFromInstanceCorrespondence);
                double confidence = example.getValue(confidenceFromInstanceCorrespondence);

                double[] doubleArray = new double[listOfAttributes.size()];
                doubleArray[0] = tableAttribute.getMapping().mapString(tableName);
                doubleArray[1] = instanceAttribute.getMapping().mapString(instance);
                // The content column has STRING type but is filled through its mapping like the
                // nominal columns.
                doubleArray[2] = contentAttribute.getMapping().mapString(content);
                doubleArray[3] = fromTargetSchemaAttribute.getMapping().mapString(fromTargetSchema);
                doubleArray[4] = confidence;

                DoubleArrayDataRow row = new DoubleArrayDataRow(doubleArray);
                exampleSetBuilder.addDataRow(row);
            }
        }

        // Replaces the instance-level correspondences held by this collection with the filtered
        // set.
        super.correspondencesInstanceLevel = exampleSetBuilder.build();
        return super.correspondencesInstanceLevel;
    }
}
