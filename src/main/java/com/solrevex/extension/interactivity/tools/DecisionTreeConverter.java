/*
 * Converts a parsed KSDecisionTree, which holds its nodes and edges in flat lists, into a nested
 * DecisionTree model, using a header table to learn column types. The static entry point builds a
 * converter that indexes the non-root nodes by id and the edges by child id. Conversion then
 * recurses from the root: each node's split column is read from its children, each edge's branch
 * condition is parsed into a typed range according to the parent's split column, and distributions
 * and frequencies are mapped into model values. The label column's type decides how a continuous
 * mean becomes a number, time or instant.
 */
package com.solrevex.extension.interactivity.tools;

import com.altair.ks_engine.parser.tree.Frequency;
import com.altair.ks_engine.parser.tree.KSDecisionTree;
import com.altair.ks_engine.parser.tree.Range;
import com.altair.ks_engine.parser.tree.TreeEdge;
import com.altair.ks_engine.parser.tree.TreeNode;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.modeling.predictive.trees.advanced.AdvancedDecisionTreeModel;
import com.solrevex.extension.modeling.predictive.trees.advanced.DecisionTree;
import com.solrevex.extension.modeling.predictive.trees.advanced.DecisionTreeEdge;
import com.solrevex.extension.modeling.predictive.trees.advanced.EdgeValueRange;
import com.solrevex.extension.modeling.predictive.trees.advanced.TreeValue;
import com.solrevex.extension.modeling.predictive.trees.advanced.ValueDistribution;
import com.solrevex.extension.modeling.predictive.trees.advanced.ValueFrequency;
import com.solrevex.tools.container.Pair;

