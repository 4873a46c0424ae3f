// Stand-in for the SolreVex Studio core: an operator key and one of its parameter keys, which a resolver serves.
package com.solrevex.metadata;

import java.util.Objects;

public final class MetadataResolverKey {

	private final String operatorKey;

	private final String parameterKey;

	public MetadataResolverKey(String operatorKey, String parameterKey) {
		this.operatorKey = operatorKey;
		this.parameterKey = parameterKey;
	}

	public String getOperatorKey() {
		return operatorKey;
	}

	public String getParameterKey() {
		return parameterKey;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MetadataResolverKey && operatorKey.equals(((MetadataResolverKey) o).operatorKey)
				&& parameterKey.equals(((MetadataResolverKey) o).parameterKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(operatorKey, parameterKey);
	}
}
