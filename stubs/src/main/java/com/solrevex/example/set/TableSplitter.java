// Stand-in for the SolreVex Studio core: splits the rows of a table into partitions of given ratios.
package com.solrevex.example.set;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;

public class TableSplitter {

	public static final int LINEAR_SAMPLING = 0;
	public static final int SHUFFLED_SAMPLING = 1;
	public static final int STRATIFIED_SAMPLING = 2;
	public static final int AUTOMATIC = 3;

	private static final String[] SAMPLING_NAMES = { "linear sampling", "shuffled sampling", "stratified sampling",
			"automatic" };

	private final Table table;
	/** The rows of each partition, ascending. */
	private final List<int[]> partitions;

	/** Stratified sampling needs a nominal label; automatic uses it where there is one, else shuffles. */
	TableSplitter(Table table, double[] ratios, int samplingType, Random random) {
		this.table = table;
		String label = nominalLabel(table);
		if (samplingType == STRATIFIED_SAMPLING && label == null) {
			throw new IllegalArgumentException("Stratified sampling needs a nominal label column");
		}
		boolean stratified = samplingType == STRATIFIED_SAMPLING || samplingType == AUTOMATIC && label != null;
		List<List<Integer>> groups = new ArrayList<>();
		if (stratified) {
			Map<Object, List<Integer>> byClass = new LinkedHashMap<>();
			Column column = table.column(label);
			for (int row = 0; row < table.height(); row++) {
				byClass.computeIfAbsent(column.getObject(row), k -> new ArrayList<>()).add(row);
			}
			groups.addAll(byClass.values());
		} else {
			List<Integer> all = new ArrayList<>();
			for (int row = 0; row < table.height(); row++) {
				all.add(row);
			}
			groups.add(all);
		}
		List<List<Integer>> parts = new ArrayList<>();
		for (int i = 0; i < ratios.length; i++) {
			parts.add(new ArrayList<>());
		}
		for (List<Integer> group : groups) {
			if (samplingType != LINEAR_SAMPLING) {
				Collections.shuffle(group, random);
			}
			int[] sizes = sizes(group.size(), ratios);
			int start = 0;
			for (int i = 0; i < ratios.length; i++) {
				parts.get(i).addAll(group.subList(start, start + sizes[i]));
				start += sizes[i];
			}
		}
		partitions = new ArrayList<>();
		for (List<Integer> part : parts) {
			partitions.add(part.stream().mapToInt(Integer::intValue).sorted().toArray());
		}
	}

	/** Partition sizes for n rows: the rounded cumulative ratios, so that they add up to n. */
	static int[] sizes(int n, double[] ratios) {
		int[] sizes = new int[ratios.length];
		double cumulative = 0;
		int done = 0;
		for (int i = 0; i < ratios.length; i++) {
			cumulative += ratios[i];
			int end = i == ratios.length - 1 ? n : (int) Math.min(n, Math.round(cumulative * n));
			sizes[i] = Math.max(0, end - done);
			done += sizes[i];
		}
		return sizes;
	}

	private static String nominalLabel(Table table) {
		for (String label : table.select().withMetaData(ColumnRole.LABEL).labels()) {
			if (table.column(label).type().id() == Column.TypeId.NOMINAL) {
				return label;
			}
		}
		return null;
	}

	public static String[] getSamplingNames() {
		return SAMPLING_NAMES.clone();
	}

	public int getNumberOfSubsets() {
		return partitions.size();
	}

	/** The subset of the index (declared as the studio's, which fails with a user error; this one does not fail). */
	public Table selectSingleSubset(int index, Context context) throws com.solrevex.operator.UserError {
		return table.rows(partitions.get(index), context);
	}
}
