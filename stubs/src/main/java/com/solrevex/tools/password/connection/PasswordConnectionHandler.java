// Stand-in for the SolreVex Studio core: the handler of password connections (type core:password, the value password.password).
package com.solrevex.tools.password.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.operator.Operator;

public final class PasswordConnectionHandler {

	public static final String TYPE = "core:password";
	public static final String PASSWORD_KEY = "password.password";

	private PasswordConnectionHandler() {}

	/** The password a password connection holds ("" where it holds none). */
	public static String getPassword(ConnectionInformation connection, Operator operator) {
		String password = connection.getConfiguration().getValue(PASSWORD_KEY);
		return password == null ? "" : password;
	}
}
