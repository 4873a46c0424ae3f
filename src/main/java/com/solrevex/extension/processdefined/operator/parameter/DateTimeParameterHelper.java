/*
 * Defines a macro holding a date-time string and rejects the run when that string does not exactly
 * match the configured pattern under the chosen locale. doWork validates through checkMacroValue
 * before handing over to the superclass, so an invalid value stops execution before any superclass
 * work. Locales are offered and matched back by their English display names.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.extension.processdefined.operator.OpenableCustomOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.filter.AbstractDateDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DateTimeParameterHelper extends SingleMacroDefinitionOperator {

	private static final String PARAMETER_DATE_FORMAT = "date_format";

	private static final String PARAMETER_LOCALE = "locale";

	/**
	 * Constructor.
	 *
	 * @param description the description
	 */
	public DateTimeParameterHelper(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		ParameterTypeDateFormat dateFormat = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format for the macro",
				"yyyy-MM-dd HH:mm:ss", false);
		dateFormat.setOptional(true);
		dateFormat.setExpert(true);

		types.add(dateFormat);
		// Lists the available locales by English display name, sorted, with the US entry as
		// default; checkMacroValue maps the chosen name back to a Locale.
		types.add(new ParameterTypeStringCategory(PARAMETER_LOCALE, "The locale to use for the date format",
				AbstractDateDataProcessing.availableLocales.stream().map(l -> l.getDisplayName(Locale.ENGLISH)).sorted()
						.toArray(String[]::new), Locale.US.getDisplayName(Locale.ENGLISH), false));

		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));

		ParameterType type = new ParameterTypeString("value", "The macro value defined by the user.", true, false);
		type.setOptional(true);
		type.setExpert(false);
		types.add(type);

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		checkMacroValue();
		super.doWork();
	}

	/**
	 * Checks whether the macro value matches the date format for the selected locale.
	 * @throws UserError if the format is not matching the value, or the pattern is invalid
	 */
	private void checkMacroValue() throws UserError {
		String value = getParameter("value");
		// A missing value is validated as an empty string rather than skipped.
		if (value == null) {
			value = "";
		}

		String localeString = getParameter(PARAMETER_LOCALE);
		// An unknown or unset locale name falls back to Locale.US instead of failing.
		Locale locale = AbstractDateDataProcessing.availableLocales.stream()
				.filter(l -> l.getDisplayName(Locale.ENGLISH).equals(localeString)).findAny().orElse(Locale.US);

		String formatString = getParameter(PARAMETER_DATE_FORMAT);
		final DateTimeFormatter dateTimeFormatter;
		try {
			dateTimeFormatter = DateTimeFormatter.ofPattern(formatString, locale);
		} catch (IllegalArgumentException e) {
			throw new UserError(this,
					"process_defined_operators.datetime_parameter_helper.invalid_pattern",
					new Object[]{formatString, e.getMessage()});
		}

		if (!isValid(value, dateTimeFormatter)) {
			// A value that fails the round-trip check raises the visible error variant, naming the
			// value, the pattern and the locale.
			throw new OpenableCustomOperator.VisibleUserError(this,
					"process_defined_operators.datetime_parameter_helper.invalid_format",
					new Object[]{value, formatString, localeString});
		}
	}

	/**
	 * Tries to parse and format the date time using the given formatter.
	 *
	 * @return true if and only if the date time could be parsed and re-formatted to the same string using the given formatter
	 */
	private boolean isValid(final String displayString, final DateTimeFormatter format) {
		// Parsing alone is not enough: the parsed result is formatted back and compared, which
		// rejects input the parser accepts in another form. For example, pattern M parses 01 but
		// formats it back as 1, so that value is rejected.
		try {
			TemporalAccessor parsed = format.parse(displayString);
			String back = format.format(parsed);
			if (!displayString.equals(back)) {
				return false;
			}
		} catch (DateTimeParseException e) {
			return false;
		}
		return true;
	}
}
