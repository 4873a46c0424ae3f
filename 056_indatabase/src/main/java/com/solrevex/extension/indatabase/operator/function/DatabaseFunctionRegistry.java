/*
 * Builds, for each database key, groups of expression constants and functions from GUI
 * resource-bundle keys and hands them out as ExpressionParserModule lists, caching the result per
 * key. getAllExpressionParserModules loads lazily under a lock on the shared static map, so
 * loadFunctionsFor runs once per key. loadFunctionsFor scans the bundle keys in four passes:
 * constant categories, function groups, constants, then functions. It then wraps each group in an
 * anonymous module. SimpleConstant and SimpleFunction hold only a key prefix and read their name
 * and return type from the bundle on every call; neither can produce an evaluated value.
 */
package com.solrevex.extension.indatabase.operator.function;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.expression.Constant;
import com.solrevex.tools.expression.ExpressionContext;
import com.solrevex.tools.expression.ExpressionEvaluator;
import com.solrevex.tools.expression.ExpressionParserModule;
import com.solrevex.tools.expression.ExpressionParsingException;
import com.solrevex.tools.expression.ExpressionType;
import com.solrevex.tools.expression.Function;
import com.solrevex.tools.expression.FunctionDescription;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A registry for all the functions available in a specific database
 *
 */
public class DatabaseFunctionRegistry {
    private static final String FUNCTION_GUI_KEY_PREFIX = "gui.dialog.function.";
    private static final String CONSTANT_GUI_KEY_PREFIX = "gui.dialog.functionconstants.";
    private static final String KEY_SUFFIX_NAME = ".name";
    private static final String KEY_SUFFIX_RETURN_TYPE = ".returns";
    private static final String KEY_SUFFIX_GROUP = ".group";
    private static final String FUNCTION_INPUT_GUI_KEY_PREFIX = "gui.dialog.function_input.";
    private static final String KEY_SUFFIX_CONSTANT_CATEGORY = ".constant_category";
    /**
     * Cache from provider key to its loaded modules; it is read and written only inside the
     * synchronized block in getAllExpressionParserModules, and this code only ever adds entries.
     */
    private static Map<String, ExpressionParserModules> modulesPerDb = new HashMap<>();

    /**
     * Wrapper for a collection of {@link ExpressionParserModule}s for the database.
     */
    private static class ExpressionParserModules {

        // this preserves ordering
        private Map<String, ExpressionParserModule> modulesPerGroup = new LinkedHashMap<>();

        /**
         * Strips the last dot-separated segment, e.g. "a.b.c.name" becomes "a.b.c"; a string
         * without a dot is returned unchanged.
         */
        private static final java.util.function.Function<String, String> REMOVE_SUFFIX = new java.util.function.Function<String, String>() {
            @Override
            public String apply(String t) {
                return t.replaceFirst("\\.[^.]*$", "");
            }
        };

