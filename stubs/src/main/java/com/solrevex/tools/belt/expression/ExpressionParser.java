// Stand-in for the SolreVex Studio core: parses and types expressions over columns, macros, constants, operators and functions.
package com.solrevex.tools.belt.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.solrevex.tools.belt.expression.internal.StandardFunctions;
import com.solrevex.tools.belt.expression.internal.antlr.UnknownDynamicVariableException;
import com.solrevex.tools.belt.expression.internal.antlr.UnknownVariableException;

/**
 * Grammar: || over &&, then comparisons (== != < <= > >=), + -, * / %, ^ and the unary - + !; operands are numbers,
 * "strings", true/false, the constants e and pi, column names (plain or in [brackets]), %{macros}, (groups) and
 * function calls name(arguments). Numbers are doubles (NaN missing); + joins texts.
 */
public class ExpressionParser {

	/** A typed expression, evaluated per row. */
	public interface Expression {

		ExpressionType getType();

		/** Double (NaN missing), String, Boolean or Instant; null when missing. */
		Object evaluate(int row);
	}

	private final DynamicResolver dynamics;
	private final MacroResolver macros;
	private final Map<String, StandardFunctions.Function> functions;

	ExpressionParser(DynamicResolver dynamics, MacroResolver macros, Map<String, StandardFunctions.Function> functions) {
		this.dynamics = dynamics;
		this.macros = macros;
		this.functions = functions;
	}

	/** Parses and types the expression; unknown names and wrong types give an ExpressionException. */
	public Expression parse(String expression) throws ExpressionException {
		if (expression == null || expression.trim().isEmpty()) {
			throw new ExpressionException("The expression is empty");
		}
		Parser parser = new Parser(expression);
		Expression result = parser.or();
		parser.skip();
		if (parser.pos < expression.length()) {
			throw new ExpressionException("Unexpected '" + expression.substring(parser.pos) + "' in: " + expression);
		}
		return result;
	}

	private static Expression constant(ExpressionType type, Object value) {
		return new Expression() {

			@Override
			public ExpressionType getType() {
				return type;
			}

			@Override
			public Object evaluate(int row) {
				return value;
			}
		};
	}

	private final class Parser {

		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		void skip() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		boolean eat(String token) {
			skip();
			if (text.startsWith(token, pos)) {
				pos += token.length();
				return true;
			}
			return false;
		}

		Expression or() throws ExpressionException {
			Expression left = and();
			while (eat("||")) {
				left = StandardFunctions.call("||", new Expression[] { left, and() });
			}
			return left;
		}

		Expression and() throws ExpressionException {
			Expression left = comparison();
			while (eat("&&")) {
				left = StandardFunctions.call("&&", new Expression[] { left, comparison() });
			}
			return left;
		}

		Expression comparison() throws ExpressionException {
			Expression left = additive();
			for (String op : new String[] { "==", "!=", "<=", ">=", "<", ">" }) {
				if (eat(op)) {
					return StandardFunctions.call(op, new Expression[] { left, additive() });
				}
			}
			return left;
		}

		Expression additive() throws ExpressionException {
			Expression left = multiplicative();
			while (true) {
				if (eat("+")) {
					left = StandardFunctions.call("+", new Expression[] { left, multiplicative() });
				} else if (eat("-")) {
					left = StandardFunctions.call("-", new Expression[] { left, multiplicative() });
				} else {
					return left;
				}
			}
		}

		Expression multiplicative() throws ExpressionException {
			Expression left = power();
			while (true) {
				if (eat("*")) {
					left = StandardFunctions.call("*", new Expression[] { left, power() });
				} else if (eat("/")) {
					left = StandardFunctions.call("/", new Expression[] { left, power() });
				} else if (eat("%") ) {
					left = StandardFunctions.call("%", new Expression[] { left, power() });
				} else {
					return left;
				}
			}
		}

		Expression power() throws ExpressionException {
			Expression base = unary();
			if (eat("^")) {
				return StandardFunctions.call("^", new Expression[] { base, power() });
			}
			return base;
		}

