/*
 * Wires metadata resolvers into the global MetadataResolverRegistry singleton. Each factory ties a
 * resolver class to one or more keys, each key made of a full operator key and a parameter key.
 * register covers this extension's own operators. The two plugin methods read resource files
 * through another plugin's class loader and register resolvers for that plugin's operators,
 * putting the plugin prefix in front of each operator key.
 */
package com.solrevex.extension.processdefined.cloud;

import com.solrevex.metadata.MetadataResolverFactory;
import com.solrevex.metadata.MetadataResolverKey;
import com.solrevex.metadata.MetadataResolverRegistry;
import com.solrevex.tools.LogService;
import com.solrevex.tools.plugin.Plugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;

/**
 * Contains extension hooks needed for SolreVex Cloud.
 *
 */
public enum MetadataResolverRegistration {

    ;

    public static final String PROCESS_SUGGESTION_PARAMETERS_PATH = "com/solrevex/extension/resources/process_operators/process_suggestion_parameters";
    public static final String FROM_ENUM_SUBSET_PARAMETERS_PATH = "com/solrevex/extension/resources/process_operators/from_enum_subset_parameters";

    /**
     * Registers Metadata Resolvers for Cloud Web Components.
     */
    public static void register() {

        // CustomExtensionMetadataResolver supplies its own key list, unlike the other factories
        // here, whose keys are written inline.
        MetadataResolverRegistry.getInstance().registerResolverFactory(new
                MetadataResolverFactory(CustomExtensionMetadataResolver.class, CustomExtensionMetadataResolver.getKeys()));
        MetadataResolverRegistry.getInstance().registerResolverFactory(new
                MetadataResolverFactory(RepositorySuggestionMetadataResolver.RepositoryFileSuggestionMetadataResolver.class, Collections
                .singletonList(new MetadataResolverKey("process_defined_operators:open_custom_extension", "file_name"))));
        MetadataResolverRegistry.getInstance().registerResolverFactory(new
                MetadataResolverFactory(RepositorySuggestionMetadataResolver.RepositoryObjectSuggestionMetadataResolver.class, Collections
                .singletonList(new MetadataResolverKey("process_defined_operators:retrieve_custom_extension", "object_name"))));
        // Two keys share one factory, so both the process_name parameter of the execute operator
        // and the suggestion_process parameter of the suggestion macro get repository process
        // suggestions.
        MetadataResolverRegistry.getInstance().registerResolverFactory(new
                MetadataResolverFactory(RepositorySuggestionMetadataResolver.RepositoryProcessSuggestionMetadataResolver.class, Arrays.asList(new MetadataResolverKey("process_defined_operators:custom_execute_process", "process_name"),
                new MetadataResolverKey("process_defined_operators:process_suggestion_parameter_macro", "suggestion_process"))));
        MetadataResolverRegistry.getInstance().registerResolverFactory(new
                MetadataResolverFactory(AttributeSubsetHelperMetadataResolver.class, Collections
                .singletonList(new MetadataResolverKey("process_defined_operators:attribute_subset_parameter_macro", "value"))));

        // The suggestion macro is registered on two different parameters: suggestion_process goes
        // to the repository process resolver, while value goes to ProcessResultMetadataResolver.
        registerProcessSuggestion("process_defined_operators:process_suggestion_parameter_macro", "value");

    }

    /**
     * Registers given operator parameter to resolve a process.
     */
    public static void registerProcessSuggestion(String fullOperatorKey, String parameterKey) {
        MetadataResolverRegistry.getInstance().registerResolverFactory(new
                MetadataResolverFactory(ProcessResultMetadataResolver.class, Collections
                .singletonList(new MetadataResolverKey(fullOperatorKey, parameterKey))));
    }

    /**
     * Registers extra Metadata Resolvers from the given plugin.
     */
    public static void registerProcessSuggestions(Plugin plugin) {
        URL resourceURL = plugin.getClassLoader().getResource(PROCESS_SUGGESTION_PARAMETERS_PATH);
        // Plugins without the resource file are skipped and nothing is logged.
        if (resourceURL == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceURL.openStream()))) {
            String pluginKey = plugin.getPrefix();
            reader.lines().forEach(line -> {
                // Each line has the form operator:parameter; with prefix ext and the line
                // my_op:file, the key becomes ext:my_op with parameter file, and any text after a
                // second colon is ignored.
                String[] pair = line.split(":");
                registerProcessSuggestion(pluginKey + ":" + pair[0], pair[1]);
            });
        } catch (Exception e) {
            // A line without a colon, including an empty line, makes pair[1] throw; that ends the
            // loop, lines already handled stay registered, and the remaining lines are skipped
            // with this warning.
            LogService.getRoot().log(Level.WARNING, "Error reading contents of process_suggestion_parameters for plugin " + plugin.getName(), e);
        }
    }

    /**
     * Registers extra {@link com.solrevex.extension.processdefined.parameter.ParameterTypeFromEnumerationSubset} resolvers from the given plugin.
     */
    public static void registerFromEnumerationSubsets(Plugin plugin) {
        URL resourceURL = plugin.getClassLoader().getResource(FROM_ENUM_SUBSET_PARAMETERS_PATH);
        if (resourceURL == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceURL.openStream()))) {
            String pluginKey = plugin.getPrefix();
            reader.lines().forEach(line -> {
                // Uses the same line format and error handling as registerProcessSuggestions, but
                // each key is given a FromEnumerationSubsetMetadataResolver.
                String[] pair = line.split(":");
                MetadataResolverRegistry.getInstance().registerResolverFactory(new
                        MetadataResolverFactory(FromEnumerationSubsetMetadataResolver.class, Collections
                        .singletonList(new MetadataResolverKey(pluginKey + ":" + pair[0], pair[1]))));
            });
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Error reading contents of from_enum_subset_parameters for plugin " + plugin.getName(), e);
        }
    }
}
