// Stand-in for the SolreVex Studio core: makes columns and column infos from expressions.
package com.solrevex.tools.belt.expression.internal;

import java.time.Instant;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.table.ColumnInfo;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.tools.belt.expression.ExpressionException;
import com.solrevex.tools.belt.expression.ExpressionParser;
import com.solrevex.tools.belt.expression.ExpressionType;
import com.solrevex.tools.belt.expression.SelfReferenceTableResolver;

public final class ExpressionParserUtils {

	private ExpressionParserUtils() {
	}

	/**
	 * The column of the expression's values for the rows: integer and real results as numeric columns, texts as
	 * nominal, true/false as a boolean nominal column (positive "true"), instants as date-time.
	 */
	public static Column createColumn(int height, String expression, ExpressionParser parser, String name,
			SelfReferenceTableResolver resolver) throws ExpressionException {
		ExpressionParser.Expression parsed = parser.parse(expression);
		switch (parsed.getType()) {
			case INTEGER:
			case DOUBLE:
				NumericBuffer numbers = parsed.getType() == ExpressionType.INTEGER ? Buffers.integer53BitBuffer(height, false)
						: Buffers.realBuffer(height, false);
				for (int row = 0; row < height; row++) {
					Object value = parsed.evaluate(row);
					numbers.set(row, value == null ? Double.NaN : (Double) value);
				}
				return numbers.toColumn();
			case BOOLEAN:
				NominalBuffer booleans = Buffers.nominalBuffer(height, 2);
				for (int row = 0; row < height; row++) {
					Object value = parsed.evaluate(row);
					booleans.set(row, value == null ? null : value.toString());
				}
				return booleans.toBooleanColumn("true");
			case INSTANT:
				DateTimeBuffer instants = Buffers.dateTimeBuffer(height, true);
				for (int row = 0; row < height; row++) {
					instants.set(row, (Instant) parsed.evaluate(row));
				}
				return instants.toColumn();
			default:
				NominalBuffer texts = Buffers.nominalBuffer(height);
				for (int row = 0; row < height; row++) {
					Object value = parsed.evaluate(row);
					texts.set(row, value == null ? null : value.toString());
				}
				return texts.toColumn();
		}
	}

	/** The info of the column createColumn would make. */
	public static ColumnInfo createColumnInfo(String expression, ExpressionParser parser, String name) throws ExpressionException {
		ExpressionParser.Expression parsed = parser.parse(expression);
		switch (parsed.getType()) {
			case INTEGER:
				return new ColumnInfoBuilder(ColumnType.INTEGER_53_BIT).build();
			case DOUBLE:
				return new ColumnInfoBuilder(ColumnType.REAL).build();
			case INSTANT:
				return new ColumnInfoBuilder(ColumnType.DATETIME).build();
			default:
				return new ColumnInfoBuilder(ColumnType.NOMINAL).build();
		}
	}

	/** The user error for a failing expression. */
	public static UserError convertToUserError(Operator operator, String expression, ExpressionException e) {
		return new UserError(operator, e, "expression_evaluation_failed", e.getShortMessage(), expression);
	}
}
