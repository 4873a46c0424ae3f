package com.solrevex.extension.indatabase.provider;

import com.google.api.client.util.Strings;
import com.solrevex.example.Attribute;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.ForeignTable;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.db.step.AbsoluteSample;
import com.solrevex.extension.indatabase.db.step.Aggregate;
import com.solrevex.extension.indatabase.db.step.AggregationSubquery;
import com.solrevex.extension.indatabase.db.step.Custom;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Distinct;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Filter.FilterCondition;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.db.step.Sort;
import com.solrevex.extension.indatabase.db.step.Union;
import com.solrevex.extension.indatabase.metadata.DbMetaDataTools;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.jdbc.JdbcQueryRunner;
import com.solrevex.extension.indatabase.provider.storage.CreateTableOptions;
import com.solrevex.extension.indatabase.sql.AggregateAnsiSql;
import com.solrevex.extension.indatabase.sql.AggregationSubqueryAnsiSql;
import com.solrevex.extension.indatabase.sql.CustomSql;
import com.solrevex.extension.indatabase.sql.DistinctAnsiSql;
import com.solrevex.extension.indatabase.sql.FilterAnsiSql;
import com.solrevex.extension.indatabase.sql.JoinAnsiSql;
import com.solrevex.extension.indatabase.sql.SelectAnsiSql;
import com.solrevex.extension.indatabase.sql.SortAnsiSql;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.UnionAnsiSql;
import com.solrevex.extension.indatabase.sql.mysql.SampleMySql;
import com.solrevex.extension.indatabase.sql.shared.AbsoluteSampleLimit;
import com.solrevex.extension.indatabase.sql.shared.ProbabilitySampleRand;
import com.solrevex.extension.jdbc.tools.jdbc.ColumnIdentifier;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.extension.jdbc.tools.jdbc.TableName;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * SQL dialect of one database platform. The defaults produce ANSI-style SQL; providers override
 * the methods whose syntax differs.
 */
public interface DatabaseProvider {

    /* LOGGER */
    Logger LOGGER = LogService.getRoot();

    /* SQL String templates */
    String TEMPLATE_DROP = "DROP TABLE %s";
    /**
     * All templates take the qualified table name first; in CTAS and IITV the second placeholder
     * is the SELECT whose rows fill the table.
     */
    String TEMPLATE_DROP_IF_EXISTS = "DROP TABLE IF EXISTS %s";
    String TEMPLATE_CTAS = "CREATE TABLE %s AS (%s)";
    String TEMPLATE_IITV = "INSERT INTO %s (%s)";

    /**
     * Return an id of the syntax, to be used to select from the list or show in a warning
     * @return
     */
    String getId();

    /**
     * Map of the supported functions
     * @return
     */
    Map<String, FunctionDefinition> getAggregationFunctions();

    /**
     * Return the enclosing character of an SQL-specific ID, e.g. double quotes for ANSI SQL (MySQL uses backtick)
     * @return
     */
    default String getEnclosingCharacter() {
        return "\"";
    }

    /**
     * Return the enclosing character of an SQL literal (a single quote by default).
     * @return
     */
    default String getLiteralEnclosingCharacter() {
        return "'";
    }

    /**
     * Throws rather than return a missing or closed connection, so metadata calls fail with a
     * clear message.
     */
    default Connection getAndCheckConnection(DatabaseHandler dbHandler)
            throws SQLException {
        Connection connection = dbHandler.getConnection();
        if (connection == null) {
            throw new SQLException("Could not retrieve all table names: no open connection to database '" + dbHandler.getDatabaseUrl() + "'.");
        }
        if (connection.isClosed()) {
            throw new SQLException("Could not retrieve all table names: connection is closed.");
        }
        return connection;
    }

