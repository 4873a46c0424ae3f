// Stand-in for the SolreVex Studio core: generates attributes from the expressions of function_descriptions (name, expression), evaluated by the expression parser over the example set's values; a name already present is replaced.
package com.solrevex.operator.features.construction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.belt.expression.DynamicResolver;
import com.solrevex.tools.belt.expression.ExpressionException;
import com.solrevex.tools.belt.expression.ExpressionParser;
import com.solrevex.tools.belt.expression.ExpressionParserBuilder;
import com.solrevex.tools.belt.expression.ExpressionRegistry;
import com.solrevex.tools.belt.expression.ExpressionType;
import com.solrevex.tools.belt.expression.internal.antlr.MissingInputException;

public class AttributeConstruction extends AbstractDataProcessing {

	public static final String PARAMETER_FUNCTIONS = "function_descriptions";

	public AttributeConstruction(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		ExampleSet result = exampleSet;
		for (String[] function : getParameterList(PARAMETER_FUNCTIONS)) {
			result = construct(result, function[0], function[1]);
		}
		return result;
	}

	private ExampleSet construct(ExampleSet input, String name, String expressionText) throws OperatorException {
		ExampleSet exampleSet = input;
		List<Example> examples = new ArrayList<>();
		input.forEach(examples::add);
		DynamicResolver resolver = new DynamicResolver() {

			@Override
			public ExpressionType getVariableType(String variable) throws MissingInputException {
				Attribute attribute = input.getAttributes().get(variable);
				if (attribute == null) {
					throw new MissingInputException("No attribute " + variable);
				}
				return attribute.isNominal() ? ExpressionType.STRING
						: attribute.isDateTime() ? ExpressionType.INSTANT : ExpressionType.DOUBLE;
			}

			@Override
			public Object getValue(String variable, int row) {
				Attribute attribute = input.getAttributes().get(variable);
				double value = examples.get(row).getValue(attribute);
				if (Double.isNaN(value)) {
					return attribute.isNumerical() ? Double.NaN : null;
				}
				return attribute.isNominal() ? attribute.getMapping().mapIndex((int) value)
						: attribute.isDateTime() ? java.time.Instant.ofEpochMilli((long) value) : value;
			}
		};
		ExpressionParser.Expression expression;
		try {
			expression = new ExpressionParserBuilder().withDynamics(resolver)
					.withModules(ExpressionRegistry.INSTANCE.getAll()).build().parse(expressionText);
		} catch (ExpressionException e) {
			throw new UserError(this, e, "expression_error", expressionText, e.getMessage());
		}
		Attribute old = exampleSet.getAttributes().get(name);
		int type;
		switch (expression.getType()) {
			case STRING:
				type = Ontology.POLYNOMINAL;
				break;
			case BOOLEAN:
				type = Ontology.BINOMINAL;
				break;
			case INSTANT:
				type = Ontology.DATE_TIME;
				break;
			default:
				type = old != null && old.isNumerical() ? old.getValueType() : Ontology.REAL;
		}
		if (old != null) {
			exampleSet = rebuild(exampleSet, Map.of(name, type), Map.of(), Map.of(), (attribute, value, text) -> null);
		} else {
			exampleSet = rebuild(exampleSet, Map.of(), Map.of(), Map.of(), null);
			Attribute created = AttributeFactory.createAttribute(name, type);
			exampleSet.getExampleTable().addAttribute(created);
			exampleSet.getAttributes().addRegular(created);
		}
		Attribute target = exampleSet.getAttributes().get(name);
		int row = 0;
		for (Example example : exampleSet) {
			Object value = expression.evaluate(row++);
			if (value == null || value instanceof Double && ((Double) value).isNaN()) {
				example.setValue(target, Double.NaN);
			} else if (target.isNominal()) {
				example.setValue(target, target.getMapping().mapString(value.toString()));
			} else if (value instanceof java.time.Instant) {
				example.setValue(target, ((java.time.Instant) value).toEpochMilli());
			} else {
				example.setValue(target, ((Number) value).doubleValue());
			}
		}
		return exampleSet;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeList(PARAMETER_FUNCTIONS, "The attributes to generate.",
				new ParameterTypeString("attribute_name", "The name."),
				new ParameterTypeString("function_expressions", "The expression.")));
		return types;
	}
}
