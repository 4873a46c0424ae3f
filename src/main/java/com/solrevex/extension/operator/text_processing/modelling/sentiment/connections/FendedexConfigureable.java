package com.solrevex.extension.operator.text_processing.modelling.sentiment.connections;

import com.solrevex.tools.config.AbstractConfigurable;

/**
 * Implementation of {@link AbstractConfigurable} to build a {@link FendedexConfigureable} for the Fendedex configuration
 *
 *
 *
 */
@Deprecated
public class FendedexConfigureable extends AbstractConfigurable {
    /**
     * Kept identical to FendedexConfigurator.TYPE_ID, the type id its configurator reports.
     */
    public static final String TYPE_ID = "FendedexTEXTApi";

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

}
