// Stand-in for the SolreVex Studio core: builds an expression parser over the variables of a resolver and the functions and constants of modules.
package com.solrevex.tools.expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExpressionParserBuilder {

	private ExampleResolver resolver;
	private final List<ExpressionParserModule> modules = new ArrayList<>();

	public ExpressionParserBuilder withDynamics(ExampleResolver resolver) {
		this.resolver = resolver;
		return this;
	}

	public ExpressionParserBuilder withModules(Collection<ExpressionParserModule> modules) {
		this.modules.addAll(modules);
		return this;
	}

	public ExpressionParserBuilder withModule(ExpressionParserModule module) {
		modules.add(module);
		return this;
	}

	public ExpressionParser build() {
		return new ExpressionParser(resolver, modules);
	}
}
