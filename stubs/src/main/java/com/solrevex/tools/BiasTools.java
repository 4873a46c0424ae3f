// Stand-in for the SolreVex Studio core: flags columns whose name or values name a protected group.
package com.solrevex.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;

public final class BiasTools {

	private static final List<String> NAME_TERMS = Arrays.asList("gender", "sex", "race", "ethnicity", "ethnic",
			"religion", "nationality", "age", "disability", "marital");

	private static final List<String> VALUE_TERMS = Arrays.asList("male", "female", "man", "woman", "men", "women",
			"white", "black", "asian", "hispanic", "christian", "muslim", "jewish", "hindu", "buddhist", "married",
			"single", "divorced", "widowed");

	private BiasTools() {}

	/** The protected term that the column's name holds as a word, or null. */
	public static String checkNameForBias(String column) {
		for (String word : column.toLowerCase(Locale.ENGLISH).split("[^a-z]+")) {
			if (NAME_TERMS.contains(word)) {
				return word;
			}
		}
		return null;
	}

	/** The fraction of the values that are protected terms. */
	public static double checkValuesForBias(List<String> values) {
		if (values.isEmpty()) {
			return 0;
		}
		long hits = values.stream().filter(v -> VALUE_TERMS.contains(v.trim().toLowerCase(Locale.ENGLISH))).count();
		return hits / (double) values.size();
	}

	/** The name check, then (for nominal columns) the check of the distinct values; null if neither finds a bias. */
	public static BiasExplanation checkForBias(ExampleSet exampleSet, Attribute attribute) {
		String term = checkNameForBias(attribute.getName());
		if (term != null) {
			BiasExplanation explanation = new BiasExplanation(BiasExplanation.BiasTypes.NAME);
			explanation.setProperty("bias_property_term", term);
			return explanation;
		}
		if (attribute.isNominal()) {
			List<String> values = new ArrayList<>(attribute.getMapping().getValues());
			double fraction = checkValuesForBias(values);
			if (fraction > 0.4) {
				BiasExplanation explanation = new BiasExplanation(BiasExplanation.BiasTypes.VALUES);
				explanation.setProperty("bias_property_value_fraction", fraction);
				return explanation;
			}
		}
		return null;
	}

	public static String getHTMLExplanation(BiasExplanation explanation) {
		if (explanation == null) {
			return "";
		}
		if (explanation.getType() == BiasExplanation.BiasTypes.NAME) {
			return "The name contains the term <b>" + explanation.getProperty("bias_property_term")
					+ "</b>, which may point to a protected group.";
		}
		return "Many values (" + Math.round(100 * ((Number) explanation.getProperty("bias_property_value_fraction")).doubleValue())
				+ "%) name protected groups.";
	}

	public static String generateHTMLTooltip(String attributeName, BiasExplanation explanation) {
		return "<html><b>" + attributeName + "</b><br/><i>" + getHTMLExplanation(explanation) + "</i></html>";
	}

	/** The name check, then (for nominal columns) the check of the distinct values, for a column of a table. */
	public static BiasExplanation checkForBias(com.solrevex.belt.table.Table table, String column) {
		String term = checkNameForBias(column);
		if (term != null) {
			BiasExplanation explanation = new BiasExplanation(BiasExplanation.BiasTypes.NAME);
			explanation.setProperty("bias_property_term", term);
			return explanation;
		}
		com.solrevex.belt.column.Column values = table.column(column);
		if (values.type().id() == com.solrevex.belt.column.Column.TypeId.NOMINAL) {
			java.util.Set<String> distinct = new java.util.TreeSet<>();
			for (int row = 0; row < values.size(); row++) {
				if (values.getObject(row) != null) {
					distinct.add(values.getObject(row).toString());
				}
			}
			double fraction = checkValuesForBias(new ArrayList<>(distinct));
			if (fraction > 0.4) {
				BiasExplanation explanation = new BiasExplanation(BiasExplanation.BiasTypes.VALUES);
				explanation.setProperty("bias_property_value_fraction", fraction);
				return explanation;
			}
		}
		return null;
	}
}
