package com.solrevex.extension.indatabase.provider;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.step.Aggregate;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Distinct;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Filter.FilterCondition;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.db.step.Sort;
import com.solrevex.extension.indatabase.db.step.Union;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.sql.AggregateAnsiSql;
import com.solrevex.extension.indatabase.sql.DistinctAnsiSql;
import com.solrevex.extension.indatabase.sql.FilterAnsiSql;
import com.solrevex.extension.indatabase.sql.JoinAnsiSql;
import com.solrevex.extension.indatabase.sql.SelectAnsiSql;
import com.solrevex.extension.indatabase.sql.SortAnsiSql;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.UnionAnsiSql;
import com.solrevex.extension.indatabase.sql.mysql.SampleMySql;
import com.solrevex.extension.jdbc.tools.jdbc.ColumnIdentifier;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.extension.jdbc.tools.jdbc.TableName;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Interface for database-type specific functions
 *
 */
public interface DatabaseProvider {
    Logger LOGGER = Logger.getLogger(DatabaseProvider.class.getName());

    /**
     * Get ID
     *
     * @return the ID
     */
    String getId();

    /**
     * Get map of {@link Aggregate} functions usable with this database.
     *
     * @return Map of names to {@link FunctionDefinition}
     */
    Map<String, FunctionDefinition> getAggregationFunctions();

    /**
     * Get character to enclose (schema) and table names. By default it is {@code '"'}
     *
     * @return the enclosing character
     */
    default String getEnclosingCharacter() {
        return "\"";
    }

    /**
     * Get character to enclose literals such as strings. By default it is {@code '\''}
     *
     * @return the enclosing character
     */
    default String getLiteralEnclosingCharacter() {
        return "'";
    }

    /**
     * Helper to get database connection.
     *
     * @param dbHandler database handler
     * @return connection
     * @throws SQLException
     *             if the connection could not be retrieved or is closed
     */
    default Connection getAndCheckConnection(DatabaseHandler dbHandler) throws SQLException {
        Connection connection = dbHandler.getConnection();
        if (connection == null) {
            throw new SQLException("Could not retrieve all table names: no open connection to database '"
                    + dbHandler.getDatabaseUrl() + "'.");
        }
        if (connection.isClosed()) {
            throw new SQLException("Could not retrieve all table names: connection is closed.");
        }
        return connection;
    }

    /**
     * Get schema names in the database, sorted
     *
     * @param internalDBHandler
     *            db handler
     * @return sorted list of schemas
     * @throws SQLException
     *             if retrieval failed or connection is not available
     */
    default List<String> getSchemaNames(DatabaseHandler internalDBHandler) throws SQLException {
        Set<String> schemas = new HashSet<>();
        LOGGER.fine("Finding shemas");
        DatabaseMetaData metaData = getAndCheckConnection(internalDBHandler).getMetaData();
        try (ResultSet schemasRs = metaData.getSchemas()) {
            while (schemasRs.next()) {
                schemas.add(schemasRs.getString("TABLE_SCHEM"));
            }
        }
        LOGGER.fine("Done finding shemas");
        return DbTools.sortedList(schemas);
    }

    /**
     * Get table names for a given schema, sorted
     *
     * @param internalDBHandler
     *            db handler
     * @param schemaName
     *            schema to look in
     * @return sorted list of table names in the schema
     * @throws SQLException
     *             if retrieval failed
     */
    default List<String> getTableNames(DatabaseHandler internalDBHandler, String schemaName) throws SQLException {
        LOGGER.fine(String.format("Finding tables in schema '%s'", schemaName));
        Map<TableName, List<ColumnIdentifier>> allmetadata = internalDBHandler.getAllTableMetaData(null, 0, 0, false);
        List<String> tables = allmetadata.entrySet().stream().filter(l -> l.getKey().getSchema().equals(schemaName))
                .map(l -> l.getKey().getTableName()).collect(Collectors.toList());
        LOGGER.fine(String.format("Done finding tables in schema '%s'", schemaName));
        return DbTools.sortedList(tables);
    }

