// Stand-in for the SolreVex Studio core: the operators and standard functions of expressions, with their typing rules.
package com.solrevex.tools.belt.expression.internal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.solrevex.tools.belt.expression.ExpressionException;
import com.solrevex.tools.belt.expression.ExpressionParser.Expression;
import com.solrevex.tools.belt.expression.ExpressionType;

public final class StandardFunctions {

	/** A function: checks the argument types and gives the typed call. */
	@FunctionalInterface
	public interface Function {

		Expression bind(String name, Expression[] arguments) throws ExpressionException;
	}

	@FunctionalInterface
	private interface Evaluator {

		Object apply(Object[] values);
	}

	private static final Map<String, Function> OPERATORS = new LinkedHashMap<>();

	/** The functions by name. */
	public static final Map<String, Function> ALL;

	static {
		OPERATORS.put("+", (name, a) -> {
			if (a[0].getType() == ExpressionType.STRING || a[1].getType() == ExpressionType.STRING) {
				return typed(ExpressionType.STRING, a, v -> text(v[0]) + text(v[1]));
			}
			return arithmetic(name, a, (x, y) -> x + y);
		});
		OPERATORS.put("-", (name, a) -> arithmetic(name, a, (x, y) -> x - y));
		OPERATORS.put("*", (name, a) -> arithmetic(name, a, (x, y) -> x * y));
		OPERATORS.put("%", (name, a) -> arithmetic(name, a, (x, y) -> x % y));
		OPERATORS.put("/", (name, a) -> real(name, a, 2, v -> num(v[0]) / num(v[1])));
		OPERATORS.put("^", (name, a) -> real(name, a, 2, v -> Math.pow(num(v[0]), num(v[1]))));
		for (String op : new String[] { "==", "!=", "<", "<=", ">", ">=" }) {
			OPERATORS.put(op, StandardFunctions::comparison);
		}
		OPERATORS.put("&&", (name, a) -> logical(name, a, v -> bool(v[0]) && bool(v[1])));
		OPERATORS.put("||", (name, a) -> logical(name, a, v -> bool(v[0]) || bool(v[1])));
		OPERATORS.put("!", (name, a) -> logical(name, a, v -> !bool(v[0])));

		Map<String, Function> functions = new LinkedHashMap<>();
		functions.put("if", (name, a) -> {
			count(name, a, 3);
			if (a[0].getType() != ExpressionType.BOOLEAN) {
				throw new ExpressionException("The condition of if must be true or false");
			}
			ExpressionType type = a[1].getType() == a[2].getType() ? a[1].getType()
					: a[1].getType().isNumeric() && a[2].getType().isNumeric() ? ExpressionType.DOUBLE : null;
			if (type == null) {
				throw new ExpressionException("The branches of if have different types: " + a[1].getType() + ", " + a[2].getType());
			}
			return new Expression() {

				@Override
				public ExpressionType getType() {
					return type;
				}

				@Override
				public Object evaluate(int row) {
					Object condition = a[0].evaluate(row);
					if (condition == null) {
						return type.isNumeric() ? Double.NaN : null;
					}
					return ((Boolean) condition) ? a[1].evaluate(row) : a[2].evaluate(row);
				}
			};
		});
		functions.put("abs", (name, a) -> unaryNumeric(name, a, Math::abs, true));
		functions.put("floor", (name, a) -> unaryNumeric(name, a, Math::floor, false));
		functions.put("ceil", (name, a) -> unaryNumeric(name, a, Math::ceil, false));
		functions.put("sqrt", (name, a) -> real(name, a, 1, v -> Math.sqrt(num(v[0]))));
		functions.put("exp", (name, a) -> real(name, a, 1, v -> Math.exp(num(v[0]))));
		functions.put("ln", (name, a) -> real(name, a, 1, v -> Math.log(num(v[0]))));
		functions.put("log", (name, a) -> real(name, a, 1, v -> Math.log10(num(v[0]))));
		functions.put("pow", (name, a) -> real(name, a, 2, v -> Math.pow(num(v[0]), num(v[1]))));
		functions.put("round", (name, a) -> {
			if (a.length == 2) {
				return real(name, a, 2, v -> {
					double scale = Math.pow(10, num(v[1]));
					return Math.round(num(v[0]) * scale) / scale;
				});
			}
			return unaryNumeric(name, a, x -> (double) Math.round(x), false);
		});
		functions.put("min", (name, a) -> extreme(name, a, true));
		functions.put("max", (name, a) -> extreme(name, a, false));
		functions.put("concat", (name, a) -> {
			requireAll(name, a, ExpressionType.STRING);
			return typed(ExpressionType.STRING, a, v -> {
				StringBuilder b = new StringBuilder();
				for (Object value : v) {
					b.append(text(value));
				}
				return b.toString();
			});
		});
		functions.put("lower", (name, a) -> text(name, a, 1, v -> ((String) v[0]).toLowerCase(Locale.ROOT)));
		functions.put("upper", (name, a) -> text(name, a, 1, v -> ((String) v[0]).toUpperCase(Locale.ROOT)));
		functions.put("trim", (name, a) -> text(name, a, 1, v -> ((String) v[0]).trim()));
		functions.put("replace", (name, a) -> text(name, a, 3, v -> ((String) v[0]).replace((String) v[1], (String) v[2])));
		functions.put("length", (name, a) -> {
			count(name, a, 1);
			requireAll(name, a, ExpressionType.STRING);
			return typed(ExpressionType.INTEGER, a, v -> v[0] == null ? Double.NaN : (double) ((String) v[0]).length());
		});
		functions.put("contains", (name, a) -> {
			count(name, a, 2);
			requireAll(name, a, ExpressionType.STRING);
			return typed(ExpressionType.BOOLEAN, a, v -> v[0] == null || v[1] == null ? null : ((String) v[0]).contains((String) v[1]));
		});
		functions.put("str", (name, a) -> {
			count(name, a, 1);
			return typed(ExpressionType.STRING, a, v -> v[0] instanceof Double
					? (a[0].getType() == ExpressionType.INTEGER ? String.valueOf((long) num(v[0])) : String.valueOf(v[0]))
					: v[0] == null ? null : String.valueOf(v[0]));
		});
		functions.put("parse", (name, a) -> {
			count(name, a, 1);
			requireAll(name, a, ExpressionType.STRING);
			return typed(ExpressionType.DOUBLE, a, v -> {
				try {
					return v[0] == null ? Double.NaN : Double.parseDouble(((String) v[0]).trim());
				} catch (NumberFormatException e) {
					return Double.NaN;
				}
			});
		});
		functions.put("missing", (name, a) -> {
			count(name, a, 1);
			return typed(ExpressionType.BOOLEAN, a, v -> v[0] == null || v[0] instanceof Double && ((Double) v[0]).isNaN());
		});
		ALL = Collections.unmodifiableMap(functions);
	}

