// Stand-in for the SolreVex Studio core: the registered modules of the expression editor: here the standard functions of the expression parser (with the constants e and pi), which the parser itself evaluates.
package com.solrevex.tools.expression;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.tools.Ontology;
import com.solrevex.tools.belt.expression.internal.StandardFunctions;

public enum ExpressionRegistry {

	INSTANCE;

	private final List<ExpressionParserModule> modules = new CopyOnWriteArrayList<>();

	ExpressionRegistry() {
		modules.add(new ExpressionParserModule() {

			@Override
			public String getKey() {
				return "core.standard";
			}

			@Override
			public List<Constant> getConstants() {
				List<Constant> constants = new ArrayList<>();
				constants.add(constant("e", Math.E));
				constants.add(constant("pi", Math.PI));
				return constants;
			}

			@Override
			public List<Function> getFunctions() {
				List<Function> functions = new ArrayList<>();
				for (String name : StandardFunctions.ALL.keySet()) {
					functions.add(new Function() {

						@Override
						public String getFunctionName() {
							return name;
						}

						@Override
						public FunctionDescription getFunctionDescription() {
							return new FunctionDescription(name, -1, Ontology.ATTRIBUTE_VALUE, "standard");
						}

						@Override
						public int getReturnType() {
							return Ontology.ATTRIBUTE_VALUE;
						}

						@Override
						public ExpressionEvaluator compute(ExpressionEvaluator... inputEvaluators) {
							throw new ExpressionParsingException(name + " is evaluated by the expression parser");
						}
					});
				}
				return functions;
			}
		});
	}

	private static Constant constant(String name, double value) {
		return new Constant() {

			@Override
			public ExpressionType getType() {
				return ExpressionType.DOUBLE;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getStringValue() {
				return Double.toString(value);
			}

			@Override
			public double getDoubleValue() {
				return value;
			}

			@Override
			public boolean getBooleanValue() {
				return value != 0;
			}

			@Override
			public Date getDateValue() {
				return new Date((long) value);
			}

			@Override
			public String getAnnotation() {
				return name + " = " + value;
			}

			@Override
			public boolean isInvisible() {
				return false;
			}
		};
	}

	public List<ExpressionParserModule> getAll() {
		return modules;
	}
}