    /**
     * Get metadata for columns in a table,
     *
     * @param internalDBHandler
     *            db handler
     * @param schemaName
     *            schema name
     * @param tableName
     *            table name
     * @return columns as attributes
     * @throws SQLException
     *             if a db error occurred
     */
    default List<Attribute> getColumnMetaData(DatabaseHandler internalDBHandler, String schemaName, String tableName) throws SQLException {
        String sqlQuery = "SELECT * FROM " + quote(schemaName) + "." + quote(tableName) + " LIMIT 0";
        LOGGER.fine(String.format("Finding columns in table '%s'.'%s'", schemaName, tableName));

        List<Attribute> attrs;
        try (Statement st = internalDBHandler.createStatement(false, false); ResultSet rs = st.executeQuery(sqlQuery)) {
            attrs = createAttributes(rs);
        }
        LOGGER.fine(String.format("Done finding columns in table '%s'.'%s'", schemaName, tableName));
        return attrs;

    }

    /**
     * Creates attributes from the metadata of the {@link ResultSet}.
     *
     * @param rs
     *            the {@link ResultSet} in question. Must not be {@code null}.
     * @return a list containing an {@link Attribute} for every column in the {@link ResultSet}
     * @throws SQLException
     *             if the attributes could not be created
     */
    default List<Attribute> createAttributes(ResultSet rs) throws SQLException {
        List<Attribute> attributes = new LinkedList<>();
        if (rs == null) {
            throw new IllegalArgumentException("Cannot create attributes: ResultSet must not be null!");
        }
        // Wrap each column in an attribute.
        ResultSetMetaData metadata = rs.getMetaData();
        int numberOfColumns = metadata.getColumnCount();
        for (int column = 1; column <= numberOfColumns; column++) {
            String name = metadata.getColumnLabel(column);
            Attribute attribute = AttributeFactory.createAttribute(name,
                    DatabaseHandler.getSolreVexTypeIndex(metadata.getColumnType(column)));
            attributes.add(attribute);
        }

        return attributes;
    }

    /**
     * This method provides the grammar stream and retrieves it from the jar file.
     *
     * @return the input stream
     */
    default InputStream getGrammarStream() {
        LOGGER.finer("Using grammar file that accepts every input (no syntax check).");
        return getClass().getClassLoader().getResourceAsStream("com/solrevex/extension/resources/grammars/accept_everything_as_attribute_value.g4");
    }

