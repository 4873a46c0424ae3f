/*
 * Defines the MongoDB connection type: its id, which also serves as the base key for its texts,
 * the thirteen parameters it stores, and how they are split into three groups. getParameterTypes
 * and parametersByGroup name the same keys as string literals, so a key added, renamed or removed
 * in one must be changed in the other. At present each key appears in exactly one group.
 */
package com.solrevex.extension.nosql.configurable.mongodb;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.nosql.PluginInitNoSQL;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

/**
 * The MongoDB connection type (nosql:mongodb_instance): a connection string or host and port with the database
 * (basic), a user with password and authentication database (authentication), TLS with a CA file (ssl).
 */
public class MongoDBConfigurator extends ConnectionAdapterHandler<MongoDBConfigurable> {

	public static final String TYPE_ID = "mongodb_instance";

	public MongoDBConfigurator() {
		super(PluginInitNoSQL.NOSQL);
	}

	@Override
	public Class<MongoDBConfigurable> getConfigurableClass() {
		return MongoDBConfigurable.class;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		// Same as the type id, so text lookups for this type use the key mongodb_instance.
		return TYPE_ID;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		// A new list is built on each call, so callers may change it without affecting later
		// calls.
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeBoolean("use_connection_string", "Connect by a connection string instead of host and port.", false));
		types.add(new ParameterTypeString("connection_string", "The connection string (mongodb://...); <user> and <password> are filled in.", true));
		types.add(new ParameterTypeString("instance_host", "The host of the MongoDB instance.", "localhost"));
		// The arguments after the description are the lower bound, the upper bound and the
		// default: 1, 65535 and 27017.
		types.add(new ParameterTypeInt("instance_port", "The port of the MongoDB instance.", 1, 65535, 27017));
		types.add(new ParameterTypeString("instance_db", "The database.", false));
		types.add(new ParameterTypeBoolean("instance_auth", "Authenticate with user and password.", false));
		types.add(new ParameterTypeString("instance_user", "The user name.", true));
		types.add(new ParameterTypePassword("instance_pwd", "The password."));
		types.add(new ParameterTypeString("authentication_db", "The database that holds the user (the database above if empty).", true));
		types.add(new ParameterTypeBoolean("instance_ssl", "Connect with TLS.", false));
		types.add(new ParameterTypeBoolean("instance_allow_invalid_hostnames", "Accept certificates of other host names.", false));
		types.add(new ParameterTypeFile("instance_ca_file", "A CA certificate file (or key store) to trust.", null, true));
		types.add(new ParameterTypePassword("instance_ca_file_password", "The password of the CA key store, if it is one."));
		return types;
	}

	@Override
	public Map<String, List<String>> parametersByGroup() {
		// LinkedHashMap keeps the groups in insertion order: basic, then authentication, then ssl.
		Map<String, List<String>> groups = new LinkedHashMap<>();
		// Arrays.asList gives fixed-size lists, so a caller cannot add to or remove from a group.
		groups.put("basic", Arrays.asList("use_connection_string", "connection_string", "instance_host", "instance_port", "instance_db"));
		groups.put("authentication", Arrays.asList("instance_auth", "instance_user", "instance_pwd", "authentication_db"));
		groups.put("ssl", Arrays.asList("instance_ssl", "instance_allow_invalid_hostnames", "instance_ca_file", "instance_ca_file_password"));
		return groups;
	}
}
