// Stand-in for the SolreVex Studio core: the outcome of checking a connection's values, with the error per value.
package com.solrevex.connection.util;

import java.util.List;
import java.util.Map;

public final class ValidationResult {

	public enum Type {
		SUCCESS, FAILURE, NOT_SUPPORTED
	}

	/** The result types under the name the newer callers use. */
	public static final class ResultType {
		public static final Type SUCCESS = Type.SUCCESS;
		public static final Type FAILURE = Type.FAILURE;
		public static final Type NOT_SUPPORTED = Type.NOT_SUPPORTED;

		private ResultType() {}
	}

	private final Type type;
	private final String messageKey;
	private final Map<String, String> parameterErrorMap;

	private ValidationResult(Type type, String messageKey, Map<String, String> parameterErrorMap) {
		this.type = type;
		this.messageKey = messageKey;
		this.parameterErrorMap = Map.copyOf(parameterErrorMap);
	}

	public static ValidationResult success(String messageKey) {
		return new ValidationResult(Type.SUCCESS, messageKey, Map.of());
	}

	public static ValidationResult failure(String messageKey, Map<String, String> parameterErrorMap) {
		return new ValidationResult(Type.FAILURE, messageKey, parameterErrorMap);
	}

	/** The result for a missing connection. */
	public static ValidationResult nullable() {
		return new ValidationResult(Type.NOT_SUPPORTED, "validation.null", Map.of());
	}

	public Type getType() {
		return type;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Map<String, String> getParameterErrorMap() {
		return parameterErrorMap;
	}

	/** The error per value, under the name the newer callers use. */
	public Map<String, String> getParameterErrorMessages() {
		return parameterErrorMap;
	}

	/** The message arguments (none). */
	public List<String> getArguments() {
		return List.of();
	}
}