	private StandardFunctions() {
	}

	/** The typed expression of an operator (+, ==, &&, ...) applied to the operands. */
	public static Expression call(String operator, Expression[] operands) throws ExpressionException {
		return OPERATORS.get(operator).bind(operator, operands);
	}

	/** Evaluates the arguments and applies the evaluator; missing arguments give missing results (except for missing()). */
	private static Expression typed(ExpressionType type, Expression[] arguments, Evaluator evaluator) {
		return new Expression() {

			@Override
			public ExpressionType getType() {
				return type;
			}

			@Override
			public Object evaluate(int row) {
				Object[] values = new Object[arguments.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = arguments[i].evaluate(row);
				}
				return evaluator.apply(values);
			}
		};
	}

	private static void count(String name, Expression[] a, int n) throws ExpressionException {
		if (a.length != n) {
			throw new ExpressionException("Function '" + name + "' needs " + n + " arguments, not " + a.length);
		}
	}

	private static void requireAll(String name, Expression[] a, ExpressionType type) throws ExpressionException {
		for (Expression e : a) {
			boolean ok = type == ExpressionType.DOUBLE ? e.getType().isNumeric() : e.getType() == type;
			if (!ok) {
				throw new ExpressionException("Wrong argument type " + e.getType() + " for '" + name + "', expected " + type);
			}
		}
	}

