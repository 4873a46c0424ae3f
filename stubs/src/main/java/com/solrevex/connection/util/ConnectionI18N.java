// Stand-in for the SolreVex Studio core: texts of connection types and their parameters.
package com.solrevex.connection.util;

import com.solrevex.tools.I18N;

public final class ConnectionI18N {

	private ConnectionI18N() {}

	private static String key(String type, String group, String parameter, String suffix) {
		return "connection.parameter." + type.replace(':', '.') + "." + group + "." + parameter + "." + suffix;
	}

	/** The prompt shown in an empty field of the parameter, else the given default. */
	public static String getParameterPrompt(String type, String group, String parameter, String defaultValue) {
		String text = I18N.getGUIMessageOrNull(key(type, group, parameter, "prompt"));
		return text != null ? text : defaultValue;
	}

	/** The text of the group of a connection of the type (its "label", "desc", ...), else the given default. */
	public static String getGroupName(String type, String group, String suffix, String defaultValue) {
		String text = I18N.getGUIMessageOrNull("connection.group." + type.replace(':', '.') + "." + group + "." + suffix);
		return text != null ? text : defaultValue;
	}

	/** The name of the connection type, else the type. */
	public static String getTypeName(String type) {
		String text = I18N.getGUIMessageOrNull("connection.type." + type.replace(':', '.') + ".label");
		return text != null ? text : type;
	}

	/** The label of the parameter, else its key. */
	public static String getParameterName(String type, String group, String parameter) {
		String text = I18N.getGUIMessageOrNull(key(type, group, parameter, "label"));
		return text != null ? text : parameter;
	}

	/** The label of the parameter, else the given default. */
	public static String getParameterName(String type, String group, String parameter, String defaultValue) {
		String text = I18N.getGUIMessageOrNull(key(type, group, parameter, "label"));
		return text != null ? text : defaultValue;
	}

	/** The help text of the parameter, else the given default. */
	public static String getParameterTooltip(String type, String group, String parameter, String defaultValue) {
		String text = getParameterDescription(type, group, parameter);
		return text != null ? text : defaultValue;
	}

	/** The help text of the parameter, or null. */
	public static String getParameterDescription(String type, String group, String parameter) {
		return I18N.getGUIMessageOrNull(key(type, group, parameter, "tip"));
	}

	/** The message of a value's validation error, else the error key followed by the value's label. */
	public static String getValidationErrorMessage(String errorKey, String type, String group, String parameter) {
		String text = I18N.getGUIMessageOrNull("connection." + errorKey, getParameterName(type, group, parameter));
		return text != null ? text : errorKey + ": " + getParameterName(type, group, parameter);
	}

	/** The GUI text of a value provider type's key, filled with the arguments. */
	public static String getValueProviderTypeName(String key, Object[] arguments) {
		return I18N.getGUIMessage("gui.label.valueprovider." + key + ".label", arguments);
	}
}
