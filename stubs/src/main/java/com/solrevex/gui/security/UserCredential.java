// Stand-in for the SolreVex Studio core: a user name and password stored for a server address.
package com.solrevex.gui.security;

public class UserCredential {

	private final String url;
	private final String username;
	private final char[] password;

	public UserCredential(String url, String username, char[] password) {
		this.url = url;
		this.username = username;
		this.password = password.clone();
	}

	public String getURL() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public char[] getPassword() {
		return password.clone();
	}
}
