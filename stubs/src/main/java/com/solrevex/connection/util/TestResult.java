// Stand-in for the SolreVex Studio core: the outcome of testing a connection, with its message arguments.
package com.solrevex.connection.util;

import java.util.List;

public final class TestResult {

	public enum Type {
		SUCCESS, FAILURE, NOT_SUPPORTED
	}

	/** The outcome kinds as the handlers name them when they make a result themselves. */
	public enum ResultType {
		SUCCESS, FAILURE, NOT_SUPPORTED
	}

	private final Type type;
	private final String messageKey;
	private final List<String> arguments;

	private TestResult(Type type, String messageKey, String... arguments) {
		this.type = type;
		this.messageKey = messageKey;
		this.arguments = arguments == null ? List.of() : java.util.Arrays.asList(arguments);
	}

	public TestResult(ResultType type, String messageKey, java.util.Map<String, String> parameterErrorMap, String... arguments) {
		this(Type.valueOf(type.name()), messageKey, arguments);
	}

	public static TestResult success(String messageKey) {
		return new TestResult(Type.SUCCESS, messageKey);
	}

	public static TestResult failure(String messageKey, String... arguments) {
		return new TestResult(Type.FAILURE, messageKey, arguments);
	}

	/** The result for a missing connection. */
	public static TestResult nullable() {
		return new TestResult(Type.NOT_SUPPORTED, "test.null");
	}

	public Type getType() {
		return type;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public List<String> getArguments() {
		return arguments;
	}
}
