/*
 * Base for nested operators that act on a user-chosen subset of columns. buildDbStep wraps the
 * first input step in an example set, lets the column selector pick attributes from it and passes
 * only their names to the subclass. An empty selection stops the build with both a user error and
 * a setup error.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.example.Attribute;
import com.solrevex.extension.indatabase.data.DbTableExampleSet;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.ProcessTools;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractFilteredProcessing extends AbstractNestedOperator {

	protected final AttributeSubsetSelector attributeSelector;

	protected AbstractFilteredProcessing(final OperatorDescription description) {
		// Asks for the default ports, because the selector below is bound to getInputPort(), which
		// throws when those ports are missing.
		super(description, true);
		attributeSelector = new DbColumnSubsetSelector(this, getInputPort());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The selector's parameters are appended after the inherited ones and marked as primary.
		types.addAll(ProcessTools.setSubsetSelectorPrimaryParameter(attributeSelector.getParameterTypes(), true));
		return types;
	}

	/**
	 * Final, so subclasses supply buildDbStepOnFilteredColumns instead and always get a non-empty
	 * set of column names.
	 */
	@Override
	public final DbStep buildDbStep(DbStep... inputs)
			throws OperatorOrSetupError, NestNotFoundException, UndefinedParameterError, ConnectionEntryNotFound {
		DatabaseProvider provider = getProvider();
		Set<String> attributeSubset;
		try {

			// Only inputs[0] is used; wrapping it in an example set gives the selector real
			// attributes to match against.
			DbTableExampleSet inputEs = new DbTableExampleSet(provider, inputs[0]);

			attributeSubset = attributeSelector.getAttributeSubset(inputEs, true).stream().map(Attribute::getName)
					.collect(Collectors.toSet());

		} catch (UserError e) {
			// Selector failures are re-thrown as OperatorOrSetupError, so callers handle one
			// exception type.
			throw new OperatorOrSetupError().withUserError(e);
		}

		// The empty case carries a runtime UserError and also a setup error whose quick fix opens
		// attribute_filter_type.
		if (attributeSubset.isEmpty()) {

			throw new OperatorOrSetupError()
					.withUserError(new UserError(this, "empty_attribute_set", getName()))
					.withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
							Collections.singletonList(new ParameterSettingQuickFix(this, "attribute_filter_type",
									"change_parameter", "attribute_filter_type")),
							"empty_attribute_set", getName()));
		}

		return buildDbStepOnFilteredColumns(attributeSubset, inputs[0]);
	}

	/**
	 * Receives attribute names rather than Attribute objects, together with the first input step
	 * they were resolved against.
	 */
	public abstract DbStep buildDbStepOnFilteredColumns(Set<String> attributeSubset, DbStep inputStep)
			throws OperatorOrSetupError, NestNotFoundException, UndefinedParameterError, ConnectionEntryNotFound;

}
