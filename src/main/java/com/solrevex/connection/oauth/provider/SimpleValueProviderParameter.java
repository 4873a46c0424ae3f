package com.solrevex.connection.oauth.provider;

import com.solrevex.connection.valueprovider.ValueProviderParameter;

/**
 * Simple implementation of {@link ValueProviderParameter} for OAuth providers.
 *
 * <p>This is a lightweight implementation that stores a parameter name, value, and encryption state.
 */
final class SimpleValueProviderParameter implements ValueProviderParameter {

    /**
     * name and encrypted are fixed at creation. value and enabled can change afterwards.
     */
    private final String name;
    private String value;
    private final boolean encrypted;
    private boolean enabled;

    /**
     * Package-private; other code in this package normally goes through builder(...).
     */
    SimpleValueProviderParameter(String name, String value, boolean encrypted, boolean enabled) {
        this.name = name;
        this.value = value;
        this.encrypted = encrypted;
        this.enabled = enabled;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Builder for constructing {@link SimpleValueProviderParameter} instances.
     *
     * <p>Provides a fluent API to optionally set value and encryption state.
     */
    static class Builder {

        private final String name;
        /**
         * Defaults: no value, not encrypted, enabled.
         */
        private String value = null;
        private boolean encrypted = false;
        private boolean enabled = true;

        Builder(String name) {
            this.name = name;
        }

        /**
         * encrypted is set up front here, and encrypted(boolean) can still override it before
         * build.
         */
        Builder(String name, boolean encrypted) {
            this.name = name;
            this.encrypted = encrypted;
        }

        /**
         * Sets the value of the parameter.
         *
         * @param value the parameter value
         * @return this builder for chaining
         */
        Builder withValue(String value) {
            this.value = value;
            return this;
        }

        /**
         * Sets whether the parameter value should be encrypted.
         *
         * @param encrypted true if encrypted
         * @return this builder for chaining
         */
        Builder encrypted(boolean encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        /**
         * Sets whether the parameter is enabled.
         *
         * @param enabled true if enabled
         * @return this builder for chaining
         */
        Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Builds the {@link SimpleValueProviderParameter} instance.
         *
         * @return a new instance with the configured parameters
         */
        ValueProviderParameter build() {
            // Each call returns a new instance, so one builder can produce several independent
            // parameters.
            return new SimpleValueProviderParameter(name, value, encrypted, enabled);
        }
    }

    /**
     * Creates a builder for the given parameter name.
     *
     * @param name the parameter name
     * @return a builder with default values
     */
    static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Creates a builder for a parameter with the given name and encryption state.
     *
     * @param name      the parameter name
     * @param encrypted true if encrypted
     * @return a builder with default values
     */
    static Builder builder(String name, boolean encrypted) {
        return new Builder(name, encrypted);
    }
}
