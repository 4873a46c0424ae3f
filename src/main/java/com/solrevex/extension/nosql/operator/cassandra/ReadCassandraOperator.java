/*
 * Reads the rows of a CQL query result from Cassandra into an ExampleSet. createExampleSet gets a
 * connection from the selector, has the lazily built CQLStatementCreator run its statement on it,
 * and converts the ResultSet. getAttributes first makes one attribute per result column, with a
 * de-duplicated name and a cql_type annotation. Each row's cells are then converted to doubles by
 * CQL type: dates and numbers stay numeric, while text, blobs, booleans, addresses, ids and
 * collections become nominal indices, and missing cells become NaN. Metadata and the Source
 * annotation come from the same statement creator, and the first attribute annotated as uuid gets
 * the special uuid role.
 */
package com.solrevex.extension.nosql.operator.cassandra;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ColumnDefinitions.Definition;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.nosql.PluginInitNoSQL;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.ParameterService;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This operator reads the ExampleSet from a Cassandra table.
 *
 */
public class ReadCassandraOperator extends AbstractExampleSource implements ConnectionSelectionProvider {
    static {
        // Runs when the class is loaded, before any instance exists, so the installation check
        // precedes every use of the operator.
        PluginInitNoSQL.verifyInstallation();
    }

    /**
     * Created on first use by getCQLCreator and reused for execution, metadata, annotations and
     * parameter types; read it only through that getter.
     */
    private CQLStatementCreator cqlCreator;
    /**
     * Lower bound on rows the driver should already hold in memory; while fewer are buffered and
     * pages remain, the next page is requested.
     */
    private static final int MAX_ROWS_PER_FETCH = 100_000;

    /**
     * Initialised through the lazy getter, so if a selector was already created by a call made
     * before field initialisers run, that same instance is kept rather than replaced.
     */
    private DatastaxConnectionSelector selector = getConnectionSelector();

    /**
     * Constructor for ReadCassandraOperator.
     * @param description OperatorDescription
     */
    public ReadCassandraOperator(OperatorDescription description) {
        super(description);
        // The selector is bound to this operator once, right after the superclass constructor and
        // field initialisers have run.
        selector.init(this);
    }

    @Override
    public ExampleSet createExampleSet() throws OperatorException {
        // The selector supplies the connection c; the statement runs on it and the ResultSet is
        // converted inside the same callback.
        return selector.execute(this, c -> createExampleSet(getCQLCreator().executeStatement(c)));
    }

