/*
 * Registers a configuration type for the MeaningCloud API whose only setting is one string API
 * key. It reports MeaningCloudConfigureable as the class of the entries it configures, under the
 * same TYPE_ID string that class returns.
 */
package com.solrevex.extension.operator.text_processing.modelling.sentiment.connections;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.ArrayList;
import java.util.List;

/**
 * Configurator for new MeaningCloud Plugin. Generates a configuration entry for the MeaningCloud Api.
 *
 */
@Deprecated
public class MeaningCloudConfigurator extends AbstractConfigurator<MeaningCloudConfigureable> {

    /**
     * Same value as MeaningCloudConfigureable.TYPE_ID, so that this configurator and its
     * configurable share one type id.
     */
    public static final String TYPE_ID = "MeaningCloud";
    public static final String PARAMETER_APIKEY = "api_key";



    @Override
    public Class<MeaningCloudConfigureable> getConfigurableClass() {
        return MeaningCloudConfigureable.class;
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public String getI18NBaseKey() {
        // Base key used to look up the localized texts for this configuration type.
        return "meaningcloud";
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
        List<ParameterType> parameters = new ArrayList<>();
        { // build an Api Key
            // This is the only parameter added, so each entry of this type carries just the API
            // key, stored under api_key.
            parameters.add(new ParameterTypeString(PARAMETER_APIKEY, "Api key", false));
        }

        return parameters;
    }



}
