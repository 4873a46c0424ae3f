// Stand-in for the SolreVex Studio core: assembles an expression parser from its variables, macros and functions.
package com.solrevex.tools.belt.expression;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.Process;
import com.solrevex.tools.belt.expression.internal.StandardFunctions;

public class ExpressionParserBuilder {

	private DynamicResolver dynamics;
	private MacroResolver macros;
	private final Map<String, StandardFunctions.Function> functions = new LinkedHashMap<>();

	public ExpressionParserBuilder withProcess(Process process) {
		return this;
	}

	public ExpressionParserBuilder withScope(MacroResolver scope) {
		this.macros = scope;
		return this;
	}

	public ExpressionParserBuilder withDynamics(DynamicResolver resolver) {
		this.dynamics = resolver;
		return this;
	}

	public ExpressionParserBuilder withModules(Collection<ExpressionParserModule> modules) {
		for (ExpressionParserModule module : modules) {
			functions.putAll(module.getFunctions());
		}
		return this;
	}

	public ExpressionParser build() {
		return new ExpressionParser(dynamics, macros, functions);
	}
}
