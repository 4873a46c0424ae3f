/*
 * Builds and caches, per database key, groups of expression constants and functions described by
 * keys in the GUI resource bundle. getAllExpressionParserModules loads a key's groups on first
 * request through loadFunctionsFor and then serves them from a static cache. Each constant and
 * function keeps only its bundle key base and reads its name and type from the bundle on every
 * call. Group order follows the order in which the bundle lists its keys. getParser only
 * constructs an SQLExpressionParser.
 */
package com.solrevex.extension.indatabase.operator.function;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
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
import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry for all database specific constants and functions available for expressions.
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
	 * Cache from database key to its loaded groups; the concurrent map lets
	 * getAllExpressionParserModules check it without locking.
	 */
	private static Map<String, ExpressionParserModules> modulesPerDb = new ConcurrentHashMap<>();

	private static class ExpressionParserModules {

		private Map<String, ExpressionParserModule> modulesPerGroup = new LinkedHashMap<>();
		private static final java.util.function.Function<String, String> REMOVE_SUFFIX = new java.util.function.Function<String, String>() {

			@Override
			public String apply(String t) {
				// Drops the last dot segment, so "a.b.name" becomes "a.b"; a string without a dot
				// is returned unchanged.
				return t.replaceFirst("\\.[^.]*$", "");
			}

		};

		private static ExpressionParserModules loadFunctionsFor(String dbKey) {

			LogService.getRoot().fine("Initializing functions for database " + dbKey);
			long start = System.currentTimeMillis();
			// With dbKey "x" this is "gui.dialog.functionconstants.x.", and constant keys look
			// like that prefix plus "G.c.name".
			String constantKeyPrefix = CONSTANT_GUI_KEY_PREFIX + dbKey + ".";
			String functionKeyPrefix = FUNCTION_GUI_KEY_PREFIX + dbKey + ".";

			ExpressionParserModules modules = new ExpressionParserModules();

			List<String> i18nKeys = Collections.list(I18N.getGUIBundle().getKeys());

			// init groups and ensure ordering using LinkedHashMaps
			Map<String, List<Constant>> constantsPerGroup = new LinkedHashMap<>();
			Map<String, List<Function>> functionsPerGroup = new LinkedHashMap<>();

			// empty groups to allow for ordering in bundle
			i18nKeys.stream().filter(k -> k.startsWith(FUNCTION_INPUT_GUI_KEY_PREFIX) && k.endsWith(KEY_SUFFIX_CONSTANT_CATEGORY))
					.map(k -> k.replaceFirst(FUNCTION_INPUT_GUI_KEY_PREFIX, "").replaceFirst(KEY_SUFFIX_CONSTANT_CATEGORY + "$", "")).distinct().forEachOrdered(g -> {
						// A key "gui.dialog.function_input.G.constant_category" yields category G.
						// Empty lists are inserted here first so the map's order follows the
						// bundle's key order.
						constantsPerGroup.put(g, new ArrayList<Constant>());
					});
			// Function groups are the bundle values of ".group" keys, not segments of the key, so
			// several functions can name the same group.
			i18nKeys.stream().filter(k -> k.startsWith(functionKeyPrefix) && k.endsWith(KEY_SUFFIX_GROUP)).map(k -> I18N.getGUIBundle().getString(k)).distinct().forEachOrdered(g -> {
				functionsPerGroup.put(g, new ArrayList<Function>());
			});

			// group constants and functions per category
			i18nKeys.stream().filter(k -> k.startsWith(constantKeyPrefix)).map(REMOVE_SUFFIX).distinct()
					.forEachOrdered(k -> constantsPerGroup.get(REMOVE_SUFFIX.apply(k.replaceFirst(constantKeyPrefix, ""))).add(SimpleConstant.buildConstant(k)));
			// A function key base such as prefix+"f" comes from both "f.name" and "f.group", and
			// distinct keeps one. Its group is looked up by the value of "f.group". The constants
			// step above takes G from the key itself, so "G.c.name" becomes "G.c" and then "G".
			// Both steps require the group to have been inserted earlier, or get returns null and
			// add throws.
			i18nKeys.stream().filter(k -> k.startsWith(functionKeyPrefix)).map(REMOVE_SUFFIX).distinct()
					.forEachOrdered(k -> functionsPerGroup.get(I18N.getGUIBundle().getString(k + KEY_SUFFIX_GROUP)).add(SimpleFunction.buildFunction(k)));

			// sort per category
			constantsPerGroup.values().forEach(v -> Collections.sort(v, (c1, c2) -> c1.getName().compareTo(c2.getName())));
			// Names are compared in plain String order, and each comparison reads both names from
			// the bundle again.
			functionsPerGroup.values().forEach(v -> Collections.sort(v, (o1, o2) -> o1.getFunctionName().compareTo(o2.getFunctionName())));

			// group functions and constants
			Set<String> groupsAndCategories = new LinkedHashSet<>();
			// Constant categories come first, then function groups; a name used by both appears
			// once, at its first position.
			groupsAndCategories.addAll(constantsPerGroup.keySet());
			groupsAndCategories.addAll(functionsPerGroup.keySet());
			groupsAndCategories.forEach(g -> {
				// The anonymous module returns the lists held in the two maps, so it shows their
				// sorted contents.
				ExpressionParserModule module = modules.modulesPerGroup.put(g, new ExpressionParserModule() {

					@Override
					public String getKey() {
						return g;
					}

					@Override
					public List<Constant> getConstants() {
						return constantsPerGroup.get(g);
					}

					@Override
					public List<Function> getFunctions() {
						return functionsPerGroup.get(g);
					}

				});

			});

			long end = System.currentTimeMillis();
			LogService.getRoot().fine(String.format("Database function list initialization for %s took %dms", dbKey, end - start));
			return modules;
		}

		/**
		 * Read-only view; callers cannot add or remove groups in the cache.
		 */
		public Map<String, ExpressionParserModule> getModulesPerGroup() {
			return Collections.unmodifiableMap(modulesPerGroup);
		}

	}

	/**
	 * A constant identified by its bundle key base, such as prefix+"G.c", with values resolved
	 * from the bundle on demand.
	 */
	private static class SimpleConstant implements Constant {

		private final String key;

		private SimpleConstant(String key) {
			this.key = key;
		}

		public static SimpleConstant buildConstant(String key) {
			return new SimpleConstant(key);
		}

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public ExpressionType getType() {
			// The ".returns" value is upper-cased and must match an ExpressionType constant,
			// otherwise valueOf throws IllegalArgumentException.
			return ExpressionType.valueOf(I18N.getGUIBundle().getString(key + KEY_SUFFIX_RETURN_TYPE).toUpperCase());
		}

		@Override
		public String getStringValue() {
			return I18N.getGUIBundle().getString(key + KEY_SUFFIX_NAME);
		}

		@Override
		public String getName() {
			return getStringValue();
		}

		@Override
		public double getDoubleValue() {
			// Only the string value is available, taken from the ".name" entry.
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
			return null;
		}

	}

	/**
	 * A function identified by its bundle key base, whose name and return type are resolved from
	 * the bundle on demand.
	 */
	private static class SimpleFunction implements Function {

		private final String key;

		private SimpleFunction(String key) {
			this.key = key;
		}

		public static SimpleFunction buildFunction(String key) {
			return new SimpleFunction(key);
		}

		@Override
		public String getFunctionName() {
			return I18N.getGUIBundle().getString(key + KEY_SUFFIX_NAME);
		}

		@Override
		public int getReturnType() {
			String returnType = I18N.getGUIBundle().getString(key + KEY_SUFFIX_RETURN_TYPE).toUpperCase();
			// A return-type value containing "<MISSING>" maps to the generic attribute value type
			// instead of failing in valueOf.
			if (returnType.contains("<MISSING>")) {
				return Ontology.ATTRIBUTE_VALUE;
			} else {
				return ExpressionType.valueOf(returnType).getAttributeType();
			}
		}

		@Override
		public FunctionDescription getFunctionDescription() {
			// The description name is the key without "gui.dialog.function.", for example "x.f"
			// for database key "x".
			return new FunctionDescription(key.replaceFirst(FUNCTION_GUI_KEY_PREFIX, ""), -1, getReturnType());
		}

		@Override
		public ExpressionEvaluator compute(ExpressionEvaluator... inputEvaluators) throws ExpressionParsingException {
			// Functions here only supply names and types, and evaluating one always throws.
			throw new UnsupportedOperationException("Database functions should not be used in this context");
		}

	}

	public static List<ExpressionParserModule> getAllExpressionParserModules(String providerKey) {
		// Once a key is cached, calls skip the lock. The lock makes first-time loads run one at a
		// time, and computeIfAbsent builds a key only if it is still absent.
		if (modulesPerDb.get(providerKey) == null) {
			// ensure we don't overwrite/initialize twice
			synchronized (modulesPerDb) {
				modulesPerDb.computeIfAbsent(providerKey, k -> ExpressionParserModules.loadFunctionsFor(k));
			}
		}
		// Returns a fresh list in group order, so changes to it do not reach the cache.
		return new ArrayList<>(modulesPerDb.get(providerKey).getModulesPerGroup().values());
	}

	public static SQLExpressionParser getParser(com.solrevex.Process controllingProcess, ExpressionContext context, String parameterKey, InputStream grammar) {
		return new SQLExpressionParser(controllingProcess, context, parameterKey, grammar);
	}

}