import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DecisionTreeConverter {

	/**
	 * Markers matched against the first element of each range pair; the numeric parser also
	 * matches "infinity" inline.
	 */
	private static final String MISSING = "missing";
	private static final String SINGLE = "single";
	private static final String CLOSED = "closed";
	private static final String OPEN = "open";
	private static final String MEAN = "mean";
	private static final String STDDEV = "stddev";

	private final Table headerTable;
	/**
	 * Null when the header table has no column with the LABEL role; convertContinuous reads it for
	 * every mean value.
	 */
	private final ColumnType<?> labelType;
	/**
	 * Keyed by node id; Collectors.toMap throws IllegalStateException on a duplicate id, so
	 * construction fails rather than silently keeping one node.
	 */
	private final Map<String, TreeNode> childMap;
	/**
	 * Keyed by child id, so each child has exactly one incoming edge; two edges into the same
	 * child make toMap throw.
	 */
	private final Map<String, TreeEdge> edgeMap;
	private DecisionTreeConverter(KSDecisionTree tree, Table headerTable) {

		this.headerTable = headerTable;
		this.labelType = getLabelType(headerTable);
		this.childMap = tree.getChildren().stream().collect(Collectors.toMap(TreeNode::getId, c -> c));
		this.edgeMap = tree.getEdges().stream().collect(Collectors.toMap(TreeEdge::getChildId, e -> e));
	}
	/**
	 * A fresh converter is built per call, so the lookup maps belong to one tree only.
	 */
	public static DecisionTree convert(KSDecisionTree tree, Table headerTable) {
		return new DecisionTreeConverter(tree, headerTable).convert(tree);
	}
	private DecisionTree convert(KSDecisionTree tree) {
		TreeNode rootNode = tree.getRootNode();
		// The root's split column is found the same way as any child's, giving -1 for a leaf root.
		int rootSplitOn = getSplitIndex(rootNode);
		return new DecisionTree(rootSplitOn, rootNode.getTotal(), convert(rootNode.getDistribution()), findEdges(rootSplitOn, rootNode));
	}
	/**
	 * Depth-first recursion that returns one edge per direct child, in the set's iteration order;
	 * splitOn is this node's split column and fixes how each branch range is typed.
	 */
	private Collection<DecisionTreeEdge> findEdges(int splitOn, TreeNode node) {
		Set<String> directChildren = node.getDirectChildren();
		List<DecisionTreeEdge> edges = new ArrayList<>();
		DecisionTree child;
		for (String directChild : directChildren) {
			TreeEdge edge = edgeMap.get(directChild);
			// Nominal split columns yield a null range here, which switches the edge to carrying
			// the branch value list instead.
			EdgeValueRange<?> branchValueRange = parseRanges(edge.getBranchValueRange(), headerTable.column(splitOn).type());
			TreeNode childNode = childMap.get(directChild);
			int splitIndex = getSplitIndex(childNode);
			child = new DecisionTree(splitIndex, childNode.getTotal(), convert(childNode.getDistribution()), findEdges(splitIndex, childNode));
			// The value list is converted only when no range was parsed; both frequency lists are
			// converted for every edge.
			DecisionTreeEdge decisionTreeEdge = new DecisionTreeEdge(branchValueRange == null ? convert(edge.getBranchValueList()) : null,
					branchValueRange,
					convertFrequencies(edge.getBranchFrequenciesList()),
					convertFrequencies(edge.getBranchFrequenciesRange()),
					child);
			edges.add(decisionTreeEdge);
		}
		return edges;
	}
	/**
	 * The split column is taken from the first direct child whose getIV is non-negative. For
	 * example, children reporting -1 and 3 give 3; a leaf, or a node whose children all report -1,
	 * gives -1.
	 */
	private int getSplitIndex(TreeNode node) {
		if (node.isLeafNode()) {
			return -1;
		}
		Set<String> directChildren = node.getDirectChildren();
		for (String directChild : directChildren) {
			TreeNode treeNode = childMap.get(directChild);
			int iv = treeNode.getIV();
			if (iv > -1) {
				return iv;
			}
		}
		return -1;
	}
	/**
	 * "discrete-dist" keeps every value; any other type is treated as continuous and keeps only
	 * the mean and stddev entries, in input order.
	 */
	private ValueDistribution convert(TreeNode.Distribution distribution) {
		ValueDistribution.Type type;
		TreeValue[] values = null;
		if ("discrete-dist".equals(distribution.getType())) {
			type = ValueDistribution.Type.DISCRETE;
			values = Arrays.stream(distribution.getValues()).map(DecisionTreeConverter::convert).toArray(TreeValue[]::new);
		} else {
			type = ValueDistribution.Type.CONTINUOUS;
			values = Arrays.stream(distribution.getValues()).filter(v -> Set.of(MEAN, STDDEV).contains(v.getName())).map(this::convertContinuous).toArray(TreeValue[]::new);
		}
		return new ValueDistribution(type, values);
	}
	/**
	 * A mean gets score positive infinity and is typed by the label column; stddev keeps score NaN
	 * and stays a REAL double for every label type.
	 */
	private TreeValue convertContinuous(TreeNode.Value value) {
		String name = value.getName();
		double score = Double.NaN;
		double doubleValue = Double.parseDouble(value.getValue());
		TreeValue.Type type = TreeValue.Type.REAL;
		Object newValue = doubleValue;
		if (MEAN.equals(name)) {
			score = Double.POSITIVE_INFINITY;
			if (labelType.id() == Column.TypeId.TIME) {
				// time labels are given in seconds of the day
				newValue = LocalTime.ofNanoOfDay(Math.round(doubleValue * 1e9));
				type = TreeValue.Type.TIME;
			} else if (labelType.id() == Column.TypeId.DATE_TIME) {
				newValue = AdvancedDecisionTreeModel.ksDoubleToInstant(doubleValue);
				type = TreeValue.Type.DATETIME;
			} else if (labelType.category() != Column.Category.NUMERIC) {
				throw new IllegalArgumentException("unsupported label type "+ labelType.id());
			}
		}
		return new TreeValue(score, type, newValue);
	}
	/**
	 * Only the first LABEL column is used when several carry the role.
	 */
	private static ColumnType<?> getLabelType(Table trainingTable) {
		List<Column> columns = trainingTable.select().withMetaData(ColumnRole.LABEL).columns();
		if (columns.isEmpty()) {
			return null;
		}
		return columns.get(0).type();
	}
	/**
	 * The numeric category is checked before the TIME and DATE_TIME ids.
	 */
	private static EdgeValueRange<?> parseRanges(List<Range> rangeList, ColumnType<?> type) {
		if (type.category() == Column.Category.NUMERIC) {
			return parseNumericRange(rangeList);
		} else if (type.id() == Column.TypeId.TIME) {
			return parseTimeRange(rangeList);
		} else if (type.id() == Column.TypeId.DATE_TIME) {
			return parseDatetimeRange(rangeList);
		}
		return null;
	}
	/**
	 * A one-pair Range marks missing or a single value (an inclusive lower equal to upper); a
	 * two-pair Range gives lower and upper bounds. Later Ranges overwrite earlier bounds, while
	 * missing stays true once set, and unknown markers leave the defaults. Instant.parse needs
	 * ISO-8601 instant text and throws DateTimeParseException otherwise.
	 */
	private static EdgeValueRange<Instant> parseDatetimeRange(List<Range> rangeList) {
		boolean missing = false;
		boolean lowerIncluded = false;
		boolean upperIncluded = false;
		Instant lower = null;
		Instant upper = null;
		for (Range range : rangeList) {
			List<Pair<String, String>> ranges = range.getRanges();
			if (ranges.size() == 1) {
				Pair<String, String> rangePair = ranges.get(0);
				if (MISSING.equals(rangePair.getFirst())) {
					missing = true;
				} else if (SINGLE.equals(rangePair.getFirst())) {
					lowerIncluded = true;
					upperIncluded = true;
					lower = Instant.parse(rangePair.getSecond());
					upper = lower;
				}
			} else if (ranges.size() == 2) {
				Pair<String, String> first = ranges.get(0);
				if (CLOSED.equals(first.getFirst())) {
					lowerIncluded = true;
					lower = Instant.parse(first.getSecond());
				} else if (OPEN.equals(first.getFirst())) {
					lowerIncluded = false;
					lower = Instant.parse(first.getSecond());
				}
				Pair<String, String> second = ranges.get(1);
				if (CLOSED.equals(second.getFirst())) {
					upperIncluded = true;
					upper = Instant.parse(second.getSecond());
				} else if (OPEN.equals(second.getFirst())) {
					upperIncluded = false;
					upper = Instant.parse(second.getSecond());
				}
			}
		}
		return new EdgeValueRange<>(lowerIncluded, upperIncluded, lower, upper, missing);
	}
	/**
	 * Same rules as the datetime parser, with bounds read by LocalTime.parse.
	 */
	private static EdgeValueRange<LocalTime> parseTimeRange(List<Range> rangeList) {
		boolean missing = false;
		boolean lowerIncluded = false;
		boolean upperIncluded = false;
		LocalTime lower = null;
		LocalTime upper = null;
		for (Range range : rangeList) {
			List<Pair<String, String>> ranges = range.getRanges();
			if (ranges.size() == 1) {
				Pair<String, String> rangePair = ranges.get(0);
				if (MISSING.equals(rangePair.getFirst())) {
					missing = true;
				} else if (SINGLE.equals(rangePair.getFirst())) {
					lowerIncluded = true;
					upperIncluded = true;
					lower = LocalTime.parse(rangePair.getSecond());
					upper = lower;
				}
			} else if (ranges.size() == 2) {
				Pair<String, String> first = ranges.get(0);
				if (CLOSED.equals(first.getFirst())) {
					lowerIncluded = true;
					lower = LocalTime.parse(first.getSecond());
				} else if (OPEN.equals(first.getFirst())) {
					lowerIncluded = false;
					lower = LocalTime.parse(first.getSecond());
				}
				Pair<String, String> second = ranges.get(1);
				if (CLOSED.equals(second.getFirst())) {
					upperIncluded = true;
					upper = LocalTime.parse(second.getSecond());
				} else if (OPEN.equals(second.getFirst())) {
					upperIncluded = false;
					upper = LocalTime.parse(second.getSecond());
				}
			}
		}
		return new EdgeValueRange<>(lowerIncluded, upperIncluded, lower, upper, missing);
	}
	/**
	 * Like the other parsers, but an "infinity" marker sets an unbounded side flagged as included.
	 * For example, [("infinity", x), ("open", "5")] gives lower -infinity included and upper 5
	 * excluded.
	 */
	private static EdgeValueRange<Double> parseNumericRange(List<Range> rangeList) {
		boolean missing = false;
		boolean lowerIncluded = false;
		boolean upperIncluded = false;
		double lower = Double.NaN;
		double upper = Double.NaN;
		for (Range range : rangeList) {
			List<Pair<String, String>> ranges = range.getRanges();
			if (ranges.size() == 1) {
				Pair<String, String> rangePair = ranges.get(0);
				if (MISSING.equals(rangePair.getFirst())) {
					missing = true;
				} else if (SINGLE.equals(rangePair.getFirst())) {
					lowerIncluded = true;
					upperIncluded = true;
					lower = Double.parseDouble(rangePair.getSecond());
					upper = lower;
				}
			} else if (ranges.size() == 2) {
				Pair<String, String> first = ranges.get(0);
				if (CLOSED.equals(first.getFirst())) {
					lowerIncluded = true;
					lower = Double.parseDouble(first.getSecond());
				} else if (OPEN.equals(first.getFirst())) {
					lowerIncluded = false;
					lower = Double.parseDouble(first.getSecond());
				} else if ("infinity".equals(first.getFirst())) {
					lowerIncluded = true;
					lower = Double.NEGATIVE_INFINITY;
				}
				Pair<String, String> second = ranges.get(1);
				if (CLOSED.equals(second.getFirst())) {
					upperIncluded = true;
					upper = Double.parseDouble(second.getSecond());
				} else if (OPEN.equals(second.getFirst())) {
					upperIncluded = false;
					upper = Double.parseDouble(second.getSecond());
				} else if ("infinity".equals(second.getFirst())) {
					upperIncluded = true;
					upper = Double.POSITIVE_INFINITY;
				}
			}
		}
		// When only a missing marker was seen, the bounds become null instead of NaN; with no
		// Ranges and no missing, NaN bounds are returned.
		if (Double.isNaN(lower) && Double.isNaN(upper) && missing) {
			return new EdgeValueRange<>(lowerIncluded, upperIncluded, null, null, missing);
		}
		return new EdgeValueRange<>(lowerIncluded, upperIncluded, lower, upper, missing);
	}
	/**
	 * A non-empty name is parsed as the score, so a non-numeric name throws NumberFormatException;
	 * a null or empty name leaves NaN.
	 */
	private static TreeValue convert(TreeNode.Value value) {
		String name = value.getName();
		double score = Double.NaN;
		if (name != null && !name.isEmpty()) {
			score = Double.parseDouble(name);
		}
		Object newValue = null;
		TreeValue.Type newType;
		switch (value.getType()) {
			case "real":
				newValue = Double.parseDouble(value.getValue());
				newType = TreeValue.Type.REAL;
				break;
			case "integer":
				// Integer values are also parsed as doubles; only the type tag differs from real.
				newValue = Double.parseDouble(value.getValue());
				newType = TreeValue.Type.INTEGER;
				break;
			// "time" maps to a DATETIME Instant, while "time-of-day" maps to a TIME LocalTime.
			case "time":
				newValue = Instant.parse(value.getValue());
				newType = TreeValue.Type.DATETIME;
				break;
			case "time-of-day":
				newValue = LocalTime.parse(value.getValue());
				newType = TreeValue.Type.TIME;
				break;
			case "string":
				newValue = value.getValue();
				newType = TreeValue.Type.STRING;
				break;
			// Missing and other carry an empty string as payload; only the type tag distinguishes
			// them.
			case "missing":
				newValue = "";
				newType = TreeValue.Type.MISSING;
				break;
			case "other":
				newValue = "";
				newType = TreeValue.Type.OTHER;
				break;
			// Any unrecognized value type aborts conversion of the whole tree.
			default:
				throw new IllegalArgumentException("unknown type " + value.getType());
		}
		return new TreeValue(score, newType, newValue);
	}
	/**
	 * Used for edge branch value lists, keeping their order.
	 */
	private static List<TreeValue> convert(List<TreeNode.Value> values) {
		return values.stream().map(DecisionTreeConverter::convert).collect(Collectors.toList());
	}
	/**
	 * Each frequency keeps both its weighted and unweighted counts, in input order.
	 */
	private static List<ValueFrequency> convertFrequencies(List<Frequency> values) {
		return values.stream().map(f -> new ValueFrequency(f.getWeighted(), f.getUnweighted())).collect(Collectors.toList());
	}
}
