/*
 * Checks one nominal attribute for values that look like another type. It gathers the trimmed
 * distinct values that occur at least once. It then tries, in order, whole numbers, point
 * decimals, comma decimals and the date patterns. The first format that every value matches yields
 * a single WrongTypeCheckResult, which offers a type change with that format and a deselection. If
 * no format matches every value, the list comes back empty.
 */
package com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.dataquality.DataQualityHelper;
import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractAttributeQualityCheck;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractDefaultIssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.FixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.IssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.ChangeTypeFix;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.DeselectAttributeFix;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityCheckType;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.tools.Ontology;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Finds nominal attributes whose values are all numbers (written the US way, with a decimal comma, or whole) or all
 * dates of one format, and offers to change their type.
 */
public class WrongTypeCheck extends AbstractAttributeQualityCheck {

	public static final QualityCheckType KEY = QualityCheckType.WRONG_TYPE;
	public static final String DESCRIPTION = "Finds columns whose values are of another type.";

	/**
	 * An optional sign and digits only, e.g. "-42".
	 */
	private static final Pattern WHOLE = Pattern.compile("[-+]?\\d+");
	/**
	 * The lookahead demands at least one digit. The integer part is either comma-grouped threes,
	 * as in "1,234,567", or plain digits, and an optional point fraction follows, so "1,234.5" and
	 * ".5" match but "12,5" does not.
	 */
	private static final Pattern US = Pattern.compile("(?=.*\\d)[-+]?(\\d{1,3}(,\\d{3})+|\\d*)(\\.\\d+)?");
	private static final Pattern NONUS = Pattern.compile("(?=.*\\d)[-+]?(\\d{1,3}(\\.\\d{3})+|\\d*)(,\\d+)?");