    /**
     * Return a list of project (database) names visible to the user. Throw an UnsupportedOperationException
     * if not supported. Check that first using {@link #supportsProjects()}.
     *
     * @return
     * @throws SQLException
     */
    default List<String> getProjectNames(CachedDatabaseHandler handler) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Return a list of schema names visible to the user.
     * Default implementation uses metadata {@link java.sql.DatabaseMetaData#getSchemas()}, which may be overridden for
     * specific platforms.
     *
     * @param handler
     * @return
     * @throws SQLException
     */
    default List<String> getSchemaNames(CachedDatabaseHandler handler) throws SQLException {
        // The handler is closed when the listing ends; the set drops duplicate schema names before
        // sorting.
        try (DatabaseHandler dbHandler = handler.getConnectedDatabaseHandler()) {
            Set<String> schemas = new HashSet<>();
            LOGGER.fine("Finding shemas");
            // List all available schemas
            DatabaseMetaData metaData = getAndCheckConnection(dbHandler).getMetaData();
            // `try with resources` takes care of closing ResultSet
            try (ResultSet schemasRs = metaData.getSchemas()) {
                while (schemasRs.next()) {
                    // "TABLE_SCHEM" is the schema-name column that JDBC defines for getSchemas().
                    schemas.add(schemasRs.getString("TABLE_SCHEM"));
                }
            }
            LOGGER.fine("Done finding shemas");
            return DbTools.sortedList(schemas);
        }
    }

    /**
     * Return a list of names of schemas in the given project (database) visible to the user.
     * Throw UnsupportedOperationException if not supported
     * @param projectName
     * @return
     */
    default List<String> getSchemaNames(CachedDatabaseHandler handler, String projectName) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the table names for the specified schema
     * @param schemaName
     * @return
     * @throws SQLException
     * @throws OperatorException
     */
    default List<String> getTableNames(CachedDatabaseHandler handler, String schemaName) throws SQLException, OperatorException {
        try (DatabaseHandler dbHandler = handler.getConnectedDatabaseHandler()) {
            LOGGER.fine(() -> String.format("Finding tables in schema '%s'", schemaName));
            Map<TableName, List<ColumnIdentifier>> allmetadata = dbHandler.getAllTableMetaData(null, 0, 0, false);
            // Matches the schema name exactly and case-sensitively; schemaName must not be null,
            // since equals is called on it.
            List<String> tables =
                    allmetadata.keySet().stream()
                            .filter(k -> schemaName.equals(k.getSchema()))
                            .map(TableName::getTableName)
                            .collect(Collectors.toList());
            LOGGER.fine(() -> String.format("Done finding tables in schema '%s'", schemaName));
            return DbTools.sortedList(tables);
        }
    }

    /**
     * Return the names of tables in the specified schema of specified project, visible to the user. Throws
     * UnsupportedOperationException if not supported. Check that first using {@link #supportsProjects()}.
     * @param handler
     * @param projectName
     * @param schemaName
     * @return
     * @throws SQLException
     * @throws OperatorException
     */
    default List<String> getTableNames(CachedDatabaseHandler handler, String projectName, String schemaName) throws SQLException, OperatorException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the metadata for a table in a schema
     * @param handler
     * @param schemaName
     * @param tableName
     * @return
     * @throws SQLException
     * @throws OperatorException
     */
    default List<Attribute> getColumnMetaData(CachedDatabaseHandler handler, String schemaName, String tableName) throws SQLException, OperatorException {
        LOGGER.fine(() -> String.format("Finding columns in table '%s'.'%s'", schemaName, tableName));
        // Each part is quoted on its own, so a dot inside a name stays part of that name: schema
        // a.b and table t give "a.b"."t".
        List<Attribute> attrs = getColumnMetaDataImpl(handler, quote(schemaName) + "." + quote(tableName));
        LOGGER.fine(() -> String.format("Done finding columns in table '%s'.'%s'", schemaName, tableName));
        return attrs;
    }

    /**
     * DEFAULT: Delegate to implementation, or throw what the implementation throws
     * Get the metadata for a table in a schema of a project
     *
     * @param handler
     * @param projectName
     * @param schemaName
     * @param tableName
     * @return
     * @throws SQLException
     * @throws OperatorException is the query fails
     * @throws UnsupportedOperationException if projects are not supported (see {@link DatabaseProvider#supportsProjects()})
     */
    default List<Attribute> getColumnMetaData(CachedDatabaseHandler handler, String projectName, String schemaName, String tableName) throws SQLException, OperatorException {
        // Checked before the project name, so a provider without projects throws even when the
        // project name is empty.
        if (!supportsProjects()) {
            throw new UnsupportedOperationException();
        }
        // A null or empty project falls back to the two-part schema.table form.
        if (Strings.isNullOrEmpty(projectName)) {
            return getColumnMetaData(handler, schemaName, tableName);
        }
        LOGGER.fine(() -> String.format("Finding columns in table '%s'.'%s'.'%s'", projectName, schemaName, tableName));
        List<Attribute> attrs = getColumnMetaDataImpl(handler, quote(projectName) + "." + quote(schemaName) + "." + quote(tableName));
        LOGGER.fine(() -> String.format("Done finding columns in table '%s'.'%s'.'%s'", projectName, schemaName, tableName));
        return attrs;
    }

    /**
     * Get the metadata for a query result, as pairs of column name and value type name.
     * @param query
     * @return
     * @throws SQLException
     * @throws OperatorException
     */
    default List<String[]> getColumnMetaData(CachedDatabaseHandler handler, String query) throws SQLException, OperatorException {
        LOGGER.fine("Describing the result of the specified query");
        // The query becomes a derived table with alias "t1", as many dialects reject an unaliased
        // subquery in FROM. Each result pair holds the column name and its value type name.
        List<Attribute> attrs = getColumnMetaDataImpl(handler, String.format("(%s) %s", query, quote("t1")));
        LOGGER.fine("Done describing the result of the query.");
        return attrs.stream().map(a -> new String[]{a.getName(), Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(a.getValueType())}).collect(Collectors.toList());
    }

    default List<Attribute> getColumnMetaDataImpl(CachedDatabaseHandler handler, String from) throws SQLException, OperatorException {
        // LIMIT 0 returns no rows but still carries the result's column metadata, so types are
        // read without fetching data. Dialects without LIMIT must override this.
        String sqlQuery = String.format("SELECT * FROM %s LIMIT 0", from);
        List<Attribute> attrs = new ArrayList<>();
        try (QueryRunner qR = createQueryRunner(handler)) {
            qR
                    .executeQuery(sqlQuery)
                    .createExampleTable(null)
                    .build()
                    .getAttributes()
                    .allAttributes()
                    .forEachRemaining(attrs::add);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the failure, so no empty or partial list
            // passes for the table's columns.
            Thread.currentThread().interrupt();
            throw new SQLException(e);
        }
        return attrs;
    }

    /**
     * Provide a grammar for querytree --> sql mapping (only translation of the SELECT
     * part), as input to the Antlr4 parser.
     */
    default InputStream getGrammarStream() {
        LOGGER.finer("Using grammar file that accepts every input (no syntax check).");
        // The resource lookup yields null if the grammar file is not on the class path.
        return getClass().getClassLoader().getResourceAsStream("com/solrevex/extension/resources/grammars/accept_everything_as_attribute_value.g4");
    }

    /**
     * {@link DbStep} to {@link com.solrevex.extension.indatabase.sql.SqlSyntax} mapping of a specific SQL dialect
     * Maps to current implementations, override if necessary, or to use different
     * syntax.
     *
     * @return
     */
    default Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
        // A fresh map per call, so overriding providers can replace entries in the result. Sample
        // uses SampleMySql here, while the other entries are ANSI or shared implementations.
        final Map<Class<? extends DbStep>, SqlSyntax<?>> res = new HashMap<>();
        res.put(Select.class, new SelectAnsiSql());
        res.put(Aggregate.class, new AggregateAnsiSql());
        res.put(Distinct.class, new DistinctAnsiSql());
        res.put(AggregationSubquery.class, new AggregationSubqueryAnsiSql());
        res.put(Filter.class, new FilterAnsiSql());
        res.put(Join.class, new JoinAnsiSql());
        res.put(Sample.class, new SampleMySql());
        res.put(Sort.class, new SortAnsiSql());
        res.put(Union.class, new UnionAnsiSql());
        res.put(Custom.class, new CustomSql());
        res.put(AbsoluteSample.class, new AbsoluteSampleLimit());
        res.put(ProbabilitySample.class, new ProbabilitySampleRand());

        return res;
    }