    /**
     * Reads every row of the result; cells are looked up by column name and converted by their CQL
     * type, and the attribute map's order decides the attribute order.
     */
    private ExampleSet createExampleSet(ResultSet resultSet) throws UndefinedParameterError, ProcessStoppedException {

        // prepare attributes
        Map<Definition, Attribute> attributes = getAttributes(resultSet.getColumnDefinitions());

        // get execution log
        Logger logger = getLogger();

        // get example table input
        Collection<Attribute> attributeValues = attributes.values();
        // Array order follows the LinkedHashMap, which is the result's column order.
        Attribute[] attributeArray = attributeValues.toArray(new Attribute[attributeValues.size()]);
        // The datamanagement choice selects how rows are stored; '.' is passed as the decimal
        // character.
        DataRowFactory factory = new DataRowFactory(getParameterAsInt("datamanagement"), '.');
        Iterator<Row> iterator = resultSet.iterator();

        ExampleSetBuilder builder = ExampleSets.from(attributeArray);
        while (iterator.hasNext()) {
            // Checked once per row, so a stop request ends a long read between rows.
            checkForStop();
            Row row = null;
            int availableWithoutFetching = resultSet.getAvailableWithoutFetching();
            // Example: with 40,000 rows buffered and more pages on the server, the next page is
            // requested; with 100,000 or more buffered, or everything fetched, no request is made.
            if (availableWithoutFetching < MAX_ROWS_PER_FETCH && !resultSet.isFullyFetched()) {
                resultSet.fetchMoreResults(); // this is asynchronous (but we check in next())
            }
            row = iterator.next();

            // now fill data row
            DataRow dataRow = factory.create(attributeArray.length);
            // One cell per column; the cell is read by the column's database name, not by the
            // attribute's de-duplicated name.
            for (Map.Entry<Definition, Attribute> entry : attributes.entrySet()) {
                Definition columnDefinition = entry.getKey();
                Attribute attribute = entry.getValue();

                String rowName = columnDefinition.getName();

                // check data type
                DataType dataType = columnDefinition.getType();
                // Every branch assigns value; NaN marks a missing cell.
                double value;
                switch (dataType.getName()) {
                    // date time is special
                    case DATE:
                        // A CQL date becomes milliseconds since the epoch at the start of that
                        // day, so 1970-01-02 becomes 86,400,000.
                        LocalDate date = row.getDate(rowName);
                        if (date == null) {
                            value = Double.NaN;
                        } else {
                            value = date.getMillisSinceEpoch();
                        }
                        break;
                    case TIMESTAMP:
                        // Timestamps keep their millisecond value from Date.getTime.
                        Date timestamp = row.getTimestamp(rowName);
                        if (timestamp == null) {
                            value = Double.NaN;
                        } else {
                            value = timestamp.getTime();
                        }
                        break;

                        // numerical
                    case INT:
                        // getInt, getFloat, getDouble and getLong return primitives, so for these
                        // types a null is detected with isNull before reading.
                        value = row.isNull(rowName) ? Double.NaN : checkNumerical(row.getInt(rowName));
                        break;
                    case FLOAT:
                        value = row.isNull(rowName) ? Double.NaN : checkNumerical(row.getFloat(rowName));
                        break;
                    // getVarint returns a BigInteger or null, so checkNumerical handles the null;
                    // values too large for a double become infinite through doubleValue.
                    case VARINT:
                        value = checkNumerical(row.getVarint(rowName));
                        break;
                    case DOUBLE:
                        value = row.isNull(rowName) ? Double.NaN : checkNumerical(row.getDouble(rowName));
                        break;
                    case DECIMAL:
                        // getDecimal returns a BigDecimal or null and is handled the same way as
                        // VARINT.
                        value = checkNumerical(row.getDecimal(rowName));
                        break;
                    case BIGINT:
                    case COUNTER:
                        // COUNTER shares the long path; longs beyond 2^53 in magnitude lose
                        // precision as doubles.
                        value = row.isNull(rowName) ? Double.NaN : checkNumerical(row.getLong(rowName));
                        break;

                        // Nominals: strings and renderables
                    case TEXT:
                    case VARCHAR: // TEXT is a synonym
                    case ASCII: // ASCII => not really; only used by mapping to a String...
                        // Text is stored as the index that the attribute's mapping gives the
                        // string.
                        value = checkNominal(attribute, row.getString(rowName));
                        break;
                    case BLOB:
                        // BLOB are Byte buffers
                        ByteBuffer bytes = row.getBytes(rowName);
                        if (bytes != null) {
                            // The buffer's backing array is decoded as UTF-8 text and stored as a
                            // nominal.
                            value = checkNominal(attribute, new String(bytes.array(), Charset.forName("UTF-8")));
                        } else {
                            value = Double.NaN;
                        }
                        break;
                    case BOOLEAN:
                        // A boolean is stored as the nominal for the text true or false.
                        value = row.isNull(rowName) ? Double.NaN : checkNominal(attribute, row.getBool(rowName));
                        break;
                    case INET:
                        // Addresses and UUIDs are stored by their toString text; null cells become
                        // NaN through checkNominal.
                        value = checkNominal(attribute, row.getInet(rowName));
                        break;
                    case TIMEUUID:
                    case UUID:
                        value = checkNominal(attribute, row.getUUID(rowName));
                        break;

                        // collections: try to represents as nominal string
                    case LIST:
                        // Collections are read with Object element types and stored as one nominal
                        // holding the collection's toString text.
                        value = checkNominal(attribute, row.getList(rowName, Object.class));
                        break;
                    case MAP:
                        value = checkNominal(attribute, row.getMap(rowName, Object.class, Object.class));
                        break;
                    case SET:
                        value = checkNominal(attribute, row.getSet(rowName, Object.class));
                        break;

                        // no way
                    case CUSTOM:
                        // The logger may be null, so a warning is written only when one exists;
                        // the cell still becomes NaN.
                        if (logger != null) {
                            logger.warning("Incompatible data type: " + dataType);
                        }
                        value = Double.NaN;
                        break;
                    default:
                        if (logger != null) {
                            logger.warning("Unknown data type: " + dataType);
                        }
                        value = Double.NaN;
                        break;
                }

                dataRow.set(attribute, value);
            }

            builder.addDataRow(dataRow);
        }

        ExampleSet exampleSet = builder.build();
        // check for a uuid: if there is an attribute with this annotation, then set to uuid column
        Iterator<Attribute> iteratorAttributes = exampleSet.getAttributes().allAttributes();
        while (iteratorAttributes.hasNext()) {
            Attribute att = iteratorAttributes.next();
            if ("uuid".equals(att.getAnnotations().getAnnotation("cql_type"))) {
                exampleSet.getAttributes().setSpecialAttribute(att, "uuid");
                // Stopping here keeps any further uuid-typed columns as regular attributes.
                break;
            }
        }


        return exampleSet;
    }

    /**
     * Maps a boxed number to a double, with null becoming NaN, the missing-value marker.
     */
    private double checkNumerical(Number number) {
        if (number == null) {
            return Double.NaN;
        }
        return number.doubleValue();
    }