	@Override
	public QualityCheckType getKey() {
		return KEY;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public List<IssueResult<? extends IssueResultInfoDto>> checkAttribute(ExampleSet data, AttributeRole attributeRole) {
		List<IssueResult<? extends IssueResultInfoDto>> results = new ArrayList<>();
		Attribute attribute = attributeRole.getAttribute();
		if (!attribute.isNominal()) {
			return results;
		}
		// Recomputes the statistics so that the count read below reflects the current data.
		data.recalculateAttributeStatistics(attribute);
		LinkedHashMap<String, Double> values = new LinkedHashMap<>();
		// The mapping can hold values no example uses, so only values counted at least once are
		// kept. Trimming merges values that differ only by outer spaces, and the stored 1.0 is
		// never read, since guessDateFormat uses only the keys.
		for (String value : attribute.getMapping().getValues()) {
			if (data.getStatistics(attribute, "count", value) > 0) {
				values.put(value.trim(), 1.0);
			}
		}
		if (values.isEmpty()) {
			return results;
		}
		// The order decides ties: "1234" matches all three patterns and is reported as NONE.
		// "1,234" matches both US (a group of three) and NONUS (one, then ",234" as fraction), and
		// US wins.
		DecimalFormats format = values.keySet().stream().allMatch(v -> WHOLE.matcher(v).matches()) ? DecimalFormats.NONE
				: values.keySet().stream().allMatch(v -> US.matcher(v).matches()) ? DecimalFormats.US
				: values.keySet().stream().allMatch(v -> NONUS.matcher(v).matches()) ? DecimalFormats.NONUS : null;
		// A numeric result returns at once, so dates are tried only when some value is not a
		// number.
		if (format != null) {
			results.add(new WrongTypeCheckResult(attribute.getName(), TargetType.NUMERIC, format.toString()));
			return results;
		}
		DatePattern datePattern = guessDateFormat(values);
		if (datePattern != null) {
			results.add(new WrongTypeCheckResult(attribute.getName(), TargetType.DATETIME, datePattern.pattern));
		}
		return results;
	}

	/** A column of one type that holds values of another. */
	public static class WrongTypeCheckResult extends AbstractDefaultIssueResult {

		public static final String NAME = "Wrong Type";
		public static final String KEY = "wrong_type_check_result";
		public static final String DESCRIPTION = "The values of this column are %s values.";

		/**
		 * A LinkedHashMap keeps the change-type fix ahead of the deselect fix, in the order the
		 * info DTO lists them.
		 */
		private final Map<QualityFixType, FixCreator<FixConfigurationDto>> possibleFixes = new LinkedHashMap<>();
		private final String attributeName;
		private final TargetType targetType;

		/**
		 * The raw FixCreator lets both fix classes be stored under the map's FixConfigurationDto
		 * type.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public WrongTypeCheckResult(String attributeName, TargetType targetType, String guessedFormat) {
			this.attributeName = attributeName;
			this.targetType = targetType;
			FixCreator fix = new ChangeTypeFix(Collections.singletonList(attributeName), targetType, guessedFormat);
			possibleFixes.put(fix.getKey(), fix);
			fix = new DeselectAttributeFix(Collections.singletonList(attributeName));
			possibleFixes.put(fix.getKey(), fix);
		}

		@Override
		public Map<QualityFixType, FixCreator<FixConfigurationDto>> getPossibleFixes() {
			return possibleFixes;
		}

		@Override
		public FixCreator<FixConfigurationDto> setFixOperator(QualityFixType key) {
			return DataQualityHelper.getFromMapOrException(key, "possible fix", possibleFixes);
		}

		@Override
		public String getKey() {
			return KEY;
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getDescription() {
			// NUMERIC, for instance, gives "The values of this column are numeric values."
			return String.format(DESCRIPTION, targetType.toString().toLowerCase());
		}

		@Override
		protected String getIssueAttNameOrNull() {
			return attributeName;
		}

		@Override
		protected QualityFixType getRecommendedFixKey() {
			return QualityFixType.CHANGE_TYPE;
		}
	}

	/** The type a wrongly typed attribute should have. */
	public enum TargetType {
		NUMERIC, TEXT, DATETIME, BINOMINAL
	}

	/** How numbers are written: no decimal mark, the US one (point) or another (comma). */
	public enum DecimalFormats {
		NONE, US, NONUS
	}

	/** A date format and the value type of the dates it reads. */
	public static class DatePattern {

		public final String pattern;
		/**
		 * The Ontology value type of the dates the pattern reads: DATE_TIME, DATE or TIME in the
		 * table below.
		 */
		public final int type;

		public DatePattern(String pattern, int type) {
			this.pattern = pattern;
			this.type = type;
		}
	}

	/**
	 * The first pattern that reads every value wins, so date-time patterns come before date-only
	 * ones. MM/dd comes before dd/MM: "01/02/2020" reads month first, and only a column where some
	 * value such as "13/02/2020" fails MM falls through to dd/MM.
	 */
	private static final DatePattern[] DATE_PATTERNS = {
			new DatePattern("yyyy-MM-dd HH:mm:ss", Ontology.DATE_TIME),
			new DatePattern("yyyy-MM-dd'T'HH:mm:ss", Ontology.DATE_TIME),
			new DatePattern("dd.MM.yyyy HH:mm:ss", Ontology.DATE_TIME),
			new DatePattern("MM/dd/yyyy HH:mm:ss", Ontology.DATE_TIME),
			new DatePattern("yyyy-MM-dd", Ontology.DATE),
			new DatePattern("dd.MM.yyyy", Ontology.DATE),
			new DatePattern("MM/dd/yyyy", Ontology.DATE),
			new DatePattern("dd/MM/yyyy", Ontology.DATE),
			new DatePattern("HH:mm:ss", Ontology.TIME)};

	/**
	 * The first date format that reads every value (the keys of the frequencies) whole, or null if none does or there
	 * are no values.
	 */
	public static DatePattern guessDateFormat(LinkedHashMap<String, Double> frequencies) {
		if (frequencies == null || frequencies.isEmpty()) {
			return null;
		}
		for (DatePattern candidate : DATE_PATTERNS) {
			// Built anew for each candidate, with Locale.US fixed whatever the default locale.
			SimpleDateFormat format = new SimpleDateFormat(candidate.pattern, Locale.US);
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// into the next year.
			format.setLenient(false);
			boolean all = true;
			for (String value : frequencies.keySet()) {
				ParsePosition position = new ParsePosition(0);
				// parse reads only a prefix, so the end index must equal the trimmed length.
				// "2020-01-05x" stops at index 10 of 11 and fails. A null value also fails the
				// candidate.
				if (value == null || format.parse(value.trim(), position) == null
						|| position.getIndex() != value.trim().length()) {
					all = false;
					break;
				}
			}
			if (all) {
				return candidate;
			}
		}
		return null;
	}
}