	private static boolean missing(Object[] values) {
		for (Object value : values) {
			if (value == null || value instanceof Double && ((Double) value).isNaN()) {
				return true;
			}
		}
		return false;
	}

	private static double num(Object value) {
		return value == null ? Double.NaN : (Double) value;
	}

	private static boolean bool(Object value) {
		return Boolean.TRUE.equals(value);
	}

	private static String text(Object value) {
		if (value instanceof Double) {
			double d = (Double) value;
			return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
		}
		return String.valueOf(value);
	}

	private interface DoubleOp {

		double apply(double x, double y);
	}

	/** Integer if both operands are integers, else real. */
	private static Expression arithmetic(String name, Expression[] a, DoubleOp op) throws ExpressionException {
		count(name, a, 2);
		requireAll(name, a, ExpressionType.DOUBLE);
		boolean integer = a[0].getType() == ExpressionType.INTEGER && a[1].getType() == ExpressionType.INTEGER;
		return typed(integer ? ExpressionType.INTEGER : ExpressionType.DOUBLE, a, v -> op.apply(num(v[0]), num(v[1])));
	}

	private static Expression real(String name, Expression[] a, int n, Evaluator evaluator) throws ExpressionException {
		count(name, a, n);
		requireAll(name, a, ExpressionType.DOUBLE);
		return typed(ExpressionType.DOUBLE, a, evaluator);
	}

	private static Expression unaryNumeric(String name, Expression[] a, java.util.function.DoubleUnaryOperator op,
			boolean keepType) throws ExpressionException {
		count(name, a, 1);
		requireAll(name, a, ExpressionType.DOUBLE);
		ExpressionType type = keepType ? a[0].getType() : ExpressionType.INTEGER;
		return typed(type, a, v -> op.applyAsDouble(num(v[0])));
	}

	private static Expression extreme(String name, Expression[] a, boolean min) throws ExpressionException {
		if (a.length == 0) {
			throw new ExpressionException("Function '" + name + "' needs arguments");
		}
		requireAll(name, a, ExpressionType.DOUBLE);
		boolean integer = true;
		for (Expression e : a) {
			integer &= e.getType() == ExpressionType.INTEGER;
		}
		return typed(integer ? ExpressionType.INTEGER : ExpressionType.DOUBLE, a, v -> {
			if (missing(v)) {
				return Double.NaN;
			}
			double result = num(v[0]);
			for (Object value : v) {
				result = min ? Math.min(result, num(value)) : Math.max(result, num(value));
			}
			return result;
		});
	}

	private static Expression text(String name, Expression[] a, int n, Evaluator evaluator) throws ExpressionException {
		count(name, a, n);
		requireAll(name, a, ExpressionType.STRING);
		return typed(ExpressionType.STRING, a, v -> missing(v) ? null : evaluator.apply(v));
	}

	private static Expression logical(String name, Expression[] a, Evaluator evaluator) throws ExpressionException {
		requireAll(name, a, ExpressionType.BOOLEAN);
		return typed(ExpressionType.BOOLEAN, a, v -> missing(v) ? null : evaluator.apply(v));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Expression comparison(String name, Expression[] a) throws ExpressionException {
		count(name, a, 2);
		ExpressionType left = a[0].getType();
		ExpressionType right = a[1].getType();
		if (!(left == right || left.isNumeric() && right.isNumeric())) {
			throw new ExpressionException("Cannot compare " + left + " with " + right);
		}
		return typed(ExpressionType.BOOLEAN, a, v -> {
			if (missing(v)) {
				return name.equals("==") ? missing(new Object[] { v[0] }) && missing(new Object[] { v[1] })
						: name.equals("!=") ? !(missing(new Object[] { v[0] }) && missing(new Object[] { v[1] })) : null;
			}
			int c = ((Comparable) v[0]).compareTo(v[1]);
			switch (name) {
				case "==":
					return Objects.equals(v[0], v[1]) || c == 0;
				case "!=":
					return c != 0;
				case "<":
					return c < 0;
				case "<=":
					return c <= 0;
				case ">":
					return c > 0;
				default:
					return c >= 0;
			}
		});
	}
}