    /**
     * Generate SQL query for the steps for the specified dialect
     *
     * @param dbStep
     * @param <T>
     */
    default <T extends DbStep> String generateSql(T dbStep) {
        // Looked up by the exact runtime class, so a subclass of a step needs its own entry.
        SqlSyntax<?> impl = getDbStepToSyntaxMap().get(dbStep.getClass());
        if (impl == null) {
            throw new UnsupportedOperationException(String.format("Missing implementation for '%s' in dialect '%s'", dbStep.getClass().getSimpleName(), getId()));
        } else {
            // the map pairs each step class with the syntax for that class, so this cast is safe
            @SuppressWarnings("unchecked")
            SqlSyntax<T> tInterpreter = (SqlSyntax<T>) impl;
            return tInterpreter.toSql(this, dbStep);
        }
    }

    /**
     * Doubles the enclosing character inside the name: my"col becomes "my""col". A null name gives
     * null inside enclosing characters, since %s prints null.
     */
    default String quote(String str) {
        String enclosingChar = getEnclosingCharacter();
        String escaped = str == null ? null : str.replace(enclosingChar, enclosingChar + enclosingChar);
        return String.format("%s%s%s", enclosingChar, escaped, enclosingChar);
    }

    /**
     * val must not be null. With the ANSI default, O'Brien becomes 'O''Brien'.
     */
    default String literal(String val) {
        return String.format("%s%s%s",
                getLiteralEnclosingCharacter(),
                escapeLiteral(val), // first escape, then enclose
                getLiteralEnclosingCharacter());
    }

