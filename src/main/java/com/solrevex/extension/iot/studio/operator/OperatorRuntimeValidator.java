/*
 * Reads an operator's date parameters at run time and turns them into zoned date-times. It also
 * checks that start and end form a valid range. Each problem is raised as a UserError whose
 * message key and arguments describe the bad input. validateZonedDateTime yields the values that
 * validateDateRange then checks.
 */
package com.solrevex.extension.iot.studio.operator;

import com.google.common.base.Strings;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validator to check input parameters during runtime.
 */
public class OperatorRuntimeValidator {

	/**
	 * Source of parameter values and the owner named in every raised error.
	 */
	private final Operator operator;

	public OperatorRuntimeValidator(Operator operator) {
		this.operator = operator;
	}

	@Nullable
	public ZonedDateTime validateZonedDateTime(@Nonnull ZoneId zone, @Nonnull String parameterName,
											   @Nonnull String datetimeFormatterPattern) throws UserError {
		String userInputValue = operator.getParameterAsString(parameterName);
		// A null or empty parameter means "not set" and yields null, not an error.
		if (Strings.isNullOrEmpty(userInputValue)) {
			return null;
		}
		DateTimeFormatter datetimeFormatter = DateTimeFormatter.ofPattern(datetimeFormatterPattern);
		try {
			// LocalDateTime.parse needs both date and time fields, so a date-only pattern makes
			// every input fail here.
			LocalDateTime localDateTime = LocalDateTime.parse(userInputValue, datetimeFormatter);
			// The parsed wall-clock time is fixed to the given zone, not converted from another
			// zone.
			return ZonedDateTime.of(localDateTime, zone);
		} catch (DateTimeParseException e) {
			throw getWrongTimeUserError(e, userInputValue, parameterName, datetimeFormatterPattern);
		}
	}

	public void validateDateRange(@Nullable ZonedDateTime start, @Nullable ZonedDateTime end,
								  @Nonnull String dependantParameter, @Nonnull String parameterStartTime) throws UserError {
		// An end without a start is refused; a start without an end passes.
		if (end != null && start == null) {
			throw getMissingDependantParameterError(end, parameterStartTime, dependantParameter);
		}
		// The first check guarantees start is non-null here; equal start and end are accepted.
		if (end != null && end.isBefore(start)) {
			throw getInvalidIntervalError(start, end, parameterStartTime, dependantParameter);
		}
	}

	private UserError getWrongTimeUserError(@Nonnull DateTimeParseException e, @Nonnull String wrongTime,
											@Nonnull String parameterName, @Nonnull String datetimeFormatterPattern) {
		// The argument order (value, parameter, pattern) must match the placeholders of the
		// message key.
		return new UserError(operator, e, "iot.invalid_date",
				new Object[] {wrongTime, parameterName, datetimeFormatterPattern});
	}

	private UserError getInvalidIntervalError(@Nonnull ZonedDateTime start, @Nonnull ZonedDateTime end,
											  @Nonnull String startParameter, @Nonnull String endParameter) {
		return new UserError(operator, "iot.end_date_is_sooner_than_start_date",
				new Object[] {startParameter, endParameter, start, end});
	}

	private UserError getMissingDependantParameterError(@Nonnull ZonedDateTime end, @Nonnull String requiredParameter,
														@Nonnull String dependantParameter) {
		return new UserError(operator, "iot.missing_dependent_parameter",
				new Object[] {requiredParameter, dependantParameter, end});
	}

}
