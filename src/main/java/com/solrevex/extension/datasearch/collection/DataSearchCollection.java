/*
 * Holds a collection of example sets together with per-table scoring statistics and their
 * collection-wide aggregates. Callers record one Statistics entry per table name through
 * addTableStatistics. A subclass's calculateCollectionStatistics then reduces those entries into
 * the min, average and max fields for each metric, which the getters expose. Only subclasses can
 * write the coverage, ratio, trust and table score aggregates, while the empty-value and three
 * similarity aggregates also have public setters. The target schema, process, correspondence sets
 * and matched-table counters are plain state carried alongside for other code to read.
 */
package com.solrevex.extension.datasearch.collection;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.operator.IOObjectCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class DataSearchCollection<T extends SimpleExampleSet> extends IOObjectCollection {

    private static final long serialVersionUID = 1L;

    /**
     * Labels for the five base metrics, in the same order as the Statistics constructor takes
     * them.
     */
    public static final String COVERAGE = "coverage";
    public static final String RATIO = "ratio";
    public static final String TRUST = "trust";
    public static final String EMPTY_VALUES = "missing values";
    public static final String TABLE_SCORE = "table_score";

    /**
     * Labels for the three extra metrics, in the order the eight-value Statistics constructor
     * takes them.
     */
    public static final String LEVENSTEIN_DISSIMILARITY = "levenstein";
    public static final String JAROWINKLER_SIMILARITY = "jaroWinkler";
    public static final String FUZZY_SIMILARITY = "fuzzy";

    /**
     * Has a getter but no setter, so it stays null unless a subclass assigns it.
     */
    protected ExampleSet metricsExampleSet;

    private ExampleSet targetSchema;

    protected com.solrevex.Process process;

    /**
     * There are no accessors for these, so only subclasses or classes in this package can read or
     * assign them.
     */
    protected ExampleSet correspondencesInstanceLevel;
    protected ExampleSet correspondencesSchemaLevel;

    /**
     * These counters start at zero and change only through their setters or subclass code. Nothing
     * here keeps them consistent with collectionStatistics.
     */
    protected int numberOfUniqueSchemaMatchedTable = 0;
    protected int numberOfUniqueInstanceMatchedTables = 0;
    protected int numberOfBothSchemaAndInstanceMatchedTables = 0;

    /**
     * Starts as an empty list, so the getter returns null only after setListOfExtendedAttributes
     * is given null. The getter hands out the live list, so changes a caller makes to it affect
     * this collection.
     */
    private List<String> listOfExtendedAttributes = new ArrayList<>();

    /**
     * All aggregate fields default to 0.0, so reading them before calculateCollectionStatistics
     * runs returns zeros rather than any sign that nothing was computed.
     */
    protected double coverageMin;
    protected double coverageAvg;
    protected double coverageMax;

    protected double ratioMin;
    protected double ratioAvg;
    protected double ratioMax;

    protected double trustMin;
    protected double trustAvg;
    protected double trustMax;

    protected double emptyValuesMin;
    protected double emptyValuesAvg;
    protected double emptyValuesMax;

    protected double tableScoreMin;
    protected double tableScoreAvg;
    protected double tableScoreMax;

    protected double levensteinMin;
    protected double levensteinAvg;
    protected double levensteinMax;

    protected double jaroWinklerMin;
    protected double jaroWinklerAvg;
    protected double jaroWinklerMax;

    protected double fuzzyMin;
    protected double fuzzyAvg;
    protected double fuzzyMax;

    /**
     * Keyed by table name. Adding statistics for a name already present replaces the earlier
     * entry, so each table contributes at most one entry.
     */
    protected Map<String, DataSearchCollection<T>.Statistics> collectionStatistics = new HashMap<>();

    Random random = new Random();

    /**
     * Computes the statistics of the collection from the tables' statistics.
     */
    public abstract void calculateCollectionStatistics();

    public DataSearchCollection() {
        super();
    }

    /**
     * Only the superclass receives the source. This class's own fields start fresh: an empty
     * statistics map, an empty attribute list, zero aggregates, and a null schema and process.
     * Statistics must therefore be recorded and calculated again for the copy.
     */
    public DataSearchCollection(DataSearchCollection dataSearchCollection) {
        super((List) dataSearchCollection);
    }

    public ExampleSet getTargetSchema() {
        return targetSchema;
    }

    public void setTargetSchema(ExampleSet targetSchema) {
        this.targetSchema = targetSchema;
    }

    public ExampleSet getMetricsExampleSet() {
        return metricsExampleSet;
    }

    /**
     * Per-table record of metric values. As a non-static inner class, each instance holds a hidden
     * reference to its enclosing collection, so serializing an entry also involves that
     * collection.
     */
    class Statistics implements Serializable {
        private static final long serialVersionUID = 7822622561789467553L;
        private double coverage;
        private double ratio;
        private double trust;
        private double emptyValues;
        private double tableScore;

        private double levensteinDissimilarity;
        private double jaroWinklerCrossDistanceSimilarityTrust;
        private double fuzzyCrossDistanceSimilarityTrust;

        /**
         * Leaves the three similarity values at 0.0, so a consumer cannot tell an entry made here
         * from one whose similarities were truly zero.
         */
        public Statistics(double coverage, double ratio, double trust, double emptyValues, double tableScore) {
            this.coverage = coverage;
            this.ratio = ratio;
            this.trust = trust;
            this.emptyValues = emptyValues;
            this.tableScore = tableScore;
        }

        public Statistics(double coverage, double ratio, double trust, double emptyValues, double tableScore,
                          double levenstein, double jaroWinklerCrossDistanceSimilarityTrust,
                          double fuzzyCrossDistanceSimilarityTrust) {
            this.coverage = coverage;
            this.ratio = ratio;
            this.trust = trust;
            this.emptyValues = emptyValues;
            this.tableScore = tableScore;
            this.levensteinDissimilarity = levenstein;
            this.jaroWinklerCrossDistanceSimilarityTrust = jaroWinklerCrossDistanceSimilarityTrust;
            this.fuzzyCrossDistanceSimilarityTrust = fuzzyCrossDistanceSimilarityTrust;
        }

        public double getCoverage() {
            return coverage;
        }

        public double getRatio() {
            return ratio;
        }

        public double getTrust() {
            return trust;
        }

        public double getEmptyValues() {
            return emptyValues;
        }

        public double getTableScore() {
            return tableScore;
        }

        public double getLevensteinDissimilarity() {
            return levensteinDissimilarity;
        }

        public double getJaroWinklerCrossDistanceSimilarityTrust() {
            return jaroWinklerCrossDistanceSimilarityTrust;
        }

        public double getFuzzyCrossDistanceSimilarityTrust() {
            return fuzzyCrossDistanceSimilarityTrust;
        }

    }

    /**
     * A read-only view, not a copy: later addTableStatistics calls show through it, and any
     * attempt to modify it throws UnsupportedOperationException.
     */
    public Map<String, DataSearchCollection<T>.Statistics> getCollectionStatistics() {
        return Collections.unmodifiableMap(collectionStatistics);
    }

    /**
     * Five-value form, whose entry returns 0.0 from the similarity getters. Example: after calling
     * this with "t1", 0.8, 0.5, 0.9, 0.1, 0.7 and then calling the long form for "t1", only the
     * second entry remains.
     */
    public void addTableStatistics(String tableName, double coverage, double ratio, double trust, double emptyValues,
                                   double tableScore) {
        collectionStatistics.put(tableName, new Statistics(coverage, ratio, trust, emptyValues,
                tableScore));
    }

    public void addTableStatistics(String tableName, double coverage, double ratio, double trust, double emptyValues,
                                   double tableScore, double levenstein,
                                   double jaroWinklerCrossDistanceSimilarityTrust,
                                   double fuzzyCrossDistanceSimilarityTrust) {
        collectionStatistics.put(tableName, new Statistics(coverage, ratio, trust, emptyValues,
                tableScore, levenstein, jaroWinklerCrossDistanceSimilarityTrust,
                fuzzyCrossDistanceSimilarityTrust));
    }

    /**
     * The coverage, ratio, trust and table score aggregates have getters only, so their values
     * come from subclass code such as calculateCollectionStatistics.
     */
    public double getCoverageMin() {
        return coverageMin;
    }

    public double getCoverageAvg() {
        return coverageAvg;
    }

    public double getCoverageMax() {
        return coverageMax;
    }

    public double getRatioMin() {
        return ratioMin;
    }

    public double getRatioAvg() {
        return ratioAvg;
    }

    public double getRatioMax() {
        return ratioMax;
    }

    public double getTrustMin() {
        return trustMin;
    }

    public double getTrustAvg() {
        return trustAvg;
    }

    public double getTrustMax() {
        return trustMax;
    }

    public double getEmptyValuesMin() {
        return emptyValuesMin;
    }

    public double getEmptyValuesAvg() {
        return emptyValuesAvg;
    }

    public double getEmptyValuesMax() {
        return emptyValuesMax;
    }

    public double getTableScoreMin() {
        return tableScoreMin;
    }

    public double getTableScoreAvg() {
        return tableScoreAvg;
    }

    public double getTableScoreMax() {
        return tableScoreMax;
    }

    public double getLevensteinMin() {
        return levensteinMin;
    }

    public void setLevensteinMin(double levensteinMin) {
        this.levensteinMin = levensteinMin;
    }

    public double getLevensteinAvg() {
        return levensteinAvg;
    }

    public void setLevensteinAvg(double levensteinAvg) {
        this.levensteinAvg = levensteinAvg;
    }

    public double getLevensteinMax() {
        return levensteinMax;
    }

    public void setLevensteinMax(double levensteinMax) {
        this.levensteinMax = levensteinMax;
    }

    public double getJaroWinklerMin() {
        return jaroWinklerMin;
    }

    public void setJaroWinklerMin(double jaroWinklerMin) {
        this.jaroWinklerMin = jaroWinklerMin;
    }

    public double getJaroWinklerAvg() {
        return jaroWinklerAvg;
    }

    public void setJaroWinklerAvg(double jaroWinklerAvg) {
        this.jaroWinklerAvg = jaroWinklerAvg;
    }

    public double getJaroWinklerMax() {
        return jaroWinklerMax;
    }

    public void setJaroWinklerMax(double jaroWinklerMax) {
        this.jaroWinklerMax = jaroWinklerMax;
    }

    public double getFuzzyMin() {
        return fuzzyMin;
    }

    public void setFuzzyMin(double fuzzyMin) {
        this.fuzzyMin = fuzzyMin;
    }

    public double getFuzzyAvg() {
        return fuzzyAvg;
    }

    public void setFuzzyAvg(double fuzzyAvg) {
        this.fuzzyAvg = fuzzyAvg;
    }

    public double getFuzzyMax() {
        return fuzzyMax;
    }

    public void setFuzzyMax(double fuzzyMax) {
        this.fuzzyMax = fuzzyMax;
    }

    /**
     * Unlike the first four metrics, empty values have public setters, so outside code can
     * overwrite what calculateCollectionStatistics stored.
     */
    public void setEmptyValuesMin(double emptyValuesMin) {
        this.emptyValuesMin = emptyValuesMin;
    }

    public void setEmptyValuesAvg(double emptyValuesAvg) {
        this.emptyValuesAvg = emptyValuesAvg;
    }

    public void setEmptyValuesMax(double emptyValuesMax) {
        this.emptyValuesMax = emptyValuesMax;
    }

    public com.solrevex.Process getProcess() {
        return process;
    }

    /**
     * Stored by reference. Nothing in this class reads it, so it serves only callers and
     * subclasses.
     */
    public void setProcess(com.solrevex.Process process) {
        this.process = process;
    }

    public int getNumberOfUniqueSchemaMatchedTable() {
        return numberOfUniqueSchemaMatchedTable;
    }

    public void setNumberOfUniqueSchemaMatchedTable(int numberOfUniqueSchemaMatchedTable) {
        this.numberOfUniqueSchemaMatchedTable = numberOfUniqueSchemaMatchedTable;
    }

    public int getNumberOfUniqueInstanceMatchedTables() {
        return numberOfUniqueInstanceMatchedTables;
    }

    public void setNumberOfUniqueInstanceMatchedTables(int numberOfUniqueInstanceMatchedTables) {
        this.numberOfUniqueInstanceMatchedTables = numberOfUniqueInstanceMatchedTables;
    }

    public int getNumberOfBothSchemaAndInstanceMatchedTables() {
        return numberOfBothSchemaAndInstanceMatchedTables;
    }

    public void setNumberOfBothSchemaAndInstanceMatchedTables(int numberOfBothSchemaAndInstanceMatchedTables) {
        this.numberOfBothSchemaAndInstanceMatchedTables = numberOfBothSchemaAndInstanceMatchedTables;
    }

    public List<String> getListOfExtendedAttributes() {
        return listOfExtendedAttributes;
    }

    public void setListOfExtendedAttributes(List<String> listOfExtendedAttributes) {
        this.listOfExtendedAttributes = listOfExtendedAttributes;
    }
}