    default boolean isLiteral(String val) {
        // Only the first and last characters are checked, so a lone quote character also counts as
        // a literal.
        return null != val && val.startsWith(getLiteralEnclosingCharacter()) && val.endsWith(getLiteralEnclosingCharacter());
    }

    /**
     * Internal method for escaping quote characters within string literals (defaults to ANSI: replace with 2 occurrences)
     * @param val
     * @return
     */
    default String escapeLiteral(String val) {
        String enclosingChar = getLiteralEnclosingCharacter();
        return val.replace(enclosingChar, enclosingChar + enclosingChar);
    }

    /**
     * Used in LIKE, escaping the % and _ wildcards
     *
     * @param str
     * @return
     */
    default String escapeLikeExpr(String str) {
        // Assumes backslash is the LIKE escape character of the dialect: 50%_off becomes
        // 50\%\_off, and a backslash of the value is doubled first, so it cannot cancel them.
        return str
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Override if not supported
     *
     * @return
     */
    default boolean supportsInfinity() {
        return true;
    }

    /**
     * Quote infinity values, otherwise leave as is.
     *
     * @param val
     * @return
     */
    default String escapeInfinity(String val) {
        // String.valueOf gives "Infinity" and "-Infinity". Negative infinity becomes -'Infinity',
        // the minus applied to the quoted positive value; any other value, such as 3.5, passes
        // unchanged.
        if (String.valueOf(Double.POSITIVE_INFINITY).equals(val)) {
            return literal(val);
        } else if (String.valueOf(Double.NEGATIVE_INFINITY).equals(val)) {
            return "-" + literal(String.valueOf(Double.POSITIVE_INFINITY));
        } else {
            return val;
        }
    }

    /**
     * Format the value as a quoted literal if the column is a date/time type and the value is not already a literal
     * @param val
     * @return
     */
    default String format(String val, Column c) {
        // Values already enclosed in literal quotes are returned as they are; of the rest, only
        // date/time columns are reformatted and quoted, other types stay raw.
        if (!isLiteral(val)) {
            int type = DbMetaDataTools.getSolreVexTypeIndex(c.getType());
            if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.DATE_TIME)) {
                return literal(DbTools.defaultFormat(val, type));
            }
        }
        return val;
    }

    /**
     * The name of the "coalesce" function used across the different SQL dialects. Default is ANSI "coalesce", but
     * some vendors may use special name such as "ifnull", "nvl" or others.
     * @param arg
     * @return
     */
    default String generateFirstNonNullExpr(String... arg) {
        // Arguments are joined verbatim, so callers pass ready SQL expressions: a, b gives
        // COALESCE(a, b).
        return String.format("COALESCE(%s)", String.join(", ", arg));
    }

    /**
     * If regexp_replace is supported in replace()
     * @return
     */
    default boolean supportsRegexpInReplace() {
        return true;
    }

    /**
     * The syntax for replacement of substrings. Default impl is ANSI.
     * If regexps are not supported, override following {@link #supportsRegexpInReplace()}.
     *
     * Note that values are passed raw and are escaped here.
     * @param column
     * @param replaceWhat
     * @param replaceBy
     * @return
     */
    default String generateReplaceExpr(String column, String replaceWhat, String replaceBy) {
        // The column is quoted as an identifier and both values become literals; in this default
        // replaceWhat is a regular expression.
        return String.format("REGEXP_REPLACE(%s, %s, %s)",
                quote(column),
                literal(replaceWhat),
                literal(replaceBy));
    }

    /**
     * Returns suggested types of SQL column based on DbMetaData
     *
     * @return
     */
    default Map<String, Integer> getDataTypeSuggestions() {
        return Collections.emptyMap();
    }

    /**
     * Map with filter conditions and the actual SQL syntax, with placeholders (column name, value). Constructing the
     * query is left to the implementing class.
     *
     * @return
     */
    default Map<FilterCondition, BiFunction<String, String, String>> getFilterSyntax() {
        // Conditions not put into this EnumMap have no SQL in this dialect. col arrives as ready
        // SQL and is not quoted here; val is raw and escaped per condition.
        Map<FilterCondition, BiFunction<String, String, String>> res = new EnumMap<>(FilterCondition.class);
        res.put(FilterCondition.EQUALS, (col, val) -> col + "=" + literal(val));
        res.put(FilterCondition.DOES_NOT_EQUAL, (col, val) -> col + "!=" + literal(val));
        // Splits the value on ';', so a;b gives col IN ('a', 'b'); a value cannot contain ';', and
        // trailing empty parts, as in "a;", are dropped by split.
        res.put(FilterCondition.IS_IN, (col, val) -> col + " IN (" + Stream.of(val.split(";")).map(this::literal).collect(Collectors.joining(", ")) + ")");
        res.put(FilterCondition.IS_NOT_IN, (col, val) -> col + " NOT IN (" + Stream.of(val.split(";")).map(this::literal).collect(Collectors.joining(", ")) + ")");
        // The value's own wildcards are escaped before the surrounding % is added: 5% gives LIKE
        // '%5\%%'.
        res.put(FilterCondition.CONTAINS, (col, val) -> col + " LIKE " + literal("%" + escapeLikeExpr(val) + "%"));
        res.put(FilterCondition.DOES_NOT_CONTAIN, (col, val) -> col + " NOT LIKE " + literal("%" + escapeLikeExpr(val) + "%"));
        res.put(FilterCondition.STARTS_WITH, (col, val) -> col + " LIKE " + literal(escapeLikeExpr(val) + "%"));
        res.put(FilterCondition.ENDS_WITH, (col, val) -> col + " LIKE " + literal("%" + escapeLikeExpr(val)));
        // The value is a pattern for the REGEXP operator and is not LIKE-escaped.
        res.put(FilterCondition.MATCHES, (col, val) -> col + " REGEXP " + literal(val));
        // The missing-value checks ignore val.
        res.put(FilterCondition.IS_MISSING, (col, val) -> col + " IS NULL");
        res.put(FilterCondition.IS_NOT_MISSING, (col, val) -> col + " IS NOT NULL");
        // Numeric comparisons insert val unquoted; only infinity values are quoted.
        res.put(FilterCondition.EQ, (col, val) -> col + "=" + escapeInfinity(val));
        res.put(FilterCondition.NE, (col, val) -> col + "<>" + escapeInfinity(val));
        res.put(FilterCondition.LT, (col, val) -> col + "<" + escapeInfinity(val));
        res.put(FilterCondition.LE, (col, val) -> col + "<=" + escapeInfinity(val));
        res.put(FilterCondition.GT, (col, val) -> col + ">" + escapeInfinity(val));
        res.put(FilterCondition.GE, (col, val) -> col + ">=" + escapeInfinity(val));
        return res;
    }

    /**
     * Return false if "DROP TABLE IF EXISTS" is not supported.
     * @return
     */
    default boolean supportsDropIfExistsSyntax() {
        return true;
    }

    /**
     * Quiet drop table: One-line SQL or workaround if missing.<br>
     *
     * @param nest
     * @param queryRunner
     * @param table
     * @throws SQLException
     * @throws InterruptedException
     * @throws OperatorException
     * @throws UnsupportedOperationException If dropping tables in other projects is not supported
     */
    default void dropIfExists(Nest nest, QueryRunner queryRunner, Table table) throws SQLException, InterruptedException, OperatorException {
        // Rejected before any SQL is issued.
        if (table instanceof ForeignTable) {
            throw new UnsupportedOperationException("Tables in other projects cannot be dropped");
        }
        String qualifiedTargetName = table.toSql(this);

        // Without IF EXISTS support, existence is checked first and a plain DROP runs only for an
        // existing table; the check and the drop are separate statements.
        if (supportsDropIfExistsSyntax()) {
            String dropSql = String.format(TEMPLATE_DROP_IF_EXISTS, qualifiedTargetName);
            queryRunner.execute(dropSql);
        } else if (nest.getDbHandler().tableExists(table.getSchema(), table.getTable(), true)) {
            String dropSql = String.format(TEMPLATE_DROP, qualifiedTargetName);
            queryRunner.execute(dropSql);
        }
    }

    /**
     * Generate "create table as select" SQL for the generic pipeline
     * @param table
     * @param dbStep
     * @return
     */
    default String generateCreateTableSql(Table table, DbStep dbStep) {
        // Table and step each render their own SQL through this provider, so quoting follows this
        // dialect.
        return String.format("CREATE TABLE %s AS (%s)", table.toSql(this), dbStep.toSql(this));
    }

    /**
     * Generates the create table statement with the given options; {@link CreateTableOptions#DEFAULT} creates the
     * table the provider's plain way.
     */
    default String generateCreateTableSql(Table table, DbStep dbStep, CreateTableOptions options) {
        return generateCreateTableSql(table, dbStep);
    }

    /**
     * Generate "insert into .. select" SQL for the generic pipeline.
     *
     * @param table Target table
     * @param dbStep step whose SQL provides the rows to insert
     * @return
     */
    default String insertIntoTableSql(Table table, DbStep dbStep) {
        return String.format("INSERT INTO %s (%s)", table.toSql(this), dbStep.toSql(this));
    }

    /**
     * Create provider-specific {@link QueryRunner} or override to wrap them with an
     * implementation of {@link CancellableQueryRunner}
     *
     * @param handler
     * @return
     * @throws SQLException
     */
    default QueryRunner createQueryRunner(CachedDatabaseHandler handler) throws SQLException {
        // The default runner has no cancel listener; wrap it in a CancellableQueryRunner so a
        // process stop cancels running statements.
        return new JdbcQueryRunner(handler);
    }

    /**
     * True if project (database) names are supported above schemas
     */
    default boolean supportsProjects() {
        return false;
    }

    /**
     * Returns whether SQL expressions support an optional random seed
     * @return
     */
    default boolean supportsRandomSeed() {
        return false;
    }

    /**
     * New list per call, so callers may add to it.
     */
    default List<ParameterType> getParameterTypes() {
        return new ArrayList<>();
    }

    /**
     * Return type of "rank"-like functions. Defaults to real.
     *
     * @return
     */
    default int getRankFunctionReturnType() {
        return java.sql.Types.REAL;
    }

}
