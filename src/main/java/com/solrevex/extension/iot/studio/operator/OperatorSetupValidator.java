package com.solrevex.extension.iot.studio.operator;

import com.google.common.base.Strings;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.parameter.UndefinedParameterError;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Collects setup-time problems as process setup errors on the operator instead of throwing.
 */
public class OperatorSetupValidator {

	private final Operator operator;

	public OperatorSetupValidator(Operator operator) {
		this.operator = operator;
	}

	/**
	 * Checks whether a date provided by a parameter is valid, given the specified formatter
	 * @param parameterName			name of the parameter to check
	 * @param formatter				formatter to apply to the date
	 * @throws UndefinedParameterError if the parameter can't be accessed
	 */
	public void checkDate(String parameterName, DateTimeFormatter formatter) throws UndefinedParameterError{
		// Empty values are skipped so optional date parameters produce no error when left blank.
		String timeString = operator.getParameterAsString(parameterName);
		if (!Strings.isNullOrEmpty(timeString)) {
			if (!isValidDate(timeString, formatter)) {
				// The error message always names the fixed pattern "yyyy-MM-dd HH:mm:ss", whatever
				// formatter was passed.
				operator.addError(getWrongTimeSetupError(timeString, parameterName));
			}
		}
	}

	/**
	 * Checks whether a parameter has been provided if another parameter has been set
	 * @param dependantName			name of the parameter that might not be null
	 * @param requiredName			name of the parameter that has to be non-null if the dependant is non-null
	 * @throws UndefinedParameterError if one of the parameters can't be accessed
	 */
	public void checkMissingDependantParameter(String dependantName, String requiredName) throws UndefinedParameterError{
		String dependantValue = operator.getParameterAsString(dependantName);
		String requiredValue = operator.getParameterAsString(requiredName);
		// Only reports when the dependant is set and the required one is blank; a set required
		// value with an empty dependant is fine.
		if (!Strings.isNullOrEmpty(dependantValue)) {
			if (Strings.isNullOrEmpty(requiredValue)) {
				operator.addError(getMissingDependantParameterError(dependantName, requiredName));
			}
		}
	}

	/**
	 * Checks whether the date provided by the parameter beforeName is not later than the date provided by parameter
	 * afterName, using the given formatter. Does not return any errors if any of the two parameters can't be
	 * parsed as dates. For those cases, use checkDate.
	 * @param beforeName				the first parameter, that should not be later than the second one
	 * @param afterName					the second parameter, that should not be sooner than the first
	 * @param formatter					formatter to apply to both dates
	 * @throws UndefinedParameterError if one of the parameters can't be accessed
	 */
	public void checkDatesAreInOrder(String beforeName, String afterName, DateTimeFormatter formatter) throws UndefinedParameterError{
		String beforeValue = operator.getParameterAsString(beforeName);
		String afterValue = operator.getParameterAsString(afterName);
		if (!datesAreInOrder(beforeValue, afterValue, formatter)) {
			operator.addError(getReversedDatesError(beforeName, beforeValue, afterName, afterValue));
		}
	}

	private static boolean isValidDate(String date, DateTimeFormatter formatter) {
		try {
			// Only checks that the text matches the formatter; unlike datesAreInOrder it does not
			// build a LocalDateTime.
			formatter.parse(date);
		} catch (DateTimeParseException ex) {
			return false;
		}
		return true;
	}

	private SimpleProcessSetupError getWrongTimeSetupError(String startTime, String parameterStartTime) {
		return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
				"iot.invalid_date", new Object[] {startTime, parameterStartTime, "yyyy-MM-dd HH:mm:ss"});
	}

	private SimpleProcessSetupError getMissingDependantParameterError(String dependant, String required) {
		return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
				operator.getPortOwner(), "iot.missing_dependent_parameter",
				new Object[] {dependant, required});
	}

	private boolean datesAreInOrder(String earlierValue, String laterValue, DateTimeFormatter formatter) {
		// A blank date on either side cannot be out of order, so no error is added.
		if (Strings.isNullOrEmpty(earlierValue) || Strings.isNullOrEmpty(laterValue)) {
			return true;
		}
		try {
			LocalDateTime before = LocalDateTime.parse(earlierValue, formatter);
			LocalDateTime after = LocalDateTime.parse(laterValue, formatter);
			// Two equal dates are accepted as being in order.
			return !before.isAfter(after);
		} catch (DateTimeParseException ex) {
			// unparsable dates are reported by checkDate, not here
			return true;
		}
	}

	private SimpleProcessSetupError getReversedDatesError(String beforeName, String beforeValue,
														  String afterName, String afterValue) {
		return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
				"iot.reversed_dates", new Object[] {beforeName, beforeValue, afterName, afterValue});
	}

}
