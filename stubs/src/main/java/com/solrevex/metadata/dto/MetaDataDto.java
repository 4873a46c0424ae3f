// Stand-in for the SolreVex Studio core: the resolved values that a resolver hands to the cloud editor.
package com.solrevex.metadata.dto;

public class MetaDataDto<T> {

	private final T value;

	public MetaDataDto(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}
}
