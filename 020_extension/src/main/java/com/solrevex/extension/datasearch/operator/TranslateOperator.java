/*
 * Translates each source table of a data search collection onto a target schema and scores how
 * closely the translated tables agree. doWork reads the collection and the schema and instance
 * correspondence tables. For each source table it builds a copy of the target schema with
 * materializeTranslateExampleSet, then copies matched cell values into that copy's extension
 * attributes, converting types and adding a provenance column. The results then pass through
 * getNonEmptyTranslatedTables, addMetrics and addMeanOfMetrics in that order, because each step
 * reads what the previous one produced. The manual refinement parameter sets a breakpoint after
 * this operator, and a process state listener clears it and saves the process when the process
 * stops.
 */
package com.solrevex.extension.datasearch.operator;

import com.solrevex.BreakpointListener;
import com.solrevex.ProcessStateListener;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datasearch.collection.DataSearchOperatorCollection;
import com.solrevex.extension.datasearch.collection.TranslateOperatorCollection;
import com.solrevex.extension.datasearch.exampleset.DataSearchExampleSet;
import com.solrevex.extension.datasearch.exampleset.TranslateExampleSet;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Operator receiving a collection of data search example sets, their user data and functions.
 */
public class TranslateOperator extends Operator {

    /**
     * Three inputs: the source table collection that carries the target schema, a schema
     * correspondence table read through its table, attribute and targetSchema columns, and an
     * instance correspondence table read through its table, instance and instanceFromTargetSchema
     * columns. doWork raises a user error if any of them is missing.
     */
    private InputPort exampleSetCollection = getInputPorts().createPort("collection of data search example sets", DataSearchOperatorCollection.class);
    private InputPort exampleSetSchemaCorrespondences = getInputPorts().createPort("schema level correspondences", ExampleSet.class);
    private InputPort exampleSetInstanceCorrespondences = getInputPorts().createPort("instance level correspondences", ExampleSet.class);

    /**
     * Operator results. translated collection of example sets
     */
    private OutputPort outputCollection = getOutputPorts().createPort(
            "collection of translated example sets");

    /**
     * Operator results. identified correspondences in the instance level
     */
    private OutputPort outputInstanceCorrespondences = getOutputPorts().createPort("instance level correspondences");

    /**
     * Operator results. target schema
     */
    private OutputPort outputTargetSchema = getOutputPorts().createPort("target schema");

    /**
     * Upper bound on the characters of a table name that doWork keeps when it sets the translated
     * table's source label.
     */
    final private static int MAX_LENGTH_OF_TABLE_NAME_IN_TREE = 30;

    /**
     * Key of the boolean parameter declared in getParameterTypes; when true, doWork sets a
     * breakpoint after this operator and the stop listener clears it again.
     */
    private static final String PARAMETER_CONTROL = "apply manual refinements";
    private static final Logger LOGGER = LogService.getRoot();
    /**
     * The listener registered by the last run of doWork, kept so the next run can remove it before
     * adding a new one; this leaves at most one such listener from this operator on the process.
     */
    private ProcessStateListener processStateListener;
    /**
     * Names of the three nominal special columns that addMetrics adds to each translated table;
     * addMeanOfMetrics later looks them up by the same names.
     */
    public static final String LEVENSHTEIN_CROSS_DISTANCE_MEAN = "levenshteinCrossDistanceMean";
    public static final String JARO_WINKLER_CROSS_DISTANCE_MEAN = "jaroWinklerCrossDistanceMean";
    public static final String FUZZY_CROSS_DISTANCE_MEAN = "fuzzyCrossDistanceMean";
    /**
     * Name and special role of the nominal column doWork adds to each translated table; it records
     * which source table and column filled that row.
     */
    public static final String PROVENANCE_ATTRIBUTE_NAME = "provenance";
    public static final String PROVENANCE_ATTRIBUTE_ROLE = "Provenance_Attribute";


