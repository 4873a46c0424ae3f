package com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks;

import com.solrevex.tools.Ontology;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Finds attributes whose values are of another type than the attribute's: numbers, dates or texts stored in the
 * wrong kind of column.
 */
public class WrongTypeCheck {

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
		public final int type;

		public DatePattern(String pattern, int type) {
			this.pattern = pattern;
			this.type = type;
		}
	}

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
			SimpleDateFormat format = new SimpleDateFormat(candidate.pattern, Locale.US);
			format.setLenient(false);
			boolean all = true;
			for (String value : frequencies.keySet()) {
				ParsePosition position = new ParsePosition(0);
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
