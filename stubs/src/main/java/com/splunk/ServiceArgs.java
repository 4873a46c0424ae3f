// Stand-in for com.splunk, which no registry serves: where and as whom a Splunk service logs in.
package com.splunk;

public class ServiceArgs {

	public String host;

	public Integer port;

	String username;

	String password;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
