/*
 * Supplies the list of custom extension names as suggestions for the extension_name parameter of
 * four operators. getKeys() gives the registration pairs. initialize fills a cache from
 * ExtensionNameProvider, resolveMetaData returns that cache whatever parameters it is given, and
 * cleanup drops it. initialize must therefore run before resolveMetaData.
 */
package com.solrevex.extension.processdefined.cloud;

import com.solrevex.extension.processdefined.ExtensionNameProvider;
import com.solrevex.metadata.MetadataResolutionException;
import com.solrevex.metadata.MetadataResolver;
import com.solrevex.metadata.MetadataResolverInitializationException;
import com.solrevex.metadata.MetadataResolverKey;
import com.solrevex.metadata.dto.MetaDataDto;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CustomExtensionMetadataResolver implements MetadataResolver {

    /**
     * These operator keys are package-private so that the registration class can bind the
     * repository and process resolvers to the same operators.
     */
    static final String PROCESS_SUGGESTION_OPERATOR_KEY =
            "process_defined_operators:process_suggestion_parameter_macro";
    static final String RETRIEVE_OPERATOR_KEY =
            "process_defined_operators:retrieve_custom_extension";
    static final String OPEN_FILE_OPERATOR_KEY =
            "process_defined_operators:open_custom_extension";
    static final String EXECUTE_PROCESS_OPERATOR_KEY =
            "process_defined_operators:custom_execute_process";
    private static final String EXTENSION_NAME_PARAMETER_KEY = "extension_name";

    /**
     * Every pair uses the same parameter key, so one resolver instance type serves all four
     * operators.
     */
    public static List<MetadataResolverKey> getKeys() {
        return Arrays.asList(new MetadataResolverKey(RETRIEVE_OPERATOR_KEY, EXTENSION_NAME_PARAMETER_KEY),
                new MetadataResolverKey(OPEN_FILE_OPERATOR_KEY, EXTENSION_NAME_PARAMETER_KEY),
                new MetadataResolverKey(EXECUTE_PROCESS_OPERATOR_KEY, EXTENSION_NAME_PARAMETER_KEY),
                new MetadataResolverKey(PROCESS_SUGGESTION_OPERATOR_KEY, EXTENSION_NAME_PARAMETER_KEY));
    }

    /**
     * Null before initialize and after cleanup.
     */
    private List<String> cache = null;

    @Override
    public void initialize(Operator operator, ParameterType parameterType) throws MetadataResolverInitializationException {
        // The plugin list is read once per initialize; later changes are not seen until the next
        // initialize.
        cache = ExtensionNameProvider.getAllCustomPlugins();
    }

    @Override
    public MetaDataDto<?> resolveMetaData(Map<String, String> extraParameters) throws MetadataResolutionException {
        // extraParameters are not consulted; if initialize has not run, the DTO is built with
        // null.
        return new MetaDataDto<>(cache);
    }

    @Override
    public void cleanup() {
        cache = null;
    }

}
