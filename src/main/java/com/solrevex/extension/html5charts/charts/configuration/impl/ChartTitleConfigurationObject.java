/*
 * Holds a chart title's settings as a mutable bean that Jackson can fill from JSON, skipping
 * unknown properties. The constructor gives both style fields their own style object, sets the
 * title font size to 14 and centres the text, so a new instance is usable before any setter runs.
 * The style and alignment setters ignore null, which keeps those three fields non-null after
 * construction; equals and hashCode read all of them.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartTextStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTitleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.HorizontalAlignment;

import java.util.Objects;

/**
 * Implementation of {@link ChartTitleConfiguration}.
 * The properties should be self-explanatory.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartTitleConfigurationObject implements ChartTitleConfiguration {
    /**
     * Titles are shown by default, while the title and subtitle text start as null.
     */
    private boolean enabled = true;
    private String title;
    private String subTitle;
    private ChartTextStyleConfiguration titleStyle = new ChartTextStyleConfigurationObject();
    private ChartTextStyleConfiguration subTitleStyle;
    private HorizontalAlignment horizontalAlignment;

    public ChartTitleConfigurationObject() {
        // Only the title style gets size 14; the subtitle style keeps whatever a new
        // ChartTextStyleConfigurationObject has.
        this.titleStyle.setFontSize(14);
        this.subTitleStyle = new ChartTextStyleConfigurationObject();
        this.horizontalAlignment = HorizontalAlignment.CENTER;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enableTitle) {
        this.enabled = enableTitle;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public ChartTextStyleConfiguration getTitleStyle() {
        return titleStyle;
    }

    @Override
    public void setTitleStyle(ChartTextStyleConfiguration style) {
        // A null style is ignored rather than stored, so the getter keeps returning the previous
        // style object instead of null.
        if (style != null) {
            titleStyle = style;
        }
    }

    @Override
    public String getSubTitle() {
        return subTitle;
    }

    @Override
    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    @Override
    public ChartTextStyleConfiguration getSubTitleStyle() {
        return subTitleStyle;
    }

    @Override
    public void setSubTitleStyle(ChartTextStyleConfiguration style) {
        // Same null rule as for the title style.
        if (style != null) {
            subTitleStyle = style;
        }
    }

    @Override
    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    @Override
    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        // A null alignment is ignored, so the field keeps CENTER or the last non-null value.
        if (alignment != null) {
            horizontalAlignment = alignment;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChartTitleConfigurationObject that = (ChartTitleConfigurationObject) o;
        // Alignment is compared by enum name, and the constructor and setter never leave that
        // field null, so name() has a value to read. All six fields take part, matching hashCode.
        return this.enabled == that.enabled &&
                Objects.equals(this.title, that.title) &&
                Objects.equals(this.subTitle, that.subTitle) &&
                Objects.equals(this.titleStyle, that.titleStyle) &&
                Objects.equals(this.horizontalAlignment.name(), that.horizontalAlignment.name()) &&
        Objects.equals(this.subTitleStyle, that.subTitleStyle);
    }

    @Override
    public int hashCode() {
        // Uses the same six values as equals, with alignment again by name, so equal objects hash
        // equally.
        return Objects.hash(enabled, title, subTitle, titleStyle, subTitleStyle, horizontalAlignment.name());
    }
}