    /**
     * Constructor.
     */
    public TranslateOperator(OperatorDescription description) {
        // The generation rules declare what the collection and target schema outputs will carry at
        // design time, before any data exists.
        super(description);
        getTransformer().addGenerationRule(this.outputCollection, TranslateOperatorCollection.class);
        // pass the instance level correspondences
        getTransformer().addRule(new ExampleSetPassThroughRule(this.exampleSetInstanceCorrespondences,this.outputInstanceCorrespondences, SetRelation.EQUAL) {

            // The instance correspondence metadata passes through unchanged, which matches doWork
            // delivering the instance correspondence input exactly as received.
            @Override
            public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData)
                    throws UndefinedParameterError {
                return metaData;
            }
        });
        getTransformer().addGenerationRule(this.outputTargetSchema, ExampleSet.class);
    }

    @Override
    public void doWork() throws OperatorException {

        // With the parameter on, the process pauses after this operator; the parameter describes
        // this as applying manual refinements to the output. The flag is read again in the stop
        // listener.
        if(this.getParameterAsBoolean(PARAMETER_CONTROL)){
            setBreakpoint(BreakpointListener.BREAKPOINT_AFTER, true);
        }

        // Add a listener that resets the breakpoint and saves the process after it is stopped
        if (this.processStateListener != null) {
            // The previous run's listener is removed first so that repeated runs do not pile up
            // listeners that would each save the process on stop.
            this.getProcess().removeProcessStateListener(this.processStateListener);
        }
        // The assignment stores the new listener for the next run's removal and registers it in
        // the same step; only the stopped callback does any work.
        this.getProcess().addProcessStateListener(this.processStateListener = new ProcessStateListener(){

            @Override
            public void started(com.solrevex.Process process) {
            }

            @Override
            public void paused(com.solrevex.Process process) {
            }

            @Override
            public void stopped(com.solrevex.Process process) {
                // reset this breakpoint and save the process
                if(TranslateOperator.this.getParameterAsBoolean(PARAMETER_CONTROL)){
                    // The breakpoint is cleared only when the parameter is still on at stop time,
                    // undoing the one set at the start of doWork.
                    TranslateOperator.this.setBreakpoint(BreakpointListener.BREAKPOINT_AFTER, false);
                }
                try {
                    // The root operator's process is saved and the main frame is told about it; an
                    // IOException is only logged as a warning, so a failed save does not fail the
                    // run.
                    TranslateOperator.this.getRoot().getProcess().save();
                    SolreVexGUI.getMainFrame().processHasBeenSaved();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING,"Problem saving process");
                }

            }

            @Override
            public void resumed(com.solrevex.Process process) {
            }
           
            
        });


        /*
        ********************************************************** 
        ****       Get collection of example sets from input port
        **********************************************************  
         */
        DataSearchOperatorCollection dataSearchCollection = this.exampleSetCollection
                .getDataOrNull(DataSearchOperatorCollection.class);

        // Both correspondence tables are read as optional data here and checked below, after the
        // collection itself.
        ExampleSet correspondences = this.exampleSetSchemaCorrespondences.getDataOrNull(ExampleSet.class);
        ExampleSet instanceCorrespondences = this.exampleSetInstanceCorrespondences.getDataOrNull(ExampleSet.class);
        // The target schema is set on this collection right away, but the variable is later
        // replaced by the filtered collection built in getNonEmptyTranslatedTables.
        TranslateOperatorCollection translatedCollection = new TranslateOperatorCollection();

        // A missing collection has its own error key, separate from the key shared by a missing
        // target schema and missing correspondence tables.
        if (dataSearchCollection == null) {
            throw new UserError(this, "translate.6002");
        }
        ExampleSet targetSchema = dataSearchCollection.getTargetSchema();
        translatedCollection.setTargetSchema(dataSearchCollection.getTargetSchema());


        if (targetSchema == null) {
            throw new UserError(this, "translate.6001");
        } else {
            if (correspondences == null || instanceCorrespondences == null) {
                throw new UserError(this, "translate.6001");
            }
            if (dataSearchCollection != null) {
                // Each object is cast to DataSearchExampleSet, and one translated table is built
                // per source table, matched to correspondence rows by its table-name user data.
                for (Object dSObj : dataSearchCollection.getObjects()) {
                    DataSearchExampleSet exampleSet = (DataSearchExampleSet) dSObj;


                    /*
                    ********************************************************** 
                    ****       Materialize new example set built on target schema 
                    **********************************************************  
                     */

                    Map<String, String> nameMapping = new HashMap<String, String>(); // mapping of target attribute names to source attribute names
                    // The table-name user data must be present, because toString is called on it
                    // without a null check. Both correspondence tables are matched against this
                    // name by exact string equality.
                    String tableName = exampleSet.getUserData("table-name").toString();
                    Iterator<Attribute>  iteratorAtt = exampleSet.getAttributes().allAttributes();

                    // Builds nameMapping from target attribute name to source attribute name using
                    // this table's schema correspondence rows. A row is kept only if its attribute
                    // column names an attribute that exists in the source table. If two kept rows
                    // name the same target attribute, the later row overwrites the earlier one.
                    // For example, the row (T, pop, population) for table T with a pop column
                    // yields population -> pop.
                    Iterator<Example> iterator = correspondences.iterator();
                    while (iterator.hasNext()) {
                        Example example = iterator.next();

                        String tableNameExample = example.getNominalValue(correspondences.getAttributes().get("table"));
                        if (tableNameExample.equals(tableName)) {
                            String attributeNameInCorrespondenceTable = example.getNominalValue(correspondences.getAttributes().get("attribute"));
                            String attributeNameInCandidateTable = example.getNominalValue(correspondences.getAttributes().get("targetSchema"));

                            // The attribute iterator is recreated for each correspondence row
                            // because one full scan exhausts it.
                            iteratorAtt = exampleSet.getAttributes().allAttributes();
                            while (iteratorAtt.hasNext()) {
                                Attribute attribute = iteratorAtt.next();

                                if (attributeNameInCorrespondenceTable.equals(attribute.getName())) {
                                    nameMapping.put(attributeNameInCandidateTable, attributeNameInCorrespondenceTable);
                                }
                            }

                        }
                    }

                    // The translated table starts as a full copy of the target schema's rows and
                    // columns. Its row indices are therefore the target schema row indices that
                    // instanceFromTargetSchema refers to, and values are written into its
                    // extension columns below.
                    TranslateExampleSet newTable = this.materializeTranslateExampleSet(targetSchema, DataRowFactory.TYPE_DOUBLE_ARRAY);

                    // The translated table is given the source table's metadata, so the coverage,
                    // ratio, trust and score reported for it later come from the source table.
                    newTable.setMetaData(exampleSet.getMetaData());
                    // The extension attribute names come from the target schema's user data and
                    // decide which columns are filled below. The entry must be present, since the
                    // list is iterated without a null check.
                    List<String> extensionAttributes = (List<String>)targetSchema.getUserData("extension-attributes");
                    newTable.setUserData("extension-attributes", extensionAttributes);
                    // The table name is kept so that later steps can tell translated tables apart;
                    // addMetrics compares tables by this name after trimming it.
                    newTable.setUserData("table-name",tableName);

                    // Add source information to table name
                    int maxLengthOfNameToShow = tableName.length() > MAX_LENGTH_OF_TABLE_NAME_IN_TREE ? MAX_LENGTH_OF_TABLE_NAME_IN_TREE : tableName.length();
                    // The source label keeps at most MAX_LENGTH_OF_TABLE_NAME_IN_TREE
                    // characters. For example, a 40-character name keeps 30 characters and a
                    // 10-character name keeps all 10.
                    newTable.setSource(tableName.substring(0,maxLengthOfNameToShow));

                    // to check which category correspondence the table produces
                    if (exampleSet.isBothCorrespondending()) {
                        // Each of the three correspondence flags is copied only when it is true on
                        // the source table; a false source flag leaves the new table's flag as it
                        // was created.
                        newTable.setBothCorrespondending(true);
                    }

                    if (exampleSet.isSchemaCorrespondending()) {
                        newTable.setSchemaCorrespondending(true);
                    }

                    if (exampleSet.isInstanceCorrespondending()) {
                        newTable.setInstanceCorrespondending(true);
                    }

                    // The provenance column is created as nominal and added to the underlying
                    // example table so that every row gets a cell for it. It is then given its
                    // special role so it is kept apart from the regular attributes.
                    Attribute provenanceAttributeFromCandidateTable = AttributeFactory.createAttribute(PROVENANCE_ATTRIBUTE_NAME, Ontology.NOMINAL);
                    newTable.getExampleTable().addAttribute(provenanceAttributeFromCandidateTable);
                    newTable.getAttributes().setSpecialAttribute(provenanceAttributeFromCandidateTable, PROVENANCE_ATTRIBUTE_ROLE);

                    // Each instance correspondence row for this table pairs a source row with a
                    // target schema row, and extension values are copied from the first to the
                    // second.
                    Iterator<Example> instanceCorrespondencesIterator = instanceCorrespondences.iterator();
                    while (instanceCorrespondencesIterator.hasNext()){
                        Example example = instanceCorrespondencesIterator.next();
                        String tableNameExample = example.getNominalValue(instanceCorrespondences.getAttributes().get("table")); // if equal to tableName
                        // Row numbers in the instance correspondence table are 1-based integer
                        // strings and are shifted to 0-based indices. For example, instance 3 and
                        // instanceFromTargetSchema 7 copy source row 2 into translated row 6. Text
                        // that is not an integer makes parseInt throw, and that exception is not
                        // caught in this method.
                        if(tableNameExample.equals(tableName)){
                            // get instance of source table attribute
                            int instanceNo = Integer.parseInt(example.getNominalValue(instanceCorrespondences.getAttributes().get("instance"))) - 1;
                            // get instance of target table
                            int targetSchemaInstance = Integer.parseInt(example.getNominalValue(instanceCorrespondences.getAttributes().get("instanceFromTargetSchema"))) - 1;


                            // for each extension attribute, check the types and copy the value
                            for( String extensionAttributeName: extensionAttributes)
                            {
                                // nameMapping.get returns null for an extension attribute that has
                                // no schema correspondence for this table; values are copied only
                                // when the source lookup below resolves to a non-null attribute.
                                String nameOfSourceAttributeFromCandidateTable = nameMapping.get(extensionAttributeName);
                                Attribute destinationAttributeBeingExtendedInNewTable = null;
                                Attribute sourceAttributeFromCandidateTable = null;

                                // The destination is found by name in the translated table, which
                                // has every target schema attribute because it was materialized
                                // from the target schema.
                                destinationAttributeBeingExtendedInNewTable = newTable.getAttributes().get(extensionAttributeName);
                                sourceAttributeFromCandidateTable = exampleSet.getAttributes().get(nameOfSourceAttributeFromCandidateTable);

                                if (sourceAttributeFromCandidateTable != null) {

                                    // Any IndexOutOfBoundsException raised in this block, such as
                                    // a correspondence pointing past the end of either table, is
                                    // logged below, and the remaining extension attributes are
                                    // still processed.
                                    try{

                                        // save provenance information of attribute for table
                                        newTable.getExample(targetSchemaInstance).setValue(provenanceAttributeFromCandidateTable, "Table=[ " + tableNameExample + " ] , Column=[ " + nameOfSourceAttributeFromCandidateTable+  " ]");

                                        // Provenance is written before this switch for every
                                        // copied extension attribute, so a row's provenance names
                                        // the last source column copied into it. The switch
                                        // chooses a conversion by destination type (numeric,
                                        // date-like or other), and each case branches again on the
                                        // source type.
                                        switch (destinationAttributeBeingExtendedInNewTable.getValueType()){

                                            case Ontology.REAL:
                                            case Ontology.NUMERICAL:
                                            case Ontology.INTEGER:
                                                // A numeric value copied into a numeric column keeps
                                                // its double unchanged, including NaN for a missing
                                                // value.
                                                if (sourceAttributeFromCandidateTable.getValueType() == Ontology.REAL
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.NUMERICAL
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.INTEGER) {
                                                    double value = exampleSet.getExample(instanceNo).getNumericalValue(sourceAttributeFromCandidateTable);
                                                    newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                            value);
                                                }

                                                else if(sourceAttributeFromCandidateTable.getValueType() == Ontology.DATE
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.TIME
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.DATE_TIME){
                                                    // A date becomes its epoch milliseconds as a double,
                                                    // and a null date becomes NaN, the missing marker
                                                    // for numeric columns.
                                                    Date date = exampleSet.getExample(instanceNo).getDateValue(sourceAttributeFromCandidateTable);
                                                    newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                            date != null ? date.getTime() : Double.NaN);
                                                }
                                                else // from nominal or any other attribute types
                                                {
                                                    // Other sources, such as nominal ones, are parsed as
                                                    // text: "?" and text that is not a number both
                                                    // become NaN, while "12.5", for example, becomes
                                                    // 12.5.
                                                    String value = exampleSet.getExample(instanceNo).getNominalValue(sourceAttributeFromCandidateTable);
                                                    try {
                                                        newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                                value.equals("?") ? Double.NaN : Double.parseDouble(value));
                                                    } catch (NumberFormatException e) {
                                                        newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                                Double.NaN);
                                                    }
                                                }
                                                break;

                                            // DATE: Target attribute is DATE
                                            case Ontology.DATE_TIME:
                                            // Date-like destinations store epoch milliseconds as
                                            // doubles.
                                            case Ontology.DATE:
                                            case Ontology.TIME:

                                                if (sourceAttributeFromCandidateTable.getValueType() == Ontology.REAL
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.NUMERICAL
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.INTEGER) {
                                                    // A numeric source value is stored as is, so it is
                                                    // read as a count of milliseconds.
                                                    double value =  exampleSet.getExample(instanceNo).getNumericalValue(sourceAttributeFromCandidateTable);
                                                    newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                            value);

                                                } else if (sourceAttributeFromCandidateTable.getValueType() == Ontology.DATE
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.TIME
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.DATE_TIME) {
                                                    // A date-like source keeps its millisecond value,
                                                    // and a null date becomes NaN.
                                                    Date value = exampleSet.getExample(instanceNo).getDateValue(sourceAttributeFromCandidateTable);
                                                    newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                            value != null ? value.getTime() : Double.NaN);
                                                } else {
                                                    // Text is parsed with DateFormat.getDateInstance(),
                                                    // which uses the default locale's date style, so
                                                    // whether a string parses depends on the JVM locale.
                                                    // Both "?" and unparseable text become NaN.
                                                    String value = exampleSet.getExample(instanceNo).getNominalValue(sourceAttributeFromCandidateTable);
                                                    try {
                                                        newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                                value.equals("?") ? Double.NaN : DateFormat.getDateInstance().parse(value).getTime());
                                                    } catch (ParseException e) {
                                                        newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                                Double.NaN);
                                                    }
                                                }

                                                break;

                                            default: // from other attributes of data types to nominal output attribute of translated table, do well to retain the values of other data types
                                                // For any other destination type the value is
                                                // written as a string. A numeric source becomes
                                                // Double.toString text, so 3.0 becomes "3.0", and
                                                // NaN is written as null.
                                                if (sourceAttributeFromCandidateTable.getValueType() == Ontology.REAL
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.NUMERICAL
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.INTEGER) {

                                                    double value =  exampleSet.getExample(instanceNo).getNumericalValue(sourceAttributeFromCandidateTable);
                                                    newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                            Double.isNaN(value) ? null : Double.toString(value));

                                                } else if (sourceAttributeFromCandidateTable.getValueType() == Ontology.DATE
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.TIME
                                                        || sourceAttributeFromCandidateTable.getValueType() == Ontology.DATE_TIME) {
                                                    // A date-like source is written as its Date.toString
                                                    // text, or as null when the date is absent.
                                                    Date value = exampleSet.getExample(instanceNo).getDateValue(sourceAttributeFromCandidateTable);
                                                    String stringValue = value != null ? value.toString() : null;
                                                    newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                            stringValue);
                                                } else {
                                                    // Any other source is copied as its display string,
                                                    // except that a lone "?" (after trimming) is
                                                    // replaced with an empty string, which
                                                    // getNonEmptyTranslatedTables and addMetrics treat
                                                    // as no value.
                                                    String value = exampleSet.getExample(instanceNo).getValueAsString(sourceAttributeFromCandidateTable);
                                                    newTable.getExample(targetSchemaInstance).setValue(destinationAttributeBeingExtendedInNewTable,
                                                            value.trim().equals("?") ? "" : value);

                                                }

                                                break;
                                        }
                                    }catch(IndexOutOfBoundsException indexOutOfBoundsException){
                                        // Only the index problem is reported. The row keeps
                                        // whatever was written before the exception, which can
                                        // include the provenance text if only the source row index
                                        // was out of range.
                                        LogService.getRoot().warning("The correspondence between table " + tableName + " instance " + instanceNo + " and the target schema instance " + targetSchemaInstance + " is wrong. One of the values is not available."); // the correspondence refers to an instance that does not exist
                                    }
                                }
                            }
                        }
                    }

                    /*
                    ********************************************************** 
                    ****        add the example set to the translate collection
                     ********************************************************** 
                     */
                    translatedCollection.add(newTable);
                    // add the table statistics
                    translatedCollection.addTableStatistics(tableName, newTable.getMetaData().getCoverage(), newTable.getMetaData().getRatio(), newTable.getMetaData().getTrust(), newTable.getMetaData().getEmptyValues(), newTable.getMetaData().getTableScore());

                }
                // add the metadata and calculate them for translated collection

                translatedCollection = getNonEmptyTranslatedTables(translatedCollection);
                // From here on the collection is the filtered one. Its source label, process and
                // statistics are set after filtering, so they cover only the tables that kept at
                // least one extension value.
                translatedCollection.setSource("Translated Collection");
                translatedCollection.setProcess(this.getProcess());
                // Collection statistics are computed here from the filtered tables and computed
                // again at the end of addMeanOfMetrics, once each table's statistics hold its
                // distance means and empty value ratio.
                translatedCollection.calculateCollectionStatistics();

                // set the instance level correspondences
                translatedCollection.setCorrespondencesInstanceLevel(instanceCorrespondences);
                // update the correspondence counts of the collection
                translatedCollection.createOrUpdateCorrespondenceCounts();
                // The list of extended attributes is carried over from the input collection
                // unchanged.
                translatedCollection.setListOfExtendedAttributes(dataSearchCollection.getListOfExtendedAttributes());
                // addMetrics has to run before addMeanOfMetrics: the first adds the per-row
                // distance columns to every table in place, and the second averages those columns
                // into each table's metadata and statistics.
                this.outputCollection.deliver(this.addMeanOfMetrics(this.addMetrics(translatedCollection)));
                // The target schema is passed on unchanged, and the instance correspondences are
                // read from their input port again and delivered as received.
                this.outputTargetSchema.deliver(targetSchema);
                this.outputInstanceCorrespondences.deliver(exampleSetInstanceCorrespondences.getDataOrNull(ExampleSet.class));

            } else {
                throw new UserError(this, "translate.6002");
            }

        }
    }

    /**
     * Materializes the example set
     *
     * @param dataManagement the data management as defined in the class {@link DataRowFactory}
     */
    public TranslateExampleSet materializeTranslateExampleSet(ExampleSet exampleSet,
                                                              int dataManagement) throws UndefinedParameterError {
        // construct attributes
        List<Attribute> attributes = new ArrayList<Attribute>(exampleSet.getAttributes().allSize());
        // New attributes are created with the same names and value types as the input's regular
        // and special attributes. Each special role is stored against its new attribute so the
        // built set gets the same roles.
        Map<Attribute, String> specialAttributes = new HashMap<Attribute, String>();

        Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
        while (roles.hasNext()) {
            AttributeRole role = roles.next();
            Attribute attribute = role.getAttribute();
            Attribute newAttribute = AttributeFactory.createAttribute(attribute.getName(),
                    attribute.getValueType());
            if (attribute.isNominal()) {
                // Each nominal mapping is cloned, and the new attribute uses the clone rather than
                // the input's mapping object.
                newAttribute.setMapping((NominalMapping) attribute.getMapping().clone());
            }
            if (role.isSpecial()) {
                specialAttributes.put(newAttribute, role.getSpecialName());
            }
            attributes.add(newAttribute);
        }

        // build data table
        ExampleSetBuilder exampleSetBuilder = ExampleSets.from(attributes);
        // Rows use the storage type given by dataManagement; doWork passes the double array type.
        // The '.' argument is the decimal character given to the factory.
        DataRowFactory factory = new DataRowFactory(dataManagement, '.');
        for (Example example : exampleSet) {
            // allAttributes is walked in step with the list built from allAttributeRoles and
            // paired with it by position through attributeCounter, so both iterators must visit
            // the attributes in the same order.
            Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();
            int attributeCounter = 0;
            DataRow row = factory.create(attributes.size());
            while (attributeIterator.hasNext()) {
                Attribute attribute = attributeIterator.next();
                double value = example.getValue(attribute);
                Attribute newAttribute = attributes.get(attributeCounter);
                // Nominal cells store mapping indices, so each index is turned into its string
                // with the input's mapping and back into an index with the new mapping; NaN cells
                // are copied as NaN without any lookup. For example, an index that stands for
                // "red" is stored as whatever index the new mapping gives "red".
                if (attribute.isNominal() && !Double.isNaN(value)) {
                    String nominalValue = attribute.getMapping().mapIndex((int) value);
                    value = newAttribute.getMapping().mapString(nominalValue);
                }

                row.set(newAttribute, value);
                attributeCounter++;
            }
            exampleSetBuilder.addDataRow(row);
        }

        // The built example table is wrapped with the stored special roles, and the input's
        // annotations are copied onto the result.
        TranslateExampleSet createdSet = new TranslateExampleSet(exampleSetBuilder.build().getExampleTable(),
                specialAttributes);
        createdSet.getAnnotations().addAll(exampleSet.getAnnotations());
        return createdSet;
    }

    /**
     * Keeps only the translated tables in which at least one extension attribute has at least one
     * cell that is non-null, non-empty and not "?". It returns a new collection with the same
     * target schema in the input's order. Each kept table's statistics are added again in the
     * nine-value form, which includes the three cross distance values from its metadata; dropped
     * tables get no statistics entry.
     */
    public TranslateOperatorCollection getNonEmptyTranslatedTables(TranslateOperatorCollection translatedCollection){

        /*
            get extension attributes
         */
        List<String> extensionAttributes = (List<String>)translatedCollection.getTargetSchema().getUserData("extension-attributes");
        TranslateOperatorCollection filteredTranslatedCollection = new TranslateOperatorCollection();
        filteredTranslatedCollection.setTargetSchema(translatedCollection.getTargetSchema());

        // Both loops stop at the first usable cell, so a table with a value in the first row of
        // its first extension attribute is kept after a single check.
        for(Object translatedExampleSetObject : translatedCollection.getObjects()){

            boolean addToCollection = false;
            TranslateExampleSet translatedExampleSet = (TranslateExampleSet) translatedExampleSetObject;

            // iterate over the values of the extension attributes of each translated example set
            for(String extendedAttribute : extensionAttributes){
                Attribute extendedAttributeColumn = translatedExampleSet.getAttributes().get(extendedAttribute);
                for(int i=0; i<translatedExampleSet.size(); i++){
                    Example currentExample = translatedExampleSet.getExample(i);
                    String cellValue = currentExample.getValueAsString(extendedAttributeColumn);
                    if(cellValue!= null){
                        if(cellValue.length() > 0 && !cellValue.equals("?") ){
                            addToCollection = true;
                            break; // as long as it has one value, add the table
                        }
                    }

                }

                if(addToCollection){
                    break; // as long as one attribute has values.
                }
            }

            if(addToCollection){
                filteredTranslatedCollection.add(translatedExampleSet);
                // add table statistics
                filteredTranslatedCollection.addTableStatistics(translatedExampleSet.getUserData("table-name").toString(), translatedExampleSet.getMetaData().getCoverage(), translatedExampleSet.getMetaData().getRatio(), translatedExampleSet.getMetaData().getTrust(), translatedExampleSet.getMetaData().getEmptyValues(), translatedExampleSet.getMetaData().getTableScore(), translatedExampleSet.getMetaData().getLevensteinCrossDistanceDissimilarityMistrust(), translatedExampleSet.getMetaData().getJaroWinklerCrossDistanceSimilarityTrust(), translatedExampleSet.getMetaData().getFuzzyCrossDistanceSimilarityTrust());
                }
            }

            return filteredTranslatedCollection;
    }

    /**
     * Delivers the given collection on the collection output port directly, without the filtering
     * and metric steps that doWork runs before its own delivery.
     */
    public void deliverProcessedExampleSetCollection(TranslateOperatorCollection tableCollection) {
        outputCollection.deliver(tableCollection);
    }

    /**
     * Delivers the given instance correspondence table on its output port directly, outside
     * doWork.
     */
    public void deliverProcessedInstanceCorrespondences(ExampleSet updatedInstanceCorrrespondencesExampleSet) {
        outputInstanceCorrespondences.deliver(updatedInstanceCorrrespondencesExampleSet);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // The manual refinement flag defaults to false, so no breakpoint is set unless the user
        // turns it on.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeBoolean(PARAMETER_CONTROL, "Select to apply manual refinements on the output of the operator during process execution", false));
        return types;
    }

    /**
     * For each row of each table, this adds the mean Levenshtein, Jaro-Winkler and fuzzy cross
     * distances from that row's extension values to the same row in every other table. It changes
     * the given collection in place and returns it.
     */
    public TranslateOperatorCollection addMetrics(TranslateOperatorCollection translatedCollectionWithoutMetrics){
        // Both lists come from the same collection, so every table is compared with every other
        // table; a table is skipped only when compared with itself by name.
        List<TranslateExampleSet> listOfTranslatedTablesOuter = translatedCollectionWithoutMetrics.getObjects();
        List<TranslateExampleSet> listOfTranslatedTablesInner = translatedCollectionWithoutMetrics.getObjects();
        // Counts inner tables visited, other than the outer table itself, for each non-empty outer
        // cell; the count is only logged at the end.
        int iterationCounter = 0;
        /*
            get extension attributes
         */
        List<String> extensionAttributeNames = (List<String>)translatedCollectionWithoutMetrics.getTargetSchema().getUserData("extension-attributes");

        // Formatting with an English decimal point keeps the rounded text readable by
        // Double.parseDouble. Values are rounded half up to at most three decimals, so 0.33333
        // becomes 0.333 and 0.6666 becomes 0.667.
        DecimalFormat df = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.ENGLISH));
        df.setRoundingMode(RoundingMode.HALF_UP);

        for(TranslateExampleSet outerExampleSet : listOfTranslatedTablesOuter){
            // The three distance columns are nominal and hold numbers as text. They are added to
            // the example table and given special roles so they stay out of the regular
            // attributes, and because they are created inside the outer loop, each translated
            // table gets its own set.
            Attribute levensteinCrossDistanceAttribute = AttributeFactory.createAttribute(LEVENSHTEIN_CROSS_DISTANCE_MEAN, Ontology.NOMINAL);
            Attribute jaroWinklerCrossDistanceAttribute = AttributeFactory.createAttribute(JARO_WINKLER_CROSS_DISTANCE_MEAN, Ontology.NOMINAL);
            Attribute fuzzyCrossDistanceAttribute = AttributeFactory.createAttribute(FUZZY_CROSS_DISTANCE_MEAN, Ontology.NOMINAL);
            outerExampleSet.getExampleTable().addAttribute(levensteinCrossDistanceAttribute);
            outerExampleSet.getExampleTable().addAttribute(jaroWinklerCrossDistanceAttribute);
            outerExampleSet.getExampleTable().addAttribute(fuzzyCrossDistanceAttribute);
            outerExampleSet.getAttributes().setSpecialAttribute(levensteinCrossDistanceAttribute, "Derived MetaData 1");
            outerExampleSet.getAttributes().setSpecialAttribute(jaroWinklerCrossDistanceAttribute, "Derived MetaData 2");
            outerExampleSet.getAttributes().setSpecialAttribute(fuzzyCrossDistanceAttribute, "Derived MetaData 3");
            int[] comparisonsPerRow = new int[outerExampleSet.size()]; // comparisons already averaged into each row
            // For each row, comparisonsPerRow holds how many cross-table comparisons the stored
            // means already include. This carries the means across extension attributes so that
            // each row ends with one mean over all of its comparisons.
            for(String extendedAttributeNameOuterTable : extensionAttributeNames){
                /*
                    extendedAttributeOuterTable is one value of a cell of a translated table coming from the outerExampleSet
                    test pick the values outerTable cell pairs from a given extended attribute from one table in the list of translated table objects, e.g. check for cell at index 5
                    this value of index 5 is compared with the value of index 5 for the rest of each table object
                    for a total of N tables, and M multiple extended attributes, one can compare for each table the x given cell with
                    (N*M) cells of the other tables...
                 */
                Attribute extendedAttributeOuterTable = outerExampleSet.getAttributes().get(extendedAttributeNameOuterTable);

                // Rows are matched across tables by position: every translated table was
                // materialized from the same target schema, so row i of the outer table and row i
                // of each inner table stand for the same target schema row.
                Iterator<Example> examplesIteratorOuterTable = outerExampleSet.iterator();

                outerExampleSet.size();
                int outerTableExampleIndex = 0; // use outerTableExampleIndex in innerTable to compare each cell with another table - for all instances, cross compare
                while(examplesIteratorOuterTable.hasNext())
                {
                    Example currentExampleOuterTable = examplesIteratorOuterTable.next();
                    // reset these attribute values to empty unless an earlier extension attribute already gave this row a mean, and keep updating them as long as cells of the same row but different table are compared
                    if (comparisonsPerRow[outerTableExampleIndex] == 0) {
                        currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute, "");
                        currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute, "");
                        currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute, "");
                    }

                    // check if the value is empty or not
                    String cellValueOfCurrentExampleOuterTable = currentExampleOuterTable.getValueAsString(extendedAttributeOuterTable);
                    // Null, empty and "?" outer cells are not compared, and the row's stored means
                    // stay as they are for this attribute.
                    if(cellValueOfCurrentExampleOuterTable != null) {
                        if (cellValueOfCurrentExampleOuterTable.length() > 0 && !cellValueOfCurrentExampleOuterTable.equals("?")) {

                            int distanceMeasureComparisonsCounter = comparisonsPerRow[outerTableExampleIndex];
                            // A mean from earlier extension attributes is turned back into its sum
                            // so that the comparisons of this attribute are added to it.
                            if (distanceMeasureComparisonsCounter > 0) {
                                // For example, a stored mean of 0.3 over 2 comparisons becomes the
                                // sum 0.6. If this attribute adds one comparison of 0.5, the sum
                                // becomes 1.1, and the mean written below is 1.1 / 3, rounded to
                                // 0.367.
                                currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute, Double.parseDouble(currentExampleOuterTable.getValueAsString(levensteinCrossDistanceAttribute)) * distanceMeasureComparisonsCounter + "");
                                currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute, Double.parseDouble(currentExampleOuterTable.getValueAsString(jaroWinklerCrossDistanceAttribute)) * distanceMeasureComparisonsCounter + "");
                                currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute, Double.parseDouble(currentExampleOuterTable.getValueAsString(fuzzyCrossDistanceAttribute)) * distanceMeasureComparisonsCounter + "");
                            }
                            // Scratch values for the running sums; each one is assigned from the
                            // stored text plus the new value before it is written into a cell.
                            double levensteinCrossDistanceValueWithInnerTable = -1.00;
                            double jaroWinklerCrossDistanceValueWithInnerTable = -1.10;
                            double fuzzyCrossDistanceValueWithInnerTable = -1.00;

                            for (TranslateExampleSet innerExampleSet : listOfTranslatedTablesInner) { // cross-compare table object with the outer one.
                                // Tables are told apart by their trimmed table-name user data, so
                                // two tables with the same name are never compared with each
                                // other.
                                if(innerExampleSet.getUserData("table-name").toString().trim().equals(outerExampleSet.getUserData("table-name").toString().trim()))
                                {
                                    continue; // Only cross-compare different tables
                                }
                                /*
                                    *******************************
                                    *******************************
                                    CHECK CELL BY CELL ON THE INNER TABLES NOW FOR THE SAME COLUMN
                                 */
                                Example currentExampleInnerTable = innerExampleSet.getExample(outerTableExampleIndex);

                                // The inner column is looked up by the outer attribute's name
                                // among the inner table's own attributes, since each table holds
                                // its own attribute objects.
                                Attribute extendedAttributeInnerTable = innerExampleSet.getAttributes().get(extendedAttributeNameOuterTable);
                                String cellValueOfCurrentExampleInnerTable = currentExampleInnerTable.getValueAsString(extendedAttributeInnerTable);

                                if(cellValueOfCurrentExampleInnerTable != null) {
                                    if (cellValueOfCurrentExampleInnerTable.length() > 0 && !cellValueOfCurrentExampleInnerTable.equals("?")) {
                                        // this returns the minimum number of deletions, additions and alterations to go from one string to each other
                                        int levensteinCrossDistanceCellValue = StringUtils.getLevenshteinDistance(cellValueOfCurrentExampleOuterTable, cellValueOfCurrentExampleInnerTable);
                                        // The Levenshtein distance is divided by the length of the
                                        // longer string, giving 0 for equal strings and at most 1.
                                        // Both cells are non-empty here, so the divisor is at
                                        // least 1. For example, "abc" and "abd" differ by one edit
                                        // over length 3, which gives 0.333 after rounding.
                                        Double levensteinRelativeCrossDistanceCellValue = new Double(levensteinCrossDistanceCellValue) / new Double(Math.max(cellValueOfCurrentExampleOuterTable.length(), cellValueOfCurrentExampleInnerTable.length()));
                                        levensteinRelativeCrossDistanceCellValue = Double.parseDouble(df.format(levensteinRelativeCrossDistanceCellValue));

                                        // The Jaro-Winkler value from StringUtils is rounded the
                                        // same way and kept in the same running-sum form as the
                                        // other two measures.
                                        double jaroRelativeWinklerCrossDistanceCellValue = StringUtils.getJaroWinklerDistance(cellValueOfCurrentExampleOuterTable, cellValueOfCurrentExampleInnerTable);
                                        jaroRelativeWinklerCrossDistanceCellValue = Double.parseDouble(df.format(jaroRelativeWinklerCrossDistanceCellValue));

                                        // Fuzzy distance is not symmetric, so it is calculated in both directions. Add them up. Produce the relative value of the match of either cell from the sum of both.
                                        int fuzzyCrossDistanceCellValue = StringUtils.getFuzzyDistance(cellValueOfCurrentExampleOuterTable, cellValueOfCurrentExampleInnerTable, Locale.ENGLISH);
                                        int fuzzyCrossDistanceCellValue2 = StringUtils.getFuzzyDistance(cellValueOfCurrentExampleInnerTable, cellValueOfCurrentExampleOuterTable, Locale.ENGLISH);
                                        int sumOfBothFuzzyMatches = fuzzyCrossDistanceCellValue + fuzzyCrossDistanceCellValue2;
                                        Double fuzzyRelativeCrossDistanceCellValue = null;
                                        // The ratio is taken only when both directions score above
                                        // zero; otherwise 0 is used. For example, scores of 3 and
                                        // 1 give 3 / 4 = 0.75.
                                        if(fuzzyCrossDistanceCellValue > 0 && fuzzyCrossDistanceCellValue2 > 0 ){
                                            fuzzyRelativeCrossDistanceCellValue = new Double(fuzzyCrossDistanceCellValue) / new Double(sumOfBothFuzzyMatches);
                                        }
                                        else{
                                            // mean there is at least one value that does not have any match
                                            fuzzyRelativeCrossDistanceCellValue = 0.00;
                                        }

                                        fuzzyRelativeCrossDistanceCellValue = Double.parseDouble(df.format(fuzzyRelativeCrossDistanceCellValue));

                                        // The stored text is either empty, meaning no comparison
                                        // yet for this row, or a running sum. The first comparison
                                        // writes its own value, and each later one is added to the
                                        // sum, which is then rounded again.
                                        String levensteinCellValueSoFar = currentExampleOuterTable.getValueAsString(levensteinCrossDistanceAttribute);
                                        String jaroWinklerCellValueSoFar = currentExampleOuterTable.getValueAsString(jaroWinklerCrossDistanceAttribute);
                                        String fuzzyCellValueSoFar = currentExampleOuterTable.getValueAsString(fuzzyCrossDistanceAttribute);

                                        // initial value
                                        if( levensteinCellValueSoFar!=null && levensteinCellValueSoFar.equals("")){
                                            currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute, Double.parseDouble(df.format(levensteinRelativeCrossDistanceCellValue)) +"");
                                        }
                                        else if(levensteinCellValueSoFar!=null && !levensteinCellValueSoFar.equals("")){
                                            levensteinCrossDistanceValueWithInnerTable = Double.parseDouble(levensteinCellValueSoFar) + levensteinRelativeCrossDistanceCellValue;
                                            levensteinCrossDistanceValueWithInnerTable = Double.parseDouble(df.format(levensteinCrossDistanceValueWithInnerTable));
                                            currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute, levensteinCrossDistanceValueWithInnerTable +"");
                                        }

                                        // initial value
                                        if( jaroWinklerCellValueSoFar!=null  && jaroWinklerCellValueSoFar.equals("")){
                                            currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute, Double.parseDouble(df.format(jaroRelativeWinklerCrossDistanceCellValue)) +"");
                                        }
                                        else if( jaroWinklerCellValueSoFar!=null && !jaroWinklerCellValueSoFar.equals("")  ){
                                            jaroWinklerCrossDistanceValueWithInnerTable = Double.parseDouble(jaroWinklerCellValueSoFar) + jaroRelativeWinklerCrossDistanceCellValue;
                                            jaroWinklerCrossDistanceValueWithInnerTable = Double.parseDouble(df.format(jaroWinklerCrossDistanceValueWithInnerTable));
                                            currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute, jaroWinklerCrossDistanceValueWithInnerTable +"");
                                        }

                                        // initial value
                                        if( fuzzyCellValueSoFar!=null && fuzzyCellValueSoFar.equals("")){ // initial value
                                            currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute, Double.parseDouble(df.format(fuzzyRelativeCrossDistanceCellValue)) +"");
                                        }
                                        else if( fuzzyCellValueSoFar!=null && !fuzzyCellValueSoFar.equals("")  ){
                                            fuzzyCrossDistanceValueWithInnerTable = Double.parseDouble(fuzzyCellValueSoFar) + fuzzyRelativeCrossDistanceCellValue;
                                            fuzzyCrossDistanceValueWithInnerTable = Double.parseDouble(df.format(fuzzyCrossDistanceValueWithInnerTable));
                                            currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute, fuzzyCrossDistanceValueWithInnerTable +"");

                                        }

                                        // Counts only comparisons in which both cells held a
                                        // value. This count is the divisor for the means below and
                                        // is saved for the row at the end.
                                        distanceMeasureComparisonsCounter++;
                                    }
                                }
                            // Incremented for every inner table other than the outer one, even
                            // when the inner cell was empty.
                            iterationCounter++;

                            }

                            // The sums become means over all comparisons counted so far, across
                            // every extension attribute seen for this row; for example, a sum of
                            // 1.1 over 3 comparisons is stored as 0.367.
                            if(distanceMeasureComparisonsCounter > 0) {
                                String levensteinCellValueConsolidatedSoFar = currentExampleOuterTable.getValueAsString(levensteinCrossDistanceAttribute);
                                double meanLevensteinCrossDistanceValue = Double.parseDouble(levensteinCellValueConsolidatedSoFar) / distanceMeasureComparisonsCounter;
                                currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute, Double.parseDouble(df.format(meanLevensteinCrossDistanceValue)) +"");

                                String jaroWinklerCellValueConsolidatedSoFar = currentExampleOuterTable.getValueAsString(jaroWinklerCrossDistanceAttribute);
                                double meanJaroWinklerCrossDistanceValue = Double.parseDouble(jaroWinklerCellValueConsolidatedSoFar) / distanceMeasureComparisonsCounter;
                                currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute, Double.parseDouble(df.format(meanJaroWinklerCrossDistanceValue)) +"");

                                String fuzzyCellValueConsolidatedSoFar = currentExampleOuterTable.getValueAsString(fuzzyCrossDistanceAttribute);
                                double meanFuzzyCrossDistanceValue = Double.parseDouble(fuzzyCellValueConsolidatedSoFar) / distanceMeasureComparisonsCounter;
                                currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute, Double.parseDouble(df.format(meanFuzzyCrossDistanceValue)) +"");
                            }
                            else{
                                // With no comparison at all, the three columns get the text form
                                // of NaN and comparisonsPerRow stays 0, so the next extension
                                // attribute resets them to empty before adding its own
                                // comparisons.
                                currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute, Double.toString(Double.NaN));
                                currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute, Double.toString(Double.NaN));
                                currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute, Double.toString(Double.NaN));
                            }
                            comparisonsPerRow[outerTableExampleIndex] = distanceMeasureComparisonsCounter;
                        }
                    }

                    // The index advances for every row, including skipped ones, so it stays
                    // aligned with the rows of the inner tables.
                    outerTableExampleIndex++;
                }


            }
        }
        LOGGER.log(Level.INFO, "Total iterations performed for cross-distance calculation for each comparable cell of each table in collection = " + iterationCounter);
        // The same collection is returned, now with the three filled distance columns on each
        // table.
        return translatedCollectionWithoutMetrics;
    }


    /**
     * For each translated table, averages the per-row distance columns that addMetrics filled and
     * measures the share of rows whose first extension attribute is empty. The results go into the
     * table's metadata and its statistics entry, and the collection statistics are then
     * recomputed. Each table must already have the three distance columns, and the extension list
     * must not be empty.
     */
    public TranslateOperatorCollection addMeanOfMetrics(TranslateOperatorCollection translateOperatorCollection){
        List<TranslateExampleSet> listOfTranslatedTables = translateOperatorCollection.getObjects();
        List<String> extensionAttributeNames = (List<String>)translateOperatorCollection.getTargetSchema().getUserData("extension-attributes");

        // for each translation
        for(TranslateExampleSet exampleSet : listOfTranslatedTables){
            // Counts the rows whose Levenshtein mean is a number; this count is also the divisor
            // for the Jaro-Winkler and fuzzy sums.
            int sizeOfExampleSetWithDistanceMetrics = 0; // the number of examples with values
            // The -1 start values mark that no row has been added yet, so the first number
            // replaces the start value instead of being added to it.
            double levensteinCrossDistanceDissimilarityMistrust = -1.00;
            double jaroWinklerCrossDistanceSimilarityTrust = -1.00;
            double fuzzyCrossDistanceSimilarityTrust = -1.00;
            // Starts at the row count and drops by one for each row with a usable value, so it
            // ends as the number of empty rows.
            double emptyValues = exampleSet.size();

            // Emptiness is judged from the first extension attribute only; an empty extension list
            // makes get(0) throw.
            String extendedAttributeName = extensionAttributeNames.get(0); // just pick one and check if it is empty
            Attribute extendedAttribute = exampleSet.getAttributes().get(extendedAttributeName);

            Attribute levensteinCrossDistanceAttribute = exampleSet.getAttributes().get(LEVENSHTEIN_CROSS_DISTANCE_MEAN);
            Attribute jaroWinklerCrossDistanceAttribute = exampleSet.getAttributes().get(JARO_WINKLER_CROSS_DISTANCE_MEAN);
            Attribute fuzzyCrossDistanceAttribute = exampleSet.getAttributes().get(FUZZY_CROSS_DISTANCE_MEAN);

            Iterator<Example> examplesIterator = exampleSet.iterator();
            while(examplesIterator.hasNext()){
                Example example = examplesIterator.next();
                String levensteinOfExample = example.getValueAsString(levensteinCrossDistanceAttribute);
                String jaroWinklerOfExample = example.getValueAsString(jaroWinklerCrossDistanceAttribute);
                String fuzzyOfExample = example.getValueAsString(fuzzyCrossDistanceAttribute);
                String extendedAttributeValue = example.getValueAsString(extendedAttribute);

                // decrease empty values by one because here is not empty
                if(extendedAttributeValue!=null) {
                    if (extendedAttributeValue.length() > 0 && !extendedAttributeValue.equals("?")) {
                        emptyValues = emptyValues - 1;
                    }
                }

                if(levensteinOfExample!= null ) {
                    // Only rows whose mean parses to a number are counted, so the NaN text that
                    // addMetrics writes for rows without comparisons is skipped, as are empty
                    // cells. parseDouble runs before the NaN test, so any cell that is non-empty
                    // and not "?" must hold numeric text.
                    if (levensteinOfExample.length() > 0 && !levensteinOfExample.equals("?") && !Double.isNaN(Double.parseDouble(levensteinOfExample))) { // not empty value
                        if (levensteinCrossDistanceDissimilarityMistrust == -1.00) {
                            levensteinCrossDistanceDissimilarityMistrust = Double.parseDouble(levensteinOfExample);
                        } else {
                            levensteinCrossDistanceDissimilarityMistrust = levensteinCrossDistanceDissimilarityMistrust + Double.parseDouble(levensteinOfExample);
                        }
                        sizeOfExampleSetWithDistanceMetrics++; // increase cell by one
                    }
                }

                if(jaroWinklerOfExample!= null ) {
                    if (jaroWinklerOfExample.length() > 0 && !jaroWinklerOfExample.equals("?") && !Double.isNaN(Double.parseDouble(jaroWinklerOfExample))) { // not empty value
                        if (jaroWinklerCrossDistanceSimilarityTrust == -1.00) {
                            jaroWinklerCrossDistanceSimilarityTrust = Double.parseDouble(jaroWinklerOfExample);
                        } else {
                            jaroWinklerCrossDistanceSimilarityTrust = jaroWinklerCrossDistanceSimilarityTrust + Double.parseDouble(jaroWinklerOfExample);
                        }
                    }
                }

                if(fuzzyOfExample!= null) {
                    if (fuzzyOfExample.length() > 0 && !fuzzyOfExample.equals("?") && !Double.isNaN(Double.parseDouble(fuzzyOfExample))) { // not empty value
                        if (fuzzyCrossDistanceSimilarityTrust == -1.00) {
                            fuzzyCrossDistanceSimilarityTrust = Double.parseDouble(fuzzyOfExample);
                        } else {
                            fuzzyCrossDistanceSimilarityTrust = fuzzyCrossDistanceSimilarityTrust + Double.parseDouble(fuzzyOfExample);
                        }
                    }
                }
            }

            // With no numeric rows, all three means become NaN instead of keeping the -1 start
            // values.
            if(sizeOfExampleSetWithDistanceMetrics == 0){ // if all values are empty
                levensteinCrossDistanceDissimilarityMistrust = Double.NaN;
                jaroWinklerCrossDistanceSimilarityTrust = Double.NaN;
                fuzzyCrossDistanceSimilarityTrust = Double.NaN;
            }
            else
            {
                // For example, Levenshtein means of 0.2, 0.4 and 0.6 over three rows give 0.4.
                levensteinCrossDistanceDissimilarityMistrust = levensteinCrossDistanceDissimilarityMistrust / sizeOfExampleSetWithDistanceMetrics;
                jaroWinklerCrossDistanceSimilarityTrust = jaroWinklerCrossDistanceSimilarityTrust / sizeOfExampleSetWithDistanceMetrics;
                fuzzyCrossDistanceSimilarityTrust = fuzzyCrossDistanceSimilarityTrust / sizeOfExampleSetWithDistanceMetrics;

            }

            // For example, 10 rows with 4 usable first-extension values give 6 / 10 = 0.6; a table
            // with no rows gives 0 / 0, which is NaN in double arithmetic.
            double relativeEmptyValues = emptyValues / exampleSet.size();
            exampleSet.getMetaData().setLevensteinCrossDistanceDissimilarityMistrust(levensteinCrossDistanceDissimilarityMistrust);
            exampleSet.getMetaData().setJaroWinklerCrossDistanceSimilarityTrust(jaroWinklerCrossDistanceSimilarityTrust);
            exampleSet.getMetaData().setFuzzyCrossDistanceSimilarityTrust(fuzzyCrossDistanceSimilarityTrust);
            exampleSet.getMetaData().setEmptyValues( relativeEmptyValues);
            // overwrite it
            translateOperatorCollection.addTableStatistics(exampleSet.getUserData("table-name").toString(), exampleSet.getMetaData().getCoverage(), exampleSet.getMetaData().getRatio(), exampleSet.getMetaData().getTrust(), relativeEmptyValues, exampleSet.getMetaData().getTableScore(), levensteinCrossDistanceDissimilarityMistrust, jaroWinklerCrossDistanceSimilarityTrust, fuzzyCrossDistanceSimilarityTrust);

        }

        // Recomputed once every table's entry holds its new empty value ratio and distance means.
        translateOperatorCollection.calculateCollectionStatistics();
        return translateOperatorCollection;
    }
}
