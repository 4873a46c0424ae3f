// Stand-in for the SolreVex Studio core: resolves the values a parameter of an operator can take, for the cloud editor.
package com.solrevex.metadata;

import java.util.Map;

import com.solrevex.metadata.dto.MetaDataDto;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;

public interface MetadataResolver {

	void initialize(Operator operator, ParameterType parameterType) throws MetadataResolverInitializationException;

	MetaDataDto<?> resolveMetaData(Map<String, String> extraParameters) throws MetadataResolutionException;

	void cleanup();
}
