package com.solrevex.extension.indatabase;

import com.solrevex.extension.indatabase.operator.AggregateOperator;
import com.solrevex.extension.indatabase.operator.AttributeOrdering;
import com.solrevex.extension.indatabase.operator.ConvertType;
import com.solrevex.extension.indatabase.operator.CustomSqlOperator;
import com.solrevex.extension.indatabase.operator.DeclareMissing;
import com.solrevex.extension.indatabase.operator.DistinctOperator;
import com.solrevex.extension.indatabase.operator.FilterOperator;
import com.solrevex.extension.indatabase.operator.GenerateAttributes;
import com.solrevex.extension.indatabase.operator.GenerateRank;
import com.solrevex.extension.indatabase.operator.JoinOperator;
import com.solrevex.extension.indatabase.operator.Multiply;
import com.solrevex.extension.indatabase.operator.NestedOperator;
import com.solrevex.extension.indatabase.operator.RenameByReplacing;
import com.solrevex.extension.indatabase.operator.RenameOperator;
import com.solrevex.extension.indatabase.operator.ReplaceMissing;
import com.solrevex.extension.indatabase.operator.ReplaceValue;
import com.solrevex.extension.indatabase.operator.RetrieveOperator;
import com.solrevex.extension.indatabase.operator.SampleOperator;
import com.solrevex.extension.indatabase.operator.SamplingOperator;
import com.solrevex.extension.indatabase.operator.SelectOperator;
import com.solrevex.extension.indatabase.operator.SortOperator;
import com.solrevex.extension.indatabase.operator.StoreOperator;
import com.solrevex.extension.indatabase.operator.Subprocess;
import com.solrevex.extension.indatabase.operator.UnionOperator;
import com.solrevex.extension.indatabase.quickfix.ReplaceRepositorySourceWithSelectTable;
import com.solrevex.extension.indatabase.quickfix.ReplaceWithIndatabaseOperator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.plugin.Plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mapping between (standard) SolreVex Operators and their in-database equivalents.
 * <p>
 * Maps any of the Hive versions to the in-database version and the other way.
 *
 */
public class OperatorMap {

	/**
	 * Class name of the SolreVex Retrieve operator.
	 */
	public static final String RETRIEVE_OPERATOR_CLASS = "com.solrevex.operator.io.RepositorySource";

	/**
	 * Maps InDatabase operators to their equivalents in standard SolreVex.
	 */
	private static final Map<Class<? extends Operator>, String> indbToStandardOperatorMapping = new LinkedHashMap<>();

	/**
	 * Maps standard SolreVex operators to their InDatabase equivalents.
	 */
	private static final Map<String, Class<? extends Operator>> standardToIndbOperatorMapping = new LinkedHashMap<>();

