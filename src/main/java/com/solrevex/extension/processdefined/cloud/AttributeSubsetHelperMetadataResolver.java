/*
 * Supplies the columns offered by the attribute subset parameter macro as CloudAttribute metadata.
 * Initialization checks the operator and parameter type and takes a snapshot of the attributes of
 * the table on input port 0. Resolution then returns either that snapshot or a list built from the
 * fixed values the user entered, depending on the other parameters passed in. The last parameter
 * map and its result are cached, so repeated calls with equal maps reuse the list, and cleanup
 * clears all three fields.
 */
package com.solrevex.extension.processdefined.cloud;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.extension.processdefined.operator.parameter.AttributeSubsetParameterHelper;
import com.solrevex.extension.processdefined.parameter.ParameterTypeResolverAttributeSubset;
import com.solrevex.metadata.MetadataResolutionException;
import com.solrevex.metadata.MetadataResolver;
import com.solrevex.metadata.MetadataResolverInitializationException;
import com.solrevex.metadata.dto.MetaDataDto;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Resolver for {@link CloudAttribute} metadata for {@link ParameterTypeResolverAttributeSubset}
 * parameters.
 */
public class AttributeSubsetHelperMetadataResolver implements MetadataResolver {

    /**
     * Matches the operator key under which MetadataResolverRegistration registers this resolver.
     */
    public static final String OPERATOR_KEY = "process_defined_operators:attribute_subset_parameter_macro";

    private List<CloudAttribute> portMD = null;
    private List<CloudAttribute> cache = null;
    private Map<String, String> lastOtherParameters = null;

    @Override
    public void initialize(Operator operator, ParameterType parameterType)
            throws MetadataResolverInitializationException {
        if (!(parameterType instanceof ParameterTypeResolverAttributeSubset)) {
            throw new MetadataResolverInitializationException("Unsupported parameter type", new IllegalArgumentException("Wrong parameter type"));
        }
        if (!(operator instanceof AttributeSubsetParameterHelper)) {
            throw new MetadataResolverInitializationException("Unsupported operator", new IllegalArgumentException("Operator must be Attribute Subset Parameter Macro"));
        }
        // When port 0 holds no table, portMD stays null and resolution falls back to an empty
        // list.
        IOTable ioTable = operator.getInputPorts().getPortByIndex(0).getDataAsOrNull(IOTable.class);
        if (ioTable != null) {
            portMD = CloudAttribute.fromTable(ioTable.getTable());
        }
    }

    @Override
    public MetaDataDto<?> resolveMetaData(Map<String, String> extraParameters) throws MetadataResolutionException {
        // Equality compares map contents, so a new map with the same entries still hits the cache.
        if (cache != null && lastOtherParameters != null && lastOtherParameters.equals(extraParameters)) {
            return new MetaDataDto<>(cache);
        }

        lastOtherParameters = extraParameters;
        // Any value other than the exact string "true" selects the port attributes; "true" splits
        // the values_to_choose_from enumeration string into attributes with role NONE and type
        // UNKNOWN.
        if (!lastOtherParameters.get("use_fixed_values").equals("true")) {
            cache = portMD == null ? Collections.emptyList() : portMD;
        } else {
            String enumerationParameter = lastOtherParameters.get("values_to_choose_from");
            cache = CloudAttribute.fromEnumeration(enumerationParameter);
        }
        return new MetaDataDto<>(cache);
    }

    @Override
    public void cleanup() {
        cache = null;
        portMD = null;
        lastOtherParameters = null;
    }
}
