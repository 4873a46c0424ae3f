// Stand-in for the SolreVex Studio core: a choice among fixed categories; read as the index of the chosen one.
package com.solrevex.parameter;

public class ParameterTypeCategory extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final String[] categories;
	private int defaultValue;

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultValue) {
		this(key, description, categories, defaultValue, false);
	}

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultValue,
			boolean expert) {
		super(key, description);
		this.categories = categories;
		this.defaultValue = defaultValue;
		setExpert(expert);
	}

	public String[] getValues() {
		return categories;
	}

	public String getCategory(int index) {
		return categories[index];
	}

	/** The index of a category name, or of a number given as text; -1 if unknown. */
	public int getIndex(String value) {
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].equals(value)) {
				return i;
			}
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue >= 0 && defaultValue < categories.length ? categories[defaultValue] : null;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue instanceof Integer ? (Integer) defaultValue : getIndex(String.valueOf(defaultValue));
	}

	@Override
	public String toString(Object value) {
		if (value instanceof Integer && (Integer) value >= 0 && (Integer) value < categories.length) {
			return categories[(Integer) value];
		}
		return super.toString(value);
	}
}
