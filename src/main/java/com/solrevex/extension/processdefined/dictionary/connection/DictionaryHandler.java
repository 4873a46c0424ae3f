/*
 * Serves a connection type whose configuration is one group of key/value pairs, through a single
 * shared instance. New connections start with an empty key list in that group, while validation
 * and testing only check for a missing connection or subject. getConfiguration has the value
 * provider registry inject the stored values for an operator, then strips the group prefix from
 * each key.
 */
package com.solrevex.extension.processdefined.dictionary.connection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.operator.Operator;

/**
 * The handler of the connection type {@code process_defined_operators:dictionary}: a free set of key/value pairs in the
 * group {@value #GROUP}.
 */
public final class DictionaryHandler implements ConnectionHandler {

	public static final DictionaryHandler INSTANCE = new DictionaryHandler();

	public static final String TYPE = "process_defined_operators:dictionary";

	public static final String GROUP = "dictionary";

	/**
	 * The constructor is private, so INSTANCE is the only handler object.
	 */
	private DictionaryHandler() {}

	@Override
	public void initialize() {
	}

	@Override
	public boolean isInitialized() {
		// There is nothing to set up, so the handler always reports itself as initialized.
		return true;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		// The group gets an empty key list, so a fresh connection holds no pairs.
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder(name, getType())
				.withKeys(GROUP, Collections.emptyList()).build()).build();
	}

	@Override
	public ValidationResult validate(ConnectionInformation connection) {
		// Any non-null connection passes, whatever pairs it holds.
		return connection == null ? ValidationResult.nullable() : ValidationResult.success("dictionary.validation.success");
	}

	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		return testContext.getSubject() == null ? TestResult.nullable() : TestResult.success("dictionary.test.success");
	}

	/**
	 * The stored pairs of the connection (values injected for the operator), by key without the group, in stored
	 * order; an empty map for no connection.
	 */
	public static Map<String, String> getConfiguration(ConnectionInformation connection, Operator operator) {
		Map<String, String> pairs = new LinkedHashMap<>();
		// Each key loses everything up to and including its first dot, so "dictionary.host"
		// becomes "host" and "dictionary.a.b" becomes "a.b". A key without a dot keeps its full
		// text, because indexOf gives -1 and the cut starts at 0. If two full keys shorten to the
		// same key, the later value replaces the earlier one.
		ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false)
				.forEach((fullKey, value) -> pairs.put(fullKey.substring(fullKey.indexOf('.') + 1), value));
		return pairs;
	}
}
