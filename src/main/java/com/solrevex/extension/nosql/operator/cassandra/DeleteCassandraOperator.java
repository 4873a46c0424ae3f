/*
 * Deletes Cassandra rows, one CQL DELETE per example of the input data. prepareModification first
 * rejects a table that has no metadata. createStatement then keys each delete on the id attribute,
 * or on the special "uuid" attribute if there is no id. It adds an equality clause for each extra
 * column named in the "primary_key_attributes" parameter. Values are bound according to whether
 * the attribute is nominal, numerical or neither.
 */
package com.solrevex.extension.nosql.operator.cassandra;

import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.querybuilder.Clause;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterTypeEnumeration;

/**
 * An operator for deleting rows in Cassandra.
 */
public class DeleteCassandraOperator extends AbstractCassandraDataManipulationOperator {

    /**
     * Constructor for {@link DeleteCassandraOperator}.
     *
     * @param description
     *         operator description
     */
    public DeleteCassandraOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    protected void prepareModification(CassandraClient client, ExampleSet data, String tableName, TableMetadata tableMD)
            throws UserError {
        // A null table metadata means the table was not found, so the user error names the
        // requested table.
        if (tableMD == null) {
            throw new UserError(this, "cassandra.missing_table", tableName);
        }
    }

    @Override
    protected RegularStatement createStatement(ExampleSet data, Example example, String tableName) throws UserError {
        Delete delete = QueryBuilder.delete().from(tableName);

        Attributes attributes = data.getAttributes();
        Attribute id = attributes.getId();
        if (id == null) {
            // Fallback for data whose key sits in a special attribute with the role "uuid" rather
            // than the id role; if both are absent, error 160 names "uuid".
            id = attributes.getSpecial(CassandraClient.UUID_CQL_TYPE);
        }
        if (id == null) {
            throw new UserError(this, 160, CassandraClient.UUID_CQL_TYPE);
        }
        // The id clause always comes first; any extra key clauses are chained onto this same where
        // with and().
        Delete.Where where = delete.where(createWhereClause(example, id));

        // get additional primary key attributes and use them to add to the where clause
        String nameString = getParameterAsString("primary_key_attributes");
        // The parameter string is split into column names. The id column is skipped so it is not
        // matched twice. A name with no matching attribute fails with error 160.
        String[] additionalColumns = ParameterTypeEnumeration.transformString2Enumeration(nameString);
        for (String additionalColumn : additionalColumns) {
            if (!id.getName().equals(additionalColumn)) {
                Attribute column = data.getAttributes().get(additionalColumn);
                if (column != null) {
                    Clause clause = createWhereClause(example, column);
                    where.and(clause);
                } else {
                    throw new UserError(this, 160, additionalColumn);
                }
            }
        }
        return delete;
    }

    /**
     * Nominal attributes bind their string value and numerical attributes their double. Any other
     * attribute is treated as a date.
     */
    private Clause createWhereClause(Example data, Attribute column) {
        if (column.isNominal()) {
            return QueryBuilder.eq(column.getName(), data.getNominalValue(column));
        } else if (column.isNumerical()) {
            return QueryBuilder.eq(column.getName(), data.getNumericalValue(column));
        } else {
            return QueryBuilder.eq(column.getName(), data.getDateValue(column));
        }
    }

    @Override
    protected boolean hasWriteConsistencyLevels() {
        // Deletes are writes, so this reports true.
        return true;
    }

}
