/*
 * Holds tooltip settings as a mutable bean that Jackson can fill from JSON while ignoring unknown
 * properties. Every setter stores its argument as given, with no null checks. equals and hashCode
 * both cover all five fields, so instances compare by content.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartTooltipConfiguration;

import java.util.Objects;

/**
 * Implementation of {@link ChartTooltipConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartTooltipConfigurationObject implements ChartTooltipConfiguration {
    /**
     * Tooltips start enabled and not shared; prefix, suffix and decimal count start as null.
     */
    private boolean enabled = true;
    private boolean shared = false;
    private String valuePrefix;
    private String valueSuffix;
    /**
     * Boxed, so its initial null is distinct from a count of 0.
     */
    private Integer decimals;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enableTitle) {
        this.enabled = enableTitle;
    }

    @Override
    public String getValuePrefix() {
        return valuePrefix;
    }

    @Override
    public void setValuePrefix(String valuePrefix) {
        this.valuePrefix = valuePrefix;
    }

    @Override
    public String getValueSuffix() {
        return valueSuffix;
    }

    @Override
    public void setValueSuffix(String valueSuffix) {
        this.valueSuffix = valueSuffix;
    }

    @Override
    public Integer getValueDecimals() {
        return decimals;
    }

    @Override
    public void setValueDecimals(Integer decimals) {
        this.decimals = decimals;
    }

    @Override
    public boolean isShared() {
        return shared;
    }

    @Override
    public void setShared(boolean shared) {
        this.shared = shared;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChartTooltipConfigurationObject that = (ChartTooltipConfigurationObject) o;
        // Objects.equals makes two null decimal counts equal, and likewise two null prefixes or
        // suffixes.
        return this.enabled == that.enabled &&
                this.shared == that.shared &&
                Objects.equals(this.decimals, that.decimals) &&
                Objects.equals(this.valuePrefix, that.valuePrefix) &&
                Objects.equals(this.valueSuffix, that.valueSuffix);
    }

    @Override
    public int hashCode() {
        // Covers the same five fields as equals, so equal instances give equal hashes.
        return Objects.hash(enabled, shared, valuePrefix, valueSuffix, decimals);
    }
}
