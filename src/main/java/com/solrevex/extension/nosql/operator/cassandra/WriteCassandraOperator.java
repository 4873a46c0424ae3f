/*
 * Writes every example of an ExampleSet as a row of a Cassandra table. prepareModification handles
 * the table: when no table metadata exists, it runs a CREATE TABLE built from the attributes, with
 * the id or uuid attribute first in the primary key, and then creates the configured indices. When
 * the table exists, it checks that key columns, column names and value types match.
 * createStatement turns one example into an INSERT of all attributes, mapping nominals to strings
 * or UUIDs and dates to driver date types, with an optional TTL.
 */
package com.solrevex.extension.nosql.operator.cassandra;

import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.querybuilder.Insert;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * This operator writes an ExampleSet into a Cassandra table.
 *
 */
public class WriteCassandraOperator extends AbstractCassandraDataManipulationOperator {

    /**
     * List parameter of pairs: the index name, then the attribute to index.
     */
    public static final String PARAMETER_INDICES = "index_columns";
    public static final String PARAMETER_INDEX_NAME = "index_name";
    public static final String PARAMETER_INDEX_COLUMN = "index_column";
    public static final String PARAMETER_USE_TTL = "use_ttl";
    public static final String PARAMETER_TTL = "ttl";

    /**
     * Constructor for WriteCassandraOperator.
     * @param description OperatorDescription
     */
    public WriteCassandraOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    protected void prepareModification(CassandraClient client, ExampleSet data, String tableName,
                                       TableMetadata tableMD) throws UserError {
        // Indices are created only for a table created here; an existing table is only checked.
        if (tableMD == null) {
            // table does not exist: create it
            SimpleStatement statement = new SimpleStatement(buildTableCreateStatement(data, tableName));
            client.execute(statement);
            createIndices(client, tableName);
        } else {
            checkDataCompatibility(new ExampleSetMetaData(data), tableMD);
        }
    }

    @Override
    protected RegularStatement createStatement(ExampleSet data, Example example, String tableName) throws UserError {
        Insert insertInto = QueryBuilder.insertInto(tableName);
        Iterator<AttributeRole> allAttributeRoles = data.getAttributes().allAttributeRoles();
        while (allAttributeRoles.hasNext()) {
            AttributeRole role = allAttributeRoles.next();
            Attribute attr = role.getAttribute();
            // Regular and special attributes are all inserted, each under its escaped name.
            String name = CQLStatementCreator.escapeName(attr.getName());
            // ugly, but this is for the 'uuid' workaround. So, quite an exception.
            boolean isUUID = "uuid".equals(role.getSpecialName());
            Object value = null;
            double attValue = example.getValue(attr);
            // A missing value leaves value null, so the column is written as null; a uuid column
            // must not be missing.
            if (Double.isNaN(attValue)) {
                // handle uuid
                if (isUUID) {
                    throw new UserError(this, "nosql.cassandra.invalid_uuid", attr.getName(), Double.NaN);
                }

            } else if (attr.isNominal()) {
                // The stored double is the nominal index, and mapIndex turns it back into the
                // text.
                String nominalValue = attr.getMapping().mapIndex((int)attValue);
                if (isUUID) {
                    try {
                        // Uuid attribute text must parse as a UUID; otherwise the parse error
                        // becomes a user error naming the attribute and the value.
                        value = UUID.fromString(nominalValue);
                    } catch (IllegalArgumentException e) {
                        throw new UserError(this, e, "nosql.cassandra.invalid_uuid", attr.getName(), nominalValue);
                    }
                } else {
                    value = nominalValue;
                }
            } else if (attr.isNumerical()) {
                // Numeric values go in as a Double, whatever the attribute's numeric subtype.
                value = attValue;
            } else if (attr.isDateTime()) {
                // Date attributes become a LocalDate from the millisecond value, so 86,400,000
                // becomes 1970-01-02; other date-time types become a java.util.Date.
                value = Ontology.ATTRIBUTE_VALUE_TYPE.isA(attr.getValueType(), Ontology.DATE)
                        ? LocalDate.fromMillisSinceEpoch((long)attValue) : new Date((long)attValue);
            }
            // An attribute that is neither nominal, numerical nor date-time is written as null.
            insertInto.value(name, value);
        }
        if (getParameterAsBoolean(PARAMETER_USE_TTL)) {
            // The TTL, in seconds, applies to the whole INSERT; the parameter is read only when
            // use_ttl is set.
            insertInto.using(QueryBuilder.ttl(getParameterAsInt(PARAMETER_TTL)));
        }
        return insertInto;
    }

