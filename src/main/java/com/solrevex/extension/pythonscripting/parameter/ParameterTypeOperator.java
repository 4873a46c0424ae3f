package com.solrevex.extension.pythonscripting.parameter;

import org.json.JSONArray;
import org.json.JSONException;

import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.tools.container.Pair;

/**
 * The definition of a Python operator: its declaration (JSON) and its script, kept together in one value, a JSON array
 * of the two texts.
 */
public class ParameterTypeOperator extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final String operatorType;
	private String defaultValue;

	public ParameterTypeOperator(String key, String description, String operatorType) {
		super(key, description);
		this.operatorType = operatorType;
	}

	/** The operator type (transformer, learner, forecaster) whose definitions this parameter holds. */
	public String getOperatorType() {
		return operatorType;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	/** Takes the pair as an array {declaration, script} or as its encoded text. */
	@Override
	public void setDefaultValue(Object value) {
		defaultValue = value == null ? null : toString(value);
	}

	@Override
	public String toString(Object value) {
		if (value instanceof Object[]) {
			Object[] pair = (Object[]) value;
			return encode(String.valueOf(pair[0]), String.valueOf(pair[1]));
		}
		return super.toString(value);
	}

	public static String encode(String declaration, String script) {
		return new JSONArray().put(declaration).put(script).toString();
	}

	/**
	 * Splits a value into declaration (first) and script (second); a value that is no encoded pair gives two nulls.
	 */
	public static Pair<String, String> decode(String value) {
		if (value == null) {
			return new Pair<>(null, null);
		}
		try {
			JSONArray array = new JSONArray(value);
			return new Pair<>(array.optString(0, null), array.optString(1, null));
		} catch (JSONException e) {
			return new Pair<>(null, null);
		}
	}
}