        /**
         * Relies on every constant key's category segment also appearing as a function_input
         * category key, and on every function key having a ".group" entry whose value names a
         * group, because the add calls look up the target list with get. Example for dbKey
         * "mysql": "gui.dialog.functionconstants.mysql.grammatical.plural.name" is trimmed to
         * "...mysql.grammatical.plural"; removing the prefix gives "grammatical.plural", and
         * trimming again gives the category "grammatical".
         */
        private static ExpressionParserModules loadFunctionsFor(String dbKey) {
            LogService.getRoot().fine("Initializing functions for database " + dbKey);
            long start = System.currentTimeMillis();
            String constantKeyPrefix = CONSTANT_GUI_KEY_PREFIX + dbKey + ".";
            String functionKeyPrefix = FUNCTION_GUI_KEY_PREFIX + dbKey + ".";
            ExpressionParserModules modules = new ExpressionParserModules();

            // get all the keys once
            List<String> i18nKeys = Collections.list(I18N.getGUIBundle().getKeys());
            // Insertion-ordered maps keep groups in the order their keys first appear in the key
            // list, and that order carries through to the returned modules.
            Map<String, List<Constant>> constantsPerGroup = new LinkedHashMap<>();
            Map<String, List<Function>> functionsPerGroup = new LinkedHashMap<>();

            // initialize all possible categories from keys like gui.dialog.function_input.xyz.constant_category
            i18nKeys.stream()
                    .filter(k -> k.startsWith(FUNCTION_INPUT_GUI_KEY_PREFIX) && k.endsWith(KEY_SUFFIX_CONSTANT_CATEGORY))
                    .map(k -> k.replaceFirst(FUNCTION_INPUT_GUI_KEY_PREFIX, "")
                            .replaceFirst(KEY_SUFFIX_CONSTANT_CATEGORY + "$", ""))
                    .distinct().forEachOrdered(g -> constantsPerGroup.put(g, new ArrayList<>()));

            // initialize all possible function categories with the groups from the XYZ.group keys
            i18nKeys.stream().filter(k -> k.startsWith(functionKeyPrefix) && k.endsWith(KEY_SUFFIX_GROUP))
                    .map(k -> I18N.getGUIBundle().getString(k)).distinct()
                    .forEachOrdered(g -> functionsPerGroup.put(g, new ArrayList<>()));

            // load the constants
            i18nKeys.stream().filter(k -> k.startsWith(constantKeyPrefix)).map(REMOVE_SUFFIX)
                    .distinct()
                    .forEachOrdered(k -> constantsPerGroup
                            .get(REMOVE_SUFFIX.apply(k.replaceFirst(constantKeyPrefix, "")))
                            .add(SimpleConstant.buildConstant(k)));

            // load the functions
            i18nKeys.stream().filter(k -> k.startsWith(functionKeyPrefix)).map(REMOVE_SUFFIX)
                    .distinct().forEachOrdered(k -> functionsPerGroup
                            .get(I18N.getGUIBundle().getString(k + KEY_SUFFIX_GROUP))
                            .add(SimpleFunction.buildFunction(k)));

            // Constant categories come first, then function groups; the set merges a name present
            // in both maps into one module holding both lists.
            Set<String> groupsAndCategories = new LinkedHashSet<>();
            groupsAndCategories.addAll(constantsPerGroup.keySet());
            groupsAndCategories.addAll(functionsPerGroup.keySet());
            // The anonymous module captures both maps, so for a name present in only one of them
            // the other getter returns null rather than an empty list.
            groupsAndCategories.forEach(
                    g -> modules.modulesPerGroup.put(g, new ExpressionParserModule() {

                        @Override
                        public String getKey() {
                            return g;
                        }

                        @Override
                        public List<Constant> getConstants() {
                            return constantsPerGroup.get(g);
                        }

                        @Override
                        public List<com.solrevex.tools.expression.Function> getFunctions() {
                            return functionsPerGroup.get(g);
                        }
                    }));

            // Logs the elapsed time of the whole scan at fine level.
            long end = System.currentTimeMillis();
            LogService.getRoot().fine(String.format(
                    "Database function list initialization for %s took %dms",
                    dbKey, (end - start)));
            return modules;
        }

        /**
         * @return An immutable map of all the modules
         */
        public Map<String, ExpressionParserModule> getModulesPerGroup() {
            // A read-only view over the live map; values() of it is copied by the caller before it
            // is returned.
            return Collections.unmodifiableMap(modulesPerGroup);
        }
    }

    /**
     * A constant in a database dialect
     */
    private static class SimpleConstant implements Constant {

        /**
         * The key without its suffix, e.g.
         * "gui.dialog.functionconstants.mysql.grammatical.plural"; ".name" and ".returns" are
         * appended to it for lookups.
         */
        private final String key;

        private SimpleConstant(String key) {
            this.key = key;
        }

        /**
         * Constructs a constant with the given key
         *
         * @param key the key of the i18n keys, like {@code gui.dialog.functionconstants.grammatical.plural}
         * @return the constant
         */
        public static SimpleConstant buildConstant(String key) {
            return new SimpleConstant(key);
        }

        @Override public boolean isInvisible() {
            return false;
        }