    default Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
        Map<Class<? extends DbStep>, SqlSyntax<?>> res = new HashMap<>();
        res.put(Select.class, new SelectAnsiSql());
        res.put(Aggregate.class, new AggregateAnsiSql());
        res.put(Distinct.class, new DistinctAnsiSql());
        res.put(Filter.class, new FilterAnsiSql());
        res.put(Join.class, new JoinAnsiSql());
        res.put(Sample.class, new SampleMySql());
        res.put(Sort.class, new SortAnsiSql());
        res.put(Union.class, new UnionAnsiSql());
        return res;
    }


    default <T extends DbStep> String generateSql(final T dbStep) {
        SqlSyntax<?> impl = getDbStepToSyntaxMap().get(dbStep.getClass());
        if (impl == null) {
                throw new UnsupportedOperationException(String.format("Missing implementation for '%s' in dialect '%s'", dbStep.getClass().getSimpleName(), getId()));
        }
        //noinspection rawtypes, unchecked
        return ((SqlSyntax) impl).toSql(this, dbStep);
    }

    /**
     * Quote a String (table or schema name)
     *
     * @param text
     *            String to quote
     * @return the quoted text
     */
    default String quote(String text) {
        return String.format("%s%s%s", getEnclosingCharacter(), text, getEnclosingCharacter());
    }

    /**
     * Quote a string literal (numerals excluded)
     *
     * @param val
     *            String to quote
     * @return the quoted text
     */
    default String literal(String val) {
        String enclosing = getLiteralEnclosingCharacter();
        String escaped = val == null ? null : val.replace(enclosing, enclosing + enclosing);
        return String.format("%s%s%s", enclosing, escaped, enclosing);
    }

    /**
     * Escape a String for use in a LIKE expression
     *
     * @param str
     *            String to escape
     * @return Escaped String
     */
    default String escapeLikeExpr(String str) {
        return str.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Whether this provider supports INFINITY value
     *
     * @return {@code true} if positive and negative infinity is allowed (default {@code true}!)
     */
    default boolean supportsInfinity() {
        return true;
    }

    /**
     * Escape infinite double values
     *
     * @param val
     *            Value to escape
     * @return a {@link DatabaseProvider#literal(String) literal} if positive infinity, the negated literal of positive
     *         infinity if negative infinity, or just the value otherwise
     */
    default String escapeInfinity(String val) {
        if (String.valueOf(Double.POSITIVE_INFINITY).equals(val)) {
            return literal(val);
        }
        if (String.valueOf(Double.NEGATIVE_INFINITY).equals(val)) {
            return "-" + literal(String.valueOf(Double.POSITIVE_INFINITY));
        }
        return val;
    }

    /**
     * Formats a date value to the format specific for the database provider
     *
     * @param val the input date solrevex format {@link DbTools#SOLREVEX_FORMAT_DATE_TIME}
     * @return the date in the supported database format
     *  */
    default String formatDate(String val){
        try {
            Date date = DbTools.SOLREVEX_FORMAT_DATE_TIME.get().parse(val);
            return DbTools.DEFAULT_DB_FORMAT_DATE_TIME.get().format(date);
        } catch (ParseException e) {
            return val;
        }
    }

    /**
     * Get the syntax for first non-null expression
     *
     * @return the expression
     */
    default String getFirstNonNullExpr() {
        return "COALESCE(%s, %s)";
    }

    /**
     * Get a mapping of filter conditions to filter expressions
     *
     * @return Map of {@link Filter.FilterCondition} to {@link BiFunction} taking two
     *         Strings, column name or quoted attribute and value to produce the whole filter expression
     */
    default Map<FilterCondition, BiFunction<String, String, String>> getFilterSyntax() {
        Map<FilterCondition, BiFunction<String, String, String>> res = new HashMap<>();
        res.put(FilterCondition.EQUALS, (col, val) -> col + "=" + literal(val));
        res.put(FilterCondition.DOES_NOT_EQUAL, (col, val) -> col + "!=" + literal(val));
        res.put(FilterCondition.IS_IN, (col, val) -> col + " IN (" + Stream.of(val.split(";")).map(this::literal).collect(Collectors.joining(", ")) + ")");
        res.put(FilterCondition.IS_NOT_IN, (col, val) -> col + " NOT IN (" + Stream.of(val.split(";")).map(this::literal).collect(Collectors.joining(", ")) + ")");
        res.put(FilterCondition.CONTAINS, (col, val) -> col + " LIKE " + literal("%" + escapeLikeExpr(val) + "%"));
        res.put(FilterCondition.DOES_NOT_CONTAIN, (col, val) -> col + " NOT LIKE " + literal("%" + escapeLikeExpr(val) + "%"));
        res.put(FilterCondition.STARTS_WITH, (col, val) -> col + " LIKE " + literal(escapeLikeExpr(val) + "%"));
        res.put(FilterCondition.ENDS_WITH, (col, val) -> col + " LIKE " + literal("%" + escapeLikeExpr(val)));
        res.put(FilterCondition.MATCHES, (col, val) -> col + " REGEXP " + literal(val));
        res.put(FilterCondition.IS_MISSING, (col, val) -> col + " IS NULL");
        res.put(FilterCondition.IS_NOT_MISSING, (col, val) -> col + " IS NOT NULL");
        res.put(FilterCondition.EQ, (col, val) -> col + "=" + escapeInfinity(val) + "");
        res.put(FilterCondition.NE, (col, val) -> col + "<>" + escapeInfinity(val) + "");
        res.put(FilterCondition.LT, (col, val) -> col + "<" + escapeInfinity(val) + "");
        res.put(FilterCondition.LE, (col, val) -> col + "<=" + escapeInfinity(val) + "");
        res.put(FilterCondition.GT, (col, val) -> col + ">" + escapeInfinity(val) + "");
        res.put(FilterCondition.GE, (col, val) -> col + ">=" + escapeInfinity(val) + "");
        return res;
    }

}
