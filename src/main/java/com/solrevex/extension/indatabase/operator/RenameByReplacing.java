/*
 * Renames selected columns by rewriting their destination names with a regular expression, and
 * returns the result as a SELECT step over the input. getParameterTypes adds the pattern
 * 'replace_what', which defaults to \W, and the replacement 'replace_by', and links the two.
 * buildDbStepOnFilteredColumns then walks the input's column references in order. It applies
 * Matcher.replaceAll only to names in the filtered subset and selects every column from the input
 * under its old or new name.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.RenamedColumn;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Operator modifying the columns' {@link Column#getDestCol() destination names} by replacing all matches of a
 * regular expression with a replacement string.
 *
 */

public class RenameByReplacing extends AbstractFilteredProcessing {

	public RenameByReplacing(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeRegexp regexp = new ParameterTypeRegexp("replace_what",
				"A regular expression defining what should be replaced in the attribute names.", "\\W");
		regexp.setShowRange(false);
		regexp.setExpert(false);
		regexp.setPrimary(true);
		types.add(regexp);
		ParameterTypeString replacement = new ParameterTypeString("replace_by",
				"This string is used as replacement for all parts of the matching attributes where the parameter '"
						+ "replace_what" + "' matches.",
				true, false);
		regexp.setReplacementParameter(replacement);
		types.add(replacement);

		return types;
	}

	@Override
	public DbStep buildDbStepOnFilteredColumns(Set<String> columnSubset, DbStep input)
			throws UserOrSetupError, NestNotFoundException, UndefinedParameterError {

		Pattern replaceWhatPattern = Pattern.compile(getParameterAsString("replace_what"));
		// An unset replacement deletes each match, so with the default \W the name "unit price"
		// becomes "unitprice".
		String replaceByString = isParameterSet("replace_by")
				? getParameterAsString("replace_by")
				: "";
		DatabaseProvider provider = getProvider();
		List<Column> newCols = new ArrayList<>();
		try {
			for (Column col : input.getColumnRefs(provider)) {
				String newName = col.getDestCol();
				if (columnSubset.contains(col.getDestCol())) {
					// rename the column
					newName = replaceWhatPattern.matcher(col.getDestCol()).replaceAll(replaceByString);
				}
				// Columns whose name did not change, including all columns outside the subset, are
				// selected as a plain Column with the same name and type; only actual renames go
				// through RenamedColumn.rename.
				newCols.add(newName.equals(col.getDestCol()) ? new Column(col.getDestCol(), col.getType())
						: RenamedColumn.rename(col, newName));
			}
		} catch (IndexOutOfBoundsException e) {
			// Matcher.replaceAll throws IndexOutOfBoundsException when the replacement refers to a
			// group the pattern lacks, such as "$2" with a one-group pattern; that is reported as
			// user error 215 naming the replacement string and 'replace_what'.
			throw new UserOrSetupError()
					.withUserError(new UserError(this, 215, replaceByString, "replace_what"));
		}

		return Select.builder().columns(newCols).from(input).build();
	}

}
