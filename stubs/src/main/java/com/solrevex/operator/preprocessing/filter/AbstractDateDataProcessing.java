// Stand-in for the SolreVex Studio core: a data processing operator that converts the one attribute its attribute_name names from or to dates.
package com.solrevex.operator.preprocessing.filter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

public abstract class AbstractDateDataProcessing extends AbstractDataProcessing {

	public static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";
	public static final String PARAMETER_DATE_FORMAT = "date_format";
	/** The units a date is turned into a number of, the ones it can count from per unit, and the usual one. */
	public static final String[] TIME_UNITS = { "millisecond", "second", "minute", "hour", "day", "week", "month",
			"quarter", "year" };
	public static final String[][] RELATIVE_TO_MODES = { { "epoch", "second" }, { "epoch", "minute" },
			{ "epoch", "hour" }, { "epoch", "day" }, { "epoch", "week", "month", "year" }, { "epoch", "month", "year" },
			{ "epoch", "quarter", "year" }, { "epoch", "year" }, { "epoch" } };
	public static final int[] RELATIVE_TO_DEFAULTS = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final String[] PARAMETERS_RELATIVE_TO = { "relative_to", "second_relative_to", "minute_relative_to",
			"hour_relative_to", "day_relative_to", "week_relative_to", "month_relative_to", "quarter_relative_to",
			"year_relative_to" };

	/** The locales that date formats can use, by their English display names. */
	public static final List<Locale> availableLocales = Collections.unmodifiableList(Arrays.stream(Locale.getAvailableLocales())
			.filter(l -> !l.getDisplayName(Locale.ENGLISH).isEmpty())
			.sorted(Comparator.comparing(l -> l.getDisplayName(Locale.ENGLISH))).toList());

	public AbstractDateDataProcessing(OperatorDescription description) {
		super(description);
	}

	/** The value type of the new column. */
	protected abstract int getTargetType();

	protected abstract Object convert(double value, String text, SimpleDateFormat format);

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String name = getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
		if (exampleSet.getAttributes().get(name) == null) {
			throw new UserError(this, "missing_attribute", name);
		}
		SimpleDateFormat format = new SimpleDateFormat(isParameterSet(PARAMETER_DATE_FORMAT)
				? getParameterAsString(PARAMETER_DATE_FORMAT) : "yyyy-MM-dd HH:mm:ss");
		return rebuild(exampleSet, Map.of(name, getTargetType()), Map.of(), Map.of(),
				(old, value, text) -> convert(value, text, format));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME, "The attribute to convert.", false));
		types.add(new ParameterTypeString(PARAMETER_DATE_FORMAT, "The date format.", true));
		for (String relativeTo : PARAMETERS_RELATIVE_TO) {
			types.add(new ParameterTypeString(relativeTo, "What numbers of the unit count from.", true));
		}
		types.add(new ParameterTypeString("time_unit", "The unit a date becomes a number of.", true));
		types.add(new ParameterTypeString("date_type", "The value type of the dates.", true));
		return types;
	}
}