	static {
		// DB input/output
		registerMapping(RetrieveOperator.class, "com.solrevex.extension.jdbc.operator.io.DatabaseDataReader");
		// Order matters here. The two maps are declared above this block, so they exist when it
		// runs. An in-database class may be registered under several standard names, and every one
		// of those names maps to it. Each later call replaces the class's single reverse entry, so
		// the last name in a group is the one getStandardOperatorFor loads. For RetrieveOperator
		// that is RETRIEVE_OPERATOR_CLASS.
		registerMapping(RetrieveOperator.class, "eu.radoop.io.HiveRetrieve");
		registerMapping(RetrieveOperator.class, RETRIEVE_OPERATOR_CLASS);
		registerMapping(StoreOperator.class, "com.solrevex.extension.jdbc.operator.io.DatabaseDataWriter");
		registerMapping(StoreOperator.class, "eu.radoop.io.HiveStore");
		// Being last, the repository storer is the standard form of StoreOperator.
		registerMapping(StoreOperator.class, "com.solrevex.operator.io.RepositoryStorer");
		// preprocessing
		registerMapping(SampleOperator.class, "eu.radoop.manipulation.HiveExampleFilterRange");
		registerMapping(SampleOperator.class, "com.solrevex.operator.preprocessing.filter.ExampleRangeFilter");
		registerMapping(SamplingOperator.class, "com.solrevex.operator.preprocessing.sampling.StratifiedSamplingOperator");
		registerMapping(SamplingOperator.class, "com.solrevex.operator.preprocessing.sampling.BootstrappingOperator");
		registerMapping(SamplingOperator.class, "com.solrevex.operator.preprocessing.sampling.KennardStoneSampling");
		registerMapping(SamplingOperator.class, "com.solrevex.operator.preprocessing.sampling.ModelBasedSampling");
		registerMapping(SamplingOperator.class, "eu.radoop.manipulation.HiveSample");
		registerMapping(SamplingOperator.class, "com.solrevex.operator.preprocessing.sampling.SamplingOperator");
		registerMapping(ConvertType.class, "com.solrevex.operator.preprocessing.filter.NominalToNumeric");
		registerMapping(ConvertType.class, "com.solrevex.operator.preprocessing.filter.Real2Integer");
		registerMapping(ConvertType.class, "com.solrevex.operator.preprocessing.filter.NumericToBinominal");
		registerMapping(ConvertType.class, "eu.radoop.manipulation.HiveTypeConversion");
		registerMapping(ConvertType.class, "com.solrevex.operator.preprocessing.filter.NumericToPolynominal");
		registerMapping(AggregateOperator.class, "com.solrevex.operator.features.construction.AttributeAggregationOperator");
		registerMapping(AggregateOperator.class, "eu.radoop.manipulation.HiveAggregate");
		registerMapping(AggregateOperator.class, "com.solrevex.operator.preprocessing.transformation.aggregation.AggregationOperator");
		registerMapping(GenerateAttributes.class, "com.solrevex.operator.preprocessing.filter.AttributeAdd");
		registerMapping(GenerateAttributes.class, "eu.radoop.manipulation.HiveAttributeGenerate");
		registerMapping(GenerateAttributes.class, "com.solrevex.operator.features.construction.AttributeConstruction");
		registerMapping(GenerateAttributes.class, "com.solrevex.extension.blending.attributes.generation.GenerateColumns");
		registerMapping(SelectOperator.class, "com.solrevex.operator.features.selection.RemoveUselessFeatures");
		registerMapping(SelectOperator.class, "com.solrevex.operator.features.selection.RemoveCorrelatedFeatures");
		registerMapping(SelectOperator.class, "eu.radoop.manipulation.HiveAttributeFilter");
		registerMapping(SelectOperator.class, "eu.radoop.manipulation.HiveRandomAttributeFilter");
		registerMapping(SelectOperator.class, "com.solrevex.operator.preprocessing.filter.attributes.AttributeFilter");
		registerMapping(SelectOperator.class, "com.solrevex.extension.blending.operator.attributes.SelectAttributes");
		registerMapping(FilterOperator.class, "eu.radoop.manipulation.HiveExampleFilter");
		registerMapping(FilterOperator.class, "com.solrevex.operator.preprocessing.filter.ExampleFilter");
		registerMapping(JoinOperator.class, "com.solrevex.operator.preprocessing.join.ExampleSetCartesian");
		registerMapping(JoinOperator.class, "eu.radoop.manipulation.HiveJoin");
		// As the last entry, the concurrency extension's join is the only class tried when
		// converting JoinOperator back.
		registerMapping(JoinOperator.class, "com.solrevex.extension.concurrency.operator.preprocessing.join.BeltTableJoin");
		registerMapping(UnionOperator.class, "com.solrevex.operator.preprocessing.join.ExampleSetMerge");
		registerMapping(UnionOperator.class, "eu.radoop.manipulation.HiveUnion");
		registerMapping(UnionOperator.class, "com.solrevex.operator.preprocessing.join.ExampleSetUnion");
		registerMapping(DistinctOperator.class, "eu.radoop.manipulation.HiveRemoveDuplicates");
		registerMapping(DistinctOperator.class, "com.solrevex.operator.preprocessing.filter.RemoveDuplicates");
		registerMapping(SortOperator.class, "com.solrevex.operator.indatabase.SortAttributeFilter");
		registerMapping(SortOperator.class, "com.solrevex.operator.preprocessing.filter.NonDominatedSorting");
		registerMapping(SortOperator.class, "com.solrevex.operator.preprocessing.filter.PermutationOperator");
		registerMapping(SortOperator.class, "eu.radoop.manipulation.HiveSort");
		registerMapping(SortOperator.class, "com.solrevex.operator.preprocessing.filter.Sorting");
		registerMapping(SortOperator.class, "com.solrevex.extension.blending.operator.examples.sort.MultiSorting");
		registerMapping(RenameOperator.class, "eu.radoop.manipulation.HiveAttributeRename");
		registerMapping(RenameOperator.class, "com.solrevex.operator.preprocessing.filter.ChangeAttributeName");
		registerMapping(RenameOperator.class, "com.solrevex.extension.blending.attributes.rename.Rename");
		registerMapping(RenameByReplacing.class, "eu.radoop.manipulation.HiveAttributeRenameReplace");
		registerMapping(RenameByReplacing.class, "com.solrevex.operator.preprocessing.filter.ChangeAttributeNamesReplace");
		registerMapping(ReplaceMissing.class, "eu.radoop.manipulation.HiveReplaceMissing");
		registerMapping(ReplaceMissing.class, "com.solrevex.operator.preprocessing.filter.MissingValueReplenishment");
		registerMapping(DeclareMissing.class, "eu.radoop.manipulation.HiveDeclareMissing");
		registerMapping(DeclareMissing.class, "com.solrevex.operator.preprocessing.filter.DeclareMissingValueOperator");
		registerMapping(ReplaceValue.class, "eu.radoop.manipulation.HiveReplace");
		registerMapping(ReplaceValue.class, "com.solrevex.operator.preprocessing.filter.AttributeValueReplace");
		// execution
		registerMapping(Multiply.class, "eu.radoop.operator.RadoopIOMultiplier");
		registerMapping(Multiply.class, "com.solrevex.operator.IOMultiplier");
		registerMapping(CustomSqlOperator.class, "eu.radoop.manipulation.HiveScript");
		registerMapping(CustomSqlOperator.class, "com.solrevex.extension.jdbc.operator.SQLExecution");
		registerMapping(Subprocess.class, "eu.radoop.operator.meta.RadoopSimpleOperatorChain");
		registerMapping(Subprocess.class, "com.solrevex.operator.SimpleOperatorChain");
		// other
		registerMapping(AttributeOrdering.class, "eu.radoop.operator.HiveAttributeOrdering");
		registerMapping(AttributeOrdering.class, "com.solrevex.operator.preprocessing.filter.attributes.AttributeOrderingOperator");
		registerMapping(GenerateRank.class, "eu.radoop.operator.HiveRankGenerate");
		registerMapping(GenerateRank.class, "com.solrevex.operator.preprocessing.IdTagging");
		registerMapping(GenerateRank.class, "com.solrevex.extension.blending.attributes.generation.GenerateID");

	}

