/*
 * Describes a join of two steps under fixed left and right aliases and works out its output
 * columns. Left columns come first, then right columns whose names are not yet taken. Clashing
 * right columns are added under a suffixed name only when keepBothKeys (for keys) or keepAll (for
 * other columns) is set.
 */
package com.solrevex.extension.indatabase.db.step;

import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.SourceColumn;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Join implements DbStep {

	private static final long serialVersionUID = 9174706376602646006L;

	public static final String LEFT_ALIAS = "t1";
	public static final String RIGHT_ALIAS = "t2";
	public static final String FROM_SECOND_SET = "_from_es2";

	DbStep left;
	DbStep right;
	JoinType type;
	boolean keepAll;
	boolean keepBothKeys;
	List<Pair<Column, Column>> keys;

	public static class JoinBuilder {

		/**
		 * Reads names as left/right pairs: keys("id", "cust_id", "d", "d2") yields (t1 id, t2
		 * cust_id) and (t1 d, t2 d2). An odd count is rejected.
		 */
		public JoinBuilder keys(String ... keyAttrs) {
			if(keyAttrs.length % 2 != 0) {
				throw new IllegalArgumentException("Join key attribute list must contain even number of attributes. Provided list length is " + keyAttrs.length + ".");
			}
			keys = new ArrayList<>();
			IntStream.range(0, keyAttrs.length/2).forEachOrdered(i -> keys.add(new Pair<>(new SourceColumn(LEFT_ALIAS, keyAttrs[i*2]), new SourceColumn(RIGHT_ALIAS, keyAttrs[i*2+1]))));
			return this;
		}

	}

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		// Only left-side key names are collected, so matching below is done by the left name.
		final Set<String> keyCols = keys.stream().map(p -> p.getFirst().getDestCol()).collect(Collectors.toSet());
		// Maps each right column name to its type, used when the OUTER branch builds the right
		// key.
		final Map<String, Integer> rightTypes = new LinkedHashMap<>();
		right.getColumns(provider).forEach(c -> rightTypes.put(c.getDestCol(), c.getType()));
		final List<Column> res = left.getColumns(provider).stream().flatMap(c -> {
			// A left column is kept as a plain t1 column unless it is a key, keepBothKeys is off
			// and the join is RIGHT or OUTER.
			if(!keyCols.contains(c.getDestCol()) || keepBothKeys || Arrays.asList(JoinType.INNER, JoinType.LEFT).contains(type) ) {
				return Stream.of(new SourceColumn(LEFT_ALIAS, c.getDestCol(), c.getType()));
			} else {
				if(type == JoinType.OUTER) {
					// For OUTER, the key becomes the first non-null of the left key and its paired
					// right key.
					final String rightKey = keys.stream().filter(p -> p.getFirst().getDestCol().equals(c.getDestCol())).map(p -> p.getSecond().getDestCol()).findFirst().orElse(c.getDestCol());
					return Stream.of(DbTools.buildFirstNonNullExpr(provider, new SourceColumn(LEFT_ALIAS, c.getDestCol(), c.getType()), new SourceColumn(RIGHT_ALIAS, rightKey, rightTypes.get(rightKey))));
				} else {
					// RIGHT joins drop the left key; the right key then passes the name check
					// below and is added from t2.
					return Stream.empty();
				}
			}
		}).collect(Collectors.toList());

		// Names already taken by the left side decide how each right column is handled.
		final Set<String> addedLeftColumnsSet = res.stream().map(Column::getDestCol).collect(Collectors.toSet());
		right.getColumns(provider).forEach(c -> {
			if(!addedLeftColumnsSet.contains(c.getDestCol())) {
				res.add(new SourceColumn(RIGHT_ALIAS, c.getDestCol(), c.getType()));
			} else if (keyCols.contains(c.getDestCol())) {
				if(keepBothKeys) {
					res.add(new SourceColumn(RIGHT_ALIAS, c.getDestCol(), c.getDestCol() + FROM_SECOND_SET, c.getType()));
				}
			} else {
				// A clashing non-key column, e.g. price, is dropped unless keepAll adds it as
				// price_from_es2.
				if(keepAll) {
					res.add(new SourceColumn(RIGHT_ALIAS, c.getDestCol(), c.getDestCol() + FROM_SECOND_SET, c.getType()));
				}
			}
		});
		return res;
	}

	@SuppressWarnings("serial")
	public static enum JoinType { INNER, LEFT, RIGHT, OUTER }

}
