// Stand-in for the SolreVex Studio core: checks expressions through the expression parser that attribute construction evaluates them with, and offers the modules' functions and constants and the variables.
package com.solrevex.tools.expression;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.tools.belt.expression.ExpressionRegistry;

public class ExpressionParser {

	private final ExampleResolver resolver;
	private final List<ExpressionParserModule> modules;

	ExpressionParser(ExampleResolver resolver, List<ExpressionParserModule> modules) {
		this.resolver = resolver;
		this.modules = modules;
	}

	/** Throws with the parser's message where the expression is not well formed or names unknown columns. */
	public void checkSyntax(String expression) throws ExpressionException {
		try {
			com.solrevex.tools.belt.expression.ExpressionParserBuilder builder = new com.solrevex.tools.belt.expression.ExpressionParserBuilder()
					.withModules(ExpressionRegistry.INSTANCE.getAll());
			if (resolver != null) {
				builder = builder.withDynamics(resolver);
			}
			builder.build().parse(expression);
		} catch (com.solrevex.tools.belt.expression.ExpressionException e) {
			throw new ExpressionException(e.getMessage());
		}
	}

	public ExpressionContext getExpressionContext() {
		return new ExpressionContext() {

			@Override
			public List<String> getAttributeNames() {
				return resolver == null ? new ArrayList<>() : resolver.getAttributeNames();
			}

			@Override
			public List<FunctionDescription> getFunctionDescriptions() {
				List<FunctionDescription> descriptions = new ArrayList<>();
				for (ExpressionParserModule module : modules) {
					for (Function function : module.getFunctions()) {
						descriptions.add(function.getFunctionDescription());
					}
				}
				return descriptions;
			}

			@Override
			public List<Constant> getConstants() {
				List<Constant> constants = new ArrayList<>();
				modules.forEach(module -> constants.addAll(module.getConstants()));
				return constants;
			}
		};
	}
}
