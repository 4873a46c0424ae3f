// Stand-in for the SolreVex Studio core: the base of the date operators, holding the locales they offer.
package com.solrevex.operator.preprocessing.filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public abstract class AbstractDateDataProcessing {

	/** The locales that date formats can use, by their English display names. */
	public static final List<Locale> availableLocales = Collections.unmodifiableList(Arrays.stream(Locale.getAvailableLocales())
			.filter(l -> !l.getDisplayName(Locale.ENGLISH).isEmpty())
			.sorted(Comparator.comparing(l -> l.getDisplayName(Locale.ENGLISH))).toList());
}
