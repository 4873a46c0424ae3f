// Stand-in for the SolreVex Studio core: texts for the GUI and errors: the bundle text where one is shipped, else the key.
package com.solrevex.tools;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public final class I18N {

	/** A bundle made of the shipped bundles of one kind, searched in the order registered. */
	private static final class ExtensibleBundle extends ResourceBundle {

		private final List<ResourceBundle> parts = new CopyOnWriteArrayList<>();

		ExtensibleBundle(String baseName) {
			try {
				parts.add(ResourceBundle.getBundle(baseName, Locale.ROOT, I18N.class.getClassLoader()));
			} catch (MissingResourceException e) {
				// no bundle of this kind is shipped
			}
		}

		@Override
		protected Object handleGetObject(String key) {
			for (ResourceBundle part : parts) {
				if (part.containsKey(key)) {
					return part.getObject(key);
				}
			}
			return null;
		}

		@Override
		public Enumeration<String> getKeys() {
			java.util.Set<String> keys = new java.util.LinkedHashSet<>();
			for (ResourceBundle part : parts) {
				keys.addAll(Collections.list(part.getKeys()));
			}
			return Collections.enumeration(keys);
		}

		/** Not cached (as ResourceBundle's own is): the keys of bundles registered after the first look-up count too. */
		@Override
		protected java.util.Set<String> handleKeySet() {
			java.util.Set<String> keys = new java.util.HashSet<>();
			parts.forEach(part -> keys.addAll(part.keySet()));
			return keys;
		}
	}

	private static final ExtensibleBundle GUI = new ExtensibleBundle("com.solrevex.resources.i18n.GUI");
	private static final ExtensibleBundle ERRORS = new ExtensibleBundle("com.solrevex.resources.i18n.Errors");
	private static final ExtensibleBundle USER_ERRORS = new ExtensibleBundle("com.solrevex.resources.i18n.UserErrorMessages");
	private static final ExtensibleBundle SETTINGS = new ExtensibleBundle("com.solrevex.resources.i18n.Settings");

	private I18N() {}

	public static ResourceBundle getGUIBundle() {
		return GUI;
	}

	public static ResourceBundle getErrorBundle() {
		return ERRORS;
	}

	public static ResourceBundle getSettingsBundle() {
		return SETTINGS;
	}

	/** Adds a settings bundle, searched before those shipped and registered earlier. */
	public static void registerSettingsBundle(ResourceBundle bundle) {
		SETTINGS.parts.add(0, bundle);
	}

	public static void registerGUIBundle(ResourceBundle bundle) {
		GUI.parts.add(bundle);
	}

	/** The bundle's text for the key, filled with the arguments; the key itself where the bundle has none. */
	public static String getMessage(ResourceBundle bundle, String key, Object... arguments) {
		String text = getMessageOrNull(bundle, key, arguments);
		return text != null ? text : key;
	}

	public static String getMessageOrNull(ResourceBundle bundle, String key, Object... arguments) {
		if (bundle == null || key == null || !bundle.containsKey(key)) {
			return null;
		}
		String pattern = bundle.getString(key);
		return arguments == null || arguments.length == 0 ? pattern : MessageFormat.format(pattern, arguments);
	}

	public static String getGUIMessage(String key, Object... arguments) {
		return getMessage(GUI, key, arguments);
	}

	public static String getGUIMessageOrNull(String key, Object... arguments) {
		return getMessageOrNull(GUI, key, arguments);
	}

	public static String getGUILabel(String key, Object... arguments) {
		return getMessage(GUI, "gui.label." + key, arguments);
	}

	/** The label with the suffix appended (a colon, say). */
	public static String getGUILabelWithSuffix(String key, String suffix, Object... arguments) {
		return getGUILabel(key, arguments) + suffix;
	}

	public static String getErrorMessage(String key, Object... arguments) {
		return getMessage(ERRORS, key, arguments);
	}

	/** The short message of a user error: its bundle text, else the error id with the arguments. */
	public static String getUserErrorMessage(String errorId, Object... arguments) {
		String text = getMessageOrNull(USER_ERRORS, "error." + errorId + ".short", arguments);
		if (text != null) {
			return text;
		}
		StringBuilder b = new StringBuilder(String.valueOf(errorId));
		if (arguments != null && arguments.length > 0) {
			b.append(':');
			for (Object argument : arguments) {
				b.append(' ').append(argument);
			}
		}
		return b.toString();
	}

	public static String getUserErrorDetails(String errorId, Object... arguments) {
		String text = getMessageOrNull(USER_ERRORS, "error." + errorId + ".long", arguments);
		return text != null ? text : getUserErrorMessage(errorId, arguments);
	}

	/** The locale of the studio's texts. */
	public static java.util.Locale getI18nLocale() {
		return java.util.Locale.getDefault();
	}
}
