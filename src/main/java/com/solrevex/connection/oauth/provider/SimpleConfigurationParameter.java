package com.solrevex.connection.oauth.provider;

import com.solrevex.connection.configuration.UXFineGrainedConfigurationParameter;

import java.util.Objects;

/**
 * Simple implementation of {@link UXFineGrainedConfigurationParameter} for OAuth providers.
 *
 * <p>This class provides a basic configuration parameter with name, value, and encryption support.
 */
public final class SimpleConfigurationParameter implements UXFineGrainedConfigurationParameter {

    /**
     * name, encrypted, editable and required are fixed at creation. value, enabled and
     * injectorName can change.
     */
    private final String name;
    private String value;
    private final boolean encrypted;
    private boolean enabled;
    private String injectorName;
    private final boolean editable;
    private final boolean required;

    /**
     * Private; instances are made only through the of(...) factories.
     */
    private SimpleConfigurationParameter(String name, String value, boolean encrypted, boolean enabled,
                                         String injectorName, boolean editable, boolean required) {
        this.name = name;
        this.value = value;
        this.encrypted = encrypted;
        this.enabled = enabled;
        this.injectorName = injectorName;
        this.editable = editable;
        this.required = required;
    }

    /**
     * Creates a SimpleConfigurationParameter set to enabled.
     *
     * @param name  the parameter name
     * @param value the parameter value
     * @return a new SimpleConfigurationParameter instance
     */
    public static SimpleConfigurationParameter of(String name, String value) {
        // Not encrypted, enabled, no injector, editable and optional.
        return new SimpleConfigurationParameter(name, value, false, true, null, true, false);
    }

    /**
     * Creates a SimpleConfigurationParameter with specified enabled state.
     *
     * @param name    the parameter name
     * @param value   the parameter value
     * @param enabled whether the parameter is enabled
     * @return a new SimpleConfigurationParameter instance
     */
    public static SimpleConfigurationParameter of(String name, String value, boolean enabled) {
        // Same defaults as of(name, value), except that enabled is chosen by the caller.
        return new SimpleConfigurationParameter(name, value, false, enabled, null, true, false);
    }

    /**
     * Creates a SimpleConfigurationParameter with specified enabled, editable and required state.
     *
     * @param name     the parameter name
     * @param value    the parameter value
     * @param enabled  whether the parameter is enabled
     * @param editable whether the parameter is editable
     * @param required whether the parameter is required
     * @return a new SimpleConfigurationParameter instance
     */
    public static SimpleConfigurationParameter of(String name, String value, boolean enabled, boolean editable,
                                                  boolean required) {
        // Never encrypted and has no injector.
        return new SimpleConfigurationParameter(name, value, false, enabled, null, editable, required);
    }

    /**
     * Creates a SimpleConfigurationParameter with encryption, injector name support and editable state.
     *
     * @param name         the parameter name
     * @param value        the parameter value
     * @param encrypted    whether the value should be encrypted
     * @param injectorName the name of the injector
     * @param editable     whether the parameter is editable
     * @param required     whether the parameter is required
     * @return a new SimpleConfigurationParameter instance
     */
    public static SimpleConfigurationParameter of(String name, String value, boolean encrypted, String injectorName,
                                                  boolean editable, boolean required) {
        // Always enabled.
        return new SimpleConfigurationParameter(name, value, encrypted, true, injectorName, editable, required);
    }

    /**
     * Creates a SimpleConfigurationParameter with full configuration options.
     *
     * @param name         the parameter name
     * @param value        the parameter value
     * @param encrypted    whether the value should be encrypted
     * @param enabled      whether the parameter is enabled
     * @param injectorName the name of the injector
     * @param editable     whether the parameter is editable
     * @param required     whether the parameter is required
     * @return a new SimpleConfigurationParameter instance
     */
    public static SimpleConfigurationParameter of(String name, String value, boolean encrypted, boolean enabled,
                                                  String injectorName, boolean editable, boolean required) {
        return new SimpleConfigurationParameter(name, value, encrypted, enabled, injectorName, editable, required);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * value is part of equals and hashCode. Changing it on an instance held in a hash-based set or
     * map key makes that entry unreachable.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getInjectorName() {
        return injectorName;
    }

    public void setInjectorName(String injectorName) {
        this.injectorName = injectorName;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SimpleConfigurationParameter that = (SimpleConfigurationParameter) o;
        // All seven fields count, including the mutable value, enabled and injectorName.
        return encrypted == that.encrypted
                && enabled == that.enabled
                && editable == that.editable
                && required == that.required
                && Objects.equals(name, that.name)
                && Objects.equals(value, that.value)
                && Objects.equals(injectorName, that.injectorName);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal instances hash alike.
        return Objects.hash(name, value, encrypted, enabled, injectorName, editable, required);
    }

    @Override
    public String toString() {
        // An encrypted value prints as "***", so toString never shows it.
        return "SimpleConfigurationParameter{" +
                "name='" + name + '\'' +
                ", value='" + (encrypted ? "***" : value) + '\'' +
                ", encrypted=" + encrypted +
                ", enabled=" + enabled +
                ", injectorName='" + injectorName + '\'' +
                ", editable=" + editable +
                ", required=" + required +
                '}';
    }

}
