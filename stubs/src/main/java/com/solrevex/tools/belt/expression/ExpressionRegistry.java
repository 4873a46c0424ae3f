// Stand-in for the SolreVex Studio core: the registered groups of expression functions.
package com.solrevex.tools.belt.expression;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
			public Map<String, StandardFunctions.Function> getFunctions() {
				return StandardFunctions.ALL;
			}
		});
	}

	public List<ExpressionParserModule> getAll() {
		return modules;
	}
}