	/**
	 * Utility method for registering operator mappings.
	 *
	 * @param indatabaseOperator
	 *            the InDatabaseOperator class
	 * @param standardOperator
	 *            the equivalent SolreVex operator classname
	 */
	private static void registerMapping(Class<? extends Operator> indatabaseOperator, String standardOperator) {
		// The forward map keeps one name per class, and the last registration wins. The reverse
		// map keeps every name.
		indbToStandardOperatorMapping.put(indatabaseOperator, standardOperator);
		standardToIndbOperatorMapping.put(standardOperator, indatabaseOperator);
	}

	private OperatorMap() {
	}

	/**
	 * Looks up the equivalent InDatabase operator to a standard SolreVex operator.
	 *
	 * @param standardSolreVexOperator
	 *            the SolreVex operator
	 * @return the equivalent InDatabase operator class
	 * @throws IllegalArgumentException
	 *             if the SolreVex operator has no equivalent available
	 */
	public static Class<? extends Operator> getIndatabaseOperatorFor(Operator standardSolreVexOperator) {
		// Lookup uses the exact canonical class name, so a subclass of a listed operator does not
		// match. A class without a canonical name gives null, finds nothing and ends in the
		// exception.
		Class<? extends Operator> clazz = standardToIndbOperatorMapping.get(standardSolreVexOperator.getClass().getCanonicalName());
		if (clazz == null) {
			throw new IllegalArgumentException(I18N.getErrorMessage("process.error.operatormap.no_equivalent",
					standardSolreVexOperator.getClass().getCanonicalName()));
		}
		return clazz;
	}

