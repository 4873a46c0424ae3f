/*
 * Suggests repository entries of a custom extension, fetched by extension name through a
 * RepositorySuggestionProvider. Each nested subclass supplies a provider for one kind of entry:
 * files, processes or objects. initialize does nothing, resolveMetaData fetches the list and
 * caches it in a field, and cleanup clears the cache and the recorded name.
 */
package com.solrevex.extension.processdefined.cloud;

import com.solrevex.extension.processdefined.operator.access.RepositoryFileSuggestionProvider;
import com.solrevex.extension.processdefined.operator.access.RepositoryObjectSuggestionProvider;
import com.solrevex.extension.processdefined.operator.access.RepositoryProcessSuggestionProvider;
import com.solrevex.extension.processdefined.operator.access.RepositorySuggestionProvider;
import com.solrevex.metadata.MetadataResolutionException;
import com.solrevex.metadata.MetadataResolver;
import com.solrevex.metadata.MetadataResolverInitializationException;
import com.solrevex.metadata.dto.MetaDataDto;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Provides suggestions of repository entries belonging to a custom extension
 */
public abstract class RepositorySuggestionMetadataResolver implements MetadataResolver {

    /**
     * Suggestions of the last fetch; null means the next call must fetch them.
     */
    private List<String> cache = null;
    /**
     * The extension name compared with the requested one before reusing the cache.
     */
    private String lastExtensionName = null;

    @Override
    public void initialize(Operator operator, ParameterType parameterType) throws MetadataResolverInitializationException {
        // no separate initialization necessary
    }

    @Override
    public MetaDataDto<?> resolveMetaData(Map<String, String> extraParameters) throws MetadataResolutionException {
        // A fetch happens when no list is cached, or when the recorded name is missing or differs
        // from the requested extension_name.
        if (cache == null || lastExtensionName == null || !lastExtensionName.equals(extraParameters.get("extension_name"))) {
            String extensionName = extraParameters.get("extension_name");
            // A null name or one of only whitespace, such as "  ", is rejected before any provider
            // call, and the cache is left as it was.
            if(extensionName == null || extensionName.trim().isEmpty()){
                throw new MetadataResolutionException("Failed to load suggestions: extension name empty", new IllegalArgumentException("extension name must not be empty"));
            }
            try {
                // The provider comes from the concrete subclass; on failure the cache keeps its
                // previous value.
                cache = getSuggestionProvider().getSuggestions(extensionName);
            } catch (RepositoryException | UserError | IOException e) {
                throw new MetadataResolutionException("Failed to load suggestions: " + e.getMessage(), e);
            }
        }
        return new MetaDataDto<>(cache);
    }

    @Override
    public void cleanup() {
        cache = null;
        lastExtensionName = null;
    }

    /**
     * Resolver for repository files
     */
    public static class RepositoryFileSuggestionMetadataResolver extends RepositorySuggestionMetadataResolver {

        @Override
        RepositorySuggestionProvider getSuggestionProvider() {
            // Supplies repository files through the shared provider singleton.
            return RepositoryFileSuggestionProvider.INSTANCE;
        }

    }

    /**
     * Resolver for a repository process
     */
    public static class RepositoryProcessSuggestionMetadataResolver extends RepositorySuggestionMetadataResolver {

        @Override
        RepositorySuggestionProvider getSuggestionProvider() {
            // Supplies repository processes through the shared provider singleton.
            return RepositoryProcessSuggestionProvider.INSTANCE;
        }

    }

    /**
     * Resolver for repository objects
     */
    public static class RepositoryObjectSuggestionMetadataResolver extends RepositorySuggestionMetadataResolver {

        @Override
        RepositorySuggestionProvider getSuggestionProvider() {
            // Supplies repository objects through the shared provider singleton.
            return RepositoryObjectSuggestionProvider.INSTANCE;
        }

    }

    /**
     * Package-private, so only subclasses in this package can supply the provider that
     * resolveMetaData uses.
     */
    abstract RepositorySuggestionProvider getSuggestionProvider();

}
