// Stand-in for the SolreVex Studio core: the conditions of the example filter, each "attribute.symbol.value".
package com.solrevex.example.set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;

public final class CustomFilter {

	public enum CustomFilters {
		MISSING("is_missing"), NOT_MISSING("is_not_missing"), EQUALS("eq"), NOT_EQUALS("ne"), GREATER("gt"), LESS("lt");

		private final String symbol;

		CustomFilters(String symbol) {
			this.symbol = symbol;
		}

		public String getSymbol() {
			return symbol;
		}

		/** The filter's text from the GUI texts. */
		public String getLabel() {
			return com.solrevex.tools.I18N.getGUILabel("custom_filters." + symbol);
		}

		/** The filter of the label (or of the symbol), null where none has it. */
		public static CustomFilters getByLabel(String label) {
			for (CustomFilters filter : values()) {
				if (filter.getLabel().equals(label) || filter.symbol.equals(label)) {
					return filter;
				}
			}
			return null;
		}
	}

	private CustomFilter() {
	}

	/** Whether the example meets the condition on the attribute. */
	public static boolean matches(Example example, Attribute attribute, CustomFilters filter, String value) {
		double raw = example.getValue(attribute);
		switch (filter) {
			case MISSING:
				return Double.isNaN(raw);
			case NOT_MISSING:
				return !Double.isNaN(raw);
			default:
				if (Double.isNaN(raw)) {
					return false;
				}
				int comparison = attribute.isNominal() ? example.getValueAsString(attribute).compareTo(value)
						: Double.compare(raw, Double.parseDouble(value));
				return filter == CustomFilters.EQUALS ? comparison == 0 : filter == CustomFilters.NOT_EQUALS ? comparison != 0
						: filter == CustomFilters.GREATER ? comparison > 0 : comparison < 0;
		}
	}
}