		Expression unary() throws ExpressionException {
			if (eat("-")) {
				return StandardFunctions.call("-", new Expression[] { constant(ExpressionType.INTEGER, 0.0), unary() });
			}
			if (eat("+")) {
				return unary();
			}
			skip();
			if (pos < text.length() && text.charAt(pos) == '!' && !text.startsWith("!=", pos)) {
				pos++;
				return StandardFunctions.call("!", new Expression[] { unary() });
			}
			return primary();
		}

		Expression primary() throws ExpressionException {
			skip();
			if (pos >= text.length()) {
				throw new ExpressionException("Unexpected end of expression: " + text);
			}
			char c = text.charAt(pos);
			if (eat("(")) {
				Expression inner = or();
				expect(")");
				return inner;
			}
			if (c == '"') {
				return constant(ExpressionType.STRING, string());
			}
			if (Character.isDigit(c) || c == '.') {
				int start = pos;
				while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
					pos++;
				}
				if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
					pos++;
					if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '+')) {
						pos++;
					}
					while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
						pos++;
					}
				}
				String number = text.substring(start, pos);
				try {
					boolean integer = number.matches("\\d+");
					return constant(integer ? ExpressionType.INTEGER : ExpressionType.DOUBLE, Double.parseDouble(number));
				} catch (NumberFormatException e) {
					throw new ExpressionException("Not a number: " + number);
				}
			}
			if (eat("%{")) {
				int end = text.indexOf('}', pos);
				if (end < 0) {
					throw new ExpressionException("Unclosed macro in: " + text);
				}
				String name = text.substring(pos, end);
				pos = end + 1;
				String value = macros == null ? null : macros.getMacro(name);
				if (value == null) {
					throw new UnknownVariableException("%{" + name + "}");
				}
				return constant(ExpressionType.STRING, value);
			}
			if (eat("[")) {
				int end = text.indexOf(']', pos);
				if (end < 0) {
					throw new ExpressionException("Unclosed [ in: " + text);
				}
				String name = text.substring(pos, end);
				pos = end + 1;
				Expression variable = variable(name);
				if (variable == null) {
					throw new UnknownDynamicVariableException(name);
				}
				return variable;
			}
			if (Character.isLetter(c) || c == '_') {
				int start = pos;
				while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
					pos++;
				}
				String name = text.substring(start, pos);
				if (eat("(")) {
					List<Expression> arguments = new ArrayList<>();
					if (!eat(")")) {
						do {
							arguments.add(or());
						} while (eat(","));
						expect(")");
					}
					StandardFunctions.Function function = functions.get(name);
					if (function == null) {
						throw new ExpressionException("Unknown function '" + name + "'");
					}
					return function.bind(name, arguments.toArray(new Expression[0]));
				}
				Expression variable = variable(name);
				if (variable != null) {
					return variable;
				}
				switch (name) {
					case "true":
					case "TRUE":
						return constant(ExpressionType.BOOLEAN, Boolean.TRUE);
					case "false":
					case "FALSE":
						return constant(ExpressionType.BOOLEAN, Boolean.FALSE);
					case "e":
						return constant(ExpressionType.DOUBLE, Math.E);
					case "pi":
						return constant(ExpressionType.DOUBLE, Math.PI);
					default:
						throw new UnknownVariableException(name);
				}
			}
			throw new ExpressionException("Unexpected '" + c + "' in: " + text);
		}

		private Expression variable(String name) throws ExpressionException {
			ExpressionType type = dynamics == null ? null : dynamics.getVariableType(name);
			if (type == null) {
				return null;
			}
			return new Expression() {

				@Override
				public ExpressionType getType() {
					return type;
				}

				@Override
				public Object evaluate(int row) {
					return dynamics.getValue(name, row);
				}
			};
		}

		private String string() throws ExpressionException {
			StringBuilder b = new StringBuilder();
			pos++;
			while (pos < text.length() && text.charAt(pos) != '"') {
				char c = text.charAt(pos++);
				if (c == '\\' && pos < text.length()) {
					char next = text.charAt(pos++);
					b.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
				} else {
					b.append(c);
				}
			}
			if (pos >= text.length()) {
				throw new ExpressionException("Unclosed string in: " + text);
			}
			pos++;
			return b.toString();
		}

		private void expect(String token) throws ExpressionException {
			if (!eat(token)) {
				throw new ExpressionException("Expected '" + token + "' at position " + pos + " in: " + text);
			}
		}
	}
}
