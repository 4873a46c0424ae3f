/*
 * Rewrites cell values of nominal columns in the filtered subset through a database replace
 * expression, producing a SELECT over the input that keeps every column in its original order.
 * buildDbStepOnFilteredColumns reads 'replace_what' and 'replace_by' and asks the provider for the
 * replace SQL of each matching column. performAdditionalChecks runs separately at setup. It only
 * warns when the provider cannot use regular expressions in replace but the pattern contains regex
 * characters.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.ColumnExpr;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.extension.indatabase.metadata.DbMetaDataTools;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Operator replacing all matches of given expression in all nominal columns by a replacement string.
 *
 */

public class ReplaceValue extends AbstractFilteredProcessing {

	/**
	 * Characters whose presence in 'replace_what' is taken to mean a regular expression; for
	 * example "a.b" contains '.' and is flagged, while "N/A" is not.
	 */
	private static final String REGEXP_CHARACTERS = ".+*[]()|{}\\$^";

	public ReplaceValue(OperatorDescription description) {
		super(description);
	}

	@Override
	public DbStep buildDbStepOnFilteredColumns(Set<String> columnSubset, DbStep input) throws UserOrSetupError,
			NestNotFoundException, UndefinedParameterError, ConnectionEntryNotFound {

		String replaceWhat = getParameterAsString("replace_what");
		// Stays empty when 'replace_by' is unset, so matches are removed.
		String replaceBy = "";
		if (isParameterSet("replace_by")) {
			replaceBy = getParameterAsString("replace_by");
		}

		DatabaseProvider provider = getProvider();
		List<Column> selCols = new ArrayList<>();
		for (Column c : input.getColumnRefs(provider)) {
			int type = DbMetaDataTools.getSolreVexTypeIndex(c.getType());
			// Besides every NOMINAL subtype, the generic ATTRIBUTE_VALUE index is also counted as
			// nominal.
			boolean isNominal = Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NOMINAL)
					|| type == Ontology.ATTRIBUTE_VALUE;
			if (isNominal && columnSubset.contains(c.getDestCol())) {
				selCols.add(new ColumnExpr(provider.generateReplaceExpr(c.getDestCol(), replaceWhat, replaceBy),
						c.getDestCol(), c.getType()));
			} else {
				// Non-nominal columns and columns outside the subset pass through unchanged.
				selCols.add(c);
			}
		}
		return Select.builder().columns(selCols).from(input).build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeString("replace_what",
				"A regular expression specifying what should be replaced.", false, false);
		type.setPrimary(true);
		types.add(type);

		type = new ParameterTypeString("replace_by",
				"The replacement for the region matched by the regular expression. Possibly including capturing groups.", true, false);
		types.add(type);

		return types;
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();

		// If the provider or the parameter cannot be obtained, the exception is swallowed, so this
		// check is skipped rather than blocking setup.
		try {
			DatabaseProvider provider = getProvider();
			String replaceWhat = getParameterAsString("replace_what");
			if (!provider.supportsRegexpInReplace()) {
				boolean containsSpecChar = REGEXP_CHARACTERS.chars().anyMatch(c -> replaceWhat.indexOf((char) c) >= 0);
				if (containsSpecChar) {
					// Reported as a warning rather than an error.
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
							"indb.regexp_in_replace", new Object[] { "replace_what" }));
				}
			}
		} catch (NestNotFoundException | UserOrSetupError | UndefinedParameterError e) {
			//irrelevant for this check
		}
	}

}
