package com.solrevex.extension.indatabase.db.step;

import java.io.Serializable;
import java.util.List;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.Expression;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import lombok.Builder;
import lombok.Value;

/**
 * Keeps the rows of a previous step that satisfy a where expression, or else its filter rows joined with AND
 * ({@link #and}) or OR.
 */
@Value
@Builder
public class Filter implements DbStep {

	private static final long serialVersionUID = 5383340453007736406L;

	DbStep from;
	Expression where;
	List<FilterRow> filters;
	boolean and;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		return from.getColumnRefs(provider);
	}

	public enum FilterCondition {
		EQUALS, DOES_NOT_EQUAL, IS_IN, IS_NOT_IN, CONTAINS, DOES_NOT_CONTAIN, STARTS_WITH, ENDS_WITH, MATCHES, IS_MISSING,
		IS_NOT_MISSING, EQ, NE, LT, LE, GT, GE
	}

	/** One condition on one column. */
	@Value
	public static class FilterRow implements Serializable {
		private static final long serialVersionUID = -8206574617209716014L;
		Column column;
		FilterCondition condition;
		String value;
	}
}
