/*
 * Serves a fixed attribute list for parameters of the ParameterTypeFromEnumerationSubset kind. The
 * list is built once in initialize from the parameter type's enumeration value, with each entry
 * named and given role NONE and type UNKNOWN. Every later resolution returns that list unchanged
 * and ignores the extra parameters.
 */
package com.solrevex.extension.processdefined.cloud;

import com.solrevex.extension.processdefined.parameter.ParameterTypeFromEnumerationSubset;
import com.solrevex.metadata.MetadataResolutionException;
import com.solrevex.metadata.MetadataResolver;
import com.solrevex.metadata.MetadataResolverInitializationException;
import com.solrevex.metadata.dto.MetaDataDto;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;

import java.util.List;
import java.util.Map;

/**
 * Resolver for {@link CloudAttribute} metadata for parameters extending {@link ParameterTypeFromEnumerationSubset}.
 */
public class FromEnumerationSubsetMetadataResolver implements MetadataResolver {

    private List<CloudAttribute> cache = null;

    @Override
    public void initialize(Operator operator, ParameterType parameterType) throws MetadataResolverInitializationException {
        if (!(parameterType instanceof ParameterTypeFromEnumerationSubset)) {
            throw new MetadataResolverInitializationException("Unsupported parameter type", new IllegalArgumentException("Wrong parameter type"));
        }
        // The enumeration value is read only here, so a resolution reflects the value as it was
        // when initialize last ran.
        cache = CloudAttribute.fromEnumeration(((ParameterTypeFromEnumerationSubset) parameterType).getEnumerationParameterValue());
    }

    @Override
    public MetaDataDto<?> resolveMetaData(Map<String, String> extraParameters) throws MetadataResolutionException {
        return new MetaDataDto<>(cache);
    }

    @Override
    public void cleanup() {
        // After cleanup, resolution wraps null until initialize runs again.
        cache = null;
    }
}
