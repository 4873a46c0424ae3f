package com.solrevex.extension.interactivity.gui.wizard.step;

import com.solrevex.operator.IOObject;
import com.solrevex.tools.ValidationUtilV2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * An abstract container class for rather simple wizard settings. Settings are mapped based on their key to get the
 * value (if the key exists). See {@link #getSetting(String, String)}, {@link #setSetting(String, String, String)} and
 * {@link #hasSetting(String, String)}. Each step has an own map for its own settings.
 *
 */
public abstract class WizardConfiguration {

	/** Frees the resources held by this configuration. */
	public abstract void freeResources();

	/** Returns a callable that returns a result IOObject whenever it is called */
	public abstract Callable<IOObject> getExporter();

	/** Returns the source of the uploaded data (file, database, etc.) */
	public abstract String getDataOrigin();

	private int currentStep;

	private String name;

	private Map<String, Map<String, String>> settings = new HashMap<>();

	/**
	 * Default constructor.
	 */
	protected WizardConfiguration() {
		// A value of -1 means no step is current yet. Because setCurrentStep rejects negatives,
		// the value can never return to -1 once set.
		currentStep = -1;
	}

	/**
	 * @return the current step number. Starting from step 0 for the first step.
	 */
	public int getCurrentStep() {
		return currentStep;
	}

	/**
	 * Sets the current step number.
	 *
	 * @param currentStep
	 * 		the current step number
	 */
	public void setCurrentStep(int currentStep) {
		// For example, 0 is accepted and -1 throws.
		if (currentStep < 0) {
			throw new IllegalArgumentException("currentStep must not be < 0");
		}
		this.currentStep = currentStep;
	}

	/**
	 * @return the name of this configuration
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the configuration.
	 *
	 * @param name
	 * 		the name of the configuration
	 */
	public void setName(String name) {
		// A null name is rejected, but getName returns null until the first call.
		this.name = ValidationUtilV2.requireNonNull(name, "name");
	}

	/**
	 * Gets a setting by step and setting key.
	 *
	 * @param stepKey
	 * 		the step key
	 * @param settingKey
	 * 		the setting key
	 * @return the setting for the given step key, setting key or {@code null} if none was set yet
	 */
	public String getSetting(String stepKey, String settingKey) {
		// Even a read creates an empty map for an unknown step key, so that step then appears in
		// getSettings().
		return settings.computeIfAbsent(stepKey, s -> new HashMap<>()).get(settingKey);
	}

	/**
	 * Sets a setting by step and setting key.
	 *
	 * @param stepKey
	 * 		the step key
	 * @param settingKey
	 * 		the setting key
	 * @param value
	 * 		the value of the setting to set
	 */
	public void setSetting(String stepKey, String settingKey, String value) {
		// This replaces any earlier value for the same pair. A null value is stored, but
		// hasSetting reports it as absent.
		settings.computeIfAbsent(stepKey, s -> new HashMap<>()).put(settingKey, value);
	}

	/**
	 * Tells whether a non-{@code null} value is set for a combination of given step and setting keys.
	 *
	 * @param stepKey
	 * 		the step key
	 * @param settingKey
	 * 		the setKey
	 * @return {@code true} if a non-{@code null} value is stored for the combination of {@code stepKey, settingKey}
	 */
	public boolean hasSetting(String stepKey, String settingKey) {
		// A stored null counts as not set, the same as a missing key.
		return settings.computeIfAbsent(stepKey, s -> new HashMap<>()).get(settingKey) != null;
	}

	/**
	 * @return all settings.
	 */
	public Map<String, Map<String, String>> getSettings() {
		// Only the outer map is copied. Inner maps are shared, so editing them changes this
		// configuration.
		return new HashMap<>(settings);
	}

	/**
	 * Assigns all the settings of this configuration.
	 *
	 * @param settings
	 * 		the map of settings to assign
	 */
	public void setSettings(Map<String, Map<String, String>> settings) {
		// The map is kept, not copied. If it is unmodifiable, the first access to a new step key
		// throws.
		this.settings = ValidationUtilV2.requireNonNull(settings, "settings");
	}

	@Override
	public String toString() {
		return "WizardConfiguration{" +
				"currentStep=" + currentStep +
				", name='" + name + '\'' +
				", settings=" + settings +
				'}';
	}
}
