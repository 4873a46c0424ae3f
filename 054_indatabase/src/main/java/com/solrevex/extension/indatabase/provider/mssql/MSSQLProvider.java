/*
 * Supplies SQL Server behaviour to the in-database extension through a single enum constant. When
 * the class loads, it registers that constant with DatabaseProviderFactory under two JDBC URL
 * prefixes and fills a fixed, ordered table of aggregate functions. It overrides DatabaseProvider
 * defaults for reading column metadata, escaping LIKE patterns, mapping step types to SQL
 * generators, building the MATCHES filter and creating tables. Helpers such as quote, literal,
 * createQueryRunner and LOGGER come from the DatabaseProvider interface.
 */
package com.solrevex.extension.indatabase.provider.mssql;

import com.solrevex.example.Attribute;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.db.step.Sort;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.QueryRunner;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.mssql.SampleMSSql;
import com.solrevex.extension.indatabase.sql.mssql.SortMSSql;
import com.solrevex.extension.indatabase.sql.shared.JoinFullOuterSql;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

public enum MSSQLProvider implements DatabaseProvider {
    INSTANCE;

    private static final String PROVIDER_ID = "mssql";
    /**
     * The LinkedHashMap keeps insertion order, so callers see the functions in array order;
     * getAggregationFunctions hands out this one shared instance.
     */
    private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public Map<String, FunctionDefinition> getAggregationFunctions() {
        return AGGREGATEFUNCTIONS;
    }

    static {
        // Enum constants are initialized before static blocks run, so INSTANCE is already non-null
        // here; the factory only learns of this provider once the class is initialized.
        DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory.DatabaseProviderDescriptor(INSTANCE,  10, "jdbc:sqlserver:", "jdbc:jtds:sqlserver:"));
         // Each entry gives the SQL name used as the map key, a display label, a description and a
         // number whose meaning is defined by FunctionDefinition.
         FunctionDefinition[] fs = new FunctionDefinition[] {
                new FunctionDefinition("APPROX_COUNT_DISTINCT", "approx count (distinct rows)", "Returns the approximate number of unique non-null values.", 3),
                new FunctionDefinition("AVG", "average", "Return the average value of the argument.", -1000),
                new FunctionDefinition("AVG(DISTINCT)", "average (distinct rows)", "Return the average of the distinct values of the argument.", -1000),
                new FunctionDefinition("CHECKSUM_AGG", "checksum", "Returns the checksum of all argument values as int.", 3),
                new FunctionDefinition("CHECKSUM_AGG(DISTINCT)", "checksum (distinct rows)", "Returns the checksum of all distinct argument values as int.", 3),
                new FunctionDefinition("COUNT", "count", "Return a count of the number of rows returned.", 3),
                new FunctionDefinition("COUNT(DISTINCT)", "count (distinct rows)", "Return the count of a number of different values.", 3),
                new FunctionDefinition("COUNT_BIG", "count bigint", "Return a count of the number of rows returned as bigint.", 4),
                new FunctionDefinition("COUNT_BIG(DISTINCT)", "count bigint (distinct rows)", "Return the count of a number of different values as bigint.", 4),
                new FunctionDefinition("MAX", "maximum", "Return the maximum value.", -1000),
                new FunctionDefinition("MIN", "minimum", "Return the minimum value.", -1000),
                new FunctionDefinition("STDEVP", "standard deviation", "Return the population standard deviation.", -1000),
                new FunctionDefinition("STDEV", "sample standard deviation", "Return the sample standard deviation.", -1000),
                new FunctionDefinition("SUM", "sum", "Return the sum.", -1000),
                new FunctionDefinition("VARP", "variance", "Return the population standard variance.", -1000),
                new FunctionDefinition("VAR", "sample variance", "Return the sample variance.", -1000),
        };

        // forEachOrdered keeps array order; a repeated name would replace the earlier value but
        // keep that entry's original position.
        Stream.of(fs).forEachOrdered(f -> {
            FunctionDefinition definition = AGGREGATEFUNCTIONS.put(f.getName(), f);
        });
    }

    @Override
    public boolean supportsDropIfExistsSyntax() {
        return false;
    }

    @Override
    public List<Attribute> getColumnMetaData(CachedDatabaseHandler handler, String schemaName, String tableName) throws SQLException, UserError {
        // TOP 0 returns no rows but a full result-set description, so the column list is read
        // without transferring any data; schema and table are quoted separately and then joined
        // with a dot.
        String sqlQuery = "SELECT TOP 0 * FROM " + quote(schemaName) + "." + quote(tableName);
        LOGGER.fine(String.format("Finding columns in table '%s'.'%s'", schemaName, tableName));
        List<Attribute> attrs = new ArrayList<Attribute>();
        try (QueryRunner runner = createQueryRunner(handler)) {
            runner.executeQuery(sqlQuery).createExampleTable(null).build().getAttributes().allAttributes().forEachRemaining(attrs::add);
        } catch (UserError e) {
            // UserError is caught before the general OperatorException so it passes through
            // unwrapped, while other operator failures become SQLException.
            throw e;
        } catch (OperatorException e) {
            throw new SQLException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees the interruption after it
            // is turned into a SQLException.
            Thread.currentThread().interrupt();
            throw new SQLException(e);
        }
        LOGGER.fine(String.format("Done finding columns in table '%s'.'%s'", schemaName, tableName));
        return attrs;
    }

    @Override
    public String escapeLikeExpr(String expr) {
        // The bracket is escaped first, otherwise the brackets added for % and _ would be escaped
        // again; for example, "a_b%[" becomes "a_b%[[]", then "a_b[%][[]", then "a[_]b[%][[]".
        return expr.replace("[", "[[]").replace("%", "[%]").replace("_", "[_]");
    }

    @Override
    public Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
        // Starts from the default mapping and replaces three step types, which relies on the
        // default returning a modifiable map.
        Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
        res.put(Join.class, new JoinFullOuterSql());
        res.put(Sort.class, new SortMSSql());
        res.put(Sample.class, new SampleMSSql());
        return res;
    }

    @Override
    public Map<Filter.FilterCondition, BiFunction<String, String, String>> getFilterSyntax() {
        Map<Filter.FilterCondition, BiFunction<String, String, String>> filterSyntax = DatabaseProvider.super.getFilterSyntax();
        // PATINDEX returns the 1-based position of the pattern or 0 when it is absent, so any
        // match anywhere in the column satisfies the condition.
        filterSyntax.put(Filter.FilterCondition.MATCHES, (col, val) -> "PATINDEX(" + literal(val) + ", " + col + ") != 0");
        return filterSyntax;
    }

    /**
     * SQL Server creates and fills a table with SELECT INTO; the derived table in FROM needs an
     * alias, which is the third placeholder.
     */
    final static String TEMPLATE_SELECT_INTO = "SELECT * INTO %s FROM (%s) %s";

    @Override
    public String generateCreateTableSql(Table table, DbStep dbStep) {
        // For example, this yields SELECT * INTO <table> FROM (<step query>) <quoted t1>.
        return String.format(TEMPLATE_SELECT_INTO, table.toSql(this), dbStep.toSql(this), quote("t1"));
    }
}
