package com.solrevex.extension.operator.text_processing.modelling.sentiment.connections;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.ArrayList;
import java.util.List;

/**
 * Configurator for new Fendedex Plugin. Generates a configuration entry for the Fendedex Api.
 *
 */
@Deprecated
public class FendedexConfigurator extends AbstractConfigurator<FendedexConfigureable> {

    /**
     * Must stay equal to FendedexConfigureable.TYPE_ID so this configurator and its configurable
     * share one type id.
     */
    public static final String TYPE_ID = "FendedexTEXTApi";
    public static final String PARAMETER_APIKEY = "api_key";

    public static final String PARAMETER_APP_ID = "app_id";


    @Override
    public Class<FendedexConfigureable> getConfigurableClass() {
        return FendedexConfigureable.class;
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public String getI18NBaseKey() {
        // Prefix for the i18n keys of this configuration type.
        return "aylienconfig";
    }

    /**
     * Both string parameters are mandatory (optional is false). A new list is built on every call.
     */
    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
        List<ParameterType> parameters = new ArrayList<>();
        { // build an Api Key
            parameters.add(new ParameterTypeString(PARAMETER_APIKEY, "Api key", false));
            parameters.add(new ParameterTypeString(PARAMETER_APP_ID, "App Id", false));
        }

        return parameters;
    }



}
