/*
 * Registers metadata resolver factories with the shared registry singleton, each factory binding a
 * resolver class to one or more operator-key and parameter-key pairs. register() binds the
 * extension-name resolver, the three repository-entry resolvers and the process-result resolver
 * for the built-in macro operator. registerProcessSuggestions(plugin) reads a resource from the
 * plugin and passes each line it lists to registerProcessSuggestion. The class keeps no state of
 * its own; every call only adds registrations to the registry.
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
 * Class to register the necessary metadata resolvers
 */
public enum MetadataResolverRegistration {
    /**
     * The enum has no constants, so it cannot be instantiated and serves only as a holder for
     * static methods.
     */
    ;

    /**
     * Resolved through the plugin's class loader; each line of the resource is expected as
     * "operatorKey:parameterKey", with the operator key given without the plugin prefix.
     */
    public static final String PROCESS_SUGGESTION_PARAMETERS_PATH = "com/solrevex/extension/resources/process_operators/process_suggestion_parameters";

    /**
     * Registers all the necessary metadata resolvers.
     */
    public static void register() {
        // One factory covers the extension_name parameter of all four operators listed by
        // getKeys().
        MetadataResolverRegistry.getInstance().registerResolverFactory(new MetadataResolverFactory(CustomExtensionMetadataResolver.class, CustomExtensionMetadataResolver.getKeys()));

        // Each repository resolver is bound only to the parameter that names an entry of that
        // kind.
        MetadataResolverRegistry.getInstance().registerResolverFactory(new MetadataResolverFactory(RepositorySuggestionMetadataResolver.RepositoryFileSuggestionMetadataResolver.class, Collections.singletonList(new MetadataResolverKey(CustomExtensionMetadataResolver.OPEN_FILE_OPERATOR_KEY, "file_name"))));
        MetadataResolverRegistry.getInstance().registerResolverFactory(new MetadataResolverFactory(RepositorySuggestionMetadataResolver.RepositoryObjectSuggestionMetadataResolver.class, Collections.singletonList(new MetadataResolverKey(CustomExtensionMetadataResolver.RETRIEVE_OPERATOR_KEY, "object_name"))));
        MetadataResolverRegistry.getInstance().registerResolverFactory(new MetadataResolverFactory(RepositorySuggestionMetadataResolver.RepositoryProcessSuggestionMetadataResolver.class, Arrays.asList(new MetadataResolverKey(CustomExtensionMetadataResolver.EXECUTE_PROCESS_OPERATOR_KEY, "process_name"), new MetadataResolverKey(CustomExtensionMetadataResolver.PROCESS_SUGGESTION_OPERATOR_KEY, "suggestion_process"))));
        // The macro operator's "value" parameter gets suggestions by running a process.
        registerProcessSuggestion(CustomExtensionMetadataResolver.PROCESS_SUGGESTION_OPERATOR_KEY, "value");
    }

    /**
     * Registers a new operator with a parameter that has process-based suggestions
     * @param fullOperatorKey the full operator key, i.e. "process_defined_operators:process_suggestion_parameter_macro"
     * @param parameterKey the parameter key
     */
    public static void registerProcessSuggestion(String fullOperatorKey, String parameterKey) {
        // Each call adds one factory for exactly one operator/parameter pair.
        MetadataResolverRegistry.getInstance().registerResolverFactory(new MetadataResolverFactory(ProcessResultMetadataResolver.class, Collections.singletonList(new MetadataResolverKey(fullOperatorKey, parameterKey))));
    }

    /**
     * Reads the resource "process_operators/process_suggestion_parameters" from the plugin to extract the registrations needed for process-based suggestions
     * @param plugin the plugin from which to read the metadata
     */
    public static void registerProcessSuggestions(Plugin plugin) {
        // getResource returns null when the plugin has no such resource; that case is silent, with
        // nothing registered and nothing logged.
        URL resourceURL = plugin.getClassLoader().getResource(PROCESS_SUGGESTION_PARAMETERS_PATH);
        if (resourceURL == null) {
            // resource file not found
            return;
        }
        // try-with-resources closes the stream; InputStreamReader without a charset decodes with
        // the platform default.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceURL.openStream()))) {
            String pluginKey = plugin.getPrefix();
            reader.lines().forEach(line -> {
                String[] pair = line.split(":");
                // Example: prefix "myext" and line "my_op:threshold" register "myext:my_op" with
                // parameter "threshold". A line without a colon, including an empty line, yields a
                // one-element array; the index error ends the loop and is logged below, while
                // lines already processed stay registered.
                registerProcessSuggestion(pluginKey + ":" + pair[0], pair[1]);
            });
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Error reading contents of process_suggestion_parameters for plugin " + plugin.getName(), e);
        }
    }
}