        @Override
        public ExpressionType getType() {
            // The ".returns" text is uppercased and must match an ExpressionType constant name,
            // otherwise valueOf throws IllegalArgumentException.
            return ExpressionType.valueOf(
                    I18N.getGUIBundle().getString(key + KEY_SUFFIX_RETURN_TYPE).toUpperCase());
        }

        @Override
        public String getStringValue() {
            // The display name doubles as the string value, so getName and getStringValue always
            // agree.
            return I18N.getGUIBundle().getString(key + KEY_SUFFIX_NAME);
        }

        @Override
        public String getName() {
            return getStringValue();
        }

        @Override
        public double getDoubleValue() {
            // Database constants are only listed as text, so numeric, date and boolean views all
            // throw.
            throw new UnsupportedOperationException("Not supported for database constants");
        }

        @Override
        public Date getDateValue() {
            throw new UnsupportedOperationException("Not supported for database constants");
        }

        @Override
        public boolean getBooleanValue() {
            throw new UnsupportedOperationException("Not supported for database constants");
        }

        @Override
        public String getAnnotation() {
            // No annotation is shown for these constants.
            return null;
        }

    }

    /**
     * A function from a database dialect
     */
    private static class SimpleFunction implements Function {

        private final String key;

        private SimpleFunction(String key) {
            this.key = key;
        }

        /**
         * Constructs a function with the given key
         *
         * @param key the key of the i18n keys, like {@code gui.dialog.function.grammatical.plural}
         * @return the function
         */
        public static SimpleFunction buildFunction(String key) {
            return new SimpleFunction(key);
        }

        @Override
        public String getFunctionName() {
            // Looked up again on every call; nothing is cached in the instance.
            return I18N.getGUIBundle().getString(key + KEY_SUFFIX_NAME);
        }

        @Override
        public int getReturnType() {
            String returnType =I18N.getGUIBundle().getString(key + KEY_SUFFIX_RETURN_TYPE).toUpperCase();
            // The check runs after uppercasing, so a placeholder in any case still matches; such
            // functions report 0 instead of going through valueOf.
            if (returnType.contains("<MISSING>")){
                // the return type is missing, fall back to type 0
                return 0;
            }
            // Converts the enum name into its attribute type code, e.g. whatever ExpressionType
            // constant the ".returns" text names.
            return ExpressionType.valueOf(returnType).getAttributeType();
        }

        @Override
        public FunctionDescription getFunctionDescription() {
            // The description name drops only the shared prefix, so
            // "gui.dialog.function.mysql.abs" becomes "mysql.abs", keeping the database key in it.
            return new FunctionDescription(key.replaceFirst(FUNCTION_GUI_KEY_PREFIX, ""), -1,
                    getReturnType());
        }

		@Override
		public ExpressionEvaluator compute(ExpressionEvaluator... inputEvaluators)
				throws ExpressionParsingException {
			// These functions serve only as listed entries for building SQL text; evaluating them
			// in memory is rejected.
			throw new UnsupportedOperationException("Database functions should not be used in this context");
		}

    }

    /**
     * The whole load runs inside the lock, so callers for any key wait while one key is loading.
     * Each call returns a fresh list, and a caller changing it leaves the cache unaffected.
     */
    public static List<ExpressionParserModule> getAllExpressionParserModules(
            String providerKey) {
        synchronized (modulesPerDb) {
            // A missing key and a key mapped to null are treated the same; the load result is
            // stored before it is read back.
            if (modulesPerDb.get(providerKey) == null) {
                modulesPerDb.put(providerKey,
                        ExpressionParserModules.loadFunctionsFor(providerKey));
            }
            return new ArrayList<>(modulesPerDb.get(providerKey).getModulesPerGroup().values());
        }
    }


    /**
     * Creates a new parser on every call; only the module lists are cached, not parsers.
     */
    public static SQLExpressionParser getParser(com.solrevex.Process controllingProcess,
                                         ExpressionContext context, String parameterKey,
                                         InputStream grammar) {
        return new SQLExpressionParser(controllingProcess, context, parameterKey, grammar);
    }

}