    /**
     * Stores any non-null object as the mapping index of its toString text; null becomes NaN.
     */
    private double checkNominal(Attribute attribute, Object valueString) {
        if (valueString == null) {
            return Double.NaN;
        }
        return attribute.getMapping().mapString(valueString.toString());
    }

    /**
     * Builds one attribute per column, in column order, keyed by the driver's column definition;
     * duplicateNameMap holds every name in use and, for a repeated database name, the last suffix
     * counter. Example: columns a, a, a give a, a_1, a_2; columns a_1, a, a give a_1, a, a_2,
     * because the third column skips the taken a_1.
     */
    private Map<Definition, Attribute> getAttributes(ColumnDefinitions columnDefinitions) {
        Map<Definition, Attribute> result = new LinkedHashMap<>();
        // Null definitions yield an empty map.
        if (columnDefinitions != null) {
            Map<String, Integer> duplicateNameMap = new HashMap<>();
            for (Definition columnDef : columnDefinitions) {
                String dbColumnName = columnDef.getName();
                String columnName = dbColumnName;
                Integer duplicateCount = duplicateNameMap.get(dbColumnName);
                boolean isUnique = (duplicateCount == null);
                if (isUnique) {
                    duplicateNameMap.put(columnName, 1);
                } else {
                    while (!isUnique) {
                        ++duplicateCount;
                        columnName = dbColumnName + "_" + (duplicateCount - 1);
                        isUnique = duplicateNameMap.get(columnName) == null;
                    }
                    duplicateNameMap.put(columnName, 1);
                    // Stores the counter reached, so the next repeat of this name starts searching
                    // after the last suffix used.
                    duplicateNameMap.put(dbColumnName, duplicateCount);
                }

                // map type
                int attributeType = CassandraClient.mapCQLTypeToValueType(columnDef.getType());
                Attribute attribute = AttributeFactory.createAttribute(columnName, attributeType);
                // The CQL type name is kept as an annotation; createExampleSet reads it after
                // building to find the uuid column.
                attribute.getAnnotations().setAnnotation("cql_type", columnDef.getType().getName().toString());

                // store attribute: column definition -> attribute (with a de-duplicated name)
                result.put(columnDef, attribute);
            }
        }
        return result;
    }

    @Override
    public MetaData getGeneratedMetaData() throws OperatorException {
        // The client is closed when this block ends, whether metadata was found or not.
        try (CassandraClient client = selector.getClient(this)){
            CQLStatementCreator cqlCreator = getCQLCreator();
            // A global setting, parsed as a boolean, is passed to the statement creator as its
            // validation flag.
            boolean validateSQLQuery = Boolean.parseBoolean(ParameterService
                    .getParameterValue("solrevex.gui.evaluate_meta_data_for_sql_queries"));
            MetaData metaData = cqlCreator.getMetaData(client, validateSQLQuery);
            if (metaData != null) {
                return metaData;
            }
        } catch (OperatorException e) {
            // OperatorExceptions pass through unchanged; any other exception is wrapped as a read
            // error.
            throw e;
        } catch (Exception e) {
            throw new OperatorException("nosql.cassandra.read_error", e);
        }
        // Reached only when the creator returned null metadata, which also becomes a read error.
        throw new OperatorException("nosql.cassandra.read_error", new NullPointerException());
    }

    @Override
    protected boolean isMetaDataCacheable() {
        return true;
    }

    @Override
    protected void addAnnotations(ExampleSet result) {
        try {
            // Records the unprepared statement text as the result's Source annotation; if the
            // creator fails, the annotation is simply left out.
            result.getAnnotations().setAnnotation("Source", getCQLCreator().getUnpreparedStatement().toString());
        } catch (OperatorException e) {
            //ignore
        }
    }

    @Override
    public DatastaxConnectionSelector getConnectionSelector() {
        // Created once, on first request, and the same instance is returned on every later call.
        if(selector == null){
            selector = new DatastaxConnectionSelector(this);
        }
        return selector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        // not needed -> providing selector, no setter needed; you can NOT deliver another type of ConnectionSelector
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // List order: inherited parameters, connection parameters, the statement creator's
        // parameters, then datamanagement, whose default is the first DataRowFactory type.
        List<ParameterType> parameterTypes = super.getParameterTypes();
        List<ParameterType> cqlTypes = getCQLCreator().getParameterTypes();
        parameterTypes.addAll(CassandraClient.getConnectionParameters(false, this));
        parameterTypes.addAll(cqlTypes);
        parameterTypes.add(new ParameterTypeCategory("datamanagement",
                "Determines, how the data is represented internally.", DataRowFactory.TYPE_NAMES, 0, true));
        return parameterTypes;
    }

    private CQLStatementCreator getCQLCreator() {
        if (cqlCreator == null) {
            cqlCreator = new CQLStatementCreator(this, true);
        }
        return cqlCreator;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }
}