	/**
	 * Looks up the equivalent standard SolreVex operator for an InDatabase Operator.
	 *
	 * @param indatabaseoperator
	 *            the InDatabaseOperator
	 * @return the equivalent SolreVex operator class
	 * @throws IllegalArgumentException
	 *             if no SolreVex equivalent could be found
	 */
	public static Class<? extends Operator> getStandardOperatorFor(Operator indatabaseoperator) {
		String className = indbToStandardOperatorMapping.get(indatabaseoperator.getClass());
		if (className != null) {
			try {
				// Loaded through the plugin class loader so classes of other extensions can be
				// found, and their static initializers run. The cast is unchecked. If the class
				// cannot be found, the failure is logged at fine level and the same exception as
				// for an unmapped operator is thrown. Earlier registered names are not tried.
				return (Class<? extends Operator>) Class.forName(className, true, Plugin.getMajorClassLoader());
			} catch (ClassNotFoundException e) {
				LogService.getRoot().fine(I18N.getErrorMessage("process.error.operatormap.class_not_found", indatabaseoperator.getClass().getCanonicalName()));
			}
		}
		throw new IllegalArgumentException(I18N.getErrorMessage("process.error.operatormap.no_equivalent", indatabaseoperator.getClass().getCanonicalName()));
	}

	/**
	 * Checks if a standard SolreVex operator can be converted to and InDatabase operator.
	 * <p>
	 * Does not tell if this is any useful, some operators can perfectly run without the overhead of
	 * creating an InDatabase equivalent.
	 *
	 * @param op
	 *            the operator to check
	 * @return true if a conversion is possible
	 */
	public static boolean canConvertToIndatabase(Operator op) {
		// Uses the same exact canonical-name key as getIndatabaseOperatorFor, so true here means
		// that lookup succeeds.
		return standardToIndbOperatorMapping.containsKey(op.getClass().getCanonicalName());
	}

		/**
	 * The quick fix replacing the standard operator by its in-database counterpart: a repository retrieve becomes a
	 * table retrieve where it reads a database table.
	 */
	public static QuickFix getReplacementQuickFix(Operator op) {
		if (RETRIEVE_OPERATOR_CLASS.equals(op.getClass().getCanonicalName())) {
			return new ReplaceRepositorySourceWithSelectTable(op);
		}
		return new ReplaceWithIndatabaseOperator(op);
	}

/**
	 * Checks if an InDatabase operator can be converted to a SolreVex standard operator.
	 *
	 * @param op
	 *            the InDatabase operator to check
	 * @return true if conversion is possible
	 */
	public static boolean canConvertToStandard(Operator op) {
		// True only means a name is registered; getStandardOperatorFor can still throw if that
		// class cannot be loaded.
		return indbToStandardOperatorMapping.containsKey(op.getClass());
	}

	/**
	 * Checks if an operator can be executed at all in a database.
	 *
	 * @param op
	 *            the operator to check
	 * @return true if the operator is executable
	 */
	public static boolean isExecutableInIndatabase(Operator op) {
		// Depends only on the operator's type, not on the mapping tables.
		return op instanceof NestedOperator;
	}

}
