package com.solrevex.extension.operator.text_processing.modelling.sentiment.connections;

import com.solrevex.tools.config.AbstractConfigurable;

/**
 * Implementation of {@link AbstractConfigurable} to build a {@link MeaningCloudConfigureable} for the MeaningCloud configuration
 *
 *
 *
 */
@Deprecated
public class MeaningCloudConfigureable extends AbstractConfigurable {
    /**
     * Kept identical to MeaningCloudConfigurator.TYPE_ID, the type id its configurator reports.
     */
    public static final String TYPE_ID = "MeaningCloud";

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

}