    /**
     * Checks that every primary-key column has an attribute of the same name, then that every
     * attribute matches a column by name with a compatible type; table columns without an
     * attribute are allowed.
     */
    private void checkDataCompatibility(ExampleSetMetaData exampleSetMetaData, TableMetadata tableMD) throws UserError {
        List<ColumnMetadata> primaryKeys = tableMD.getPrimaryKey();
        for (ColumnMetadata cmd : primaryKeys) {
            if(exampleSetMetaData.getAttributeByName(cmd.getName()) == null){
                throw new UserError(this, "cassandra.key_attribute_missing", cmd.getName(), tableMD.getName());
            }
        }
        Collection<AttributeMetaData> allAttributes = exampleSetMetaData.getAllAttributes();
        for (AttributeMetaData attribute : allAttributes) {
            // find column
            boolean found = false;
            for (ColumnMetadata cmd : tableMD.getColumns()) {
                // Names are compared with equals, so case must match exactly.
                if(attribute.getName().equals(cmd.getName())){
                    if(!CassandraClient.isValueTypeCompatible(attribute, cmd.getType())){
                        throw new UserError(this, "cassandra.column.wrong_datatype",
                                tableMD.getName(), attribute.getName(), cmd.getType());
                    }
                    found = true;
                }
            }
            if(!found){
                throw new UserError(this, "cassandra.column.column_not_found",
                        tableMD.getName(), attribute.getName());
            }
        }
    }

    /**
     * Example: for an id attribute k, a second attribute x and key list k, x, the result is CREATE
     * TABLE t (k T1, x T2, PRIMARY KEY (k, x)), with names escaped by escapeName and types from
     * mapValueTypeToCQLType; k appears once in the key because it matches the id.
     */
    private String buildTableCreateStatement(ExampleSet data, String tableName) throws UserError {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("CREATE TABLE ");
        queryBuilder.append(tableName);

        // columns with name and CQL datatype
        queryBuilder.append(" ("); // start: table columns
        Attributes attributes = data.getAttributes();
        Iterator<Attribute> allAttributes = attributes.allAttributes();
        while (allAttributes.hasNext()) {
            Attribute attr = allAttributes.next();
            // name
            String name = attr.getName();
            queryBuilder.append(CQLStatementCreator.escapeName(name));
            queryBuilder.append(" ");
            // type
            queryBuilder.append(CassandraClient.mapValueTypeToCQLType(new AttributeMetaData(attr)));
            // Each column ends with a comma that the PRIMARY KEY clause then follows, so no
            // trailing comma needs removing.
            queryBuilder.append(", ");
        }
        // primary key -- id + selected ones in that order
        queryBuilder.append("PRIMARY KEY (");  // start: primary key
        // 1st: the id; if not present: the uuid
        Attribute id = attributes.getId();
        // The id attribute leads the key, else the special uuid attribute; without either, a user
        // error naming the uuid CQL type is raised.
        if(id == null){
            // try uuid
            id = attributes.getSpecial("uuid");
        }
        if (id == null) {
            throw new UserError(this, 160, CassandraClient.UUID_CQL_TYPE);
        }
        String idAttribute = CQLStatementCreator.escapeName(id.getName());
        queryBuilder.append(idAttribute);

        // other key attributes, skipping the id itself
        String primaryKeysString = getParameter("primary_key_attributes");
        String[] additionalKeys = ParameterTypeEnumeration.transformString2Enumeration(primaryKeysString);
        for(String additionalKey : additionalKeys){
            // Compared after escaping, so an id listed again is skipped; other keys follow in
            // parameter order.
            if(!idAttribute.equals(CQLStatementCreator.escapeName(additionalKey))){
                queryBuilder.append(", ");
                queryBuilder.append(CQLStatementCreator.escapeName(additionalKey));
            }
        }

        queryBuilder.append(")"); // end: primary key
        queryBuilder.append(")"); // end: table columns
        return queryBuilder.toString();
    }

    /**
     * One CREATE INDEX per list entry, and an empty list creates none; index names containing a
     * space are rejected, and the column name is escaped while the index name is not.
     */
    private void createIndices(CassandraClient client, String tableName) throws UserError {
        // get indices
        String indicesString = getParameterAsString(PARAMETER_INDICES);
        List<String[]> indices = ParameterTypeList.transformString2List(indicesString);

        for (String[] index : indices) {
            String indexName = index[0];
            String indexAttribute = CQLStatementCreator.escapeName(index[1]);
            if(indexName.contains(" ")){
                throw new UserError(this, "cassandra.invalid_index_name", indexName);
            }

            String statement = "CREATE INDEX " + indexName + " ON " + tableName + " (" + indexAttribute + " )";
            client.execute(new SimpleStatement(statement));
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();

        parameterTypes.add(new ParameterTypeList(PARAMETER_INDICES, "Indices for created Cassandra table.",
                new ParameterTypeString(PARAMETER_INDEX_NAME, "Name of the created index"),
                new ParameterTypeAttribute(PARAMETER_INDEX_COLUMN, "Attribute that should be used as index.", getInputPort())));

        parameterTypes.add(new ParameterTypeBoolean(PARAMETER_USE_TTL, "If set to true storing data has a TTL set", false, true));
        // The TTL runs from 1 second upward with a default of 120, and is shown only when use_ttl
        // is true.
        ParameterTypeInt ttlParam = new ParameterTypeInt(PARAMETER_TTL, "Time-to-live (TTL) in seconds for the data being inserted", 1, Integer.MAX_VALUE, 120);
        ttlParam.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_USE_TTL, true, true));
        parameterTypes.add(ttlParam);

        return parameterTypes;
    }


    @Override
    protected boolean hasWriteConsistencyLevels() {
        return true;
    }
}
